/*
 * Loads an image gallery from the server, keyed by the galleryid extra, and shows it as a
 * swipeable row of bitmaps with two caption lines for the selected entry. onCreate shows a
 * progress dialog, sets up the handler and header, and starts a worker that calls the server.
 * update() parses the reply into storeData.galleryList, fetching each bitmap, and sends code 0 so
 * the handler builds the gallery on the UI thread. Tapping a "sheetitem" entry requests that item;
 * update() stores it as storeData.currentItem and opens ItemDetail in the shared view group.
 * Opening ItemDetail sets xoomerror, which makes the gallery consume its next touch.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGallery extends Activity implements Observer {
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Gallery g;
	Resources res;
	TextView t1, t2,navbarHeading;
	Handler tHandler;
	LinearLayout couponDots;
	View[] dots;
	LinearLayout.LayoutParams dotParam;
	Context context;
	ProgressDialog pdialog;
	Button navbarBack;
	/**
	 * Set when ItemDetail is opened from a tap; the next touch event is then consumed and the flag
	 * is cleared.
	 */
	boolean xoomerror=false;
	ImageView leftButton;
	ImageView rightButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagegallery);
        res = getResources();
        context=this;
		// Registered so that workers can pass this activity to callServer as the observer.
		commServices.ob_imagegallery=this;
		pdialog = new ProgressDialog(this);
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show();
        // Code 0 means galleryList is filled and the gallery can be built. Code 9 means the server
        // could not be reached. Code 99 means no records. Codes 1 and 3 do nothing.
        tHandler = new Handler() {
        	  public void handleMessage(Message msg) {
        		  if (msg.what==0)
        		  {
        			  prepareGallery();
        		  }
        		  else if (msg.what==1) {
              }
        		  else if (msg.what==3) {
              }
          		else if (msg.what==9)
        		{
    				pdialog.cancel();
	    			Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
        		}
          		else if (msg.what==99)
        		{
    				pdialog.cancel();
	    			Toast.makeText(getApplicationContext(), res.getString(R.string.norecordsfound), Toast.LENGTH_LONG).show();
        		}

        	 }
        	};

		Bundle extras = getIntent().getExtras();
	   // The handler is already set when this thread starts, so even a reply that arrives before
	   // the header is built can be handled.
	   final Thread fThread = new Thread(new Runnable()
		    	{
		            public void run()
		            {
	    			// Requests the gallery named by the galleryid extra; the reply reaches
	    			// update() as "imagegallery".
	    			String sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=imagegallery&galleryid="+extras.getString("galleryid");
					commServices.callServer(sendurl,"imagegallery",commServices.ob_imagegallery);
			        		}
		       });
		    	fThread.start();
		       
			LinearLayout titlell = (LinearLayout)findViewById(R.id.titleLinearLayout01);
			LinearLayout titlell2 = (LinearLayout)findViewById(R.id.titleLinearLayout02);
			if (res.getString(R.string.headerback).equals("1")) { 
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
			}
			navbarHeading = (TextView)findViewById(R.id.eptoptitle);
			// The heading extra is URL-decoded before display, so a + becomes a space.
			navbarHeading.setText(URLDecoder.decode(extras.getString("heading")));
			navbarHeading.setTypeface(storeData.tf);
			navbarBack = (Button)findViewById(R.id.epback);
           navbarBack.setOnClickListener(new View.OnClickListener() {
              	public void onClick(View v) {  
               ViewsGroup.group.back();
              }
              });  		    	

	        t1=(TextView)findViewById(R.id.imagegallerytext1);
	        t2=(TextView)findViewById(R.id.imagegallerytext2);
            commServices.usageTracker(res.getString(R.string.htmlserver)+"imagegallery.html?galleryid="+extras.getString("galleryid"));
		    
    }

	private void prepareGallery()
	{
		// An empty list shows the nocoupons message and closes this screen instead of building an
		// empty gallery.
		if (storeData.galleryList.length == 0) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.nocoupons), Toast.LENGTH_LONG).show();
			pdialog.cancel();
			finish();
			return;
		}

		
		g = (Gallery) findViewById(R.id.imageGallery);
		// The adapter reads storeData.galleryList directly on each call rather than holding its
		// own copy.
		g.setAdapter(new ImageGAdapter(this));

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Only "sheetitem" links react to a tap. The item is looked up on a worker thread
				// and answered through update() with the "item" task.
				if (storeData.galleryList[position].getLinkType().equals("sheetitem")) {
					// The link is URL-encoded into the item parameter, and ExtraInfo goes in as
					// site.
					String sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=item&item="+URLEncoder.encode(storeData.galleryList[position].getLink())+"&site="+storeData.galleryList[position].getExtraInfo();
					new Thread(new Runnable() {
						public void run() {
							commServices.callServer(sendurl,"item",commServices.ob_imagegallery);
						}
					}).start();
				}
			}
		});

		// after a swipe, update the texts once the gallery has settled on the new item
        g.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                          // A touch right after ItemDetail opens is swallowed; returning true
                          // keeps the gallery from handling it.
                          if (xoomerror==true) { 
                        	  xoomerror=false;
                        	  return true;
                          }
                          else {
                        	  g.getSelectedItemPosition();
            	          	final Handler handler = new Handler();
            	        	// Half a second later, the captions are read for whichever item is
            	        	// then selected. Returning false lets the gallery handle the swipe
            	        	// itself.
            	        	handler.postDelayed(new Runnable() {
            	        			public void run() {
            	        		    	 t1.setText(storeData.galleryList[g.getSelectedItemPosition()].getText1());
            	        		    	 t2.setText(storeData.galleryList[g.getSelectedItemPosition()].getText2());
            	        		    	}
            	        		}, 500);
                                  return false;
                          }
                }
        });

	    // The first entry's captions show before any swipe; the progress dialog closes only once
	    // the gallery is built.
	    t1.setText(storeData.galleryList[0].getText1());
	    t2.setText(storeData.galleryList[0].getText2());
         pdialog.cancel();
	}

    public class ImageGAdapter extends BaseAdapter {
        
		/**
		 * Background resource read once from the HelloGallery styleable and applied to every item
		 * view.
		 */
		int mGalleryItemBackground;
        private Context mContext;
        public ImageGAdapter(Context c) 
        {
            mContext = c;
            // Index 0 is the styleable's first attribute, and 0 is the fallback when it is unset.
            TypedArray a = obtainStyledAttributes(R.styleable.HelloGallery);
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }
        
        public int getCount() {
            return storeData.galleryList.length;
        }
        
        /**
         * Items are identified by their position; there is no separate id.
         */
        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
              // A new ImageView is made on each call; convertView is not reused.
              ImageView i = new ImageView(mContext);    
              i.setImageBitmap(storeData.galleryList[position].getCoupon());
              
      	      float scale = getResources().getDisplayMetrics().density;

              // Each item is 224 by 280 density-independent pixels, converted to pixels here.
              // Example: a density of 2.0 gives 448 by 560.
              int adjust1 = Math.round( 224 * scale );
              int adjust2 = Math.round( 280 * scale );
              i.setLayoutParams(new Gallery.LayoutParams(adjust1, adjust2));
              i.setScaleType(ImageView.ScaleType.FIT_XY);
              i.setBackgroundResource(mGalleryItemBackground);
              
              return i;
        }
    }
    
    /**
     * Called by callServer with the reply and the task name. It runs off the UI thread and hands
     * UI work to tHandler or runOnUiThread.
     */
    public void update(JSONArray json,String task) {
		if (task.equals("imagegallery"))
		  {
			  try {

			        // A first record without a Message field throws JSONException, which is
			        // ignored, so normal records go on to the loop below.
			        JSONObject rec = json.getJSONObject(0);
			        boolean exist = rec.getString("Message").contains("no records found");
			        // An empty Message, or one saying "no records found", ends with code 99.
			        if (rec.getString("Message").length()<1|exist) {
			        	tHandler.sendEmptyMessage(99);
			        	return;
			        }
				} catch (JSONException e) {
					
				}
		    // A record that fails to parse is left out.
		    LinkedList<Coupon> gallery = new LinkedList<Coupon>();
		    for (int i=0; i<json.length(); i++) {
		        try {
			        JSONObject rec = json.getJSONObject(i);
			        gallery.add(new Coupon(rec.getString("FullImage"),commServices.getBitmap("http://"+rec.getString("FullImage")), null, rec.getString("LinkType"), rec.getString("Link"), rec.getString("ItemText1"), rec.getString("ItemText2"), rec.getString("ExtraInfo")));
			 }
				catch (JSONException e) { e.printStackTrace(); }
		    }
		    // The list is replaced only after every record is read, and then code 0 builds the
		    // gallery from it. If every record fails to parse, the list is empty and
		    // prepareGallery closes the screen.
		    storeData.galleryList = gallery.toArray(new Coupon[0]);
		  tHandler.sendEmptyMessage(0);
		 
		  }
		
		if (task.equals("item"))
		  {
			  try {

			        JSONObject rec = json.getJSONObject(0);
			        boolean exist = rec.getString("Message").contains("no records found");
			        // A "no records found" reply to an item request is dropped without any
			        // message.
			        if (exist) {
			        	return;
			        }
				} catch (JSONException e) {
			
				}
			// itemList is replaced with a fresh list before parsing, even if no record parses.
			storeData.itemList=new LinkedList<Item>();
		    for (int i=0; i<json.length(); i++) {			    	
		        try {
				        JSONObject rec = json.getJSONObject(i);
	                    // Fields that the reply does not carry are filled with zeros and empty
	                    // strings.
	                    Item sItem = new Item(rec.getString("ItemNumber"), rec.getString("ItemText1"), rec.getString("ItemText2"),  rec.getString("ItemDescription"), rec.getString("Price"), rec.getString("ItemImage"), rec.getString("PDFLink"), rec.getString("MediaLink"), rec.getString("ExternalLink"), rec.getString("ExternalLinkImage"), rec.getString("ItemInfo1"), rec.getString("ItemInfo2"), rec.getString("ItemInfo3"), rec.getString("Filter1"), rec.getString("Filter2"),0,0,"",0,0,"","","","","","",0);
					    storeData.itemList.add(sItem);
			        }
                    catch (JSONException e) { 
                    }
	        }
			// Without a parsed record there is no item to open.
			if (storeData.itemList.isEmpty()) return;
			// Only the first parsed record is opened.
			storeData.currentItem=storeData.itemList.get(0);		
		    // The reply comes on the worker thread; the item is opened on the UI thread.
		    runOnUiThread(new Runnable() {
		    	public void run() {
		    Intent iItemDetail = new Intent(context, ItemDetail.class);
		    // Set before the detail opens, so the gallery's next touch is consumed.
		    xoomerror=true;
		    // ItemDetail starts in the group's local activity manager under the id "itemdetail",
		    // and its window's decor view replaces the current view.
		    View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("itemdetail", iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		    ViewsGroup.group.replaceView(view2);	
		    	}
		    });
		}
	    else if (task.equals("IOException")) {
    		// A failed call, reported as "IOException", closes the dialog and shows the nocontact
    		// message through code 9.
    		tHandler.sendEmptyMessage(9);
      }

    }

}
