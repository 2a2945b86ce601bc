/*
 * Shows a list of store items fetched from a server, for the kind of query named by the launching
 * intent's param1 extra. onCreate shows a progress dialog, builds the request URL, registers the
 * activity as commServices.ob_items and starts commServices.callServer on a new thread. The reply
 * arrives in update, which fills the shared storeData.itemList and posts a code to tHandler; its
 * handleMessage then builds the list or shows an error. The ignoreUpdate and replyDropped flags
 * drop replies that arrive while the screen is hidden or closing, and request them again on
 * resume. Navigation goes through ViewsGroup.group instead of starting activities directly.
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
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so commServices can hand server replies to update; the instance most
 * recently created is the one stored in commServices.ob_items.
 */
public class ItemList  extends Activity implements Observer{
	
	ProgressDialog pdialog;
	Context context;
	CommServices commServices=CommServices.getSingletonObject();
	StoreData storeData=StoreData.getSingletonObject();
	/**
	 * Created in onCreate on the UI thread, so handleMessage runs there; update posts codes to it
	 * instead of building views itself.
	 */
	Handler tHandler;
	TextView itemListHeader;
	Resources res;
	private ItemListAdaptor itemListAdaptor;
	Button navbarBack;
	ImageView wishlist;
	ImageView shoppinglist;
	TextView navbarHeading;
    ListView itemlistview;
    /**
     * sendurl and task are kept as fields so onResume can repeat the same request.
     */
    String sendurl;
    String task;
    /**
     * Set true only by the sheetSearch branch of onCreate.
     */
    boolean sheets=false;
    /**
     * Shared by every row's image touch listener in createOfferListold, so one touch blocks all
     * rows until a timer thread clears it.
     */
    boolean touched=false;
    /**
     * When true, update discards incoming replies instead of rendering them.
     */
    private boolean ignoreUpdate;
    /**
     * Records that a reply was discarded, so onResume requests it again.
     */
    private boolean replyDropped;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.itemlist);
	    context=this;
	    res=getResources();
		 // Must be set before the worker thread starts, because that thread passes
		 // commServices.ob_items as the reply receiver.
		 commServices.ob_items=this;
		 ignoreUpdate = false;
	     // Backing out of the dialog sets ignoreUpdate before navigating back, so a reply that
	     // comes later does not rebuild the screen.
	     pdialog = new ProgressDialog(this) {
	        @Override
	        public void onBackPressed() {
	    		ignoreUpdate = true;
	        	ViewsGroup.group.back();
	            super.onBackPressed();
	        }
	    };
	    pdialog.setCanceledOnTouchOutside(false);
	    // Back can cancel the dialog, but a touch outside it cannot.
	    pdialog.setCancelable(true);
	    pdialog.setMessage(res.getString(R.string.waitText));
	    
	    pdialog.show();
	
	    LinearLayout titlell=(LinearLayout) findViewById(R.id.titleLinearLayout01);
	    LinearLayout titlell2=(LinearLayout) findViewById(R.id.titleLinearLayout02);
	    if (res.getString(R.string.headerback).equals("1")) {
	    	titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
	    	titlell2.setBackgroundColor(res.getColor(R.color.background));
	    }
		
	    // Code 0 builds the list, 9 reports no contact and 99 reports no records.
	    tHandler = new Handler(){
     		@Override
     		public void handleMessage( Message msg )     
     		{
     			if (msg.what==0)
     			{
     				createOfferList();
     			}
    			else if (msg.what==9)
    			{
    				pdialog.cancel();
    				createError(res.getString(R.string.nocontact));
    			}
    			else if (msg.what==99)
    			{
    				pdialog.cancel();
    				createError(res.getString(R.string.norecordsfound));
    			}
				// Runs after every message, including the error codes and any code other than 0, 9
				// or 99.
				navbarHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,storeData.adjustedFont(navbarHeading));
    			commServices.mlog("new navbarHeading fontsize", Double.toString(navbarHeading.getTextSize()));

    		}
	    };

		Bundle extras = getIntent().getExtras();
		task="items";
		itemListHeader=(TextView) findViewById(R.id.tilbudHeader);
		itemListHeader.setText(res.getString(R.string.itemlistheader));

		// Each branch sets the server URL and sends a matching usage-tracking URL; task stays
		// "items" in every branch except offers.
		if (extras.getString("param1").equals("offers")) {
				sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=offers";
				// Only "%" and "&" are escaped, and "%" goes first so the "%26" produced for "&"
				// is not escaped again. For example, "A&B" becomes "A%26B". The param2 to param5
				// values in the other branches come URL-encoded from their callers and the links.
				if (extras.getString("Group").length() > 0) { sendurl=sendurl+"&group="+extras.getString("Group").replace("%", "%25").replace("&", "%26"); }
				task="offers";
				commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=offers");
		} else if (extras.getString("param1").equals("itemgroup")) {
			sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=itemgroup&itemgroup="+extras.getString("param2");
			commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=itemgroup&itemgroup="+extras.getString("param2"));
		 } else if (extras.getString("param1").equals("textsearch")) {
			sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=itemsearch&searchtext="+extras.getString("param2");
			commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=itemsearch&searchtext="+extras.getString("param2"));
		 } else if (extras.getString("param1").equals("adviceitems")) {
			sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=adviceitems&adviceid="+extras.getString("param2")+"&type="+storeData.currentAdvice.getType();
			commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=adviceitems&adviceid="+extras.getString("param2"));
		} else if (extras.getString("param1").equals("sheetSearch")) {
			// The task is still "items" here, so update parses this reply the same way as the
			// other searches.
			sheets=true;
			sendurl=res.getString(R.string.server)+"pitchviews.php?session=123_abc&action=searchallmob&item="+extras.getString("param2");
			commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=sheetSearch&item="+extras.getString("param2"));
		 } else if (extras.getString("param1").equals("filteredSearch")) {
			sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=filtereditemsearch&searchtext1="+extras.getString("param2")+"&searchtext2="+extras.getString("param3")+"&filter1="+extras.getString("param4")+"&filter2="+extras.getString("param5");
			commServices.usageTracker(res.getString(R.string.htmlserver)+"itemList.html?action=filtereditemsearch&searchtext="+extras.getString("param2")+"&searchtext2="+extras.getString("param3")+"&filter1="+extras.getString("param4")+"&filter2="+extras.getString("param5"));
		}
		// The network call runs off the UI thread; its result comes back through update.
		Thread t = new Thread(
		        new Runnable(){
		            public void run(){     
		            	commServices.callServer(sendurl, task,commServices.ob_items); 
  		   	 		}
		        }
		);
		t.start();
		
		// handleMessage uses navbarHeading, but it runs on this same thread only after onCreate
		// returns, so assigning the field after the thread starts still comes before that use.
		navbarHeading=(TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setText(extras.getString("Heading")); 
		navbarHeading.setTypeface(storeData.tf);
		int len = extras.getString("Heading").length();
        commServices.mlog("heading new textsize", Double.toString(navbarHeading.getTextSize()));
		
		navbarBack=(Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new OnClickListener() {
		      @Override
		      public void onClick(View v) {
		    	  ViewsGroup.group.back();
		      }
		 });

		// The gift list icon is shown and wired only when GiftlistActive is "1".
		if (res.getString(R.string.GiftlistActive).equals("1"))
			{
			wishlist=(ImageView) findViewById(R.id.itemlistgift);
			wishlist.setOnClickListener(new OnClickListener() {
		    	  @Override
			      public void onClick(View v) {
			    	Intent iWishList = new Intent(context, WishList.class);
			    	//going to WISHLIST
			    	iWishList.putExtra("listtype", "giftlist");
		     	    // Starts WishList inside the view group's activity manager under the id
		     	    // "giftlist" and swaps its decor view into the group.
		     	    View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("giftlist",iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		     	    ViewsGroup.group.replaceView(view2);
			      }
			 });
			wishlist.setVisibility(View.VISIBLE);
			}
		if (res.getString(R.string.ShoppinglistActive).equals("1"))
		{
			shoppinglist=(ImageView) findViewById(R.id.itemlistcart);
			shoppinglist.setOnClickListener(new OnClickListener() {
		    	  @Override
			      public void onClick(View v) {
			    	Intent iWishList = new Intent(context, WishList.class);
			    	//going to WISHLIST
			    	iWishList.putExtra("listtype", "shoppinglist");
		     	    // Same as the gift list, but under the id "shoppinglist" and with listtype
		     	    // "shoppinglist".
		     	    View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("shoppinglist",iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		     	    ViewsGroup.group.replaceView(view2);
			      }
			 });
			shoppinglist.setVisibility(View.VISIBLE);
		}

		commServices.mlog("navbarHeading width 2", Integer.toString(navbarHeading.getWidth()));

	}
	
	/**
	 * Shows the message both in the list header and as a long toast.
	 */
	private void createError(String in) {
		TextView t= new TextView(this);
		TextView errorheader=(TextView) findViewById(R.id.tilbudHeader);
		errorheader.setText(in);
		Toast.makeText(getApplicationContext(),in,Toast.LENGTH_LONG).show();		
	}

	/**
	 * The list is built from storeData.itemList as filled by update(). The progress dialog is cancelled
	 * only here or on an error message.
	 */
	private void createOfferList() {
		// The adaptor is built over storeData.itemList as update last replaced it.
		itemListAdaptor=new ItemListAdaptor(this,storeData.itemList);
	    itemlistview = (ListView) findViewById(R.id.itemListView);
	    // Unless itemWhiteBackground is "1", the divider height is set to zero and the background
	    // gradient is used as the divider.
	    if (!res.getString(R.string.itemWhiteBackground).equals("1")) {itemlistview.setDividerHeight(0); itemlistview.setDivider(res.getDrawable(R.drawable.background_gradient));}
		itemlistview.setAdapter(itemListAdaptor);
	    pdialog.cancel();
	}

	/**
	 * Builds the rows by hand into tilbudll instead of through a ListView: one row per item, each
	 * followed by a 1-pixel line. Existing views are removed first.
	 */
	private void createOfferListold() {
		LinearLayout tl=(LinearLayout) findViewById(R.id.tilbudll);
		tl.removeAllViews();
		int l=0;
		Item t;
		// Row height is lineHeight scaled by storeData.scale/48, using integer maths. For example,
		// lineHeight 96 with scale 48 gives 96, and with scale 24 gives 48.
		int mh=Integer.parseInt(res.getString(R.string.lineHeight))*storeData.scale/48;
		// For example, itemScaleAdjust 100 with scale 48 gives 480, which is used as the WebView's
		// initial scale percentage.
		int im1scale=Integer.parseInt(res.getString(R.string.itemScaleAdjust))*storeData.scale/10;
	    android.widget.LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	    android.widget.LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
	    android.widget.LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mh);
	    android.widget.LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 2);
	    RelativeLayout.LayoutParams p10 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	    p10.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    p10.addRule(RelativeLayout.CENTER_IN_PARENT);
	    p10.addRule(RelativeLayout.CENTER_VERTICAL);
	    p10.topMargin=10;

		while (l < storeData.itemList.size())
		{
			t=storeData.itemList.get(l);
			l++;
			LinearLayout trHolder = new LinearLayout(this);
			trHolder.setOrientation(LinearLayout.HORIZONTAL);
			trHolder.setLayoutParams(p2);
		    trHolder.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));

		    // A final copy is needed so the click listener can capture this row's item.
		    final Item finalitem=t;
		    OnClickListener gotodetail = new OnClickListener() {
		    	  @Override
			      public void onClick(View v) {
			    	// The chosen item is stored before ItemDetail starts, so the shared
			    	// storeData.currentItem holds it.
			    	storeData.currentItem=finalitem;
			  		Intent iItemDetail = new Intent(context, ItemDetail.class);
		     	    View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("itemdetail",iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		     	    ViewsGroup.group.replaceView(view2);
			      }
			 };
			 trHolder.setOnClickListener(gotodetail);
			 
			 // forwards a touch on the image to the row click, at most once per second
			 OnTouchListener gotodetail2 = new OnTouchListener() {
			    	  @Override
				      public boolean onTouch(View v, MotionEvent event) {
			    		  if (!(touched))
			    		  {
			    			  trHolder.performClick();
			    			  touched=true;
			    			  Timer retouch = new Timer();
			    			  retouch.schedule(new TimerTask(){
			    				public void run()
			    				{
			    					touched=false;
			    				}
			    			  },1000);
			    		  }
			    		  // Returning false leaves the touch unconsumed, so the WebView still
			    		  // receives it.
			    		  return false;
				      }
			};

		 LinearLayout f = new LinearLayout(this);
		 f.setOrientation(LinearLayout.VERTICAL);
		 f.setLayoutParams(p);
		    
         
       	RelativeLayout fr1 = new RelativeLayout(this);
       	  fr1.setBackgroundColor(Color.TRANSPARENT);
          fr1.setLayoutParams(p3);

       	WebView varebilde = new WebView(this);
		WebSettings settings = varebilde.getSettings();
       	settings.setJavaScriptEnabled(false);
       	settings.setBuiltInZoomControls(false);
       	varebilde.setVerticalScrollBarEnabled(false);
       	varebilde.setHorizontalScrollBarEnabled(false);
       	varebilde.setBackgroundColor(Color.TRANSPARENT);
       	varebilde.setInitialScale(im1scale);
       	varebilde.setLayoutParams(p10);
       	String imgvar="<img  style='display:block;margin-left:auto;margin-right:auto' src='http://"+t.getImageLink()+"'/>";
       	varebilde.loadData("<body "+">"+imgvar+"</body>", "text/html","UTF-8");
       	varebilde.setOnTouchListener(gotodetail2);

        TextView varenavn=new TextView(this);
   		varenavn.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float) 18);
   		varenavn.setTextColor(res.getColor(R.color.h2));
    		varenavn.setTextAppearance(this,R.style.boldText);
    		varenavn.setText(t.getItemText1());

    	TextView varebeskr=new TextView(this);
       	varebeskr.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float) 14);
   		varebeskr.setTextColor(res.getColor(R.color.h2));

       	varebeskr.setText(t.getItemText2());

    	TextView varepris=new TextView(this);
    	varepris.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float) 22);
   		varepris.setTextColor(res.getColor(R.color.price));
    		varepris.setTextAppearance(this,R.style.boldText);
   		varepris.setLayoutParams(p1);
    	varepris.setText(t.getPrice());

    	varepris.setPadding(10,7,10,7);
    	varepris.setBackgroundDrawable(res.getDrawable(R.drawable.pricebox));
   	
   		  View greyline= new View(this);
          greyline.setBackgroundResource(R.drawable.gradline);
          greyline.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 1));
          greyline.setPadding(0,5,0,5);
          
          f.addView(varenavn);
          f.addView(varebeskr);
          f.addView(varepris);
       	  fr1.addView(varebilde);
      	  trHolder.addView(fr1);
          trHolder.addView(f);

          tl.addView(trHolder);
          tl.addView(greyline);
 
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ignoreUpdate = false;
		// A reply that was dropped while the screen was stopped is asked for again.
		if (replyDropped) {
			replyDropped = false;
			// Uses ItemList.this directly as the receiver rather than commServices.ob_items.
			new Thread(new Runnable(){
				public void run(){
					commServices.callServer(sendurl, task, ItemList.this);
				}
			}).start();
		}
		
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		// A plain pause leaves updates enabled; replies are dropped here only when the activity is
		// finishing.
		if (isFinishing())
		{
			ignoreUpdate = true;
		}

	}
	
	@Override
	protected void onStop()
	{
		// Set before super.onStop so a reply arriving during the stop is already ignored.
		ignoreUpdate = true;
		super.onStop();
		
	};

	/**
	 * Called with the parsed reply and its task name. It fills the item list and signals tHandler,
	 * or it records that the reply was dropped.
	 */
	public void update(JSONArray json, String task)
	{
		// ignoreUpdate is set once the dialog is backed out of, the activity stops, or it is
		// finishing, so a late server reply does not rebuild a screen that is no longer shown.
		// onResume clears it again and asks again for a reply dropped meanwhile.
		if (!ignoreUpdate)
		{
			JSONObject rec;

			commServices.mlog("ItemList update", task);
			// The non-short-circuit | evaluates both comparisons, but the result is the same as
			// with ||.
			if (task.equals("items")|task.equals("offers")) {
				try {
					// A JSONException here is ignored, and parsing goes on. For example, with an
					// empty array the list ends up empty and code 0 still shows it, and with no
					// Message key the records are parsed as items.
					rec=json.getJSONObject(0);	
					if (rec.getString("Message").contains("no records found"))  { tHandler.sendEmptyMessage(99); return; }
					} catch (JSONException e) {}
				// A new list replaces the shared one instead of the old list being cleared.
				storeData.itemList = new LinkedList<Item>();
				for (int i=0;i<json.length();i++)
				{
					try {
							// A record that lacks any field, or whose Priority, SortOrder,
							// GroupPriority or GroupSortOrder is not an int, is skipped without
							// notice; the remaining records are still added.
							rec=json.getJSONObject(i);
							Item sItem=new Item(rec.getString("ItemNumber"),rec.getString("ItemText1"),rec.getString("ItemText2"),rec.getString("ItemDescription"),rec.getString("Price"), rec.getString("ItemImage"), rec.getString("PDFLink"),
									rec.getString("MediaLink"),rec.getString("ExternalLink"),rec.getString("ExternalLinkImage"), rec.getString("ItemInfo1"), rec.getString("ItemInfo2"), rec.getString("ItemInfo3"), rec.getString("Filter1"), rec.getString("Filter2"), 
									rec.getInt("Priority"), rec.getInt("SortOrder"),rec.getString("Grouping"), rec.getInt("GroupPriority"), rec.getInt("GroupSortOrder"), rec.getString("GroupImage"), 
									rec.getString("FromDate"), rec.getString("ToDate"), rec.getString("NormalPrice"), rec.getString("BubbleText"), rec.getString("BubbleImage"), 0);
							storeData.itemList.add(sItem);
							} catch (JSONException e) {
							}
				}
				commServices.mlog("d.itemlist.length",Integer.toString(storeData.itemList.size()));
				// Code 0 makes the UI thread build the list and cancel the dialog.
				tHandler.sendEmptyMessage(0);
			}
			else if(task.equals("IOException")) {
				// A task named "IOException" reports that the server could not be reached.
				tHandler.sendEmptyMessage(9); 
			}
		    // Checked separately from the branches above. It scrolls to storeData.listSelection
		    // and needs itemlistview to have been set by createOfferList.
		    if (task.equals("setselection")) {
		    	commServices.mlog("listSelection", Integer.toString(storeData.listSelection));
		    	itemlistview.setSelection(storeData.listSelection);
		    }
		} else if (!task.equals("setselection")) {
			replyDropped = true;
		}
		
	}  
	@Override
    public void onBackPressed()
    {
		// super.onBackPressed is not called, so back goes only through the view group's history
		// and does not finish this activity by default.
		ViewsGroup.group.back();
    }

}
