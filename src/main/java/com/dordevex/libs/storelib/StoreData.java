/*
 * Keeps application-wide state in one lazily created instance. Lists and arrays of stores, items,
 * coupons, jobs, advice and search results sit in public fields that callers read and write
 * directly, next to a few helpers. Display sizing runs in two steps: setDisplay records the screen
 * size in density-independent units, then styleImageSize scales those into a max-width/max-height
 * style string. niceDate needs res assigned first, and hideProgressDialog needs an earlier
 * showProgressDialog call, because both use fields set elsewhere.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreData {
	private static StoreData singletonObject;
	/**
	 * Fetched once when the singleton is built; here it serves only the mlog trace calls.
	 */
	CommServices commServices = CommServices.getSingletonObject();

	public LinkedList<ExtendedImage> extendedImages;
	public ExtendedImage currentImage;
	public LinkedList<SearchResult> searchResultList;
	public SearchResult[] searchResults;
	public LinkedList<SearchResult> filteredSearchResultList;
	public LinkedList<SearchResult> headersSearchResultList;
	public LinkedList<Item> shoppingList;
	public LinkedList<Item> itemList;
	public LinkedList<Argument> arguments;
	public Argument currentArgument;
	public Item currentItem;
	public String currentItemList = "";
	public LinkedList<Item> wishList;
	public LinkedList<Job> filteredJobs;
	public int listSelection = 0;

	public Coupon[] couponList;
	public Coupon[] galleryList;
	public Store[] storeList;
	public Store[] sortedStoreList;
	public Store[] allstoreList;
	public String[] countynum;
	public String[] county;
	public String[] filter2;
	public String[] categoryList;
	public String[] categoryNameList;
	public Float[] sortedDistance;
	public boolean storesLoaded = false;
	public Resources res;
	public String entityid;
	public String username;
	public String userid;
	public int scale;
	public ItemGroup[] itemGroups;
	public String useremail;
	public String wishID;
	public String wishUserID;
	HashMap<String, Integer> countyhs = new HashMap<String, Integer>();
	public LinkedList<OfferGroup> offerGroups;
	public HashSet<String> jobCounties;
	public HashSet<String> jobCategories;
	public Job[] jobs;
	public Job currentJob;
	public HashMap<String, String> adviceCategoriesMap;
	public LinkedList<Advice> adviceList;
	public LinkedList<String> adviceCategories;
	public Category[] categories;
	public Advice[] advices;
	Typeface tf;
	Typeface itemgrouptf;
	public String[] filter1 = { "bossa", "jazz", "swing" };
	public County[] countylist;
	ProgressDialog pdialog;
	Advice currentAdvice;
	public LinkedList<Comment> comments;
	Typeface categorytf;
	public final boolean emulator = false;
	public boolean fromPDF = false;
	public MediaPlayer mediaPlayer = null;
	public MediaPlayer nextMediaPlayer = null;
	Uri selectedImage;
	public boolean dontstopthemusic = false;
	public int displaywidth;
	/**
	 * awidth and aheigth are screen sizes in dp set by setDisplay; ewi and ehe are written by both
	 * setDisplay and styleImageSize, so the last call wins.
	 */
	float awidth;
	int ewi;
	float aheigth;
	int ehe;
	String apilevel = Build.VERSION.SDK;
	int advicecounter = 0;
	String currentPhotoFile = "";
	String currentPhotoPath = "";
	String regkey = "";
	/**
	 * Local part must start with a letter and end with a letter or digit; the domain must start
	 * and end with a letter or digit, and the last label must start and end with a letter.
	 */
	public final Pattern REGEX_EMAIL = Pattern.compile("^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");

	
	private StoreData() {
	}

	public String currentView;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized StoreData getSingletonObject() {
		if (singletonObject == null) {
			singletonObject = new StoreData();
		}
		return singletonObject;
	}

	@Override
	// Prevent cloning.
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Store currentStore;

	/**
	 * Scans the whole array without stopping, so if several stores share the ID the last match
	 * becomes current; if none match, currentStore keeps its previous value.
	 */
	public void setCurrentStoreFromID(String ID) {
		for (Store s : sortedStoreList) {
			if (s.getStoreID().equals(ID)) {
				currentStore = s;
			}
		}
	}

	/**
	 * Matches on file path; like the store lookup, the last match wins and no match leaves
	 * currentImage unchanged.
	 */
	public void setCurrentImageFromID(String ID) {
		for (ExtendedImage i : extendedImages) {
			if (i.getFilePath().equals(ID)) {
				currentImage = i;
			}
		}
	}
	
	public boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(email);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}

	/**
	 * Null or empty gives false; otherwise every position must hold a digit, so "123" is true and
	 * "12a" false.
	 */
	public static boolean isNumeric(String string) {
		boolean result = false;
		if (string != null && string.length() != 0) {
			int stringLength = string.length();
			for (int i = 0; i < stringLength; ++i) {
				if (!Character.isDigit(string.codePointAt(i))) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}
	
 	/**
 	 * Replaces the pdialog reference without cancelling any dialog already showing.
 	 */
 	public void showProgressDialog(Context con, String msg) {
		pdialog = new ProgressDialog(con);
		pdialog.setMessage(msg);
		pdialog.show();
	}

	/**
	 * Cancels only the most recently shown dialog; throws NullPointerException if
	 * showProgressDialog was never called.
	 */
	public void hideProgressDialog() {
		pdialog.cancel();
	}
	
	/**
	 * Shrinks the view's text in 2 px steps until the measured text plus padding fits the view
	 * width, and returns the final size in pixels.
	 */
	public float adjustedFont(TextView textView)
	{
	    commServices.mlog("t1 length chars", Integer.toString(textView.getText().length()));
	    float orgTextSize =  textView.getTextSize();
	    float newTextSize = orgTextSize;
	    int totWidth = textView.getWidth();
	    commServices.mlog("t1 width", Integer.toString(totWidth));
	    commServices.mlog("t1 orgTextSize", Double.toString(orgTextSize));
	    // Before layout the width is 0, and the original size comes back unchanged.
	    if (totWidth != 0)
	    {
	        Rect bounds = new Rect();
	        Paint textPaint = textView.getPaint();
	        textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
	        int mwidth = bounds.width();
	         commServices.mlog("t1 paint mwidth", Integer.toString(mwidth));
	        int mpadding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
	        commServices.mlog("t1 mpadding", Integer.toString(mpadding));
	        
	        // Every measurement adds the padding and margin.
	        mwidth += mpadding + 5; // include padding plus a small margin
	        
	        commServices.mlog("t1 paint adjusted mwidth", Integer.toString(mwidth));

	        // Stops once the text fits or the size is 12 or less. Starting at 16 px with text
	        // measuring 125 against a width of 100, it tries 14, remeasures, and so on. A start of
	        // 13 ends at 11.
	        while ((newTextSize > 12) & (mwidth > totWidth))
	        {
	            commServices.mlog("diff", Integer.toString(mwidth -totWidth));
	            newTextSize -= 2;
	            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	            commServices.mlog("t1 newTextSize", Double.toString(newTextSize));
	            commServices.mlog("t1 newTextSize get", Double.toString(textView.getTextSize()));
	            textPaint.getTextBounds(textView.getText().toString(), 0, textView.getText().length(), bounds);
	            mwidth = bounds.width() + mpadding + 5;
	            commServices.mlog("t1 paint new width", Integer.toString(mwidth));

	        }
	        // The returned value now matches the size set on the view.
	        orgTextSize = newTextSize;

	    }
	    return orgTextSize;
	}
	
	/**
	 * Divides pixel sizes by density to get dp, then takes a third of the width minus 20 and a
	 * seventh of the height minus 50. For 1080x1920 px at density 3 that gives 360x640 dp, so ewi
	 * = 113 and ehe = 84 after truncation.
	 */
	public void setDisplay(Context context)
	{
		
	    
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    int wwidth = displaymetrics.widthPixels;
	    float wdensity = displaymetrics.density;
	    float wxdpi = displaymetrics.xdpi;
	    commServices.mlog("width displaymetrics", Integer.toString(wwidth));
	    commServices.mlog("height displaymetrics", Integer.toString(height));
	    commServices.mlog("density displaymetrics 2", Float.toString(wdensity));
	    commServices.mlog("density displaymetrics 3", Float.toString(wxdpi));
	    
	    awidth = wwidth/wdensity;
	    commServices.mlog("awidth", Float.toString(awidth));
	    aheigth = height/wdensity;
	    commServices.mlog("aheigth", Float.toString(aheigth));
	    
	    float ewidth = (awidth-20)/3;
	    commServices.mlog("ewidth", Float.toString(ewidth));
	    float eheigth = (aheigth-50)/7;
	    commServices.mlog("eheigth", Float.toString(eheigth));

	    
	    ewi = (int) ewidth;
	    commServices.mlog("ewi", Integer.toString(ewi));
	    ehe = (int) eheigth;
	    commServices.mlog("ehe", Integer.toString(ehe));
	    
	}
	
	/**
	 * Takes percentages of the dp sizes stored by setDisplay, so it must run after setDisplay;
	 * before that both come out as 0. With awidth 360 and widthPercent 50, max-width is 180px.
	 */
	public String styleImageSize(int widthPercent, int heightPercent)
	{
		float ewidth = awidth*widthPercent/100;
	    commServices.mlog("style ewidth", Float.toString(ewidth));
	    float eheigth = aheigth*heightPercent/100;
	    commServices.mlog("style eheigth", Float.toString(eheigth));

	    
	    ewi = (int) ewidth;
	    commServices.mlog("ewi", Integer.toString(ewi));
	    ehe = (int) eheigth;
	    commServices.mlog("ehe", Integer.toString(ehe));
		
		String style = "max-width:" + Integer.toString(ewi) + "px;max-height:" + Integer.toString(ehe) + "px;'";
		
		return style;
	}
	
	/**
	 * Expects text starting "yyyy-MM-dd HH:mm" and gives a short label: the nodate string for
	 * empty input, "today, HH:mm" for today's date, day/month without leading zeros within the
	 * current year, or the plain date part for any other year.
	 */
	public String niceDate(String InDate) {
		String result;
		String OutDay;
		String OutMonth;
		
		if(InDate.length() < 1) {
			result = res.getString(R.string.nodate);
		} else {
			// Uses the first 10 characters and, on a match, characters 11 to 16, so shorter
			// non-empty input throws StringIndexOutOfBoundsException.
			if (DateFormat.format("yyyy-MM-dd", new Date()).equals(
					InDate.substring(0, 10))) {
				OutDay = res.getString(R.string.today);
				result = OutDay + ", " + InDate.substring(11, 16);
			} else {
				if (DateFormat.format("yyyy-MM-dd", new Date()).subSequence(0, 4)
						.equals(InDate.substring(0, 4))) {
					
					// Drops a leading zero from the day and then from the month, so month 04 and
					// day 07 give "7/4".
					if(InDate.substring(8, 9).equals("0")) {
						OutDay = InDate.substring(9,10);
					} else {
						OutDay = InDate.substring(8,10);
					}
		
					if(InDate.substring(5, 6).equals("0")) {
						OutMonth = InDate.substring(6,7);
					} else {
						OutMonth = InDate.substring(5,7);
					}
					result = OutDay + "/" + OutMonth;

				} else {
					// Outside the current year the year is kept, and the full yyyy-MM-dd part is
					// returned.
					result = InDate.substring(0, 10);
				}
			}
		}
		return result;
	}

}
