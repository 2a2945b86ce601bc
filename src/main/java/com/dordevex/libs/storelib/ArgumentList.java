/*
 * Shows the arguments for one theme and lets the user post a new argument, like one, or report
 * one, all while running inside a parent activity that hosts it. onCreate registers this activity
 * as commServices.ob_argumentlist, builds the header and list, then fetchArguments queries the
 * server on a worker thread. update branches on the task string each request passed to callServer,
 * and list results go through tHandler so the adapter is set on the UI thread. storeData.arguments
 * and storeData.currentArgument are shared with ArgumentListAdaptor, which starts the like and
 * report requests.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgumentList extends Activity implements Observer{
	/**
	 * Both services are process-wide singletons, so the list and current argument written here are
	 * the same objects the adaptor reads.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	LinearLayout addarg;
	/**
	 * Name of the private preference file that the add dialog writes the user name into.
	 */
	private static String USER_KEY = "UserPref";
	private static String ENTITY_ID = "entityID";
	private static String USER_ID = "userID";
	private static String USER_NAME = "userName";
	private static String USER_EMAIL = "userEmail";
	String sendurl; 
	Context context;
	ProgressDialog pdialog;
	Handler tHandler;
	/**
	 * Ids passed to showDialog; onCreateDialog switches on them.
	 */
	static final int DIALOG_ADD = 0;
	static final int DIALOG_REPORT = 1;
	Resources res;
	Bundle extras;
	/**
	 * Holds whichever dialog onCreateDialog built last, and is reset to null for an unknown id.
	 */
	Dialog dialog = null;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	ArgumentListAdaptor argumentListAdaptor;
	ListView argumentsListView;
	TextView navbarHeading;
	Button navbarBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.argumentlist);
		commServices.mlog("initiate argumentlist","onCreate");
		res = getResources();
		context = this;
		extras = getIntent().getExtras();
		// Must be set before fetchArguments, since the worker thread passes ob_argumentlist to
		// callServer as the observer.
		commServices.ob_argumentlist = this;
		// Like the other dialogs here, this one is built on the parent activity, because this
		// activity is shown embedded in another. It stays up until tHandler receives 0, 9 or 99.
		pdialog = new ProgressDialog(getParent());
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show();
        initHeader();
        initControls();
		// The Handler is created on the UI thread, so handleMessage runs there even when update is
		// called from the network thread. 0 means storeData.arguments is ready, 9 an I/O failure,
		// and 99 an empty result. It is assigned before fetchArguments so that update never finds
		// it null.
		tHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				commServices.mlog("thandler msg",Integer.toString(msg.what));
				if (msg.what == 0){
					
					// Wraps the list that update just built. A new adapter is made on every
					// refresh.
					argumentListAdaptor = new ArgumentListAdaptor((Activity) context, storeData.arguments);
				        argumentsListView.setAdapter(argumentListAdaptor);
					pdialog.cancel();
				}else if (msg.what==9){
					pdialog.cancel();
				}else if (msg.what==99){
					pdialog.cancel();
				}
			}
		};
		fetchArguments();
		commServices.usageTracker(res.getString(R.string.htmlserver) + "arguments.html?theme=" + extras.getString("theme"));
	}
	private void fetchArguments(){
		// The theme extra picks which arguments the server returns; the same value is repeated in
		// the add request.
		sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=arguments&theme=" + extras.getString("theme");
		// The server call blocks, so it runs off the UI thread.
		Thread tThread = new Thread(new Runnable(){
		        public void run() {
		                commServices.callServer(sendurl,"arguments",commServices.ob_argumentlist);
		        }
		});
		tThread.start(); 
	}
	private void initHeader(){
        // header title and back button start
        LinearLayout titlell = (LinearLayout)findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout)findViewById(R.id.titleLinearLayout02);
		// The resource string acts as a switch: only the value "1" turns on the gradient header
		// and the background colour.
		if (res.getString(R.string.headerback).equals("1")){
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        navbarHeading = (TextView)findViewById(R.id.eptoptitle);
        navbarHeading.setText(extras.getString("heading"));
		navbarHeading.setTypeface(storeData.tf);
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
            	// Navigation is handled by the hosting group, not by finishing this activity.
            	ViewsGroup.group.back();
            }     
        });
        // header title and back button finish      
	}
	private void initControls(){
        argumentsListView = (ListView) findViewById(R.id.argumentListView); 
        // A zero height plus a transparent drawable hides the row separators.
        argumentsListView.setDividerHeight(0);
        argumentsListView.setDivider(storeData.res.getDrawable(R.drawable.transparent_color));		
		//add argument start
		addarg = (LinearLayout)findViewById(R.id.argumentadd2);
		addarg.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
				commServices.mlog("addarg click","1");
				showDialog(DIALOG_ADD);
			}     
		});
		//add argument finish   
	}
	@Override
	public void update(JSONArray json, String task) {
		commServices.mlog("ArgumentList update",task);
		if (task.equals("arguments")){
			try{
				// A first record whose Message contains the no-records text means an empty result.
				// If that record has no Message field, getString throws, the error is logged, and
				// the array is parsed as data. An empty array also throws here and then yields an
				// empty list.
				JSONObject rec = json.getJSONObject(0); 
				if (rec.getString("Message").contains("no records found")){
					tHandler.sendEmptyMessage(99);
					return;
				}
			}catch(JSONException e){
				commServices.mlog("argumentlist update json(0)",e.toString());
			}			
			// A new list replaces the old one, so the current adapter keeps showing the previous
			// list until message 0 installs a new adapter.
			storeData.arguments = new LinkedList<Argument>();
			for (int i=0; i<json.length(); i++){
				try{
					// A record missing any field, or with a non-numeric Likes, is logged and
					// skipped. For example, three records where the second lacks Likes give a list
					// of two.
					JSONObject rec = json.getJSONObject(i);
					commServices.mlog("row " + i,rec.getString("Content"));
					storeData.arguments.add(new Argument(rec.getString("ArgumentID"),rec.getString("Theme"),rec.getString("UserID"),rec.getString("Name"),rec.getString("email"),
						rec.getString("Created"),rec.getString("Header"),rec.getString("Teaser"),rec.getString("Content"),rec.getString("Image"),rec.getString("Category"),rec.getString("Reports"),rec.getInt("Likes")));
				}catch(JSONException e){
					Log.e("Arguments update",e.toString());
				}
			}
			tHandler.sendEmptyMessage(0);
		}else if (task.contains("report position ")){
			showDialog(DIALOG_REPORT);
		}else if (task.equals("addargument")){
			fetchArguments();
		}else if (task.equals("IOException")){
			tHandler.sendEmptyMessage(9);
		}else if (task.equals("likethis")){
			fetchArguments();
		}	
	}
	@Override
	public void onBackPressed() {
		ViewsGroup.group.back();
	}
	@Override
	protected Dialog onCreateDialog(int id){

		// The Activity calls this once per id and reuses the returned dialog, so the add dialog
		// keeps its listeners and typed text between openings.
		switch(id) {
		case DIALOG_ADD:
			dialog = new Dialog(getParent());
			dialog.setTitle(storeData.res.getText(R.string.addargumentleadtext));
			dialog.setContentView(R.layout.argumenttadd);
			// set up add argument dialog buttons
			Button argumentaddOK = (Button) dialog.findViewById(R.id.argumentaddOK);
			EditText argumentContent = (EditText)dialog.findViewById(R.id.argumentaddContent);
			EditText argumentUserid = (EditText)dialog.findViewById(R.id.argumentaddUserid);

			Button argumentCancel = (Button) dialog.findViewById(R.id.argumentaddCancel);
			// Prefills the name unless the stored value is the placeholder "None".
			if(!storeData.username.equals("None")) argumentUserid.setText(storeData.username);
			// add a click listener to the button
			argumentCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissDialog(DIALOG_ADD);
				}
			});
			
			// Checks the name first, then the content, and shows one toast for the first rule
			// broken; a minimum of 0 turns that rule off. With MinimumName "3", the name "Al"
			// fails and nothing is sent. Only when both checks pass is the name saved and the
			// request started.
			argumentaddOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {												
					// name
					if ( 
							(Integer.parseInt(storeData.res.getString(R.string.MinimumName))>0 ) &
							(argumentUserid.getText().toString().length()<Integer.parseInt(storeData.res.getString(R.string.MinimumName)))
					){
						String tmpValidateName = storeData.res.getString(R.string.name) + " " 
							 + storeData.res.getString(R.string.mustbeminimum) + " " 
							 + Integer.parseInt(storeData.res.getString(R.string.MinimumName)) + " "
							 + storeData.res.getString(R.string.characters); 
						Toast.makeText(context,tmpValidateName, Toast.LENGTH_LONG).show();
					}
					// argument content
					else if (
							(Integer.parseInt(storeData.res.getString(R.string.MinimumDescription))>0 ) &
							(argumentContent.getText().toString().length()<Integer.parseInt(storeData.res.getString(R.string.MinimumDescription)))											
					){
							String tmpValidateDesc = storeData.res.getString(R.string.argument) + " " 
									 + storeData.res.getString(R.string.mustbeminimum) + " " 
									 + storeData.res.getString(R.string.MinimumDescription) + " "
									 + storeData.res.getString(R.string.characters); 
							Toast.makeText(context,tmpValidateDesc, Toast.LENGTH_LONG).show();
					}else{
							prefs = getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);
							editor = prefs.edit();
							// clear() empties the whole preference file before the name is
							// written, so any other values stored under USER_KEY are dropped.
							editor.clear();
							editor.putString(USER_NAME, argumentUserid.getText().toString());
							editor.commit();
							// Keeps the in-memory name in step with the saved one, so the prefill
							// at dialog creation uses it.
							storeData.username = argumentUserid.getText().toString();
							// Name and content are URL-encoded, so spaces and & in user text
							// cannot break the query.
							sendurl = storeData.res.getString(R.string.server) + "ompaStoreUpdate.php?"
									+ "action=add&pwd=nopwd&datatype=arguments"
									+ "&plu=YOUR_PLU_ID"
									+ "&theme=" + extras.getString("theme")
									+ "&name=" + URLEncoder.encode(argumentUserid.getText().toString())
									+ "&content=" + URLEncoder.encode(argumentContent.getText().toString());	
							// Like the fetch, this runs on a worker thread.
							final String addurl = sendurl;
							new Thread(new Runnable(){
								public void run() {
									commServices.callServer(addurl,"addargument",commServices.ob_argumentlist);
								}
							}).start();
							// The dialog closes at once. The refreshed list appears only after the
							// addargument task leads update to call fetchArguments.
							dismissDialog(DIALOG_ADD);
						}
					}													
				});
			// end add argument dialog buttons
			break;
		case DIALOG_REPORT:
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(storeData.res.getString(R.string.reportargumenttitle));
			builder.setMessage(storeData.res.getString(R.string.reportargumentmessage));
			builder.setPositiveButton(storeData.res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The argument id comes from storeData.currentArgument, which the adaptor sets
					// just before this dialog is requested.
					String sendurl = storeData.res.getString(R.string.server) + "ompaStoreUpdate.php?action=filereport&pwd=nopwd&datatype=arguments"
							+ "&id=" + storeData.currentArgument.getArgumentID()
							+ "&plu=YOUR_PLU_ID";
					commServices.callServer(sendurl,"filereport",commServices.ob_argumentlist);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(storeData.res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		commServices.mlog("click", "report4");
		return dialog;
	}    	
	
}
