/*
 * Shows one advice article from storeData.currentAdvice: its header, text, a web view with the
 * body and a web view with the image, all inside the ViewsGroup container. The activity registers
 * itself as commServices.ob_advicedetail, so server replies reach update, which parses them and
 * posts result codes to tHandler. When an article link in the body is tapped, that article is
 * fetched in a background thread. update then stores the parsed record as currentAdvice, and
 * message 0 starts a fresh AdviceDetail that reads this shared state in its own onCreate. A second
 * request with task "adviceitems" only reveals the button that opens ItemList for this advice.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceDetail extends Activity implements Observer {
	
	/**
	 * Both are shared singletons, so currentAdvice and the counters here are the same objects
	 * every other screen reads and writes.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Context context;
	Resources res;
	Button navbarBack;
	TextView navbarHeading;
	ListView adviceitemlistview;
	private ItemListAdaptor itemListAdaptor;
	Button seeadviceitems;
	
	/**
	 * Receives the codes that update posts: 0 means a linked article was loaded, 9 means no
	 * contact and 99 means the server found no record.
	 */
	Handler tHandler;
	
	@Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	        
	    super.onCreate(savedInstanceState);
	      
	    setContentView(R.layout.advicedetail);
	     
	    commServices.mlog("initiate advicedetail", "onCreate");
	      
	    context = this;
	    res = getResources();
	    
	    // Must be set before any request below, because every callServer call in this class passes
	    // commServices.ob_advicedetail as the observer.
	    commServices.ob_advicedetail = this;
	    	   	    
	    // Set up the Handler
		
		tHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	        	commServices.mlog("tHandler", Integer.toString(msg.what));
	            if (msg.what==0) {
	            	storeData.hideProgressDialog();
	            		    Intent iAdviceDetail = new Intent(context, AdviceDetail.class);  
	            		    // Each followed link gets a distinct activity id, so the container
	            		    // starts a new instance instead of reusing the current id; for
	            		    // example, counter 3 becomes "advicedetail4".
	            		    storeData.advicecounter++;
	            		    View view = ViewsGroup.group.getLocalActivityManager().startActivity("advicedetail"+Integer.toString(storeData.advicecounter), 
	            		    		iAdviceDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ).getDecorView();						    
	            					    ViewsGroup.group.replaceView(view);	           		    	            		    
	            } 
	            else if (msg.what==9) {
	            	// Code 9 shows the no-contact toast; update in this class posts only 0 and 99.
	            	storeData.hideProgressDialog();
		            Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
	            }
	            else if (msg.what==99) {
	            	storeData.hideProgressDialog();
		            Toast.makeText(getApplicationContext(), res.getString(R.string.noarticlerecordsfound), Toast.LENGTH_LONG).show();
	            }
	        }
	    };	
	    
	    LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
	    LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
	    // Header styling is switched on by a string resource flag that equals "1".
	    if (res.getString(R.string.headerback).equals("1")) {
		    titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
	    }
	    
	    // Navigation bar
		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setTypeface(storeData.tf);
		navbarHeading.setText(storeData.currentAdvice.getCategory());
		// Category headings longer than 15 characters are shrunk to text size 15 so they fit the
		// bar.
		if (navbarHeading.getText().length() >15) {
			navbarHeading.setTextSize(15.0f);
		}
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				ViewsGroup.group.back();

			}
		});	
		
		// Send usagetracking
		commServices.usageTracker(res.getString(R.string.htmlserver)+"adviceDetail.html?articles="+storeData.currentAdvice.getAdviceID());
		
		 // attach a listener to the button items
		seeadviceitems = (Button) findViewById(R.id.advicedetailgotoitems);
		// Opens ItemList in the same container and passes param1 "adviceitems" plus this advice's
		// id, heading and type as extras.
		seeadviceitems.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent iItems = new Intent(context, ItemList.class);  
				iItems.putExtra("Heading", storeData.currentAdvice.getHeader());
				iItems.putExtra("param1", "adviceitems");
				iItems.putExtra("param2", storeData.currentAdvice.getAdviceID());
				iItems.putExtra("type", storeData.currentAdvice.getType());

				View view = ViewsGroup.group.getLocalActivityManager().startActivity("itemlist", iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ).getDecorView();						    
				ViewsGroup.group.replaceView(view);
				
			}			            
		});	
		
		
		  
		  // ADVICE HEADER ------------
		  
		TextView label1 = (TextView) findViewById(R.id.advicedetailheader);
		label1.setText(storeData.currentAdvice.getHeader());
		
		// ADVICE TEXT ------------
		  
		TextView label2 = (TextView) findViewById(R.id.advicedetailtext);
		label2.setText(storeData.currentAdvice.getText());
		
		// ADVICE HTML ------------
		 
		WebView advicehtml = (WebView) findViewById(R.id.advicedetailhtml);
		
		String imgvar = "";
		if (storeData.currentAdvice.getImageLink().length() >2 ) {
			imgvar = "<img  style='display:block;margin-left:auto;margin-right:auto' src='http://" + storeData.currentAdvice.getImageLink() +"'/>";
		}
		
		commServices.mlog("apilevel", storeData.apilevel);
		
		// apilevel is kept as a string; at 14 and above the body is loaded from the server's
		// articletext URL, below it the local text is rendered with the image tag prepended and
		// declared as UTF-8.
		if (Integer.parseInt(storeData.apilevel) >= 14) {
			commServices.mlog("apilevel", "yepp 14+ ja");
			String load = res.getString(R.string.server) + "ompaStoreView.php?action=articletext&id=" + storeData.currentAdvice.getAdviceID() + "&type=" + storeData.currentAdvice.getType() + "&format=" +  res.getString(R.string.format) + "&app=StoreApp&version=0.2&platform=Android";
			commServices.mlog("loadURL", load);
			advicehtml.loadUrl(load);
		} else {
			advicehtml.loadData("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /></head><body >"+ imgvar + storeData.currentAdvice.getText() + "</body>", "text/html", "UTF-8");
		}
		
		advicehtml.setBackgroundColor(Color.TRANSPARENT);
		
		// Decides for each tapped link whether the body view loads it itself (false) or the app
		// handles it (true).
		advicehtml.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                if (res.getString(R.string.debug).equals("1")) {
                	commServices.mlog("StartPage url", url);
                }
                
                // Turns a CMS link into an article id by stripping the host and path prefixes and
                // then turning slashes into underscores; for example,
                // ".../storeapp_no/aktuelt/a/b.html" becomes "a_b.html".
                if (url.contains("/opencms/opencms")) {
                	
                	String adviceid = url.replace("http://www.storeview.example", "");
                	adviceid = adviceid.replace("/opencms/opencms/storeapp_no/","");
                	adviceid = adviceid.replace("aktuelt/","");
                	adviceid = adviceid.replace("/", "_");

                	commServices.mlog("adviceid", adviceid);
                	
                	final String sendurl = res.getString(R.string.server)+"ompaStoreView.php?action=articles&id="+adviceid;

                	// The dialog is hidden again by tHandler when update posts 0 or 99.
                	storeData.showProgressDialog(context, res.getString(R.string.waitText));
                	
                	commServices.usageTracker(res.getString(R.string.htmlserver)+"adviceList.html?action=articles&id="+adviceid);
                	
	        		// The request runs off the UI thread; its reply reaches update with task
	        		// "advice".
	        		Thread tThread = new Thread(new Runnable() {
	        			public void run() {
	        				commServices.callServer(sendurl, "advice", commServices.ob_advicedetail);
	        			}
	        		});
	        		tThread.start();
                	
                	override = true;
                } else if (url.contains("action:article;")) {
                	
                	// Handles the in-app link form by stripping its prefix, so
                	// "action:article;articleid:42" gives id "42".
                	String adviceid = url.replace("action:article;articleid:", "");
                	commServices.mlog("adviceid", adviceid);
                	
                	final String sendurl = res.getString(R.string.server)+"ompaStoreView.php?action=articles&id="+adviceid;

                	storeData.showProgressDialog(context, res.getString(R.string.waitText));
                	
                	commServices.usageTracker(res.getString(R.string.htmlserver)+"adviceList.html?action=articles&id="+adviceid);
                	
	        		Thread tThread = new Thread(new Runnable() {
	        			public void run() {
	        				commServices.callServer(sendurl, "advice", commServices.ob_advicedetail);
	        			}
	        		});
	        		tThread.start();
                	
                	override = true;
                	
                } else if (url.contains("http:/")|url.contains("https:/")){
                	// Other web links open in an external viewer through ACTION_VIEW; any URL not
                	// matched here returns false and loads in the body view.
                	Intent i = new Intent(Intent.ACTION_VIEW);
                	i.setData(Uri.parse(url));
                	startActivity(i);
                	override = true;
                }
                return override;
            }
		});

		
		
		 // ADVICE IMAGE ------------
		  
		WebView adviceimage = (WebView) findViewById(R.id.advicedetailimage);
		WebSettings settings = adviceimage.getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(false);
		adviceimage.setVerticalScrollBarEnabled(false);
		adviceimage.setHorizontalScrollBarEnabled(false);
		adviceimage.setBackgroundColor(Color.TRANSPARENT);
		
		// Integer arithmetic gives four times storeData.scale; for example, scale 25 gives an
		// initial scale of 100.
		int imageScale = storeData.scale*40/10;
		adviceimage.setInitialScale(imageScale);
		  
		commServices.mlog("html", "<body >"+ imgvar + "</body>");
		adviceimage.loadData("<body >"+ imgvar + "</body>", "text/html", "UTF-8");
		
		if (storeData.currentAdvice.getImageLink() == null) {
			commServices.mlog("nulltest", "false");
			adviceimage.setVisibility(View.GONE);
		}
		
		
		// ADVICE ITEMS -----------
		
		final String sendurl = res.getString(R.string.server)+"ompaStoreView.php?action=adviceitems&adviceid="+storeData.currentAdvice.getAdviceID()+"&type="+storeData.currentAdvice.getType();
		commServices.callServer(sendurl, "adviceitems", commServices.ob_advicedetail);

	}

	public void onBackPressed() {
		
		ViewsGroup.group.back();
  }
	
	
	// OBSERVER
	
	public void update(JSONArray json, String task) {
		
		// check for No Records Found from server
		try {
			// An empty result comes back as a first object with a "Message" key; for task "advice"
			// that posts 99, and for "adviceitems" it returns quietly so the button stays hidden.
			// Normal records have no Message key, so the exception is logged and processing
			// continues.
			String message = json.getJSONObject(0).getString("Message");
			if (message.contains("no records found")) {
				if (task.equals("advice")) {
					tHandler.sendEmptyMessage(99);
				} // else dont report anything 
				
				return;
			} 
		} catch (JSONException e) {
			Log.e("adviceitems update", e.toString());
		}
		
		if (task.equals("adviceitems")) {
			seeadviceitems.setVisibility(View.VISIBLE);
		} else if (task.equals("advice")) {

			// Each record overwrites currentAdvice, so with several records the last one that
			// parses wins; a record missing any field is logged and skipped.
			for (int i = 0; i < json.length(); i++) {
		        commServices.mlog("advicelist", "i : " + Integer.toString(i));
		        JSONObject rec;
				try {
					rec = json.getJSONObject(i);
			        Advice tmpAdvice = new Advice(rec.getString("ID"), rec.getString("Header"), rec.getString("Image"), rec.getString("Teaser"), rec.getString("Content"), rec.getString("Category"), rec.getString("Type"));
			        storeData.currentAdvice = tmpAdvice;
			        
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("advicelist", e.toString());
				}
			}
			// Posted even when no record parsed, in which case the new screen shows whatever
			// currentAdvice already held.
			tHandler.sendEmptyMessage(0);
			
		} else if (task.equals("IOException")) {
			// connection errors are not reported here
		}
		
	}

}
