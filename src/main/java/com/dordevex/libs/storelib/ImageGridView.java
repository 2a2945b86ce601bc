/*
 * Shows a grid of images fetched from the server while running inside a parent activity. onCreate
 * builds the header, shows a progress dialog and starts a background thread that calls
 * commServices.callServer with this activity as the observer. update parses the JSON reply into
 * the shared storeData.extendedImages list and posts a code to tHandler. The handler then binds
 * the adapter to that same list, or only closes the dialog. onPause clears drawable callbacks on
 * the grid cells that are laid out.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridView extends Activity implements Observer {
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();

	GridView imageGridView ;
	Bundle extras;
	Resources res ;
	Context context;
	ExtendedImageAdaptor extendedImageAdaptor;
	ProgressDialog pdialog;
	TextView navbarHeading;

	Button navbarBack;

	Handler tHandler ;
	String sendurl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imagegridview);
		commServices.mlog("initiate imagegridview","onCreate") ;
		res = getResources();
		context = this ;
		extras = getIntent().getExtras();
		// Registered here so the background thread below can hand this activity to callServer as
		// its observer.
		commServices.ob_imagegridview = this ;

		// Built on getParent() because this activity's views are hosted by a parent activity. It
		// stays up until tHandler gets code 0, 9 or 99.
		pdialog = new ProgressDialog(getParent());
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show() ;


		// initHeader reads res and extras, so both must be set before this call.
		initHeader() ;
		initControls() ;

		// Created on the thread running onCreate, so the adapter is bound and the dialog closed
		// there rather than on the network thread. Codes are 0 after parsing, 9 for the
		// IOException task and 99 when the server reports no records.
		tHandler = new Handler() {  
			public void handleMessage(Message msg) {   
				commServices.mlog("thandler msg",Integer.toString(msg.what));
				if (msg.what == 0) {
					extendedImageAdaptor = new ExtendedImageAdaptor((Activity)context, storeData.extendedImages, 2, 50) ;
					imageGridView.setAdapter(extendedImageAdaptor) ;
					pdialog.cancel() ;
				} else if (msg.what == 9) {
					pdialog.cancel() ;
				} else if (msg.what == 99) {
					pdialog.cancel() ;
				}
			}  
		};

		// The task name "images" passed with this request is the one update checks for.
		sendurl = res.getString(R.string.server) + "ompaStoreView.php?action=images" ;
		Thread tThread = new Thread(new Runnable() {
			@Override
			public void run() {
				commServices.callServer(sendurl,"images",commServices.ob_imagegridview) ;
			} 
		});
		tThread.start() ;

		commServices.usageTracker(res.getString(R.string.htmlserver) + "imagegridview.html");
	}


	private void initHeader() {
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}

		navbarHeading = (TextView)findViewById(R.id.eptoptitle);
		navbarHeading.setText(extras.getString("heading"));
		navbarHeading.setTypeface(storeData.tf);
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				ViewsGroup.group.back() ;
			}
		});
	}

	private void initControls() {

		imageGridView = (GridView) findViewById(R.id.imageGridView1);
	}


	@Override
	public void update(JSONArray json, String task) {

		if (task.equals("images")) {
			try {
				// An empty result arrives as a record whose Message contains "no records found".
				// If record 0 has no Message field, the JSONException is only logged and parsing
				// continues.
				if (json.getJSONObject(0).getString("Message").contains("no records found")) {
					tHandler.sendEmptyMessage(99) ;
					return ;
				}

			} catch (JSONException e) {
				commServices.mlog("imagegridview update json(0)",e.toString());
			}
			// A fresh list replaces the old one on every reply. Records that fail to parse are
			// logged and skipped, and the rest are still added.
			storeData.extendedImages = new LinkedList<ExtendedImage>();
			for (int i = 0; i < json.length(); i++){
				try {
					JSONObject rec = json.getJSONObject(i); 
					commServices.mlog("row "  + i,rec.getString("FilePath")) ;
					Double longi;
					Double lati;
					// An empty Longitude selects the fixed coordinates 11.0 and 60.0. Only
					// Longitude is tested, so a non-empty Longitude with an empty Latitude makes
					// parseDouble throw NumberFormatException and drops that record.
					if (rec.getString("Longitude").length() == 0) {
						longi = 11.0 ;
						lati = 60.0 ;
					} else {
						longi = Double.parseDouble(rec.getString("Longitude"));
						lati = Double.parseDouble(rec.getString("Latitude"));    
					}                      
					String filepath = rec.getString("FilePath");
					String header = rec.getString("Header");
					String teaser = rec.getString("Teaser");
					String content = rec.getString("Content");
					String created = rec.getString("Created");
					String place = rec.getString("Place");
					String email = rec.getString("email");
					String name = rec.getString("Name");
					String category = rec.getString("Category");


					ExtendedImage sImage = new ExtendedImage(filepath,header,teaser,content,created,place,longi, lati,email,name,category);
					storeData.extendedImages.add(sImage);
				} catch (JSONException | NumberFormatException e) {
					Log.e("ItemList update", e.toString());

				} 
			}
			// Sent even if every record failed; in that case the adapter is bound to an empty
			// list.
			tHandler.sendEmptyMessage(0) ;
		} else if  (task.equals("IOException")) {
			tHandler.sendEmptyMessage(9) ;
		} else if  (task.equals("setselection")) {
			commServices.mlog("listSelection",Integer.toString(storeData.listSelection));
			// Unlike the other tasks, this one works on the grid directly instead of going through
			// tHandler.
			imageGridView.setSelection(storeData.listSelection);
		}
	}
	public void onBackPressed() {
		ViewsGroup.group.back() ;
	}
	
	protected void onPause() {
		commServices.mlog("ImageGridView","onPause");
		// getCount is the adapter's item count, but getChildAt only returns cells that are laid
		// out and returns null past them, which the null check below skips.
		int count = imageGridView.getCount();
		commServices.mlog("ImageGridView","count " + count);
		for (int i = 0; i < count; i++) {
			commServices.mlog("ImageGridView","i onPause " + i);
			View v = imageGridView.getChildAt(i);
		    if (v != null) {
    			int ccount = ((ViewGroup) v).getChildCount();
    			commServices.mlog("ImageGridView","ccount " + ccount);
    			for (int j = 0; j < ccount; j++) {
    				commServices.mlog("ImageGridView","j onPause " + j);
    				commServices.mlog("ImageGridView","class type " + ((ViewGroup) v).getChildAt(j).toString());
    				// Release the drawable callback of the image inside each container
    				if (((ViewGroup) v).getChildAt(j).getId() == R.id.extendedImageContainer) {
    					commServices.mlog("ImageGridView","found container");
    					// The container's first child is taken to be the image. Clearing its
    					// drawable's callback means the drawable no longer refers back to the view
    					// once the screen pauses.
    					ImageView iv = (ImageView) ((LinearLayout) ((ViewGroup) v).getChildAt(j)).getChildAt(0);
    					if (iv != null) {
    						if (iv.getDrawable() != null) {
    							iv.getDrawable().setCallback(null) ;
    						}
    					}
    				}
    			}
		    }
		}
		super.onPause(); 
	}
	
}
