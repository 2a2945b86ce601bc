/*
 * Shows the coupon bitmaps from storeData.couponList in a swipeable gallery, with arrow buttons
 * and a row of dots that marks the current coupon. onCreate sets up the navigation bar first. It
 * sets up the gallery, arrows and dots and reports a page view only when there is at least one
 * coupon; otherwise it shows a toast and leaves them unset. The item click, the touch handler and
 * both arrows each end in setDot, which keeps the highlighted dot in step with the gallery. The
 * top back button and the hardware back key both go to ViewsGroup.group.back().
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Coupons extends Activity{
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	Resources res;
	WebView wvcoupon;
	Context context;
	TextView navbarHeading;
	Button navbarBack;
	Gallery gallery;
	LinearLayout couponDots;
	LinearLayout.LayoutParams dotParam;
	/**
	 * One dot per coupon, created in onCreate; it stays null when there are no coupons.
	 */
	View[] dots;
	
	ImageView leftButton;
	ImageView rightButton;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.coupongallery);
	    
	    commServices.mlog("Coupons", "onCreate");
	
	    res = getResources();
	    context = this;
	    
	    
	    initNavbar();
	    
	    commServices.mlog("Coupons", "1");
	    commServices.mlog("Coupons", Integer.toString(storeData.couponList.length));
	    // With no coupons, the gallery, arrows and dots are never set up, and nothing here calls
	    // setDot.
	    if(storeData.couponList.length != 0){
	    
	    	commServices.mlog("Coupons", "2");
	    
			wvcoupon = (WebView) findViewById(R.id.epcouponWV);
			wvcoupon.setBackgroundColor(res.getColor(R.color.background));
	
	        gallery = (Gallery) findViewById(R.id.epcouponGallery);
	        
	        gallery.setSpacing(5);
	        gallery.setAdapter(new ImageAdapter(this));
	        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	             public void onItemClick(AdapterView parent, View v, int position, long id) {
	               setDot(position);
	             }
	           });
	        // A fling ends after the touch, so the dot update waits 500 ms and then reads the
	        // settled selection. Returning false leaves the event to the Gallery, so it still
	        // scrolls.
	        gallery.setOnTouchListener(new View.OnTouchListener() {            
	            public boolean onTouch(View v, MotionEvent event) {
	            	
	    		    final Handler handler = new Handler();
		    		handler.postDelayed(new Runnable() {
		    		  public void run() {
		    			   setDot(gallery.getSelectedItemPosition());
		    		  }
		    		}, 500);
	    		    return false; 
	    		    }
	    		  });
	        leftButton = (ImageView) findViewById(R.id.couponleft);
	        rightButton = (ImageView) findViewById(R.id.couponright);
	        
	        
	        leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int currentPosition = gallery.getSelectedItemPosition();
					// At position 0 the click does nothing; otherwise the computed position goes
					// to setDot.
					if (currentPosition != 0) {
						gallery.setSelection(currentPosition - 1 , true);
						setDot(currentPosition-1);
					}
				}
	        });
	        rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int currentPosition = gallery.getSelectedItemPosition();
					// At the last index the click is ignored: with 3 coupons, position 2 equals
					// length - 1.
					if (currentPosition != storeData.couponList.length - 1) {
						gallery.setSelection(currentPosition + 1 , true);
						setDot(currentPosition+1);
					}
				}
	        });
	        
	        couponDots = (LinearLayout) findViewById(R.id.coupondots);
	        
	        dots = new View[storeData.couponList.length];
	        
	        // These sizes and margins are raw pixels, not density-scaled.
	        dotParam = new LinearLayout.LayoutParams(10,10);
	    	dotParam.setMargins(10, 10, 10, 10);
	        
	        for(int i = 0; i < dots.length; i++){
	        	dots[i] = new View(this);
	        	dots[i].setBackgroundResource(R.drawable.oval);
	        	dots[i].setLayoutParams(dotParam);
	        	couponDots.addView(dots[i]);
	        }
	        
	        // The gallery starts on item 0, so dot 0 starts out selected.
	        dots[0].setBackgroundResource(R.drawable.oval_selected);
	        
	        commServices.usageTracker(res.getString(R.string.htmlserver) + "coupons.html");
	    } else {
	    	commServices.mlog("Coupons", "1,5");
	    	Toast.makeText(getApplicationContext(), res.getString(R.string.nocoupons), Toast.LENGTH_LONG).show();
	    }
	}
	
	private void initNavbar() {
    	LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
    	LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
    	
    	// Only the string "1" turns on the gradient header and the background colour.
    	if(res.getString(R.string.headerback).equals("1")){
    		titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
    		titlell2.setBackgroundColor(res.getColor(R.color.background));
    	}
        

        // Adding the title
    	navbarHeading = (TextView)findViewById(R.id.eptoptitle);
    	navbarHeading.setText(res.getString(R.string.couponsheading));
        
    	//defines the font
    	navbarHeading.setTypeface(storeData.tf);
    	
    	//This sets the back button at the top of the page.
    	navbarBack = (Button) findViewById(R.id.epback);
    	navbarBack.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			ViewsGroup.group.back();
    		}
    	});
       
	}
	
	/**
	 * Feeds the gallery one view per coupon; each item and its id are just its position.
	 */
	public class ImageAdapter extends BaseAdapter {

	        private Context mContext;

	        int mGalleryItemBackground;

	        public ImageAdapter(Context c) {
	            mContext = c;
	            // Reads the resource id of the first HelloGallery attribute, 0 if unset; the
	            // TypedArray has to be recycled once it has been read.
	            TypedArray typedArray = obtainStyledAttributes(R.styleable.HelloGallery);

	            mGalleryItemBackground = typedArray.getResourceId(0, 0);

	            typedArray.recycle();

	        }

	 

	        public int getCount() {

	            return storeData.couponList.length;

	        }

	 

	        public Object getItem(int position) {

	            return position;

	        }

	 

	        public long getItemId(int position) {

	            return position;

	        }

	 

	        public View getView(int position, View convertView, ViewGroup parent) {

	 

	            ImageView imageView = new ImageView(mContext);

	            imageView.setImageBitmap(storeData.couponList[position].getCoupon());
	            
	            // Converts 280 x 350 dp to pixels: at density 1.5 that is 420 x 525 px. FIT_XY
	            // then stretches the bitmap to exactly that size, ignoring its aspect ratio.
	            float imgFit = getResources().getDisplayMetrics().density;
	            int imgLayWidth = Math.round(280 * imgFit);
				int imgLayHeight = Math.round(350 * imgFit);
				
	            imageView.setLayoutParams(new Gallery.LayoutParams(imgLayWidth, imgLayHeight));

	            imageView.setScaleType(ImageView.ScaleType.FIT_XY);	
	            
	            RelativeLayout borderImg = new RelativeLayout(mContext);
	            borderImg.setPadding(2, 2, 2, 2);
	            // The 2 px padding shows as a white border.
	            borderImg.setBackgroundColor(Color.WHITE);
	            borderImg.addView(imageView);
	            
	            return borderImg;

	        }

	}
	
	/**
	 * Resets every dot, then highlights pos, which must lie between 0 and dots.length - 1.
	 */
	private void setDot(int pos) {
		for(int i = 0; i < dots.length; i++){
        	dots[i].setBackgroundResource(R.drawable.oval);
        }
		dots[pos].setBackgroundResource(R.drawable.oval_selected);
	}
	
	/**
	 * Hands back navigation to ViewsGroup instead of the default, which would finish this
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		ViewsGroup.group.back();
	}

}
