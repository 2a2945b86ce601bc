/*
 * Loads remote images as bitmaps scaled to fit a square box, and keeps copies in a disk cache
 * keyed by URL. fetchBitmap is the blocking path: it returns a disk hit, or downloads through
 * getBitmap and stores the result. fetchBitmapOnThread and fetchToCache run that path on a new
 * thread. The first posts the bitmap to an ImageView through a Handler, and the second only fills
 * the cache. An in-memory LruCache sized in bytes is also created, and getBitmapFromMemCache reads
 * it.
 */
package com.dordevex.libs.storelib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapManager {
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
    /**
     * Weighed in bytes by sizeOf, with a budget of a quarter of the app's memory class.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 15; // 15MB
    /**
     * Static, but set by each constructor call from the app name resource, so it ends in _thumbs.
     */
    private static String DISK_CACHE_SUBDIR = "";
    private DiskLruCache mDiskCache;

	public BitmapManager(Context context){
		DISK_CACHE_SUBDIR = storeData.res.getString(R.string.app) + "_" + "thumbs";
        // getMemoryClass is in megabytes, so a class of 32 gives a budget of 1024*1024*32/4 =
        // 8,388,608 bytes.
        final int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        final int cacheSize = 1024 * 1024 * memClass / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        	@Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts the bytes held by the pixels: a 100 by 100 ARGB_8888 bitmap has 400 row
                // bytes and counts as 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
        mDiskCache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);
	}
	/**
	 * Returns null when the key is absent.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
    /**
     * Blocks on the network on a miss, so callers run it off the UI thread. scalew is used as both
     * the maximum width and the maximum height.
     */
    public Bitmap fetchBitmap(String urlString,int scalew) {
		commServices.mlog("fetchBitmap",urlString);
		if (mDiskCache==null) commServices.mlog("cache bitmap","mdiskcache == null");
		Bitmap bitmap = null;
		// Without a disk cache (openCache returned null) every bitmap is downloaded.
		if (mDiskCache != null && mDiskCache.containsKey(urlString)){
			commServices.mlog("cache bitmap","from disk");
			bitmap = mDiskCache.get(urlString);			
		}else{
			commServices.mlog(this.getClass().getSimpleName(), "image url: " + urlString);
			System.gc();
			commServices.mlog("deb fb","2.5");
			// Running out of memory while decoding is caught and leaves bitmap null, so the caller
			// just gets no image.
			try{
				bitmap = getBitmap(urlString,scalew,scalew);
			}catch(OutOfMemoryError E){
				commServices.mlog("getBitMap out of memory",E.toString());
			}
			System.gc();
			commServices.mlog("deb fb","3");
			if (bitmap != null) {
				// Only successful downloads are cached, so a failed URL is tried again on the next
				// call.
				if (mDiskCache != null) mDiskCache.put(urlString, bitmap);
			}				
			else {
				commServices.mlog(this.getClass().getSimpleName(), "could not get thumbnail");
			}
		}
		return bitmap;
    }
	/**
	 * Must be called on a thread with a Looper, normally the UI thread, because the Handler below
	 * is bound to it. A disk hit is set on the calling thread right away.
	 */
	public void fetchBitmapOnThread(final String urlString,ImageView imageView,final int scalew) {
		commServices.mlog("fetchBitmap onThread",urlString);
		if (mDiskCache != null && mDiskCache.containsKey(urlString)){
			commServices.mlog("cache bitmap","from disk");
			imageView.setImageBitmap(mDiskCache.get(urlString));			
		}else{
		    final Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message message) {
		        	imageView.setImageBitmap((Bitmap) message.obj);
		        }
		    };
		commServices.mlog("fetchBitmap onThread not exists","contains key " + urlString);
		Thread thread = new Thread() {
			@Override
	        public void run() {			
				// The bitmap, possibly null, is passed to the Handler's thread because views may
				// only be touched there.
				final Bitmap bitmap = fetchBitmap(urlString,scalew);
				Message message = handler.obtainMessage(1,bitmap);
				handler.sendMessage(message);
	        }
	    };
		thread.start();
		}
		
    }	
	/**
	 * Warms the disk cache for a URL without showing the image; nothing happens when the URL is
	 * already cached.
	 */
	public void fetchToCache(final String urlString,final int scalew) {
		commServices.mlog("fetchToCache onThread",urlString);
		if (mDiskCache != null && mDiskCache.containsKey(urlString)){
			commServices.mlog("cache bitmap","from disk");			
		}else{
		commServices.mlog("fetchBitmap onThread not exists","contains key " + urlString);
		Thread thread = new Thread() {
		public void run() {			
			final Bitmap bitmap = fetchBitmap(urlString,scalew);
			// unneeded bitmap, just used to call the cache
			if (bitmap != null) bitmap.recycle();
		 }
		};
		thread.start();
		}
    }	
	// Like BitmapFactory.decodeFile, but for URLs.
	public Bitmap getBitmap( String path, int maxWidth, int maxHeight ) {
		URL aURL;
		Bitmap tmp;
		commServices.mlog("get bitmap path",path);
		try {
		    aURL = new URL(path);
		        URLConnection conn = aURL.openConnection();
		        conn.connect();
		        InputStream is = conn.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(is, 8192);
			    final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inSampleSize = 1;
			    // inSampleSize 1 decodes at full size; scaling happens afterwards.
			    tmp = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream(), 8192),null,options);
			    bis.close();
			    is.close();
		}catch (IOException e) {
			Log.e("DEBUGTAG", "Remote Image Exception", e);
			return null;
		}
		// An undecodable stream falls back to the bundled basket drawable, so a reachable URL with
		// bad data still yields an image. Only an IOException returns null.
		if (tmp == null){
			commServices.mlog("tmp == null","basket case");
			tmp = BitmapFactory.decodeResource(storeData.res, R.drawable.basket);
		}
		int imgWidth = tmp.getWidth();				
		int imgHeight = tmp.getHeight();	
		int newWidth = maxWidth;
		int newHeight = maxHeight;
		// Fits the image in the box while keeping its aspect. For 800x600 into 100x100, the else
		// branch runs: height is round(600*100/800) = 75 and width is 100. 600x800 gives width 75
		// and height 100, and a square image fills the box.
		if (imgWidth<imgHeight){
			newWidth = Math.round(((float)imgWidth * (float)maxHeight)/(float)imgHeight)  ;			
		}else{
			newHeight = Math.round(((float)imgHeight * (float)maxWidth)/(float)imgWidth);
		}
		commServices.mlog("par",Integer.toString(imgWidth) + " " + Integer.toString(imgHeight) + " " + Integer.toString(newWidth) + " " + Integer.toString(newHeight));
		System.gc();
		final Bitmap bitmap = Bitmap.createScaledBitmap(tmp, newWidth, newHeight, false);
		// At the same size createScaledBitmap hands back tmp itself, which must stay usable.
		if (bitmap != tmp) tmp.recycle();
		return bitmap;
    };
    /**
     * Works from the outWidth and outHeight already in options and divides the shorter side by its
     * requested size: 2000x1000 with 100x100 requested gives round(1000/100) = 10. An image no
     * larger than requested keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
            	inSampleSize = Math.round((float) height / (float) reqHeight);            	
            } else {
            	inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }	
    /**
     * Builds the cache folder path by joining the external storage root and the given name.
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        // Cache folder under the external storage root (EXTERNAL_STORAGE, or /sdcard if unset)
        File ext = getDirectory("EXTERNAL_STORAGE","/sdcard");
        final String cachePath = ext.getPath();
        return new File(cachePath + File.separator + uniqueName);
    }
    
    /**
     * Falls back to defaultPath when the environment variable is unset.
     */
    static File getDirectory(String variableName, String defaultPath) {
        String path = System.getenv(variableName);
        return path == null ? new File(defaultPath) : new File(path);
    }    
}
