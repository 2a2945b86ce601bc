/*
 * Lists offer groups fetched from the server. onCreate shows a progress dialog, builds the header
 * and top banner, and then calls the server on a worker thread with itself as the Observer.
 * CommServices later calls update with the JSON rows. update rebuilds the shared item list, offer
 * groups and per-grouping counts in StoreData, then posts a code to tHandler. tHandler either
 * installs the list adapter (0) or only closes the dialog (9, 99). Tapping a group row opens
 * ItemList for that group inside the ViewsGroup container.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offers extends Activity implements Observer {

	TextView navbarHeading;
	Button navbarBack;
	
	//for webview
	WebView topbanner;
	
	//listview
	ListView offersListView;
	ProgressDialog pdialog;
	
	
	//to hold variables
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	Resources res;
	
	//handler
	Handler tHandler;
	
	//url
	String sendurl;
	Context context;
	
	String grouptext = "grouptext997";
	
	//for listview adaptor
	OfferGroupListAdaptor offerGroupListAdaptor;
	Stores.CountyListAdaptor countyListAdaptor;
	TextView itemListHeader;
	
	/**
	 * Seeded in update with a sentinel so the first row normally opens a new group; afterwards it
	 * holds the grouping of the last group opened.
	 */
	String groupingTxt="";
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	//remove title
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	 // requestWindowFeature must run before this setContentView, otherwise Android throws.
    	 setContentView(R.layout.offerlist);

    	commServices.mlog("initiate offers","onCreate");
    	//get resources
    	res = getResources();
    	
    	context = this;
    	
    	//initiate param
    	commServices.ob_offers = this;
    	
    	//initiate dialog
    	pdialog = new ProgressDialog(this);
    	pdialog.setMessage(res.getString(R.string.waitText));
    	// The dialog stays up until tHandler receives code 0, 9 or 99 from update.
    	pdialog.show();

    	
    	initHeader();
    	initControls();

    	//--------------------------
    	//handler

    	tHandler = new Handler() {
    	    // Created on the UI thread in onCreate, so messages that update posts from the network
    	    // thread are handled here, where views may be touched.
    	    @Override 
    	    public void handleMessage(Message msg) {
    	        //process incoming messages here
    	    	commServices.mlog("thandler","hei");
    	    	// Code 0 means rows were parsed: the adapter is built over storeData.offerGroups
    	    	// and the dialog closes.
    	    	if(msg.what == 0){
    	    		
    		    	offerGroupListAdaptor = new OfferGroupListAdaptor((Activity) context, storeData.offerGroups);
    		    	offersListView.setAdapter(offerGroupListAdaptor);
    		    	
    		    	pdialog.cancel();
    		    	   		
    	    	}
    	    	else if(msg.what ==9){
    		    	// Code 9 is the IOException reply; only the dialog closes and no adapter is
    		    	// set.
    		    	pdialog.cancel();
    	    	}
    	    	else if(msg.what ==99){
    		    	// Code 99 means the server reported no records.
    		    	pdialog.cancel();
    	    	}
    	    }

    	};
    	
    	// The server base URL comes from the server string resource, with the offers action
    	// appended as a query.
    	sendurl = res.getString(R.string.server)+"ompaStoreView.php?action=offers";
    	
    	Thread tThread = new Thread(new Runnable(){
    		public void run(){
    	    	grouptext = "";
    	    	
    			// callServer runs on this worker thread and answers through
    			// commServices.ob_offers, which onCreate set to this activity before the thread
    			// starts.
    			commServices.callServer(sendurl,"offers",commServices.ob_offers);  // do Network call on a separate thread
    		}
    	});
    	tThread.start();
    	
    	
	}
	
	private void initHeader(){
    	LinearLayout titlell;
    	LinearLayout titlell2;
		titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
    	// Same rule as the other headers: only headerback "1" applies the gradient and background
    	// color.
    	if(res.getString(R.string.headerback).equals("1")){
  			titlell.setBackgroundDrawable(res.getDrawable( R.drawable.header_gradient ));
  			titlell2.setBackgroundColor(res.getColor(R.color.background));
  		}

		navbarHeading= (TextView)findViewById(R.id.eptoptitle);
		navbarHeading.setText("Kampanjer");
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				ViewsGroup.group.back();
				}
		});
		
	}
	
	private void initControls(){
		offersListView = (ListView)findViewById(R.id.offerListView);
		topbanner = (WebView)findViewById(R.id.offerlisttopbanner);
		ResponsiveWebViewClient responsiveWWC = new ResponsiveWebViewClient();
		topbanner.setWebViewClient(responsiveWWC);		
		
		// The banner URL comes from the offerbannerURL resource; the client is attached first so
		// this load already goes through ResponsiveWebViewClient.
		topbanner.loadUrl(res.getString(R.string.offerbannerURL));
				
		
	}
	
	/**
	 * Runs on the worker thread that called callServer, so it only fills StoreData and signals
	 * tHandler rather than touching views. offerGroups is replaced with an empty list on every
	 * call, before param is checked.
	 */
	public void update(JSONArray rec,String param) {
    	storeData.offerGroups = new LinkedList<OfferGroup>();
    	int numofitems=0;
		
		// items and offers replies are parsed the same way.
		if(param.equals("items")| param.equals("offers")){
			//Check to see if any valid data
			try{
				// If the first row has a Message containing "no records found", code 99 is sent
				// and nothing else is built; a first row without Message throws JSONException,
				// which is ignored so parsing continues.
				JSONObject jObject = rec.getJSONObject(0);
				if(jObject.getString("Message").contains("no records found")){tHandler.sendEmptyMessage(99); return;}
			}
			catch(JSONException e){}
			
	    	storeData.itemList  = new LinkedList<Item>();

			groupingTxt = "start997112";
	    	for (int i = 0; i < rec.length(); i++) {
	    		// Counts rows since the last new group, including the current one, and passes that
	    		// count to the next OfferGroup created; e.g. groupings A, A, B give A the value 1
	    		// and B the value 2.
	    		numofitems++;
	    	        // A row missing any field, or with a non-integer number field, throws; it is
	    	        // logged and skipped, although numofitems already counted it.
	    	        try {
	    	        	JSONObject jObject = rec.getJSONObject(i);
	    	        	commServices.mlog("row"+i, jObject.getString("ItemText1"));
	    	        	commServices.mlog("row g "+i, jObject.getString("Grouping"));
	    	        	commServices.mlog("groupingTxt "+i, groupingTxt);
	    	    		Item sItem = new Item(jObject.getString("ItemNumber"),jObject.getString("ItemText1"),jObject.getString("ItemText2"),jObject.getString("ItemDescription"),
	    	    				jObject.getString("Price"),jObject.getString("ItemImage"),jObject.getString("PDFLink"),jObject.getString("MediaLink"),jObject.getString("ExternalLink"),
	    	    				jObject.getString("ExternalLinkImage"),jObject.getString("ItemInfo1"),jObject.getString("ItemInfo2"),jObject.getString("ItemInfo3"),
	    	    				jObject.getString("Filter1"),jObject.getString("Filter2"),jObject.getInt("Priority"),jObject.getInt("SortOrder"),jObject.getString("Grouping"),
	    	    				jObject.getInt("GroupPriority"),jObject.getInt("GroupSortOrder"),jObject.getString("GroupImage"),jObject.getString("FromDate"),jObject.getString("ToDate"),
	    	    				jObject.getString("NormalPrice"),jObject.getString("BubbleText"),jObject.getString("BubbleImage"),0);
	    	    		storeData.itemList.add(sItem);
	    	    		
	    	    		commServices.mlog("test "+i, "1");
	    	    		
	    	    		// Rows are expected to arrive sorted by Grouping. A group opens only when
	    	    		// a row's grouping differs from the last one opened, and its fields come
	    	    		// from that first row. A grouping that reappears after another one gets a
	    	    		// second entry.
	    	    		if(!groupingTxt.equals(jObject.getString("Grouping"))){
	    	    			commServices.mlog("Grouping row"+i, jObject.getString("Grouping"));
	    	    			OfferGroup oGroup = new OfferGroup(jObject.getString("Grouping"), jObject.getInt("GroupPriority"), jObject.getInt("GroupSortOrder"),
	    	    					jObject.getString("GroupImage"),jObject.getString("FromDate"),jObject.getString("ToDate"),numofitems, jObject.getString("BubbleText"));
	    	    			storeData.offerGroups.add(oGroup);
	    	    			groupingTxt = jObject.getString("Grouping");
	    	    			numofitems=0;
	    	    		}
	    	    		else
	    	    			{
	    	    			commServices.mlog("matching"+i, jObject.getString("Grouping")+" "+groupingTxt);
	    	    			}
	    	    		commServices.mlog("test "+i, "2");
	    	        } 
	    	        catch (JSONException e) {
	    	                Log.e("ItemList update", e.toString());

	    	        }
	    	}

	    	//Go trough itemlist and build countylist
	    	storeData.countyhs = new HashMap<String, Integer>();
	    	
	    	int groupCount;
	    	int k;
	    	// Counts items per grouping wherever they appear, e.g. groupings A, B, A give A=2 and
	    	// B=1.
	    	for(k=0;k<storeData.itemList.size();k++){
				//build hashmap
				commServices.mlog("pick iloop", "i "+ Integer.toString(k) );
				// A null lookup means the grouping is new, so its count starts at 1.
				if (storeData.countyhs.get(storeData.itemList.get(k).getGrouping())==null) groupCount=1;
				else{
					commServices.mlog("getcounty "+storeData.itemList.get(k).getGrouping(),Integer.toString(storeData.countyhs.get(storeData.itemList.get(k).getGrouping())));
					groupCount = storeData.countyhs.get(storeData.itemList.get(k).getGrouping())+1;
				}
				storeData.countyhs.put(storeData.itemList.get(k).getGrouping(), groupCount);

	    	}
	    	
	    	// Sized to the number of distinct groupings and filled in HashMap iteration order,
	    	// which is unspecified, so this order need not match offerGroups.
	    	storeData.countylist = new County[storeData.countyhs.size()];
	    	
	    	
			int j=0;
			Map.Entry pairs;
			Iterator it = storeData.countyhs.entrySet().iterator();
			commServices.mlog("pick","7");
			while (it.hasNext()) {
				pairs = (Map.Entry)it.next();
				
					// The stored value is an Integer, read back through toString and parseInt.
					storeData.countylist[j]=new County(pairs.getKey().toString(),Integer.parseInt(pairs.getValue().toString()));

				j++;
			}
			commServices.mlog("pick","finish ");
	    	// Sent only after every StoreData list is set, so the handler sees complete data.
	    	tHandler.sendEmptyMessage(0);
		}
		else if(param.equals("IOException")){
			// A failed server call reports IOException; only the dialog is closed.
			tHandler.sendEmptyMessage(9);
		}
		
	}

	/**
	 * Hardware back takes the same ViewsGroup path as the header button.
	 */
	public void onBackPressed() {
		ViewsGroup.group.back();
	}
	
	
	/**
	 * Builds each row from the given list; the group's priority picks the layout.
	 */
	class OfferGroupListAdaptor extends ArrayAdapter<OfferGroup> {
		Activity context; 
		LinkedList<OfferGroup> items;
		
		public OfferGroupListAdaptor(Activity context, LinkedList<OfferGroup> items){
	        super(context,R.layout.offerrow, items); 
	        this.context = context;
	        this.items = items;
	    }
		/**
		 * convertView is not reused; every call inflates a new row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent){
	        LayoutInflater inflater = context.getLayoutInflater();
	        View row = null;

	        // Priority 1 groups get the big row layout; every other priority gets the normal one.
	        if(items.get(position).getPriority()==1){ row = inflater.inflate(R.layout.offerrowbig, null);}
	        else{ row = inflater.inflate(R.layout.offerrow, null); }
	        
	        row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
	        row.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		//Begin new listing
		    	    Intent iItemList = new Intent(OfferGroupListAdaptor.this.context,ItemList.class);
		    	    iItemList.putExtra("param1", "offers");
		    	    iItemList.putExtra("Group", items.get(position).getText());
		    	    iItemList.putExtra("Heading", items.get(position).getText());
		    	    iItemList.putExtra("param2", "");
		    	    // ItemList receives param1 "offers" and the group name as both Group and
		    	    // Heading; it starts under the fixed id "offers", and its decor view is
		    	    // swapped into the group.
		    	    View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("offers", iItemList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		    	    ViewsGroup.group.replaceView(view2);

	        	}
	        });

	        
	        TextView label1 = (TextView) row.findViewById(R.id.offergrouprowname);
	        label1.setText(items.get(position).getText());

	        TextView label2 = (TextView) row.findViewById(R.id.offergroupenddate);
	        label2.setBackgroundColor(Color.TRANSPARENT);
	        // An empty todate, which comes from a "null" date in OfferGroup, leaves the end date
	        // label blank.
	        if (items.get(position).getToDate().length()>0) label2.setText("Siste dag : "+items.get(position).getToDate());
	        else label2.setText("");
	        
	        ImageView bimage = (ImageView) row.findViewById(R.id.offersbubbleimage);
	        TextView btext = (TextView) row.findViewById(R.id.offersbubbletext);
	        // The bubble image and text appear only when the bubble text is non-empty; the text
	        // then gets the offerrotate animation, held after it ends by setFillAfter.
	        if (items.get(position).getBubbleText().length()>0){
	        	bimage.setVisibility(View.VISIBLE);
	        	btext.setVisibility(View.VISIBLE);
		        btext.setText(items.get(position).getBubbleText());
		         
		        RotateAnimation ranim = (RotateAnimation) AnimationUtils.loadAnimation(context,  R.anim.offerrotate);
		        ranim.setFillAfter(true);
		        btext.setAnimation(ranim);
	        }
	        else{
	        	// GONE also frees the space the bubble would take in the row.
	        	bimage.setVisibility(View.GONE);
	        	btext.setVisibility(View.GONE);
	        }
	        return row;
		}

	}






}
