/*
 * Shows the current store item from the shared StoreData singleton on a screen with a heading, a
 * shortened description and a WebView, then hands off its media. The Intent extra mediaType picks
 * the path. An audio link becomes an ACTION_VIEW intent, or is loaded into the WebView when it
 * holds a query string. Any other value downloads a fixed PDF to external storage and opens it
 * with an ACTION_VIEW intent. The activity registers itself in CommServices as ob_mediaplayer so
 * that the Observer callback update can blank the WebView.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;

/**
 * Implements Observer so CommServices can push notices here; update acts only on resetPlayer.
 */
public class MediaPlayerBup extends Activity implements Observer{
	TextView navbarHeading;
	Button navbarBack;

	TextView header;
	TextView text2;
	WebView mediaplayer;
	/**
	 * storeData.currentItem must be set before this activity starts, because onCreate reads it
	 * directly.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	Resources res;
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.mediaplayer);

    	//get resource variables
    	res  = this.getResources();
    	
    	// Registered so CommServices can reach this instance later; each new onCreate replaces the
    	// reference.
    	commServices.ob_mediaplayer = this;
    	
    	//change color
    	LinearLayout titlell;
    	LinearLayout titlell2;
		titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
    	// Only a headerback resource value of "1" switches the title bars to the gradient drawable
    	// and background color; any other value keeps the layout defaults.
    	if(res.getString(R.string.headerback).equals("1")){
  			titlell.setBackgroundDrawable(res.getDrawable( R.drawable.header_gradient ));
  			titlell2.setBackgroundColor(res.getColor(R.color.background));
  		}

    	//adjust header item
    	navbarHeading= (TextView)findViewById(R.id.eptoptitle);
    	navbarHeading.setText(storeData.currentItem.getItemText1());
    	// A nonzero wished count is put in front of the title, e.g. 2 and "Shirt" give "2 Shirt".
    	if(storeData.currentItem.getWished()!=0){
        	navbarHeading.setText(storeData.currentItem.getWished()+" "+storeData.currentItem.getItemText1());	
    	}
    	navbarHeading.setTypeface(storeData.tf);
    	// Titles longer than 15 characters drop to text size 15; the check measures itemText1
    	// alone, not the prefixed title.
    	if (storeData.currentItem.getItemText1().length()>15) navbarHeading.setTextSize(15);
		navbarBack = (Button) findViewById(R.id.epback);
    	navbarBack.setOnClickListener(new View.OnClickListener() {
			// Back goes through the shared ViewsGroup so the group restores its previous child
			// view.
			public void onClick(View v) { ViewsGroup.group.back();}
		});

    	
    	//set header
    	header = (TextView)findViewById(R.id.mediaplayerheader);
    	header.setText(storeData.currentItem.getItemText1());
    	//set text2
    	text2 = (TextView)findViewById(R.id.mediaplayertext2);
    	// Descriptions over 300 characters show only their first 300 plus " ...", e.g. a
    	// 450-character description shows characters 0-299 and the ellipsis.
    	if (storeData.currentItem.getItemDescription().length()>300) text2.setText(storeData.currentItem.getItemDescription().substring(0, 300)+" ...");
    	else text2.setText(storeData.currentItem.getItemDescription());
    	

    	//-----------------------------
    	//media player setup
    	
    	mediaplayer	= (WebView)findViewById(R.id.mediaplayercontent);
        
    	// JavaScript and plugins are enabled so a page loaded below can play its media inside the
    	// WebView.
    	WebSettings ws = mediaplayer.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setPluginsEnabled(true);
        ws.setBuiltInZoomControls(false);
        
        Intent play = new Intent(Intent.ACTION_VIEW);
        
        Bundle extras = getIntent().getExtras(); 
        
	        // extras must hold mediaType: "audio" takes the player path and every other value
	        // takes the PDF path.
	        if (extras.getString("mediaType").equals("audio")){
	        	
	        	if (storeData.currentItem.getMediaLink().contains("e-zstream.com:8080")) {  //stream
	        		Uri uri = Uri.parse(storeData.currentItem.getMediaLink());
	        		play.setDataAndType(uri,"audio/*");
	        	}
	        	else {  //file 
	        		Uri uri = Uri.parse("http://" + storeData.currentItem.getMediaLink());
	        		play.setDataAndType(uri, "audio/mp3");	
	        	}
	        	       
	        	if (storeData.currentItem.getMediaLink().contains("?")){
	        		//links with a query string are loaded in the web view
	        		mediaplayer.loadUrl("http://" + storeData.currentItem.getMediaLink()); 
	        	}
        			else
        				try{startActivity(play);}
        				catch (ActivityNotFoundException e) {
                            // When no app handles the audio intent, the error is only logged and
                            // the screen stays as it is.
                            e.printStackTrace();
                        }
	        			
	        }
	    	else{
	    	
	    		// The download runs inside onCreate on the calling thread, so this method returns
	    		// only after the PDF is written or the connection fails.
	    		try {
	    			String PATH2="http://www.alfred.com/samplepages/00-JEM00054_Instrumentation.pdf";
	    			URL u = new URL(PATH2);
	    			HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    			c.setRequestMethod("GET");
	    			c.setDoOutput(false);
	    			c.connect();
	    		 
	    			// The download is always written as example.pdf in the external storage root;
	    			// FileOutputStream replaces any earlier file of that name.
	    			File SDCardRoot = Environment.getExternalStorageDirectory();
	    			File file = new File(SDCardRoot,"example.pdf");
	    		 
	    			FileOutputStream f = new FileOutputStream(file);
	    		 
	    			InputStream in = c.getInputStream();
	    			int lenghtOfFile = c.getContentLength();
	    			int total = 0;
	    			byte[] buffer = new byte[1024];
	    			int len1 = 0;
	    		 
	    			// Copies chunks of up to 1024 bytes until read signals end of stream; e.g. a
	    			// 2500-byte body can arrive as writes of 1024, 1024 and 452.
	    			while ((len1 = in.read(buffer)) > 0) {
	    				f.write(buffer, 0, len1);
	    				total += len1;
	    			}
	    			f.close();
	    		 
	    		 
	    		} catch (MalformedURLException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		//In order to view pdf.....
	    		File file = new File(Environment.getExternalStorageDirectory(), "example.pdf");
	    		 
	    		// Existence is checked separately because the download step only logs its errors;
	    		// a file left from an earlier run also passes this check.
	    		if (file.exists()) {
	    			Uri path = Uri.fromFile(file);
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	    			intent.setDataAndType(path, "application/pdf");
	    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			try {
	    				// With no PDF viewer installed, a short toast is shown instead of the
	    				// exception escaping.
	    				startActivity(intent);
	    			} catch (ActivityNotFoundException e) {
	    				Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    		else {
	    			Toast.makeText(this, "File does not exist", Toast.LENGTH_SHORT).show();
	    		}

	    	}
                             
    }

	/**
	 * Any param other than resetPlayer is ignored; resetPlayer replaces the WebView's current page
	 * with a blank one.
	 */
	public void update(JSONArray rec,String param) {
		if (param.equals("resetPlayer")){
			mediaplayer.loadUrl("http://www.store.example/blank.html");
		}
	
	}
	
}
