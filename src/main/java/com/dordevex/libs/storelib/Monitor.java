/*
 * Shows a monitor web page for the type given in the intent extra "mtype", filtered by regions and
 * subtypes that the user picks in multi-choice dialogs and that are kept in per-type shared
 * preferences. onCreate asks CommServices for region, subtype and symbol lists, and update(), the
 * Observer callback, fills the matching fields by the task name given to each callServer request.
 * refreshMonitor builds the page URL from the current selections and loads it into the WebView.
 * The notification button fetches the user's notifications, and tHandler then opens a dialog with
 * one row per region and subtype pair. Each row has a threshold seek bar and an on/off toggle, and
 * OK sends one add or remove request per changed row.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Monitor extends Activity implements Observer {

	/**
	 * Shared singletons. commServices.ob_monitor is pointed at this activity in onCreate, and
	 * every callServer call here passes it as the receiver.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();

	// setup controls
	TextView navbarHeading;
	Button navbarBack;
	ProgressDialog pdialog;
	
	
	WebView monitor;

	// regions checklist
	String[] regions;
	/**
	 * Comma-joined region names the user selected, or "None" when nothing has been saved for this
	 * type yet.
	 */
	String currentRegions;
	/**
	 * Server regions whose names occur as substrings of currentRegions. For example, regions
	 * [A,B,C] with currentRegions "A,C" give [A,C]. It is rebuilt whenever either side changes.
	 */
	LinkedList<String> currentRegionsArray;
	ImageView region;

	
	// subtype checklist
	String[] subtypes;
	String currentSubtypes;
	LinkedList<String> currentSubtypesArray;
	ImageView subtype;
	
	// notification setting
	LinkedList<MonitorSymbols> monitorSymbols;
	LinkedList<MonitorNotification> monitorNotifications;
	ImageView notif;
	
	Bundle extras;
	Resources res;
	/**
	 * Runs on the thread that created it in onCreate. Code 0 opens the notification dialog, and
	 * codes 9 and 99 show a no-contact or no-records toast. Every code first closes pdialog if it
	 * exists.
	 */
	Handler tHandler;
	
	Context context;
	
	String mtype;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Each key is joined with mtype to name a separate preference file, so every monitor type
	 * keeps its own selections.
	 */
	private static String MONITOR_SUBTYPE_KEY = "MonitorSubtypePref";
	private static String MONITOR_PLACE_KEY = "MonitorPlacePref";
	
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them.
	 */
	static final int DIALOG_REGION = 0;
	static final int DIALOG_SUBTYPE = 1;
	static final int DIALOG_WARNING = 2;
	
	/**
	 * Holds the dialog most recently built by onCreateDialog. The warning dialog's button
	 * listeners cancel through this field.
	 */
	Dialog dialog = null;
	Dialog tmpDialog = null;
	
	TextView itemListHeader;
	Button monitorWarningCancel;
	Button monitorWarningOK;
	ListView monitorWarningListView;
	MonitorWarningListAdaptor monitorWarningListAdaptor;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.monitor);
        commServices.mlog("initiate Pollen", "onCreate");
        
        res = getResources();
        context=this;
        
        // register receiver for comservices
		extras = getIntent().getExtras();
		commServices.ob_monitor = this;

		// The intent must carry extras with "mtype" and "heading". Without extras, this line
		// throws a NullPointerException.
		mtype = extras.getString("mtype");
		commServices.mlog("mtype", mtype);
        // initControls has to run before refreshMonitor, because it loads currentRegions and
        // currentSubtypes from preferences and creates the WebView reference that refreshMonitor
        // uses.
        initHeader();
        initControls();
        
        tHandler = new Handler() {
			public void handleMessage(Message msg) {
				commServices.mlog("thandler msg", Integer.toString(msg.what));
				
				if(msg.what == 0){
					if(pdialog != null)
						pdialog.cancel();
					// Activity caches dialogs by id. Removing the dialog first makes showDialog
					// call onCreateDialog again, so the dialog is rebuilt from the freshly loaded
					// monitorNotifications instead of reusing the old one.
					removeDialog(DIALOG_WARNING);
					showDialog(DIALOG_WARNING);
				}
				else if(msg.what == 9){
					if(pdialog != null)
						pdialog.cancel();
					Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
				}
				else if(msg.what == 99){
					if(pdialog != null)
						pdialog.cancel();
					Toast.makeText(getApplicationContext(), res.getString(R.string.norecordsfound), Toast.LENGTH_LONG).show();
				}
				commServices.mlog("thandler", "end");			
			}
		};
		
		// Three independent requests, each tagged with the task name that update() branches on.
		// Until a reply arrives, the matching array stays null.
		String sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=monitorregions&monitor=" + extras.getString("mtype");
		commServices.callServer(sendurl, "regions", commServices.ob_monitor);
		
		sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=monitorsubtypes&monitor=" + extras.getString("mtype");
		commServices.callServer(sendurl, "subtypes", commServices.ob_monitor);
		
		sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=monitorsymbols&monitor=" + extras.getString("mtype");
		commServices.callServer(sendurl, "symbols", commServices.ob_monitor);
		
		
		// Loads the page at once from the stored selections, without waiting for the three lists
		// above.
		refreshMonitor();
		
		
    }
    
    private void initHeader() {
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		// The header gradient is applied only when the headerback resource is exactly "1".
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));;
		}

		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		// The heading extra arrives URL-encoded and is decoded for display.
		navbarHeading.setText(URLDecoder.decode(extras.getString("heading")));
		
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ViewsGroup.group.back();
			}
		});
	}

	private void initControls() {
		// Both values are "None" when no preference exists for this mtype.
		currentSubtypes = getMyPrefs(MONITOR_SUBTYPE_KEY, mtype);
		currentRegions = getMyPrefs(MONITOR_PLACE_KEY, mtype);
		
		commServices.mlog("currentSubtypes", currentSubtypes);
		commServices.mlog("currentRegions", currentRegions);
		
		monitor = (WebView) findViewById(R.id.monitorwebview);
		WebSettings webSettings = monitor.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		
        // Any URL containing "http:/" or "https:/" is handed to an external viewer with
        // ACTION_VIEW. Returning true then stops the WebView from loading it, while other URLs
        // stay in the view.
        monitor.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				boolean override = false;
				if (url.contains("http:/") | url.contains("https:/")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					override = true;
				}
				return override;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				commServices.mlog("Monitor ReceivedError", "error code:" + errorCode + " url: " + failingUrl);
				
				
				// After any load error, the page is replaced with a fixed inline HTML notice.
				String erHtml = "<body><p>Ingen kommunkasjon med server, vennligst kom tilbake senere</p></body";
				monitor.loadData(erHtml, "text/html", "UTF-8");	
			}
		});
        
        region = (ImageView) findViewById(R.id.monitorRegion);
		subtype = (ImageView) findViewById(R.id.monitorSubtype);
		notif = (ImageView) findViewById(R.id.monitorWarning);
		
		region.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// regions is still null until the "regions" reply has been handled, so the dialog
				// cannot be built yet and a toast is shown instead.
				if(regions == null){
					Toast.makeText(getApplicationContext(), "Feil i kontakt med server, prøv igjen senere", Toast.LENGTH_SHORT).show();
				}
				else{
					showDialog(DIALOG_REGION);
				}
			
			}
		});
		
		subtype.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(subtypes == null){
					Toast.makeText(getApplicationContext(), "Feil i kontakt med server, prøv igjen senere", Toast.LENGTH_SHORT).show();
				}
				else{
					showDialog(DIALOG_SUBTYPE);
				}
			
			}
		});
		
		
		notif.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The progress dialog stays open until tHandler receives code 0, 9 or 99. The
				// request is made on a new thread, and its token comes from storeData.regkey.
				pdialog = new ProgressDialog(context);
		        pdialog.setMessage(res.getString(R.string.waitText));
		        pdialog.show();
		        Thread tThread = new Thread(new Runnable() {
		        	String sendurl; 
					public void run() {
						sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=monitornotifications&monitor=" + extras.getString("mtype") + "&token=" + storeData.regkey;
						commServices.callServer(sendurl, "notifs", commServices.ob_monitor);
					}
				});
		        tThread.start();
			
			}
		});
		

		
	}

    /**
     * For every task except "notifs", a first record whose Message contains "no records found"
     * sends code 99 and stops. A JSONException in that check, such as a missing Message key, is
     * ignored and parsing continues. A NullPointerException returns at once.
     */
    public void update(JSONArray json, String task) {
		
		
	    if(task.equals("notifs")){
	    	// notification lists may be empty, no message check
	    }
	    else{
	    	try {
				JSONObject firstObject = json.getJSONObject(0);
				if (firstObject.getString("Message").contains("no records found")) {
					tHandler.sendEmptyMessage(99);
					return;
				}
			} catch (JSONException e1) {
				// do nothing
			}catch(NullPointerException e){
				return;
	    	}
	    }
		
    	
    	if(task.equals("regions")){
			// One slot per JSON row. A row whose "Place" cannot be read leaves its slot null.
			regions = new String[json.length()];
			for (int intIndex = 0; intIndex < json.length(); intIndex++) {
				try {
					JSONObject rec = json.getJSONObject(intIndex);
					commServices.mlog("row" + intIndex, rec.getString("Place"));
					regions[intIndex] = rec.getString("Place");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// check which places are monitored
			currentRegionsArray = new LinkedList<String>();
			for(String s: regions){
				if(currentRegions.contains(s)) {
					currentRegionsArray.add(s);
				}
			}
    	}
	    
    	if(task.equals("subtypes")){			
			subtypes = new String[json.length()];
			for (int intIndex = 0; intIndex < json.length(); intIndex++) {
				try {
					JSONObject rec = json.getJSONObject(intIndex);
					commServices.mlog("row" + intIndex, rec.getString("MSubType"));
					subtypes[intIndex] = rec.getString("MSubType");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// With exactly one subtype, the picker is hidden, that subtype becomes the selection
			// and it is saved right away.
			if(subtypes.length == 1){
				subtype.setVisibility(View.GONE);
				currentSubtypes = subtypes[0];
				setMyPrefs(MONITOR_SUBTYPE_KEY, mtype, currentSubtypes);
			}
			currentSubtypesArray = new LinkedList<String>();
			for(String s: subtypes){
				if(currentSubtypes.contains(s)) {
					currentSubtypesArray.add(s);
				}
			}			
		}
		
		// One MonitorSymbols per row, in server order, which the adapter's seek bar relies on. If
		// any row has an option flag of "0", the matching button is hidden.
		if(task.equals("symbols")){
			monitorSymbols = new LinkedList<MonitorSymbols>();
			for(int intIndex = 0; intIndex<json.length(); intIndex++){
				try {
					JSONObject rec = json.getJSONObject(intIndex);
					commServices.mlog("row" + intIndex, rec.getString("ResultFrom"));
					monitorSymbols.add(new MonitorSymbols(rec.getString("ResultFrom"), rec.getString("Color"), rec.getString("Symbol"), rec.getString("ShortDescription")));
					if(rec.getString("RegionOptions").equals("0")) region.setVisibility(View.GONE);
					if(rec.getString("SubTypeOptions").equals("0")) subtype.setVisibility(View.GONE);
					if(rec.getString("NotificationOptions").equals("0")) notif.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				
		}
		
		// Every notification from the server starts in the "on" state. After the list is built,
		// code 0 goes through tHandler, so the dialog is opened on the handler's thread.
		if(task.equals("notifs")){
			monitorNotifications = new LinkedList<MonitorNotification>();
			for(int intIndex = 0; intIndex<json.length(); intIndex++){
				try {
					JSONObject rec = json.getJSONObject(intIndex);
					commServices.mlog("row" + intIndex, rec.getString("MSubType"));
					monitorNotifications.add(new MonitorNotification(rec.getString("MSubType"), rec.getString("Place"), rec.getString("Limit"), "on", true));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			tHandler.sendEmptyMessage(0);
			return;
		}	
	}
    
    
    /**
     * Region and subtype dialogs are cached by Activity after their first build, so their
     * selection arrays carry over between showings. Only the warning dialog is rebuilt, through
     * removeDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_REGION:
        	
            final CharSequence[] items = regions;
            // Items start checked when their name occurs in currentRegions. The dialog writes each
            // tick back into this same array, which is why the multi-choice listener below is
            // empty.
            boolean[] selections = new boolean[items.length];
            
            for(int i = 0; i < items.length;++i ){
            	if(currentRegions.contains(items[i])){
            		selections[i] = true;
            	}
            	else{
            		selections[i] = false;
            	}
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Velg sted");
            // Joins the checked items with commas. For example, items [A,B,C] checked
            // [true,false,true] give "A,C". The result is saved, the monitored list is rebuilt and
            // the page reloads. With nothing checked the result is "", and refreshMonitor treats
            // that as empty.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            		String tmpTypes = "";
            		String comma = "";
            		for(int i = 0; i < items.length;++i ){
            			commServices.mlog("ME", items[i] + " selected: " + selections[i]);
            			if(selections[i]){
            				tmpTypes = tmpTypes + comma + items[i];
            				comma = ",";
            			}
            		}
            		currentRegions = tmpTypes;
            		setMyPrefs(MONITOR_PLACE_KEY, mtype, currentRegions);
            		
            		// check which places are monitored
        			currentRegionsArray = new LinkedList<String>();
        			for(String s: regions){
        				if(currentRegions.contains(s)) {
        					currentRegionsArray.add(s);
        				}
        			}
            		
            		refreshMonitor();
            	}
            });
            builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            dialog.cancel();
            	    }
            });
            builder.setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {               
            	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                  }
             });
            
            
            dialog = builder.create();
        	
            break;
        case  DIALOG_SUBTYPE:
        	
        	final CharSequence[] itemSubs = subtypes;
            // Same scheme as the region dialog, checked by substring against currentSubtypes.
            boolean[] selectionSubtypes = new boolean[itemSubs.length];
            
            for(int i = 0; i < itemSubs.length;++i ){
            	if(currentSubtypes.contains(itemSubs[i])){
            		selectionSubtypes[i] = true;
            	}
            	else{
            		selectionSubtypes[i] = false;
            	}
            }
            
            AlertDialog.Builder builderSub = new AlertDialog.Builder(this);
            builderSub.setTitle("Velg typer");
            
            
            builderSub.setMultiChoiceItems(itemSubs, selectionSubtypes, new DialogInterface.OnMultiChoiceClickListener() {               
            	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                  }
             });
            
            
            // Same join as the region OK button. For example, checked X and Z give "X,Z", which is
            // saved under the subtype key.
            builderSub.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            		String tmpTypes = "";
            		String comma = "";
            		for(int i = 0; i < itemSubs.length;++i ){
            			commServices.mlog("ME", itemSubs[i] + " selected: " + selectionSubtypes[i]);
            			if(selectionSubtypes[i]){
            				tmpTypes = tmpTypes + comma + itemSubs[i];
            				comma = ",";
            			}
            		}
            		currentSubtypes = tmpTypes;
            		setMyPrefs(MONITOR_SUBTYPE_KEY, mtype, currentSubtypes);
            		
            		// check which subtypes are monitored
        			currentSubtypesArray = new LinkedList<String>();
        			for(String s: subtypes){
        				if(currentSubtypes.contains(s)) {
        					currentSubtypesArray.add(s);
        				}
        			}
            		
            		refreshMonitor();
            	}
                });
            
            builderSub.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int item) {
            dialog.cancel();
            	    }
            });
            
            
            dialog = builderSub.create();
        	
            break;
        case DIALOG_WARNING:
        	
        	// A new dialog with a custom layout. Because of removeDialog in tHandler, it is built
        	// fresh for each notification fetch.
        	dialog = new Dialog(context);
        	dialog.setTitle("Vedlikehold av varsler");
        	 
			dialog.setContentView(R.layout.monitorwarning);

			monitorWarningCancel = (Button) dialog.findViewById(R.id.monitorwarningcancel);
			monitorWarningOK = (Button) dialog.findViewById(R.id.monitorwarningOK);
			monitorWarningListView = (ListView) dialog.findViewById(R.id.monitorwarningListView);

			monitorWarningCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commServices.mlog("cancel", "klik");
					dialog.cancel();
				}
			});

			// Sends one request per row marked changed: "add" when the row is on and "remove" when
			// it is off. The action name is also the task tag, and update() has no branch for it,
			// so replies only pass the no-records check.
			monitorWarningOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					commServices.mlog("OK", "klik");
					commServices.mlog("listviewcount", Integer.toString(monitorWarningListView.getChildCount()));

					commServices.mlog("num mon 2", Integer.toString(monitorNotifications.size()));
					for(int i = 0; i<monitorNotifications.size();i++){
						commServices.mlog("row "+i, monitorNotifications.get(i).getSubType() + " " + monitorNotifications.get(i).getPlace());
						if(monitorNotifications.get(i).isChanged()){
							commServices.mlog("row "+i, "changed");
							commServices.mlog("row "+i, monitorNotifications.get(i).getLimit());
							String sendurl;
							String action;
							if(monitorNotifications.get(i).getOnOff().equals("on")){
								action = "add";
							}
							else{
								action = "remove";
							}
							sendurl = res.getString(R.string.server) + "ompaStoreUpdate.php?action=" + action 
									+ "&datatype=monitornotifications"
									+ "&token=" + storeData.regkey
									+ "&subtype=" + encodeParam(monitorNotifications.get(i).getSubType())
									+ "&type=" + encodeParam(extras.getString("mtype")) 
									+ "&plu=" + "YOUR_PLU" + "&pwd=" + "YOUR_PASSWORD" + "&place=" + encodeParam(monitorNotifications.get(i).getPlace())
									+ "&limit=" + encodeParam(monitorNotifications.get(i).getLimit());
							commServices.callServer(sendurl, action, commServices.ob_monitor);
							
						}
						else{
							commServices.mlog("row "+i, "unchanged");
						}
					}
					dialog.cancel();
				}
			});
			
			
			// add disabled entries for monitored combinations without a notification
			for(String r: currentRegionsArray){
				for(String s: currentSubtypesArray){
					if(!findWarning(r,s)){
						commServices.mlog("finnes ikke", r + " " + s);
						monitorNotifications.add(new MonitorNotification(s, r, "0", "off", false));	
					}
					else{
						commServices.mlog("finnes", r + " " + s);
					}
				}
			}
			
			commServices.mlog("num mon", Integer.toString(monitorNotifications.size()));
			
			// The adapter shares monitorNotifications, so edits made in the rows change the same
			// objects that the OK button reads.
			monitorWarningListAdaptor = new MonitorWarningListAdaptor(this, monitorNotifications);
			monitorWarningListView.setAdapter(monitorWarningListAdaptor);
			
			monitorWarningListView.setItemChecked(0, true);
			
			break;
			default:
			dialog = null;
        }
        return dialog;
    }
    
    
    /**
     * Each key and type pair has its own preference file named pkey_id, holding one string under
     * id. The file is cleared before the write, and commit writes synchronously. The editor field
     * is first set by getMyPrefs, which initControls calls before any save.
     */
    private void setMyPrefs(String pkey, String id, String value) {
		    	
    	commServices.mlog("setprefs pkey", pkey);
    	commServices.mlog("setprefs id", id);
    	commServices.mlog("setprefs value", value);
    	
    	prefs = context.getSharedPreferences(pkey + "_" + id, Context.MODE_PRIVATE);
		editor.clear();
		editor = prefs.edit();
		editor.clear();
		editor.putString(id, value);		
		editor.commit();
	    }
    
    /**
     * Returns "None" when nothing is stored. Because it also sets the prefs and editor fields, it
     * must run before setMyPrefs.
     */
    private String getMyPrefs(String pkey, String id) {
    	
    	commServices.mlog("getprefs pkey", pkey);
    	commServices.mlog("getprefs id", id);
    	
		prefs = context.getSharedPreferences(pkey + "_" + id, Context.MODE_PRIVATE);
		editor = prefs.edit();
		return prefs.getString(id, "None");
	    }
    
    private void refreshMonitor(){
    	boolean regionEmpty = false, subtypeEmpty = false;
    	// "None" and "" both count as no selection, and then the matching picker opens. Both
    	// pickers can open at once.
    	if(currentRegions.equals("None") | (currentRegions.length()<1)) regionEmpty=true;
    	if(currentSubtypes.equals("None") | (currentSubtypes.length()<1)) subtypeEmpty=true;
    	
    	if(regionEmpty)showDialog(DIALOG_REGION);
    	if(subtypeEmpty)showDialog(DIALOG_SUBTYPE);
    	
    	// Every parameter is URL-encoded. For example, currentRegions "A,C" is sent as
    	// place=A%2CC, and time is always Today.
    	String sendurl = "http://www.monitorhost.example/api/ompaMonitor.php?monitor=" + encodeParam(mtype) + "&format=" + encodeParam(res.getString(R.string.format)) + "&place=" + encodeParam(currentRegions) + "&time=Today&subtype=" + encodeParam(currentSubtypes);
		commServices.mlog("monitor url", sendurl);
        monitor.loadUrl(sendurl);
        commServices.mlog("monitor url 2", sendurl);
    }
    
    /**
     * null becomes "". Spaces encode as "+". If UTF-8 were unavailable, the call falls back to the
     * platform default encoding.
     */
    private static String encodeParam(String value) {
    	if (value == null) return "";
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return URLEncoder.encode(value);
    	}
    }
    
    /**
     * A linear scan that needs an exact match on both place and subtype, and stops at the first
     * hit.
     */
    private boolean findWarning(String reg, String type){
    	boolean found = false;
    	for(MonitorNotification m:monitorNotifications){
    		commServices.mlog("m", m.getPlace() + " " + m.getSubType());
			if(m.getPlace().equals(reg) & m.getSubType().equals(type)){
				found = true;
				break;
			}	
		}
    	return found; 
    }
    

    
    /**
     * List rows for the notification dialog. getView inflates a new row on every call and ignores
     * convertView.
     */
    class MonitorWarningListAdaptor extends ArrayAdapter<MonitorNotification> {
		Activity context;
		LinkedList<MonitorNotification> items;

	public MonitorWarningListAdaptor(Activity context, LinkedList<MonitorNotification> items) {
	      
	      super(context, R.layout.monitorwaringrow, items);
	      this.context = context;
	      this.items = items;
	}
		
		public View getView(final int position, View convertView, ViewGroup parent)  
	    {    
			LayoutInflater inflater = context.getLayoutInflater(); 
			View row = inflater.inflate(R.layout.monitorwaringrow, null); 	
			row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

				}
			});

			TextView label1 = (TextView) row.findViewById(R.id.monitorwarningrowsubtype);
			// Each row is labeled "subtype, place".
			label1.setText(items.get(position).getSubType() + ", " + items.get(position).getPlace());

			
			LinearLayout typelist = (LinearLayout) row.findViewById(R.id.monitorwarningrowtypelist);
			typelist.removeAllViews();
			
			LinearLayout.LayoutParams lp = 
			    new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.FILL_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT, 1
			    );
			
			// The color strip skips symbol 0, so n symbols give n-1 equal-weight bars. tl[0] stays
			// unset.
			TextView tl[] = new TextView[monitorSymbols.size()];  
			
			for(int i =1; i<monitorSymbols.size();i++){
				tl[i] = new TextView(context);
				tl[i].setText("");
				tl[i].setLayoutParams(lp);
				tl[i].setBackgroundColor(Color.parseColor(monitorSymbols.get(i).getColor()));
				typelist.addView(tl[i]);
			}
			
			SeekBar sb = (SeekBar) row.findViewById(R.id.monitorwarningrowseekBar1);
			// The range 0..n-2 matches the n-1 bars, and progress p stands for symbol p+1. For
			// example, with 4 symbols and a limit equal to symbol 3's ResultFrom, max is 2 and
			// progress is 2. A limit that matches symbol 0 or no symbol leaves progress at 0.
			sb.setMax(monitorSymbols.size()-2);
			sb.setProgress(0);
			for(int i=0;i<monitorSymbols.size();i++){
				if(monitorSymbols.get(i).getResultFrom().equals(items.get(position).getLimit())){
					if(i>0){
					sb.setProgress(i-1);
					}
				}
			}
			// The listener is attached after the initial setProgress, so positioning the bar does
			// not mark the row changed. Each move stores the ResultFrom of symbol progress+1 as
			// the new limit.
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	commServices.mlog("new seekbar value", Integer.toString(progress));
		        	commServices.mlog("new Limit", monitorSymbols.get(progress + 1).getResultFrom());
		        	monitorNotifications.get(position).setChanged(true);
		        	monitorNotifications.get(position).setLimit(monitorSymbols.get(progress + 1).getResultFrom());
		        	
		        }   	
				public void onStartTrackingTouch(SeekBar seekBar) {
					//not used
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					//not used
				}
		    });
			
			ToggleButton tb = (ToggleButton) row.findViewById(R.id.monitorwarningtoggle);
			// Set before the listener, so showing a row marks nothing as changed.
			if(items.get(position).getOnOff().equals("on"))
				tb.setChecked(true);
			else
				tb.setChecked(false);
			// The toggle's "on" or "off" value is what the OK button turns into an add or remove
			// request.
			tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					monitorNotifications.get(position).setChanged(true);
					if (isChecked) {
						monitorNotifications.get(position).setOnOff("on");
					}
					else{
						monitorNotifications.get(position).setOnOff("off");
					}
				}
			});
			
	        
			return(row);  
	    }
	}
    

	/**
	 * Back navigation, both the system key and the header button, goes to ViewsGroup.group.back().
	 */
	@Override
	public void onBackPressed() {
		ViewsGroup.group.back();
	}

}
