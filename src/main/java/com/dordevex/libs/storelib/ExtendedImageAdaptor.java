/*
 * Binds a list of ExtendedImage entries to grid cells, each showing a caption and a square
 * thumbnail loaded through a BitmapManager. The constructor reads the display metrics once and
 * derives the cell side ewi_imageview. Every bind applies that side to the image view and requests
 * a decode 1.5 times larger. getView recycles rows through ViewHolder tags, while getView2
 * inflates a fresh row and loads its bitmap on a background thread. A click on a cell records the
 * choice in the StoreData singleton and swaps the ViewsGroup content to an ImageDetail screen.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class ExtendedImageAdaptor extends BaseAdapter {
    
    StoreData storeData = StoreData.getSingletonObject();
    CommServices commServices = CommServices.getSingletonObject();
	
	Context context;
	LinkedList<ExtendedImage> images;
	
	float wdensity, wxdpi, awidth, aheigth, ewidth, eheigth;
	int wwidth, height, ewi, ehe, ewi_imageview;
	
	BitmapManager bm;
	
	public ExtendedImageAdaptor(Activity activity, LinkedList<ExtendedImage> imgs, int columns, int padding) {
		this.context = activity;
		this.images = imgs;
		this.bm = new BitmapManager(activity.getApplicationContext());
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        wwidth = displaymetrics.widthPixels;
        wdensity = displaymetrics.density;
        wxdpi = displaymetrics.xdpi;
        
        commServices.mlog("width displaymetrics", Integer.toString(wwidth)); 
        commServices.mlog("height displaymetrics", Integer.toString(height));
        
        commServices.mlog("density displaymetrics 2", Float.toString(wdensity));
        commServices.mlog("density displaymetrics 3", Float.toString(wxdpi));

        // screen size in density-independent pixels
        awidth = (float)wwidth / wdensity;
        commServices.mlog("awidth", Float.toString(awidth));
        aheigth = (float)height / wdensity;
        commServices.mlog("aheigth", Float.toString(aheigth));

        // Example: a 720 px wide screen at density 2.0 gives awidth 360 dp, so ewidth is (360 -
        // 20) / 3 = 113.33 and ewi truncates to 113.
        ewidth = (awidth - 20) / 3.0F;
        commServices.mlog("ewidth", Float.toString(ewidth));
        eheigth = (aheigth - 50) / 7;
        commServices.mlog("eheigth", Float.toString(eheigth));
        
        ewi = (int)(ewidth);
        commServices.mlog("ewi", Integer.toString(ewi));
        ehe = (int)(eheigth);
        commServices.mlog("ehe", Integer.toString(ehe));
        
        // Pixel side of one square cell is the screen width minus padding, split across the
        // columns; 720 px, padding 20 and 3 columns give 700 / 3 = 233 after integer division. A
        // columns value of 0 throws ArithmeticException.
        ewi_imageview = (wwidth - padding) / columns;
        commServices.mlog("ewi_imageview", Integer.toString(ewi_imageview));

	}
	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Builds a new row on every call without using convertView. It sets the placeholder drawable
	 * and sizes the image to the cell side, with the container 10 px wider, then lets
	 * fetchBitmapOnThread fill the image view later.
	 */
	public View getView2(final int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = li.inflate(R.layout.extendedimage, null);
		
		LinearLayout cont = (LinearLayout)row.findViewById(R.id.extendedImageContainer);
		
		TextView tv1 = (TextView)row.findViewById(R.id.extendedimageText1);
        ImageView imgimg = (ImageView)row.findViewById(R.id.extendedimageImage2);
		
		// An empty header falls back to the content text as the caption; getView applies the same
		// rule.
		if(images.get(position).getHeader().length() < 1){
			tv1.setText(images.get(position).getContent());	
		} else {
			tv1.setText(images.get(position).getHeader());
		}
		
		imgimg.setImageDrawable(storeData.res.getDrawable(R.drawable.imagebg));
        imgimg.getLayoutParams().height = ewi_imageview;
        imgimg.getLayoutParams().width = ewi_imageview;
        
        cont.getLayoutParams().width = ewi_imageview + 10;
        // With a 233 px cell the decode size is 233 * 150 / 100 = 349.
        bm.fetchBitmapOnThread(images.get(position).getFilePath(), imgimg, (ewi_imageview * 150 / 100));
		
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actonClick(position);
			}
		});
		
		return row;
		
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
    	ViewHolder holder;
    	
         // Only a fresh inflation looks up the child views; a recycled row reuses the ones cached
         // in its tag.
         if (convertView == null) {
        	
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = li.inflate(R.layout.extendedimage, null);
        	
        	holder = new ViewHolder();
            
        	holder.tv1 = (TextView)convertView.findViewById(R.id.extendedimageText1);
        	
            holder.imgimg = (ImageView)convertView.findViewById(R.id.extendedimageImage2);
            
            convertView.setTag(holder);
        	
         } else {
        	 holder = (ViewHolder)convertView.getTag();
         }
         

         commServices.mlog("header", images.get(position).getHeader() + " " + images.get(position).getHeader().length());
		if(images.get(position).getHeader().length() < 1){
			holder.tv1.setText(images.get(position).getContent());	
		} else {
			holder.tv1.setText(images.get(position).getHeader());
		}

        
        holder.vhposition = position;
        
        // Detaches the drawable still held by the reused image view from its callback before a new
        // bitmap replaces it.
        holder.imgimg.getDrawable().setCallback(null);
        
		// Rows whose position does not exceed the count parsed from the imagegridnoofimages string
		// get a synchronously fetched bitmap, and later rows hide the image. A non-numeric
		// resource throws NumberFormatException on each bind.
		if(position <= Integer.parseInt(storeData.res.getString(R.string.imagegridnoofimages))){
    		commServices.mlog("imgimg", "width " + holder.imgimg.getWidth());
        	
    		holder.imgimg.setVisibility(ImageView.VISIBLE);
    		
    		holder.imgimg.getLayoutParams().height = ewi_imageview;
    		holder.imgimg.getLayoutParams().width = ewi_imageview;
    		holder.imgimg.setImageBitmap(bm.fetchBitmap(images.get(position).getFilePath(), ewi_imageview * 150 / 100));
    		
        	// prefetch an upcoming image into the cache
        	if(images.size() > position + 6){
        		bm.fetchToCache(images.get(position + 6).getFilePath(), ewi_imageview * 150 / 100);
        	}
			 
		}else{
			holder.imgimg.setVisibility(ImageView.GONE);
		}
		
		// The listener is set again on every bind, so a recycled row opens the item at its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actonClick(position);
			}
		});
		
    	return convertView;
	}
	
	
	
	/**
	 * Stores the index and ExtendedImage in StoreData. It then starts ImageDetail in the
	 * ViewsGroup's local activity manager under the id imagedetail with FLAG_ACTIVITY_CLEAR_TOP,
	 * and shows its decor view in place of the current content.
	 */
	private void actonClick(int position) {
		commServices.mlog("actonClick", Integer.toString(position));
		
		storeData.listSelection = position;
		
		Intent iImageDetail = new Intent(context, ImageDetail.class);
		iImageDetail.putExtra("heading", images.get(position).getHeader());
		storeData.currentImage = images.get(position);
		
		View v = ViewsGroup.group.getLocalActivityManager().startActivity("imagedetail", iImageDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		ViewsGroup.group.replaceView(v);
		
	}

	

    public static final int ACTIVITY_CREATE=10;
    
    /**
     * Per-row cache of child views kept in the row tag; vhposition holds the position last bound
     * to that row.
     */
    static class ViewHolder {
        public WebView img;
        public ImageView imgimg;
        public TextView tv1;
        public int vhposition;
        
        CommServices commServices = CommServices.getSingletonObject();
    }
	
}
