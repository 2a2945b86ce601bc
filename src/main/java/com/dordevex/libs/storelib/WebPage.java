/*
 * Shows one web page inside the app's view group. onCreate reads the "url" and "heading" extras,
 * builds the header and a WebView, then loads the address. A value without "www" is treated as a
 * path and prefixed with the htmlserver resource, so "about.html" becomes that server string
 * followed by "about.html". The heading starts invisible; a static single-thread scheduler posts
 * message 0 to tHandler after 100 ms, and tHandler resizes the heading font and shows it on the
 * main thread. Both the back key and the header back button hand navigation to
 * ViewsGroup.group.back().
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class WebPage extends Activity implements Observer {	
	Bundle extras;
	WebView wv;
    CommServices commServices = CommServices.getSingletonObject();
    StoreData storeData = StoreData.getSingletonObject();
    TextView navbarHeading;
    Button navbarBack;
    Resources res;
	Context context;
	ProgressBar startProgress;
	/**
	 * Static, so one scheduler thread serves every instance of this activity; it only delays the
	 * task and never touches views itself.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();	
	Handler tHandler;
	String sendurl;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webpageview);
        commServices.mlog("initiate webpage","onCreate");
        res = getResources();
        context = this;
        extras = getIntent().getExtras();
        // Created in onCreate on the main thread, so handleMessage runs there and may change views
        // even though the message is sent from the worker thread. Only what 0 is acted on; other
        // codes are only logged.
        tHandler = new Handler(){
			public void handleMessage(Message msg) {
				commServices.mlog("tHandler","msg "+msg.what);
				if (msg.what==0) {
					navbarHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,storeData.adjustedFont(navbarHeading));
					navbarHeading.setVisibility(View.VISIBLE);
				}
			};
		};
        initHeader();
        initControls();
        // Throws a NullPointerException if the intent carries no extras or no "url"; initHeader
        // also depends on extras being set first.
        String url = extras.getString("url");  //if you use the complete address
        if (!url.contains("www")) {
        	url=res.getString(R.string.htmlserver)+url;
        }
        // wv is assigned only in initControls, so the load must come after that call.
        wv.loadUrl(url);
        // show the heading shortly after layout so the font can be adjusted to its size
        final Runnable task = new Runnable() {
			public void run() {
				tHandler.sendEmptyMessage(0);
			}
		};
		worker.schedule(task, 100, TimeUnit.MILLISECONDS);
    }
           	
    private void initHeader() {
        LinearLayout titlell= (LinearLayout) findViewById(R.id.titleLinearLayout01);
        LinearLayout titlell2= (LinearLayout) findViewById(R.id.titleLinearLayout02);
		// The gradient header and background colour apply only when the headerback resource is
		// exactly "1".
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        navbarHeading=(TextView)findViewById(R.id.eptoptitle);
        // Hidden here and revealed only by tHandler, so the heading is never shown at its
        // unadjusted size.
        navbarHeading.setVisibility(View.INVISIBLE);
        navbarHeading.setText(extras.getString("heading"));
        navbarHeading.setTypeface(storeData.tf);
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		ViewsGroup.group.back();
        	}
        });
    }

    private void initControls() {
        this.commServices.mlog("deb", "1");
        startProgress=(ProgressBar)findViewById(R.id.titleprogressBar);
        startProgress.setVisibility(View.VISIBLE);
        startProgress.setIndeterminate(true);
        commServices.mlog("deb", "2");
        wv = (WebView)findViewById(R.id.webpagehtml);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.requestFocus(View.FOCUS_DOWN);
        // Subclassed only to hide the indeterminate progress bar once a page finishes; the super
        // call keeps the base client's handling.
        ResponsiveWebViewClient myresponsiveWWC =new ResponsiveWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(wv, url);
                commServices.mlog("onPageFinished new","Finished "+url,0);
                startProgress.setVisibility(View.GONE);
            }	            	
        };
        wv.setWebViewClient(myresponsiveWWC);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.clearCache(true);
		WebSettings webSettings = wv.getSettings(); 
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// 8*1024*1024 = 8,388,608 bytes, the size limit for the application cache kept under the
		// cachepath resource.
		webSettings.setAppCacheMaxSize(8*1024*1024);
		webSettings.setAppCachePath(res.getString(R.string.cachepath));
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
    }
    
    
    /**
     * Observer callback that only logs the task name and changes no state.
     */
    public void update(JSONArray json,String task) {

        commServices.mlog("Webpage update", task);
    }
    @Override
    public void onBackPressed() {
        ViewsGroup.group.back();
    }
}
