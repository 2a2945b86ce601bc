/*
 * Shows image records from the server as markers on a Google Maps MapView. onCreate builds the
 * header and map, shows a progress dialog, and starts a thread that requests the "images" task
 * with this activity as observer. update turns each row into an ExtendedImage in
 * StoreData.extendedImages and posts code 0 to tHandler, which then calls createMapOverlays on the
 * UI thread to place markers, centre the map and close the dialog. Codes 9 and 99 only close the
 * dialog.
 */
package com.dordevex.libs.storelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapOverview extends MapActivity implements Observer  {
	MapView mapView;
	StoreData storeData;
	CommServices commServices;
	Bundle extras;
	ProgressDialog pdialog;
	String sendurl;
	List<Overlay> mapOverlays;
	Context context;
	Resources res;
	Handler tHandler;
	TextView navbarHeading;
	Button navbarBack;
	/**
	 * Assigned in createMapOverlays once the data has loaded.
	 */
	MapController mc = null;
	 
	//Need handler for callbacks to the UI thread
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.mapview);
	    commServices = CommServices.getSingletonObject();
	    storeData = StoreData.getSingletonObject();
	    commServices.mlog("initiate mapoverview", "onCreate");
	    res = getResources();
	    context = this;
	    extras = getIntent().getExtras();
	    // Set before the thread starts, since the thread passes commServices.ob_mapoverview to
	    // callServer as the observer.
	    commServices.ob_mapoverview = this;
		// Built on getParent(), the activity this one is embedded in.
		pdialog = new ProgressDialog(this.getParent());
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show();
		// initHeader takes the title from the "heading" extra of the launching intent.
		initHeader();
		initControls();

	    tHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
	            
				commServices.mlog("thandler msg", Integer.toString(msg.what));
	            if (msg.what == 0) {
	               // createMapOverlays cancels the progress dialog itself after the map is set up.
	               createMapOverlays();
	            }else if (msg.what == 9) {
	                
	                pdialog.cancel();
	            }else if (msg.what == 99) {
	                
	                pdialog.cancel();
	            }
	        }
	    };
	    
	    // Stored in the field so the worker thread can read it.
	    sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=images";
		
	   
            Thread tThread = new Thread(new Runnable()
		    { 
		        public void run()
		        {
		        	commServices.callServer(sendurl, "images", commServices.ob_mapoverview);
		        } 
		    } ); 
		    tThread.start(); 
		    
		    //start another thread to get the images
		    
		    commServices.usageTracker(res.getString(R.string.htmlserver)+"mapview.html");
		    //usage tracker
		    
	    
	}
	
	private void initHeader() {
	
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		
		if (res.getString(R.string.headerback).equals("1")){
			
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
		
		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setText(extras.getString("heading"));
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				ViewsGroup.group.back();
				
			}
		});
		
	}

	
	private void initControls() {
		
        mapView = (MapView) findViewById(R.id.mapviewmap);
        mapView.setBuiltInZoomControls(true);
        mapOverlays = mapView.getOverlays();
	
	}

	@Override
	//Called after jSON callback is finished and when errors occur
	public void update(JSONArray json, String task){
		commServices.mlog("mapoverview update", task);
		if (task.equals("images")){
			
			try{
			// Real image rows have no "Message" key, so getString throws and the exception is only
			// logged; only a message containing "no records found" stops here with code 99.
			if (json.getJSONObject(0).getString("Message").contains("no records found")){
				tHandler.sendEmptyMessage(99);
				return;
		}
		}catch (JSONException e){
			commServices.mlog("imagegridview update json(0)", e.toString());
		}
		
		
		// Replaced on each reply, so earlier results are dropped.
		storeData.extendedImages = new LinkedList<ExtendedImage>();
	
    	for (int i = 0; i < json.length(); i++) {

			try {

			JSONObject rec = json.getJSONObject(i);
			commServices.mlog("row "+i,rec.getString("FilePath"));
			
			Double longi;
			Double lati;
			// An empty Longitude falls back to 11/60, and Latitude is then not read. A row with a
			// non-numeric value is skipped, like one that lacks a field.
			if (rec.getString("Longitude").length()==0){
				longi = 11d;
				lati =60d;
			}else{
			longi=Double.parseDouble(rec.getString("Longitude"));
			lati=Double.parseDouble(rec.getString("Latitude"));
			}

			ExtendedImage sImage = new ExtendedImage(rec.getString("FilePath"), rec.getString("Header"),rec.getString("Teaser"),rec.getString("Content"),rec.getString("Created"),rec.getString("Place"),
					longi,lati,rec.getString("email"),rec.getString("Name"),rec.getString("Category"));
			storeData.extendedImages.add(sImage);
			
			
			
		} catch (JSONException | NumberFormatException e) {
		    Log.e("ItemList update", e.toString());
		}
	
			
		}
		// Code 0 is sent after the loop even when some rows were skipped.
		tHandler.sendEmptyMessage(0);
    }else if (task.equals("IOException")){
    	tHandler.sendEmptyMessage(9);
    }   		
	}
	
	
	 @Override
	    public void onBackPressed() {
	        ViewsGroup.group.back();
	    	
	    }
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private void createMapOverlays(){
		
		commServices.mlog("creatmapoverlays", "1");
		
		
		// Clears every overlay so a reload doesn't stack a second marker layer on top of the old
		// one.
		mapOverlays.removeAll(mapOverlays);
		
		
		ImageItemizedOverlay iio = new ImageItemizedOverlay(res.getDrawable(R.drawable.mapmarker), ViewsGroup.group);
		
		int i = 0;
		System.gc();
		
		for (ExtendedImage img : storeData.extendedImages){
			
			// Degrees become integer microdegrees, truncating toward zero; for example 10.75 gives
			// 10750000, and the 11/60 fallback gives 11000000/60000000, so those rows are plotted.
			// A row with either value at 0 gets no marker.
			int getlong = (int)(img.getLongitude()*1E6);
			int getlat = (int)(img.getLatitude()*1E6);
			if ((getlong != 0) && (getlat != 0)){
			
			GeoPoint point = new GeoPoint(getlat, getlong);
			// i counts only placed markers, so titles run "next0", "next1" and so on without gaps;
			// the snippet carries the image file path.
			OverlayItem overlayitem = new OverlayItem(point, "next"+Integer.toString(i), img.getFilePath());
			iio.addOverlay(overlayitem);
			i++;
		
			}
		
		}
		mapOverlays.add(iio);
		// The map centre comes from the mapoverviewlat and mapoverviewlong string resources; a
		// non-numeric value makes parseFloat throw.
		float avglat = Float.parseFloat(storeData.res.getString(R.string.mapoverviewlat));
		float avglng = Float.parseFloat(storeData.res.getString(R.string.mapoverviewlong));
		
		GeoPoint gp = new GeoPoint((int) (avglat*1E6), (int) (avglng*1E6));
		GeoPoint ryen = new GeoPoint(10, 60);
		 mc = mapView.getController();
		 mc.animateTo(gp);
		 mc.setZoom(7);
		 // The dialog closes only after the markers, centre and zoom level 7 are set.
		 pdialog.cancel();
		 commServices.mlog("createmap", "end");
		
	}

}
