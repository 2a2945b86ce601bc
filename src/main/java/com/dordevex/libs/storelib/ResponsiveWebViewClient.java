/*
 * Turns links tapped in a WebView into in-app screens, external apps or a normal page load.
 * shouldOverrideUrlLoading rewrites any URL containing "action:" into "key:value;" form and builds
 * one intent per screen. It then runs an else-if chain of substring tests where the first match
 * wins: that branch copies parsed parameters into extras, starts the activity through
 * ViewsGroup.group's local activity manager, swaps its decor view in, and returns true. URLs that
 * match no action go to an outside ACTION_VIEW intent if they contain a configured direct link;
 * otherwise the method returns false so the WebView loads them itself. Extra screens are named in
 * a string array and loaded once by loadCustomClassesV2 into cIntents, which "action:iN" URLs
 * address.
 */
package com.dordevex.libs.storelib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dordevex.barcodescanner.ProductScan;

import dalvik.system.PathClassLoader;

import java.net.URLDecoder;

public class ResponsiveWebViewClient extends WebViewClient{
	
	/**
	 * Filled only by loadCustomClasses, one per class-name resource. Each stays null when its name
	 * is one character or shorter or the class cannot be loaded.
	 */
	Intent customIntent1, customIntent2, customIntent3, customIntent4, customIntent5;
	/**
	 * Reassigned from the WebView at the start of every shouldOverrideUrlLoading call, and the
	 * loader methods read it, so they only work after that assignment.
	 */
	Resources res;
	/**
	 * Recreated on each call only when the fetchStores resource is "1". The store branches test
	 * the same flag before touching it, so extras from an earlier call do not carry over.
	 */
	Intent iStores;
	/**
	 * Taken from the WebView on each call. It is used to build every intent, show toasts and start
	 * outside activities.
	 */
	Context context;
	/**
	 * Built once, lazily. Slot n holds the intent for entry n of the customclasses array, so
	 * "action:i1" maps to slot 0. A slot is null when its class was not found.
	 */
	Intent [] cIntents;
	
	/**
	 * Shared singleton used for logging, usage tracking, the settings screen and the start-page
	 * progress marker.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	/**
	 * Reset to false at the start of each URL pass; no branch here sets it to true.
	 */
	boolean nocomm = false;
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
		
		String caction;
		Intent iTabs, iMonitor;
		
		// Refreshed per call because the client may serve WebViews in different activities, and
		// every later lookup (fetchStores, directlinks, na) goes through it.
		res = view.getContext().getResources();
		context = view.getContext();
		// Screen intents are created fresh on each call, so extras put by one URL never reach the
		// next.
		Intent iItemList = new Intent(context, ItemList.class);
		// The stores screen is only available when this resource is "1"; otherwise iStores keeps
		// its previous value and the store branches do nothing.
		if(res.getString(R.string.fetchStores).equals("1"))
		{
			iStores = new Intent(context, Stores.class);
		}
		Intent iCoupons = new Intent(context, Coupons.class);
		Intent iOffers = new Intent(context, Offers.class);
		Intent iItemSearch = new Intent(context, ItemSearch.class);
		Intent iMasterSearch = new Intent(context, MasterSearch.class);
		Intent iWishList = new Intent(context, WishList.class);
		Intent iJobs = new Intent(context, JobList.class);
		Intent iAdviceCategories = new Intent(context, AdviceCategories.class);
		Intent iAdviceList = new Intent(context, AdviceList.class);
		Intent iImageGallery = new Intent(context, ImageGallery.class);
		Intent iMp3 = new Intent(context, StreamingMp3Player.class);
		Intent iFilteredItemSearch = new Intent(context, FilteredItemSearch.class);
		iMonitor = new Intent(context, Monitor.class);
		Intent iPictureDetail = new Intent(context, PictureDetail.class);
		Intent iImageGridView = new Intent(context, ImageGridView.class);
		iTabs = new Intent(context, TabContainer.class);
		Intent iWebPage = new Intent(context, WebPage.class);
		Intent iArgumentList = new Intent(context, ArgumentList.class);
		Intent iMapView = new Intent(context, MapOverview.class);
		Intent iProductScan = new Intent(context, ProductScan.class);
		
		// custom classes
		loadCustomClassesV2();
		
		// Logs the raw URL before rewriting; the 2 is passed through to mlog as-is.
		commServices.mlog("ResponsiveWebViewClient", url, 2);
		
        // Turns query syntax into "key:value;" pairs so every parameter can be read with the same
        // indexOf/substring pattern. Example: "x?action=itemList&param1=5" becomes
        // "x;action:itemList;param1:5;".
        if (url.contains("action:")){
        	// "?" and "&" both become separators before "=" becomes ":", so a query reads as
        	// "key:value" items between semicolons. A nested URL passed as a value must therefore
        	// be percent-encoded, or its own "?", "&" and "=" would be split too.
        	url = url.replace("?", ";");
        	url = url.replace("&", ";");
        	url = url.replace("=", ":");
        	
        	// Collapses a doubled separator such as "?&" or "&&" into one, so the next parameter
        	// lookup does not land on an empty item.
        	url = url.replace(";;", ";");
        	if(url.substring(url.length()-1, url.length()) != ";")
        	{
        		// Ensures the last parameter is also followed by ";". Every value lookup below
        		// ends at indexOf(";"), which would be -1 without it.
        		url += ";";
        	}
        }
        
        nocomm = false;
    	
    	// The usage tracker receives the rewritten form of the URL.
    	commServices.usageTracker(url);
		
    	// caction and cNum serve only the custom-class branch near the end of the chain.
    	caction = "";
		int cNum = -1;
		if(url.contains("action:i"))
		{
			// Takes the text between "action:i" and the next ";" and URL-decodes it. For
			// "action:i3;" this gives "3". For "action:itemList;" it gives "temList", which
			// isNumeric rejects, so named actions starting with i never reach the custom branch.
			// The ";" search cannot fail, because any URL containing "action:i" was given a
			// trailing ";" above.
			caction = URLDecoder.decode(url.substring(url.indexOf("action:i")+8, url.indexOf(";", url.indexOf("action:i")+8)));
		}
		
		// Branch order matters: tests use contains on the whole URL and the first match wins. The
		// numeric custom branch sits after every named action that starts with "action:i".
		if(url.contains("action:itemList"))
        {
			String param2 = "";
			
			if(url.contains("param1"))
			{
				// param1 is passed raw, without URL-decoding, unlike heading and group.
				iItemList.putExtra("param1", url.substring(url.indexOf("param1:")+7,url.indexOf(";", url.indexOf("param1:")+7)));
			}
			else
			{
				iItemList.putExtra("param1", "");
			}
				
			if(url.contains("param2"))
			{
				param2 = url.substring(url.indexOf("param2:")+7,url.indexOf(";", url.indexOf("param2:")+7));
				iItemList.putExtra("param2", param2);
				
			}
			else
			{
				iItemList.putExtra("param2", "");
			}
				
			// An explicit heading wins. Failing that, a text search gets a built heading:
			// "param1:textsearch;param2:red%20shoes;" yields "Search : red shoes".
			if(url.contains("heading:"))
			{
				iItemList.putExtra("Heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8, url.indexOf(";", url.indexOf("heading:")+8))));
			}
			else if(url.contains("param1:textsearch"))
			{
				iItemList.putExtra("Heading", "Search : " + URLDecoder.decode(param2));
			}
				
			if(url.contains("group:"))
			{
				url.substring(url.indexOf("group:")+6, url.indexOf(";", url.indexOf("group:")+6)).replace("%", "prooosent");
				// The group value is URL-decoded before being passed on; it is empty when absent.
				iItemList.putExtra("Group", URLDecoder.decode(url.substring(url.indexOf("group:")+6, url.indexOf(";", url.indexOf("group:")+6))));
			}
			else
			{
				iItemList.putExtra("Group", "");
			}
				
            // Started under the id "offers", the same id the offers branch uses. CLEAR_TOP is
            // added to every screen intent in this chain.
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("offers", iItemList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
            // Puts the started activity's decor view into the shared group in place of the current
            // one.
            ViewsGroup.group.replaceView(view2);
            
            // Returning true stops the WebView from loading the action URL itself.
            return true;
        }
		else if(url.contains("action:offers"))
        {
			if(url.contains("heading:"))
				{
				iOffers.putExtra("Heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8, url.indexOf(";", url.indexOf("heading:")+8))));
				}
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("offers", iOffers.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
        }
		else if(url.contains("action:storeList"))
        {
			// When stores are turned off the URL is still consumed (true) but no screen opens.
			if(res.getString(R.string.fetchStores).equals("1"))
			{
				// The "stores" extra selects which set the Stores screen shows: primary here, alt
				// and all in the next two branches.
				iStores.putExtra("stores", "primary");
				View view2 = ViewsGroup.group.getLocalActivityManager()
	            .startActivity("stores", iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	            .getDecorView();
	            ViewsGroup.group.replaceView(view2);
			}
            return true;
        }
		else if(url.contains("action:altstoreList"))
        {
			if(res.getString(R.string.fetchStores).equals("1"))
			{
				iStores.putExtra("stores", "alt");
				if(url.contains("altformat:"))
				{
					// Optional display format for the alternative store list, URL-decoded.
					iStores.putExtra("altformat", URLDecoder.decode(url.substring(url.indexOf("altformat:")+10, url.indexOf(";", url.indexOf("altformat:")+10))));
				}
				View view2 = ViewsGroup.group.getLocalActivityManager()
	            .startActivity("stores", iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	            .getDecorView();
	            ViewsGroup.group.replaceView(view2);
			}
            return true;
        }
		else if(url.contains("action:allstoreList"))
        {
			if(res.getString(R.string.fetchStores).equals("1"))
			{
				iStores.putExtra("stores", "all");
				View view2 = ViewsGroup.group.getLocalActivityManager()
	            .startActivity("stores", iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	            .getDecorView();
	            ViewsGroup.group.replaceView(view2);
			}
            return true;
        }
		else if(url.contains("action:coupons"))
        {
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("coupons", iCoupons.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
        }
		else if(url.contains("action:itemSearch"))
        {
			// Item search always opens with param1 "0".
			iItemSearch.putExtra("param1", "0");
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("itemsearch", iItemSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
        }
		else if(url.contains("action:masterSearch"))
        {
			if (url.contains("search:"))
			{
				// The search term is decoded. The key "search:" is matched anywhere in the URL, so
				// the first occurrence is used.
				iMasterSearch.putExtra("search", URLDecoder.decode(url.substring((url.indexOf("search:")+7), url.indexOf(";", url.indexOf("search:")+7))));
			}
			else
			{
				iMasterSearch.putExtra("search", "");
			}
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("mastersearch", iMasterSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
        }
		else if(url.contains("action:wishList"))
		{
			if(url.contains("listtype"))
			{
				// listtype is read raw, without decoding.
				iWishList.putExtra("listtype", url.substring(url.indexOf("listtype:")+9,url.indexOf(";", url.indexOf("listtype:")+9)));
			}
			else
			{
				// Without a listtype the URL is consumed with only a toast, and no screen opens.
				Toast.makeText(context, "listtype needs to be specified", Toast.LENGTH_LONG).show();
				return true;
			}
			View view2 = ViewsGroup.group.getLocalActivityManager()
	          .startActivity("wishlist", iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	          .getDecorView();
	          ViewsGroup.group.replaceView(view2);
	          return true;
	      	
	  		}
		else if(url.contains("action:jobs"))
        {
            View view2 = ViewsGroup.group.getLocalActivityManager()
            .startActivity("jobs", iJobs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
           .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
        }
		else if(url.contains("action:advice") | url.contains("action:faq")){
			String type="advice";
			if(url.contains("action:advice"))
			{
				type = "advice";
			}
			else if(url.contains("action:faq"))
			{
				type = "faq";
			}
			iAdviceCategories.putExtra("type", type);
            View view2 = ViewsGroup.group.getLocalActivityManager()
           .startActivity("advice", iAdviceCategories.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
           .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
           
		}
		else if(url.contains("action:news")){
			String type="news";
			// News opens the list screen directly with every filter empty and customimage "0",
			// skipping the category screen.
			iAdviceList.putExtra("category", "");
			iAdviceList.putExtra("advicetype", type);
			iAdviceList.putExtra("theme", "");
			iAdviceList.putExtra("search", "");
			iAdviceList.putExtra("heading", "");
			iAdviceList.putExtra("showimage", "");
			iAdviceList.putExtra("customimage", "0");
            View view2 = ViewsGroup.group.getLocalActivityManager()
           .startActivity("advice", iAdviceList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
           .getDecorView();
            ViewsGroup.group.replaceView(view2);
            return true;
           
		}
		
		else if(url.contains("action:article"))
        {
			// type is required; without it the URL is consumed with a toast.
			if(!url.contains("type:"))
			{
				Toast.makeText(context, "illegal call", Toast.LENGTH_SHORT).show();
				return true;
			}
			else
			{
				// Article values are passed on raw, unlike the decoded values in other branches.
				// Absent keys take the defaults set below: view "categories", teaser "1",
				// customimage "0", others empty.
				String articletype = url.substring(url.indexOf("type:")+5,url.indexOf(";", url.indexOf("type:")+5));
				commServices.mlog("articletype",articletype);
				String articleview="categories";
				if(url.contains("view:")){
					articleview = url.substring(url.indexOf("view:")+5,url.indexOf(";", url.indexOf("view:")+5));
				}
				commServices.mlog("articleview",articleview);
				String articleteaser = "1";
				if(url.contains("teaser:")){
					articleteaser = url.substring(url.indexOf("teaser:")+7,url.indexOf(";", url.indexOf("teaser:")+7));
				}
				commServices.mlog("articleteaser",articleteaser);
				String articlecategory = "";
				if(url.contains("category:")){
					articlecategory = url.substring(url.indexOf("category:")+9,url.indexOf(";", url.indexOf("category:")+9));
				}
				commServices.mlog("articlecategory",articlecategory);
				String articletheme = "";
				if(url.contains("theme:")){
					articletheme = url.substring(url.indexOf("theme:")+6,url.indexOf(";", url.indexOf("theme:")+6));
				}
				commServices.mlog("articletheme",articletheme);
				String articlesearch = "";
				if(url.contains("search:")){
					articlesearch = url.substring(url.indexOf("search:")+7,url.indexOf(";", url.indexOf("search:")+7));
				}
				commServices.mlog("articlesearch",articlesearch);
				String articleheading = "";
				if(url.contains("heading:")){
					articleheading = url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8));
				}
				commServices.mlog("articlesearch",articlesearch);
	
				String articleshowimage = "";
				if(url.contains("showimage:")){
					articleshowimage = url.substring(url.indexOf("showimage:")+10,url.indexOf(";", url.indexOf("showimage:")+10));
				}
				
				String articlecustomimage = "0";
				if(url.contains("customimage:")){
					commServices.mlog("customimage rwwc", "true");
					articlecustomimage = url.substring(url.indexOf("customimage:")+12,url.indexOf(";", url.indexOf("customimage:")+12));
				}
				commServices.mlog("articlesearch",articlesearch);
				
				
				// view decides the screen. "categories" gets type, teaser, showimage and
				// customimage; "articles" gets every parsed value; any other view opens categories
				// with only the type.
				if(articleview.equals("categories"))
				{
					iAdviceCategories.putExtra("type", articletype);
					iAdviceCategories.putExtra("teaser", articleteaser);
					iAdviceCategories.putExtra("showimage", articleshowimage);
					iAdviceCategories.putExtra("customimage", articlecustomimage);
		            View view2 = ViewsGroup.group.getLocalActivityManager()
		           .startActivity("advice", iAdviceCategories.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		           .getDecorView();
		            ViewsGroup.group.replaceView(view2);
				}
				else if(articleview.equals("articles"))
				{
					
					
					// All article values go to the list screen so it can filter by category, theme
					// and search and show the heading.
					iAdviceList.putExtra("category", articlecategory);
					iAdviceList.putExtra("theme", articletheme);
					iAdviceList.putExtra("search", articlesearch);
					iAdviceList.putExtra("teaser", articleteaser);
					iAdviceList.putExtra("advicetype", articletype);
					iAdviceList.putExtra("heading", articleheading);
					iAdviceList.putExtra("showimage", articleshowimage);
					iAdviceList.putExtra("customimage", articlecustomimage);
		            View view2 = ViewsGroup.group.getLocalActivityManager()
		           .startActivity("advice", iAdviceList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		           .getDecorView();
		            ViewsGroup.group.replaceView(view2);
				}
				else // default:
				{
					// An unknown view falls back to the category screen with only the type set.
					iAdviceCategories.putExtra("type", articletype);
		            View view2 = ViewsGroup.group.getLocalActivityManager()
		           .startActivity("advice", iAdviceCategories.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		           .getDecorView();
		            ViewsGroup.group.replaceView(view2);
				}
	            return true;
			}
			
           
		}
		else if(url.contains("notification"))
        {
			// notification URLs skip the remaining actions and load in the web view
        }
		else if(url.contains("action:sheetSearch"))
        {
	    	// The sheet search needs an itemSearch value; otherwise a toast is shown and the URL
	    	// is consumed.
	    	if(url.contains("itemSearch"))
	    	{
	    		// The item is passed undecoded, both as param2 and inside the heading "Search : "
	    		// + item.
	    		String item = url.substring(url.indexOf("itemSearch:")+11,url.indexOf(";", url.indexOf("itemSearch:")+11));
	    		Intent iItems = new Intent(context, ItemList.class);
	    		iItems.putExtra("Heading", "Search : " + item);
	    		iItems.putExtra("param1", "sheetSearch");
	    		iItems.putExtra("param2", item);
	    		View view2 = ViewsGroup.group.getLocalActivityManager()
	            .startActivity("itemlist", iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	            .getDecorView();
	            ViewsGroup.group.replaceView(view2);
	            url="http://www.storefront.example/api/pitchviews.php?session=123_abc&action=searchall&item=" + item;
	    		return true;
	    	}
	    	else
	    	{
		      Toast.makeText(context, "itemSearch needs to be specified", Toast.LENGTH_LONG).show();
  			return true;
	    	}
        }
		else if(url.contains("action:imageGallery"))
        {
			
			// galleryid and heading are read without a contains check, so both keys are expected
			// in the URL.
			String galleryid = url.substring(url.indexOf("galleryid:")+10,url.indexOf(";", url.indexOf("galleryid:")+10));
			String heading = url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8));
			
			iImageGallery.putExtra("heading", heading);
			iImageGallery.putExtra("galleryid", galleryid);
			View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("imageGallery", iImageGallery.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
			
        }
		else if(url.contains("action:monitor"))
        {
			
			// Monitor passes its type as the extra "mtype" and is started under the id
			// "imageGallery".
			String heading = url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8));
			String mtype = url.substring(url.indexOf("type:")+5,url.indexOf(";", url.indexOf("type:")+5));
			
			iMonitor.putExtra("heading", heading);
			iMonitor.putExtra("mtype", mtype);
			View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("imageGallery", iMonitor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
			
        }
		else if (url.startsWith("mailto:"))
        {
            // mailto links are matched by prefix, and only reach here when no earlier action test
            // matched. MailTo splits out to, subject, body and cc, and newEmailIntent turns them
            // into a send intent.
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(context, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            try
            {
            	// Started from the hosting context rather than the activity group, so the mail app
            	// opens outside it.
            	context.startActivity(i);
            }
            catch(ActivityNotFoundException ane)
            {
            	// With no app able to handle message/rfc822, a toast is shown instead.
            	Toast.makeText(context, "No mail client installed", Toast.LENGTH_SHORT).show();
            }
            // The page is reloaded after the mail attempt in both outcomes.
            view.reload();
            return true;
        }
		else if(url.contains("action:settings"))
        {
			
			// Settings are opened by the communication service, not through the activity group.
			commServices.viewSettings();
            return true;
            
        }
		else if(url.contains("action:randomMedia"))
        {
			// The player is told to play a random list; heading is required and decoded.
			iMp3.putExtra("media", "randomlist");
			iMp3.putExtra("heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8))));
			View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("mp3player", iMp3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
			
        }
		else if(url.contains("action:filteredItemSearch"))
        {
	    	iFilteredItemSearch.putExtra("heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8))));
	        View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("filteredItemSearch", iFilteredItemSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
			
        }
		else if(url.contains("action:picturedetail"))
        {
			
			// All three ids are decoded and required. The screen is started under the id "camera".
			iPictureDetail.putExtra("id1", URLDecoder.decode(url.substring(url.indexOf("id1:")+4,url.indexOf(";", url.indexOf("id1:")+4))));
			iPictureDetail.putExtra("id2", URLDecoder.decode(url.substring(url.indexOf("id2:")+4,url.indexOf(";", url.indexOf("id2:")+4))));
			iPictureDetail.putExtra("id3", URLDecoder.decode(url.substring(url.indexOf("id3:")+4,url.indexOf(";", url.indexOf("id3:")+4))));
			View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("camera", iPictureDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
			
        }
		
		else if (url.contains("action:mapview")){
			iMapView.putExtra("heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8))));
			View view2 = ViewsGroup.group.getLocalActivityManager()
			.startActivity("mapoverview", iMapView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			.getDecorView();
			ViewsGroup.group.replaceView(view2);
			return true;
		}
		else if (url.contains("action:imagegridview")){
			// Heading is optional here and falls back to an empty string, unlike the other
			// heading-only branches.
			iImageGridView.putExtra("heading", url.contains("heading:") ? URLDecoder.decode(url.substring(url.indexOf("heading:")+8, url.indexOf(";", url.indexOf("heading:")+8))) : "");
			View view2 = ViewsGroup.group.getLocalActivityManager()
			.startActivity("imagegridview", iImageGridView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			.getDecorView();
			ViewsGroup.group.replaceView(view2);
			return true;
		}	
		
		else if (url.contains("action:tabs"))
		{
			// tabset names the tab set TabContainer should build.
			iTabs.putExtra("tabset", URLDecoder.decode(url.substring(url.indexOf("tabset:")+7,url.indexOf(";", url.indexOf("tabset:")+7))));
	        View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("tabcontainer", iTabs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
		}
		else if (url.contains("action:webpage"))
		{
			// The target URL must arrive percent-encoded (for example
			// "url:http%3A%2F%2Fhost%2Fpage;") so that the rewrite above leaves it whole; it is
			// decoded here.
			iWebPage.putExtra("url", URLDecoder.decode(url.substring(url.indexOf("url:")+4,url.indexOf(";", url.indexOf("url:")+4))));
			iWebPage.putExtra("heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8))));
	        View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("webpage", iWebPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
		}
		else if (url.contains("action:arguments"))
		{
			// Theme and heading are both required and decoded.
			iArgumentList.putExtra("theme", URLDecoder.decode(url.substring(url.indexOf("theme:")+6,url.indexOf(";", url.indexOf("theme:")+6))));
			iArgumentList.putExtra("heading", URLDecoder.decode(url.substring(url.indexOf("heading:")+8,url.indexOf(";", url.indexOf("heading:")+8))));
	        View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("arguments", iArgumentList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
		}
		else if(url.contains("action:i") && isNumeric(caction))
        {
			// Reached only for "action:iN" with numeric N. N counts from 1: "action:i2" gives cNum
			// 1.
			commServices.mlog("i action", caction);
			cNum = (Integer.parseInt(caction) -1);
			
			
			// A class that failed to load, or a whole list left empty, leaves a null slot. The URL
			// is then consumed with only a log entry.
			if(cIntents[cNum] == null)
			{
				commServices.mlog("caction " + caction, cNum + " = null");
				
				return true;
			}
			else
			{
				
			    // Each custom screen gets its own activity id, "i" plus its zero-based slot.
			    View view2 = ViewsGroup.group.getLocalActivityManager()
			    .startActivity("i" + cNum, cIntents[cNum].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			    .getDecorView();
				commServices.mlog("i custom", "2");
			    ViewsGroup.group.replaceView(view2);
			    
			    commServices.mlog("i custom", "3");
				
	            return true;
			}
			
	        
        }
		else if(url.contains("action:na"))
	     {
			
			 // Shows the na resource text for features marked unavailable.
			 Toast.makeText(context, res.getString(R.string.na), Toast.LENGTH_SHORT).show();
			return true;
	    }
		else if(url.contains("action:productscan"))
		{
			View view2 = ViewsGroup.group.getLocalActivityManager()
	        .startActivity("productscan", iProductScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView();
	        ViewsGroup.group.replaceView(view2);
			return true;
		}
		
		// Notification URLs pass the action chain untouched and also skip the direct-link check,
		// so they always load in the WebView.
		if(!url.contains("notification"))
		{
			// configured links open outside the app
			String [] directlinks = res.getStringArray(R.array.directlinks);
			
			
			// The first configured fragment found anywhere in the URL sends it to an outside app
			// via ACTION_VIEW, and the WebView does not load it.
			for ( String s : directlinks ) {
				
				if (url.contains(s)){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
					return true;
				}
			}
		}
		
		// The test uses "=", so it only matches URLs that were not rewritten, since any URL
		// containing "action:" had its "=" turned into ":".
		if(url.contains("noscroll=true"))
		{
			// Consumes only ACTION_MOVE events, so drags cannot scroll the page while taps and
			// presses still reach it.
			view.setOnTouchListener(new View.OnTouchListener() {  
				@Override
				public boolean onTouch(View v, MotionEvent event) {  
			//swallow these actions, don't pass through to web view  
					return event.getAction() == MotionEvent.ACTION_MOVE;  
				}  
			});  
		}
		else
		{
			// The listener stays on the view across loads, so every other page clears it to scroll
			// again.
			view.setOnTouchListener(null);
			
		}
		
		// The progress marker starts only when the hosting context's class is exactly StartPage; a
		// subclass does not count.
		if(context.getClass().equals(StartPage.class))
		{
			commServices.startProgressMarker();
		}
		else
		{
			commServices.mlog("StartPage", "not");
		}
 
        // False hands the URL back to the WebView, which loads it normally.
        return false;

    	}
	
	
	/**
	 * Resolves the installed APK path of the package named by pname and builds a PathClassLoader
	 * over it with the system loader as parent. It then loads up to five named classes into
	 * customIntent1..5.
	 */
	private void loadCustomClasses()
	{
		String packageName = res.getString(R.string.pname);
		
		String apkName = "";
		
		String className1 = res.getString(R.string.class1);
		String className2 = res.getString(R.string.class2);
		String className3 = res.getString(R.string.class3);
		String className4 = res.getString(R.string.class4);
		String className5 = res.getString(R.string.class5);
		
		try {
			// If the package is not installed, the trace is printed and apkName stays an empty
			// string.
			apkName = context.getPackageManager().getApplicationInfo(
			        packageName, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		 
		PathClassLoader myClassLoader = new PathClassLoader(apkName, ClassLoader
		        .getSystemClassLoader());

		Class<?> handler;
		
		// A name of one character or shorter counts as an unset slot and is skipped.
		if(className1.length() > 1)
		{
			try {
				// initialize is true, so the loaded class's static initializers run here.
				handler = Class.forName(className1, true, myClassLoader);
				customIntent1 = new Intent(context, handler);
			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				
			} 
		}
		if(className2.length() > 1)
		{
			try {
				handler = Class.forName(className2, true, myClassLoader);
				customIntent2 = new Intent(context, handler);
			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				
			} 
		}
		if(className3.length() > 1)
		{
			try {
				handler = Class.forName(className3, true, myClassLoader);
				customIntent3 = new Intent(context, handler);
			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				
			} 
		}
		if(className4.length() > 1)
		{
			try {
				handler = Class.forName(className4, true, myClassLoader);
				customIntent4 = new Intent(context, handler);
			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				
			} 
		}
		if(className5.length() > 1)
		{
			try {
				handler = Class.forName(className5, true, myClassLoader);
				customIntent5 = new Intent(context, handler);
			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				
			} 
		}
		
	}
	
	/**
	 * Fills cIntents on the first URL only; later calls see a non-null array and return at once.
	 */
	private void loadCustomClassesV2()
	{
		if(cIntents == null)
		{
			String packageName = res.getString(R.string.pname);
			String [] cClasses = res.getStringArray(R.array.customclasses);
			// The array is sized and assigned before the signature check. On a mismatch it stays
			// allocated with every slot null, and loading is never tried again.
			cIntents = new Intent[cClasses.length];
			
			String apkName = "";
	
			try {
				// An unknown package leaves apkName empty after printing the trace; the signature
				// check below still runs.
				apkName = context.getPackageManager().getApplicationInfo(
				        packageName, 0).sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Classes are loaded from the installed APK of the package named by R.string.pname,
			// with the system class loader as parent, and only when that package is signed with
			// this app's certificate; otherwise every slot stays null.
			if (context.getPackageManager().checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH)
				return;
			PathClassLoader myClassLoader = new PathClassLoader(apkName, ClassLoader
			        .getSystemClassLoader());
			
			// Slot index kept in step with the resource order.
			int cClassCount = 0;
			
			for(String c:cClasses)
			{
				commServices.mlog("class", c);
				Class<?> handler;
				try {
					// Each class is loaded and initialized with the package loader. A missing
					// class leaves its slot null without stopping the loop.
					handler = Class.forName(c, true, myClassLoader);
					cIntents[cClassCount] = new Intent(context, handler);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					
				} 
				// Advanced outside the try so later classes keep their positions. With
				// ["a.X","b.Y"] and a.X missing, slot 0 stays null, "action:i2" opens b.Y and
				// "action:i1" only logs.
				cClassCount += 1;
			}
		}
	}
	
    /**
     * Builds an ACTION_SEND intent with type message/rfc822, so the chooser offers mail apps. The
     * single address is wrapped in an array, because EXTRA_EMAIL expects String[]; so is cc, for
     * EXTRA_CC.
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves EXTRA_CC null instead of an array holding null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
	    }
	
	/**
	 * True when Double.parseDouble accepts the text, so "3", "2.5" and "1e2" all pass and the
	 * empty string gives false. Here it is only given caction, which starts as "" and is never
	 * null.
	 */
	public static boolean isNumeric(String s) {  
		  boolean output = false;
		  try{  
			  Double.parseDouble(s);
			    output = true;
			  }  
			  catch(NumberFormatException er){}  
			    return output;
		}
	
	
	
}
