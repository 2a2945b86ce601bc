/*
 * Shows a search form with two free-text fields and two buttons that pick a filter value from
 * server-supplied lists. onCreate registers the activity in CommServices as the receiver and then
 * starts two threads asking the server for the filter1 and filter2 lists. The replies arrive
 * through update, which stores them in StoreData with the localized all entry first. Each filter
 * button opens a single-choice dialog over the stored array and writes the pick into its own
 * label. Search URL-encodes both texts and both labels into an ItemList intent shown inside
 * ViewsGroup.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilteredItemSearch extends Activity implements Observer{

	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();

	Resources res;
	Context context;
	
	Button pickFilter1, pickFilter2, searchButton;
	
	EditText editItemText1, editItemText2;
	
	TextView navbarHeading;
	Button navbarBack;
	InputMethodManager imm;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.filtereditemsearch);
	    
		res = getResources();
		context = this;

		// Must be set before the threads below start, since each passes this field to callServer
		// as the object to notify.
		commServices.ob_filtereditemsearch = this;
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		
		pickFilter1 = (Button)findViewById(R.id.filterButton01);
		pickFilter2 = (Button)findViewById(R.id.filterButton02);
		
		editItemText1 = (EditText)findViewById(R.id.filterItemText1);
		editItemText2 = (EditText)findViewById(R.id.filterItemText2);
		searchButton = (Button)findViewById(R.id.filterSearchButton);
		
		final Thread f1Thread = new Thread(new Runnable(){
    		public void run() {

    			// Each lookup runs on its own thread, keeping the network call off the UI thread;
    			// the task tag picks the branch of update that handles the reply.
    			String sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=filter1";
    	       	commServices.callServer(sendurl, "filter1", commServices.ob_filtereditemsearch);
    			
    		}});
    	f1Thread.start();
    	
    	final Thread f2Thread = new Thread(new Runnable(){
    		public void run() {

    			String sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=filter2";
    	       	commServices.callServer(sendurl, "filter2", commServices.ob_filtereditemsearch);
    			
    		}});
    	f2Thread.start();
    	
    	
		
		pickFilter1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				
				showDialog(DIALOG_FILTER1);
				
			}
        });
		
		pickFilter2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				
				showDialog(DIALOG_FILTER2);
				
			}
        });
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				
				imm.hideSoftInputFromWindow(editItemText1.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
				imm.hideSoftInputFromWindow(editItemText2.getWindowToken(), 0);
				Intent iItems = new Intent(context, ItemList.class);
				iItems.putExtra("Heading", "Filtered search results");
				iItems.putExtra("param1", "filteredSearch");
				
				// param2 to param5 carry the two typed texts and the two filter labels,
				// URL-encoded; an unpicked filter sends whatever label the button currently shows.
				iItems.putExtra("param2", URLEncoder.encode(editItemText1.getText().toString()));
				
				iItems.putExtra("param3", URLEncoder.encode(editItemText2.getText().toString()));
				
				iItems.putExtra("param4", URLEncoder.encode(pickFilter1.getText().toString()));
				iItems.putExtra("param5", URLEncoder.encode(pickFilter2.getText().toString()));
				// ItemList's decor view replaces the current ViewsGroup content rather than
				// opening a separate window.
				View v = ViewsGroup.group.getLocalActivityManager().startActivity("itemlist", iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				ViewsGroup.group.replaceView(v);
				
			}
        });
		
		Bundle extras = getIntent().getExtras();
		
		navbarHeading = (TextView)findViewById(R.id.eptoptitle);
		// The launching intent must carry a heading extra; without extras, or without that key, a
		// NullPointerException follows.
		navbarHeading.setText(extras.getString("heading"));
		navbarHeading.setTypeface(storeData.tf);
		
		// Headings longer than 15 characters are drawn at text size 15.
		if(extras.getString("heading").length() > 15){
			navbarHeading.setTextSize(15);
		}
		
		
		navbarBack = (Button)findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewsGroup.group.back();
			}
        });
			
	 }
	
	Dialog dialog;
    static final int DIALOG_FILTER1 = 1;
    static final int DIALOG_FILTER2 = 2;
	
	@Override
	public void update(JSONArray json, String task) {
		
		if(task.equals("filter1")){
		   // Slot 0 holds the localized all entry and slot i + 1 the Filter1 field of record i, so
		   // three records give a four-element array. A record that fails to parse leaves its slot
		   // null.
		   storeData.filter1 = new String[json.length() + 1];
		   storeData.filter1[0] = res.getString(R.string.all);
		   for (int i = 0; i < json.length(); i++){
		       try {
		           JSONObject rec = json.getJSONObject(i);
		           storeData.filter1[i + 1] = rec.getString("Filter1");
		       } catch (JSONException e) {
		           e.printStackTrace();
		           Log.e("filter1 update", e.toString());
		       }
		   }
		   
		} else if(task.equals("filter2")){
			// Same layout as filter1, built from each record's Filter2 field.
			storeData.filter2 = new String[json.length() + 1];
			storeData.filter2[0] = res.getString(R.string.all);
			for (int i = 0; i < json.length(); i++){
			    try {
			        JSONObject rec = json.getJSONObject(i);
			        storeData.filter2[i + 1] = rec.getString("Filter2");
			    } catch (JSONException e) {
			        e.printStackTrace();
			        Log.e("filter2 update", e.toString());
			    }
			}
			
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    
	    // Android calls this only on the first showDialog for each id and then reuses the returned
	    // dialog. Its list is therefore the filter array stored at that moment, and it is empty if
	    // the server reply has not arrived yet.
	    switch(id) {
	    case DIALOG_FILTER1:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(res.getString(R.string.selectfilter1));
	        builder.setSingleChoiceItems(storeData.filter1, -1, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                // The chosen entry becomes the button label, which search later sends as
	                // param4, and the dialog closes.
	                pickFilter1.setText(storeData.filter1[item]);
	                dialog.cancel();
	            }
	        });
	        dialog = builder.create();
	        
	        break;	   
	    case DIALOG_FILTER2:
		    
		    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		    builder2.setTitle(res.getString(R.string.selectfilter2));
		    builder2.setSingleChoiceItems(storeData.filter2, -1, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		           pickFilter2.setText(storeData.filter2[item]);
		           dialog.cancel();
		        }
		    });
		    dialog = builder2.create();
		    
		    break;
		// Unknown ids yield no dialog.
		default:
	            dialog = null;
	    }
	    
	    return dialog;
	}

	@Override
	public void onBackPressed() {
	    // Back is handed to ViewsGroup so it moves within the group instead of finishing this
	    // activity.
	    ViewsGroup.group.back();
	}

}
