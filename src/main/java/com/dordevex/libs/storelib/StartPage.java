/*
 * Runs a store app's start screen: a WebView that shows server HTML pages, with a native nav bar
 * and footer, and a splash layout shown until the start, register or no-connection page finishes
 * loading. onCreate sets up the WebView and loads the preload URLs. The WebViewClient's
 * onPageFinished then runs the startup fetches once per launch, computes a scale and calls
 * loadStartPage, which picks the register or start URL from stored user preferences. Server
 * replies come back through the Observer update method, keyed by a task string, and are parsed
 * into the shared StoreData singleton. Every fetch passes CommServices.ob_main as its receiver, so
 * ob_main must point at this activity before any callServer runs.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevex.barcodescanner.ProductScan;
import com.dordevex.barcodescanner.ReceivedItemInfoCallback;

import dalvik.system.PathClassLoader;

import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartPage extends Activity implements Observer {
	Button regCancel, regOK;
	TextView wwwlink;
	WebView spbrowser;
	ProgressBar startProgress;
	/**
	 * Several methods (c2dmCheck, wishlistCheck, loadStartPage and the registration step in
	 * onPageFinished) reassign prefs and editor, each to a different preference file, so both
	 * fields refer to whichever file was opened last; each method uses only the editor it opened
	 * itself.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Preference file and key names. c2dmCheck branches on the value read under
	 * C2DM_REGISTRATION_KEY: "None", "Unregistered" or any other value.
	 */
	private static String C2DM_KEY="c2dmPref";
	private static String C2DM_REGISTRATION_KEY="registrationKey";
	private static String WISHLIST_KEY="WishListPref";
	private static String WISHLIST_ID="wishlistID";
	private static String USER_KEY="UserPref";
	private static String ENTITY_ID="entityID";
	private static String USER_ID="userID";
	private static String USER_NAME="userName";
	private static String USER_EMAIL="userEmail";
	
	Context context;
	Dialog dialog;
	final static int DIALOG_REGISTER = 0;
	final static int DIALOG_SETTINGS = 1;

    Resources res;
    EditText regmail;
    /**
     * start stays true until the first onPageFinished without a load error runs the one-time
     * startup work. registration marks that the register page was shown, so the next start-page
     * URL's email and skole parameters are saved. nocomm is set on the first load error; it then
     * blocks the startup work and makes back exit.
     */
    boolean start=true;
    boolean registration=false;
    boolean nocomm= false;
 	
	/**
	 * Both singletons are shared with other screens; this activity writes display, font, list and
	 * user data into StoreData.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Intent iStores;
	ImageView facebook;
	ImageView twitter;
	Button navbarBack;
	ImageView navbarLogo;
	TextView navbarHeading;
	boolean noscroll= false;
	/**
	 * Set by onBackPressed when reloadDelayed is "1", and consumed in onPageFinished.
	 */
	boolean reloadnow=false;
	Intent customIntent1;
	Intent customIntent2;
	Intent customIntent3;
	Intent customIntent4;	
	/**
	 * LLnormal holds the main UI and LLsplash the splash; onCreate shows only the splash and
	 * onPageFinished swaps them.
	 */
	LinearLayout LLnormal;
	LinearLayout LLsplash;
	
	private PendingIntent mAlarmSender;

	  @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Android accepts window features only before content is set, so this must precede
	        // setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        this.setContentView(R.layout.main);
			res = getResources();
			storeData.res=getResources();
			context=this;
			// bigContext and ob_main (set below) give CommServices this activity to log through
			// and to deliver callServer replies to.
			commServices.bigContext=this;
			commServices.mlog("initiate StartPage","onCreate");
			
			Display display = getWindowManager().getDefaultDisplay(); 
			storeData.displaywidth = display.getWidth(); 
			display.getHeight(); 
			// A display exactly 800 pixels wide gets a toast that suggests the 'zoom to fill
			// screen' setting.
			if (storeData.displaywidth == 800)
				Toast.makeText(getApplicationContext(), "Select 'zoom to fill screen' for a better visual experience'", Toast.LENGTH_LONG).show();
			storeData.setDisplay(context);
			// An empty HeaderFont falls back to the default bold typeface; otherwise HeaderFont is
			// an asset path, loaded into StoreData.tf for the nav bar heading.
			if (res.getString(R.string.HeaderFont).length()>0)
				storeData.tf = Typeface.createFromAsset(getAssets(), res.getString(R.string.HeaderFont));
			else
				storeData.tf = Typeface.DEFAULT_BOLD;

			// urlAdd is a query suffix built from resources, for example
			// "&format=F&app=A&version=V&platform=P" when the resources hold F, A, V and P.
			commServices.urlAdd = "&format=" + res.getString(R.string.format) + "&app="+ res.getString(R.string.app) + "&version=" + res.getString(R.string.version) +  "&platform=" + res.getString(R.string.platform);
			
			LLnormal = (LinearLayout) this.findViewById(R.id.LLwrapper);
			LLsplash = (LinearLayout) this.findViewById(R.id.LLwrapper2);
			
	        // The splash stays up until onPageFinished sees the start, register or no-connection
	        // URL.
	        LLnormal.setVisibility(View.GONE);
	        LLsplash.setVisibility(View.VISIBLE);   
			commServices.ob_main=this;
			
			TextView splashVersion = (TextView) this.findViewById(R.id.splashVersion);
			splashVersion.setText("Version " + res.getString(R.string.version));
			
	        commServices.android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	        // c2dmCheck runs only after ob_main is set, because its last branch sends a request
	        // whose reply goes to ob_main.
	        if (res.getString(R.string.C2DMActive).equals("1"))
	        	c2dmCheck();
			
			LinearLayout navBarLeft	 = (LinearLayout)this.findViewById(R.id.titleLinearLayout01);
			LinearLayout navBarRight = (LinearLayout)this.findViewById(R.id.titleLinearLayout02);	       
			
	        startProgress=(ProgressBar)findViewById(R.id.startprogressBar);

	        spbrowser = (WebView) this.findViewById(R.id.WebView01);
	        spbrowser.setBackgroundColor(Color.TRANSPARENT);
	        spbrowser.requestFocus(View.FOCUS_DOWN); 
	        spbrowser.setWebViewClient(new responsiveWWC());
	        // The cache is cleared on every create. The app cache (8 MB at cachepath), DOM
	        // storage, JavaScript and file access are then enabled for the server pages.
	        spbrowser.clearCache(true);
	        spbrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	        WebSettings webSettings = spbrowser.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginsEnabled(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
			webSettings.setAppCachePath(res.getString(R.string.cachepath));
			webSettings.setAllowFileAccess(true);
			webSettings.setBuiltInZoomControls(false);
			
			
		    // Each preload path is loaded into the same WebView in turn. The first onPageFinished
		    // that arrives while start is true and nocomm is false triggers the startup work.
		    for(String url: res.getStringArray(R.array.preloadURLs)){
		    	spbrowser.loadUrl(res.getString(R.string.htmlserver) + url);
		    }
		    	            
            facebook= (ImageView) this.findViewById(R.id.facebook);
            facebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
        			Uri uri = Uri.parse(res.getString(R.string.facebookURL));
        			startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }});
                        
            twitter= (ImageView) this.findViewById(R.id.twitter);
            twitter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
        			Uri uri = Uri.parse(res.getString(R.string.twitterURL));
        			startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }});	            
            
            TextView wwwlink= (TextView) this.findViewById(R.id.wwwlink);
	         wwwlink.setOnClickListener(new View.OnClickListener() {
	    	        public void onClick(View v) {
	          			Uri uri = Uri.parse("http://" + res.getString(R.string.homepageURL));
	       				startActivity(new Intent(Intent.ACTION_VIEW, uri)); 
	       				commServices.noteDebug=true;
	         }});
	         
			navbarLogo = (ImageView) this.findViewById(R.id.eplogo);
			navbarLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the logo calls loadStartPage, which rereads the stored user data and
					// loads the start or register page.
					loadStartPage();
				}});
	            
			navbarHeading = (TextView) this.findViewById(R.id.eptoptitle0);
			navbarHeading.setTypeface(storeData.tf);
			
			navbarBack = (Button) this.findViewById(R.id.epback0);
			navbarBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The nav bar back button goes through the ViewsGroup container, not through
					// this WebView's history.
					ViewsGroup.group.back();
				}});
			
			LinearLayout footer = (LinearLayout) this.findViewById(R.id.footerbanner);
			// A footerback value of "0" hides the footer banner.
			if (res.getString(R.string.footerback).equals("0"))
				footer.setVisibility(View.GONE);
			
			// The Handler is created here on the UI thread, so runnables posted from the scan
			// callback run on that thread.
			final Handler  handler = new Handler();
			
			final Intent   iItemDetail = new Intent(this, ItemDetail.class);
			iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			

			final Runnable backRunnable = new Runnable() {
				public void run() {
					ViewsGroup.group.back();
				}
			};

			final Runnable itemDetailRunnable = new Runnable() {
				public void run() {
					// Starts ItemDetail inside the ViewsGroup's LocalActivityManager under the id
					// "itemdetail" and swaps its decor view in as the current view.
					Window window = ViewsGroup.group.getLocalActivityManager().startActivity("itemdetail", iItemDetail);
					View view2 = window.getDecorView();
					ViewsGroup.group.replaceView(view2);
				}
			};


			final Runnable toastRunnable = new Runnable() {
				public void run() {
					Toast.makeText(StartPage.this, R.string.toastmessage_notfound, Toast.LENGTH_SHORT).show();
				}
			};

			// The scan callback first posts backRunnable to leave the scanner view. It then builds
			// currentItem from the JSON result and opens ItemDetail, or shows the not-found toast
			// when the result is null or any field is missing or of the wrong type.
			@SuppressWarnings("unused")
			ReceivedItemInfoCallback receivedItemInfoCallback = new ReceivedItemInfoCallback() {
			@Override
			public void productInfo(ProductScan productScan) {
				handler.post(backRunnable);
				
				JSONObject rec = productScan.getJSONResult();
			
				if (rec != null) {
					try {
						// Fields are read in the Item constructor's order. The final 0 takes the
						// place of the Wished value that the shopping-list parse passes.
						storeData.currentItem = new Item(rec.getString("ItemNumber"),
								 rec.getString("ItemText1"),
								 rec.getString("ItemText2"),
								 rec.getString("ItemDescription"),
								 rec.getString("Price"),
								 rec.getString("ItemImage"),
								 rec.getString("PDFLink"),
								 rec.getString("MediaLink"),
								 rec.getString("ExternalLink"),
								 rec.getString("ExternalLinkImage"),
								 rec.getString("ItemInfo1"),
								 rec.getString("ItemInfo2"),
								 rec.getString("ItemInfo3"),
								 rec.getString("Filter1"),
								 rec.getString("Filter2"),
								 rec.getInt("Priority"),
								 rec.getInt("SortOrder"),
								 rec.getString("Grouping"),
								 rec.getInt("GroupPriority"),
								 rec.getInt("GroupSortOrder"),
								 rec.getString("GroupImage"),
								 rec.getString("FromDate"),
								 rec.getString("ToDate"),
								 rec.getString("NormalPrice"),
								 rec.getString("BubbleText"),
								 rec.getString("BubbleImage"),
								 0);
						// Handler posts run in order, so the back step always runs before the item
						// detail opens, and only after currentItem is set.
						handler.post(itemDetailRunnable);
					} catch (JSONException e) {
						handler.post(toastRunnable);
					}
				   
				} else
					handler.post(toastRunnable);

			}

			@Override
			public void cancelledScan() {
				handler.post(backRunnable);
			}
			};
		    
	    }

@Override
public void onBackPressed() {
	// Back finishes the activity when there is no WebView or URL yet, or after a connection error.
	if (spbrowser==null)
		finish();
	else if (spbrowser.getUrl()==null)
		finish();
	else if (nocomm)
		finish();
	else {
	// Back also exits on the start page, on any URL with action=preload, on no_comm.html, and on
	// the register page. The register check applies only when registerstartPage is longer than one
	// character, because contains("") would match every URL.
	boolean contains = spbrowser.getUrl().contains(res.getString(R.string.startPage));
	if (
		( (res.getString(R.string.registerstartPage).length() > 1) & spbrowser.getUrl().contains(res.getString(R.string.registerstartPage)) ) | 
		contains | 
		spbrowser.getUrl().contains("action=preload") | 
		(spbrowser.getUrl().contains("no_comm.html"))
		 )       {
			finish();
		} else if (spbrowser.getUrl().contains("e-magin")) {
				spbrowser.loadUrl(res.getString(R.string.htmlserver)+res.getString(R.string.startPage));
		} else { 
			// Otherwise back steps through WebView history; when reloadDelayed is "1",
			// onPageFinished reloads the page reached once.
			if (res.getString(R.string.reloadDelayed).equals("1"))
				reloadnow=true;
			spbrowser.goBack();
		}
	}
}
	
    /**
     * WebViewClient that drives screen state from page loads: it reveals the main layout, saves
     * registration data, runs the startup work once, switches nav bar modes and sends errors to
     * the no-connection page.
     */
    public class responsiveWWC extends ResponsiveWebViewClient {
        @Override
        
        public void onPageFinished(WebView view, String url) {
            // spbrowser is passed instead of view; this client is attached only to spbrowser, so
            // both refer to the same WebView.
            super.onPageFinished(spbrowser, url);
            commServices.mlog("onPageFinished new","Finished " + url,0);
      		
      		// Any finished page hides the spinner that the "startProgress" task shows.
      		startProgress.setVisibility(View.GONE); 
      		
      		// Reaching the start, register or no-connection page ends the splash and shows the
      		// home-mode nav bar; each social icon appears only when its flag is "1".
      		if ((url.contains(storeData.res.getString(R.string.startPage)) ) | (url.contains(storeData.res.getString(R.string.registerstartPage)) ) | url.contains(storeData.res.getString(R.string.nocommURI))) {
                LLnormal.setVisibility(View.VISIBLE);
                LLsplash.setVisibility(View.GONE);				  
      			navbarHeading.setVisibility(View.INVISIBLE);
      			navbarLogo.setVisibility(View.VISIBLE);
      			navbarBack.setVisibility(View.GONE);
      			if (storeData.res.getString(R.string.facebookflag).equals("1"))
      				facebook.setVisibility(View.VISIBLE);
      			if (storeData.res.getString(R.string.twitterflag).equals("1"))
      				twitter.setVisibility(View.VISIBLE);
      		}

     		// Parameters are saved only for start-page URLs from htmlserver, and only when
     		// loadStartPage set registration or the URL carries the specialaction marker.
     		if (url.contains(storeData.res.getString(R.string.startPage)))
      			if ((registration | url.contains("specialaction=4f536bcdeed27")) & url.startsWith(storeData.res.getString(R.string.htmlserver))) {
      					// take the email and skole parameters from the start page URL and store them
		                String tmpurl = url + "&";
      					final String email = tmpurl.substring(url.indexOf("email=")+6, tmpurl.indexOf("&",url.indexOf("email=")+6));
		            	final String entity = tmpurl.substring(url.indexOf("skole=")+6, tmpurl.indexOf("&",url.indexOf("skole=")+6));
		            	
		            	commServices.mlog("email",email);
		            	commServices.mlog("entity",entity);
						prefs = getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);
						editor = prefs.edit();
		            	// clear() empties the whole user file, so stored name and email are
		            	// dropped and loadStartPage later reads them back as "None".
		            	editor.clear();
		            	editor.putString(ENTITY_ID, entity);
		            	editor.putString(USER_ID, email);
						editor.commit();
			            // With registration cleared, later start-page loads save nothing unless
			            // the marker appears.
			            registration=false;
      				}		      		
			// The heading shows the WebView title; it is visible only off the start page.
			navbarHeading.setText(spbrowser.getTitle());
      		
      		// This block runs once: start is cleared below, and nocomm blocks it after a load
      		// error. wishlistCheck must run before initWishList, whose request URLs embed
      		// wishUserID.
      		if (StartPage.this.start & (!nocomm)) {
      			if (storeData.res.getString(R.string.fetchCoupons).equals("1"))
      				getCoupons();
      			if (storeData.res.getString(R.string.fetchJobs).equals("1"))
      				getJobs();
      			if (storeData.res.getString(R.string.fetchStores).equals("1"))
      				getStores();
      			if (storeData.res.getString(R.string.fetchItemGroups).equals("1"))
      				getItemGroups();		
      			if (storeData.res.getString(R.string.fetchWishlists).equals("1"))
      				{
      				wishlistCheck();
      				initWishList();
      				}
      			
      			storeData.scale= getScale();
      			// start is cleared before the start page loads, so that page's own onPageFinished
      			// does not repeat this block.
      			StartPage.this.start=false;
      			loadStartPage();
      		}

      		
            // Home mode, on the start page or on a register page whose name is longer than one
            // character, shows the logo and social icons; every other page shows the back button
            // and the title.
            if ((((storeData.res.getString(R.string.registerstartPage).length()>1)) & url.contains(storeData.res.getString(R.string.registerstartPage))) | (url.contains(storeData.res.getString(R.string.startPage)) ) ) {
          			navbarLogo.setVisibility(View.VISIBLE);
          			navbarBack.setVisibility(View.GONE);
          			navbarHeading.setVisibility(View.INVISIBLE);
          			if (storeData.res.getString(R.string.facebookflag).equals("1"))
          				facebook.setVisibility(View.VISIBLE);
          			if (storeData.res.getString(R.string.twitterflag).equals("1"))
          				twitter.setVisibility(View.VISIBLE);
             } else {
          			navbarLogo.setVisibility(View.INVISIBLE);
          			navbarBack.setVisibility(View.VISIBLE);	
          			navbarHeading.setVisibility(View.VISIBLE);
          			twitter.setVisibility(View.INVISIBLE);
          			facebook.setVisibility(View.INVISIBLE);
             }
            
            // The flag is consumed before scheduling, so only one reload follows each back press.
            // The reload is delayed 100 ms and runs on the UI thread, which owns the WebView.
            if (reloadnow) {
            	reloadnow=false;
            	Runnable task = new Runnable() {
                    @Override
 
    				public void run() {
                    	commServices.mlog("pagefinished","reload " + url);        
                    			spbrowser.loadUrl(url);
                    }};
                    spbrowser.postDelayed(task, 100);
            }
            
          }
        
        /**
         * Only the first error redirects to nocommURI. nocomm then stays true for the life of the
         * activity, so an error on the no-connection page does not load it again.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        	if (nocomm!=true)
    		spbrowser.loadUrl(storeData.res.getString(R.string.nocommURI));
        	nocomm =true;
        }
    }

    /**
     * Observer callback for CommServices replies; task names the request that the JSON answers. A
     * single record whose Message contains "no records found" marks an empty result, which only
     * the coupons, shoppinglist and giftlist branches check.
     */
    @Override
    public void update (JSONArray json, String task) {
    	JSONObject tmprec = null;
    	boolean norecs = false;
        //check if stored was record was found
    	if ((json!= null) && (json.length()==1)) {
        	try {
                	tmprec=json.getJSONObject(0);
        		    if (tmprec.getString("Message").contains("no records found") )
        		    	norecs = true;
	    			} 
				catch (JSONException e) {
					Log.e("StartPage update",e.toString());
				}
    	}
    	
    	if (task.equals("coupons")) {
			if (norecs)
				storeData.couponList = new Coupon[0];
			else {	
				// Arrays are sized to json.length() before parsing, so a record that throws
				// JSONException leaves null at its index and the other records still load.
				storeData.couponList = new Coupon[json.length()];
			    for (int i=0; i < json.length(); i++){
			    	try {
			    		JSONObject rec=json.getJSONObject(i);			    		
			    		// Each coupon's FullImage bitmap is fetched through CommServices inside
			    		// this loop.
			    		storeData.couponList[i]= new Coupon(rec.getString("FullImage"), commServices.getBitmap(rec.getString("FullImage")), null, rec.getString("LinkType"), rec.getString("Link"), rec.getString("ItemText1"), rec.getString("ItemText2"), null);
			    	} catch (JSONException e) {
			    		e.printStackTrace();
						Log.e("main update",e.toString());
					}
			    }
			}
    	} else if (task.equals("counties")) {
			storeData.county = new String[json.length()];
			storeData.countynum = new String[json.length()];
		    for (int i=0; i < json.length(); i++){
		    	try {
		    		JSONObject rec=json.getJSONObject(i);			    		
					// County names are uppercased, and county[i] and countynum[i] stay
					// index-aligned.
					storeData.county[i]=rec.getString("county").toUpperCase();
					storeData.countynum[i]=rec.getString("num");	    		
		    	} catch (JSONException e) {
		    		e.printStackTrace();
					Log.e("main update",e.toString());
				}
		    }
	
    	} else if (task.equals("stores")) {
			storeData.allstoreList = new Store[json.length()];
		    for (int i=0; i < json.length(); i++){
		    	try {
		    		JSONObject rec=json.getJSONObject(i);
		    		String tmpOhours="";
		    		String tmpOhours2="";
		    		
					// Opening hours: if MonFri and Mon are both empty, StoreInfo1 alone is the
					// text. A MonFri value gives weekday text, e.g. MonFri "9-17", Sat "10-15",
					// Sun "" gives "Man-Fre: 9-17 Lør: 10-15 Søn: ", with StoreInfo1 as the second
					// string. With MonFri empty, a Mon longer than one character gives per-day
					// text. Otherwise both strings stay empty.
					boolean bothEmpty = ((rec.getString("MonFri").length()< 1)  &  (rec.getString("Mon").length()< 1));
	    			if (((rec.getString("StoreInfo1").length() > 0) & bothEmpty))
	    				tmpOhours=rec.getString("StoreInfo1");
	    			else if (rec.getString("MonFri").length() > 0) {
	    				tmpOhours="Man-Fre: "+rec.getString("MonFri")+ " L\u00f8r: " + rec.getString("Sat") + " S\u00f8n: " + rec.getString("Sun");
	    				tmpOhours2=rec.getString("StoreInfo1");
	    			} else if (
	    					((rec.getString("MonFri").length()< 1)) &
	    					(rec.getString("Mon").length() > 1))  {
	    				tmpOhours="Man: "+rec.getString("Mon")+ " Tir: " + rec.getString("Tue") + " Ons: " + rec.getString("Wed") + " Tor: " + rec.getString("Thu") + " Fre: " + rec.getString("Fri") + " L\u00f8r: " + rec.getString("Sat") + " S\u00f8n: " + rec.getString("Sun");
	    				tmpOhours2=rec.getString("StoreInfo1");
	    				}

		    		// The address is joined as "Address, ZIP City". Longitude and Latitude arrive
		    		// as strings; a non-numeric value makes parseDouble throw
		    		// NumberFormatException, which the JSONException handler does not catch.
		    		storeData.allstoreList[i]= new Store(
		    				rec.getString("StoreNumber"), 
		    				rec.getString("Name"),
		    				"" + 
								rec.getString("Address")	+ 
								", "	+			
								rec.getString("ZIPcode")	+ 
								" "	+
								rec.getString("City")				
							, 
		    				"Telefon : " + rec.getString("Phone"),
		    				tmpOhours,
		    				tmpOhours2,
		    				rec.getString("County"),
		    				Double.parseDouble(rec.getString("Longitude")),
							Double.parseDouble(rec.getString("Latitude")),
		    				rec.getString("AltFormat"),
		    				rec.getString("Filter1"),
		    				rec.getString("Filter2")
		    				);
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			        	Log.e("StartPage update",e.toString());
					}
			    }
			    // storesLoaded is set only after the loop; getStores cleared it on its worker
			    // thread before the request, so it turns true only once a full parse has finished.
			    storeData.storesLoaded=true;
    	} else if (task.equals("categories")) {
			storeData.categoryList = new String[json.length()];
			storeData.categoryNameList = new String[json.length()];
			storeData.categories = new Category[json.length()];
		    for (int i=0; i < json.length(); i++){
		    	try {
		    		JSONObject rec=json.getJSONObject(i);			    		
			    	// An empty CategoryName, or the literal "null", falls back to the Category
			    	// code for display; categories[i] still receives the raw CategoryName.
			    	if (((rec.getString("CategoryName").length()<1) | (rec.getString("CategoryName").equals("null"))))
			    		storeData.categoryNameList[i] = rec.getString("Category");
			    	else
			    	   	storeData.categoryNameList[i] = rec.getString("CategoryName");
		    		storeData.categoryList[i] = rec.getString("Category");
		    		storeData.categories[i] = new Category(rec.getString("Category"), rec.getString("CategoryName"),0);
		    	} catch (JSONException e) {
		    		e.printStackTrace();
					Log.e("main update categories",e.toString());
				}
		    }
    	} else if (task.equals("itemgroups")) {
			storeData.itemGroups = new ItemGroup[json.length()];
		    for (int i=0; i < json.length(); i++){
		    	try {
		    		JSONObject rec=json.getJSONObject(i);			    		
		    		// NoOfItems arrives as a string and is parsed to an int.
		    		storeData.itemGroups[i] = new ItemGroup(rec.getString("ItemGroup"),rec.getString("ItemGroupName"),rec.getString("Category"),Integer.parseInt(rec.getString("NoOfItems")));	    	
		    	} catch (JSONException e) {
		    		e.printStackTrace();
					Log.e("main update itemgroups",e.toString());
				}
		    }
    	} else if (task.equals("shoppinglist")) {
			// Rows are appended to the lists that initWishList recreated empty just before it sent
			// these requests.
			if (!norecs) {
			    for (int i=0; i < json.length(); i++){
			    	try {
			    		JSONObject rec=json.getJSONObject(i);			    		
			    		Item tmpItem = new Item(
		    				rec.getString("ItemNumber"), 
		    				rec.getString("ItemText1"), 
		    				rec.getString("ItemText2"), 
		    				rec.getString("ItemDescription"),
		    				rec.getString("Price"),
		    				rec.getString("ItemImage"),
		    				Integer.parseInt(rec.getString("Wished")),
		    				rec.getString("PDFLink"),
		    				rec.getString("MediaLink"),
		    				rec.getString("ExternalLink"),
		    				rec.getString("ExternalLinkImage"),
		    				rec.getString("ItemInfo1"),
		    				rec.getString("ItemInfo2"),
		    				rec.getString("ItemInfo3"),
		    				rec.getString("Filter1"),
		    				rec.getString("Filter2"));

		    			// Wished arrives as a string and is parsed into the last constructor
		    			// argument.
		    			Item sItem = new Item(
			    				rec.getString("ItemNumber"), 
			    				rec.getString("ItemText1"), 
			    				rec.getString("ItemText2"), 
			    				rec.getString("ItemDescription"),
			    				rec.getString("Price"),
			    				rec.getString("ItemImage"),
			    				rec.getString("PDFLink"),
			     				rec.getString("MediaLink"),
			     				rec.getString("ExternalLink"),
			     				rec.getString("ExternalLinkImage"),			    				
			    				rec.getString("ItemInfo1"),
			    				rec.getString("ItemInfo2"),
			    				rec.getString("ItemInfo3"),
			    				rec.getString("Filter1"),
			    				rec.getString("Filter2"),
			    				rec.getInt("Priority"),
			    				rec.getInt("SortOrder"),
								 rec.getString("Grouping"),
								 rec.getInt("GroupPriority"),
								 rec.getInt("GroupSortOrder"),
								 rec.getString("GroupImage"),
								 rec.getString("FromDate"),
								 rec.getString("ToDate"),
								 rec.getString("NormalPrice"),
								 rec.getString("BubbleText"),
								 rec.getString("BubbleImage"),
								 Integer.parseInt(rec.getString("Wished")));

			    		storeData.shoppingList.add(sItem);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
							Log.e("main update shoppinglist",e.toString());
						}
			    	}
				}
    	} else if (task.equals("giftlist")) {
			if (!norecs) {	
			    for (int i=0; i < json.length(); i++){
			    	try {
			    		JSONObject rec=json.getJSONObject(i);			    		
			    		Item tmpItem = new Item(
			    				rec.getString("ItemNumber"), 
			    				rec.getString("ItemText1"), 
			    				rec.getString("ItemText2"), 
			    				rec.getString("ItemDescription"),
			    				rec.getString("Price"),
			    				rec.getString("ItemImage"),
			    				Integer.parseInt(rec.getString("Wished")),
			    				rec.getString("PDFLink"),
			    				rec.getString("MediaLink"),
			    				rec.getString("ExternalLink"),
			    				rec.getString("ExternalLinkImage"),
			    				rec.getString("ItemInfo1"),
			    				rec.getString("ItemInfo2"),
			    				rec.getString("ItemInfo3"),
			    				rec.getString("Filter1"),
			    				rec.getString("Filter2"));

		    			Item sItem = new Item(
			    				rec.getString("ItemNumber"), 
			    				rec.getString("ItemText1"), 
			    				rec.getString("ItemText2"), 
			    				rec.getString("ItemDescription"),
			    				rec.getString("Price"),
			    				rec.getString("ItemImage"),
			    				rec.getString("PDFLink"),
			     				rec.getString("MediaLink"),
			     				rec.getString("ExternalLink"),
			     				rec.getString("ExternalLinkImage"),			    				
			    				rec.getString("ItemInfo1"),
			    				rec.getString("ItemInfo2"),
			    				rec.getString("ItemInfo3"),
			    				rec.getString("Filter1"),
			    				rec.getString("Filter2"),
			    				rec.getInt("Priority"),
			    				rec.getInt("SortOrder"),
								 rec.getString("Grouping"),
								 rec.getInt("GroupPriority"),
								 rec.getInt("GroupSortOrder"),
								 rec.getString("GroupImage"),
								 rec.getString("FromDate"),
								 rec.getString("ToDate"),
								 rec.getString("NormalPrice"),
								 rec.getString("BubbleText"),
								 rec.getString("BubbleImage"),
								 Integer.parseInt(rec.getString("Wished")));
		   			
			    		storeData.wishList.add(sItem);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
							Log.e("main update giftlist",e.toString());
						}
			    	}
				}
    	} else if (task.equals("register") | task.equals("unregister")) {
    		//nothing to do
    		
    	} else if (task.equals("menumore")) {
			// menumore loads more.html from htmlserver into the WebView.
			spbrowser.loadUrl(res.getString(R.string.htmlserver) +"more.html");

		} else if (task.equals("startProgress")) {
			// startProgress shows the indeterminate spinner; onPageFinished hides it again.
			startProgress.setVisibility(View.VISIBLE); 
			startProgress.setIndeterminate(true);
		}
    }

    /**
     * Each fetch builds a URL on the server resource and passes a task name for update to dispatch
     * on, with ob_main as the receiver.
     */
    private void getCoupons() {
		String sendurl = res.getString(R.string.server) +"ompaStoreView.php?action=coupons";
		commServices.callServer(sendurl, "coupons", commServices.ob_main);
    }

    private void getStores() {
		  // Stores are requested from a new thread; storesLoaded is reset there before the call,
		  // and update sets it after parsing.
		  Thread storeThread = new Thread(new Runnable() {
			    public void run() {
					storeData.storesLoaded=false;
			    	String sendurl = res.getString(R.string.server) +"ompaStoreView.php?action=allstores";
			    	commServices.callServer(sendurl, "stores", commServices.ob_main);
				}
		  });
		  storeThread.start();
	}

    private void getJobs() {
    }

    private void getItemGroups() {
		String sendurl = res.getString(R.string.server) +"ompaStoreView.php?action=categories";
		commServices.callServer(sendurl, "categories", commServices.ob_main);    	
		sendurl = res.getString(R.string.server) +"ompaStoreView.php?action=itemgroups";
		commServices.callServer(sendurl, "itemgroups", commServices.ob_main);
    }

    private void initWishList() {
		// Both lists are replaced with empty ones before the requests so that replies append to
		// fresh lists; userid is the wishUserID set by wishlistCheck.
		storeData.wishList = new LinkedList<Item>();
		storeData.shoppingList = new LinkedList<Item>();
		
		if (res.getString(R.string.ShoppinglistActive).equals("1")) {
	    	String sendurl = res.getString(R.string.server) +"ompaUserListView.php?action=listrows&format=" + res.getString(R.string.format) + "&listtype=shoppinglist&userid=" + storeData.wishUserID;
	    	commServices.callServer(sendurl, "shoppinglist" , commServices.ob_main);
		}
		if (res.getString(R.string.GiftlistActive).equals("1")) {
			String sendurl = res.getString(R.string.server) +"ompaUserListView.php?action=listrows&format=" + res.getString(R.string.format) + "&listtype=giftlist&userid=" + storeData.wishUserID;
			commServices.callServer(sendurl, "giftlist" , commServices.ob_main);
		}
    }
    
	private void c2dmCheck() {
	// The stored key decides the action: "None" means never registered, so registration is
	// requested; "Unregistered" means do nothing; any other value is a token, re-sent to
	// notificserver with action=reg.
	prefs = getSharedPreferences(C2DM_KEY, Context.MODE_PRIVATE);
	editor = prefs.edit();
	storeData.regkey = prefs.getString(C2DM_REGISTRATION_KEY, "None");
    if (storeData.regkey.equals("None")) {
    	commServices.mlog("c2dmCheck","regkey is none, go to register");
    	c2dmReg();
    } else if (storeData.regkey.equals("Unregistered")) {
    	commServices.mlog("c2dmCheck","regkey is Unregistered, do nothing");
    } else {
    	commServices.mlog("c2dmCheck","regkey is OK, just register with acmesoft");
    	String sendurl = res.getString(R.string.notificserver) + "ompaNotificView.php?token=" + storeData.regkey + "&format=" + res.getString(R.string.format) + "&version=" + res.getString(R.string.version) + "&platform=" + res.getString(R.string.platform) + "&action=reg";
    	commServices.callServer(sendurl, "register", commServices.ob_main);
    }
	}
	
	
    private void c2dmReg() {
    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    // The broadcast PendingIntent under "app" identifies this application to the registration
	    // service, and setPackage limits the intent to the com.google.android.gsf package.
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    //  sender -   account of the application owner that is allowed to send messages to the device
	    registrationIntent.putExtra("sender", res.getString(R.string.C2DMSender));
	    registrationIntent.setPackage("com.google.android.gsf");
	    startService(registrationIntent);
    }
    
    private void c2dmUnreg() {
	    // Same shape as c2dmReg, but without a sender.
	    Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    unregIntent.setPackage("com.google.android.gsf");
	    startService(unregIntent);
	}
	
	/**
	 * Returns the display width as a percentage of a 1000-pixel reference width: 480 pixels gives
	 * 480/1000*100 = 48, and intValue truncates, so 854 gives 85.
	 */
	private int getScale(){
		int PIC_WIDTH=1000;
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated 
	    Double val = new Double(width)/new Double(PIC_WIDTH);
	    val = val * 100d;
	    return val.intValue();
    }
	
	private void wishlistCheck() {
		prefs = getSharedPreferences(WISHLIST_KEY, Context.MODE_PRIVATE);
		editor = prefs.edit();
		// The wishlist user ID is a random UUID made once and then reused from preferences;
		// clear() empties the file before the new ID is stored.
		String wid = prefs.getString(WISHLIST_ID, "None");
	    if (wid.equals("None")) {
	    	storeData.wishUserID = UUID.randomUUID().toString();
	    	editor.clear();
	    	editor.putString(WISHLIST_ID, storeData.wishUserID);
        	editor.commit();
	    } else
	    	storeData.wishUserID = wid;
	}
    
	/**
	 * Builds a send intent typed message/rfc822; the address goes in as a one-element array, while
	 * cc is passed as a plain String.
	 */
	public static Intent newEmailIntent(Context context,
            String address, String subject, String body, String cc) {
  Intent intent = new Intent(Intent.ACTION_SEND);
  intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
  intent.putExtra(Intent.EXTRA_TEXT, body);
  intent.putExtra(Intent.EXTRA_SUBJECT, subject);
  intent.putExtra(Intent.EXTRA_CC, cc);
  intent.setType("message/rfc822");
  return intent;
    }	

    private void loadStartPage() {
		  //load the stored user data
    	prefs = getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);
    	editor = prefs.edit();
    	// Missing keys read back as "None", which is how a user without registration is detected.
    	storeData.userid = prefs.getString(USER_ID, "None");
    	storeData.entityid = prefs.getString(ENTITY_ID, "None");
    	storeData.username = prefs.getString(USER_NAME, "None");
    	storeData.useremail = prefs.getString(USER_EMAIL, "None");
    	commServices.mlog("user_id",storeData.userid);    
    	commServices.mlog("entity_id" ,storeData.entityid);
    	commServices.mlog("username" ,storeData.username);
    	commServices.mlog("useremail" ,storeData.useremail);
    	if( res.getString(R.string.registerRequired).equals("1")) {
    		if (storeData.userid.equals("None")) {
    			registration = true;
    			commServices.usageTracker(res.getString(R.string.htmlserver) + res.getString(R.string.registerstartPage));
    			spbrowser.loadUrl(res.getString(R.string.htmlserver) + res.getString(R.string.registerstartPage));
    		} else {
    			commServices.usageTracker(res.getString(R.string.htmlserver) + res.getString(R.string.startPage) + "?skole=" + storeData.entityid + "&email=" + storeData.userid);
    			spbrowser.loadUrl(res.getString(R.string.htmlserver) + res.getString(R.string.startPage) + "?skole=" + storeData.entityid + "&email=" + storeData.userid);
    			commServices.mlog("deb",res.getString(R.string.htmlserver) + res.getString(R.string.startPage) + "?skole=" + storeData.entityid + "&email=" + storeData.userid);
    		}
    	} else {
			commServices.usageTracker(res.getString(R.string.htmlserver) + res.getString(R.string.startPage));
			commServices.mlog("loadstartpage","1");

			spbrowser.loadUrl(res.getString(R.string.htmlserver) + res.getString(R.string.startPage));
			commServices.mlog("loadstartpage","2");
    	}
    }
    
    /**
     * Resolves the APK path of the package named by pname and loads four class names from it. Each
     * class has its own try block, so a missing class leaves only its own intent null. If the
     * package is not found, apkName stays "" for the loader.
     */
    private void loadCustomClasses() {
    	String packageName = res.getString(R.string.pname);
    	String className1 = res.getString(R.string.class1);
		String className2 = res.getString(R.string.class2);
		String className3 = res.getString(R.string.class3);
		String className4 = res.getString(R.string.class4);
		String apkName = "";
		
		try {
			apkName = getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Class<?> handler;
		// Class.forName with true initializes each class, which is looked up through this loader
		// on the APK path.
		PathClassLoader myClassLoader = new PathClassLoader(apkName, ClassLoader.getSystemClassLoader());
		try {
			handler = Class.forName(className1, true, myClassLoader);
			 customIntent1 = new Intent(this, handler);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			handler = Class.forName(className2, true, myClassLoader);
			 customIntent2 = new Intent(this, handler);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			handler = Class.forName(className3, true, myClassLoader);
			 customIntent3 = new Intent(this, handler);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			handler = Class.forName(className4, true, myClassLoader);
			 customIntent4 = new Intent(this, handler);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
    }


    
}
