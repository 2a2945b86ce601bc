/*
 * Shows the stores near the device's position as a list and on a map, and can switch to a list of
 * counties with their store counts. onCreate waits for the shared StoreData singleton to finish
 * loading. pickStoreSet then filters the full store array into storeData.storeList and builds the
 * county list. A location lookup sets loc, sortforDistance fills storeData.sortedStoreList nearest
 * first, and createStoreList and createStoremap turn that array into list rows and map markers.
 * The string fields curView, curView2 and valgtFylke record which screen is showing, and the click
 * handlers, the back handling and both adapters read and change them together.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Registers itself as commServices.ob_stores so that update receives pushed tasks; the only task
 * it acts on restores the map zoom.
 */
public class Stores extends MapActivity implements Observer {

	/**
	 * Both are shared singletons. storeData holds the arrays this activity rewrites (storeList,
	 * sortedStoreList, sortedDistance, countyhs, countylist) and currentStore, which is set when a
	 * row is clicked.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	Bundle extras;
	Resources res;
	
	Context context;
	
	/**
	 * Position used for every distance; nullLocation replaces it with a fixed fallback coordinate
	 * when no fix arrives.
	 */
	Location loc;
	String locprov;
	LocationManager mLoc;
	LocationListener locationListener;
	
	/**
	 * Set when no location provider could be started. It blanks the distances in rows, leaves out
	 * the user's marker and sends every click of showallstores to the counties view.
	 */
	boolean noGPS = false;
	
	MapView mapView;
	List<Overlay> mapOverlays;
	MapController mapController = null;
	/**
	 * All four are spans in millionths of a degree, filled by createStoremap and reused by update
	 * and onResume to restore the zoom.
	 */
	int difflong, difflat, difflong10, difflat10; // to be used to zoom in on map;
	
	RotateAnimation rAnim;
	
	ViewFlipper viewFlipper;
	
	TextView lltitle;
	TextView navbarHeading;
	
	/**
	 * Wait dialog. onCreate, refresh and morestores each create one, and createStoreList cancels
	 * whichever is current, so one must exist before that method runs.
	 */
	ProgressDialog pdialog;
	/**
	 * Created on the UI thread in onCreate, so messages and runnables sent to it from the location
	 * callback run on that thread.
	 */
	Handler tHandler;
	
	//a boolean to keep track of whether we are looking at more/less stores
	boolean morelessstores = true;
	/**
	 * Heading for the nearest view, chosen by pickStoreSet and restored when leaving the counties
	 * view.
	 */
	String nearestheading;
	
	//keep track of whether we are looking at the closest stores (naerbutikk) or the counties (fylker)
	String curView = "naerbutikk";
	//keep track of whether we are looking at the map (kart) or the list (liste)
	String curView2 = "liste";
	//keep track of we are looking at the full list or a sub-list of a county
	String valgtFylke = "all"; 
	
	//ListViews	
	private StoreListAdaptor storeListAdaptor;
	ListView storelistview;
	private CountyListAdaptor countyListAdaptor;
	
	//buttons
	Button navbarBack;
	ImageView refresh;
	ImageView morestores;
	ImageView showmap;
	ImageView showallstores;
	
	private boolean ignoreUpdate; //Flag used to prevent updates when paused or stopped
	
	int storeloadtryCounter;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stores);
        commServices.mlog("initiate stores", "onCreate");
        
        context = this;
        
        //get my interface to the project resources
        res = getResources();
        
        //register ourselves as observers 
        commServices.ob_stores = this;
        
        // initHeading must run before pickStoreSet, which writes to navbarHeading, and after res
        // is set, which it reads.
        initHeading();

        // without store data, only show a no-contact message
        if(storeData.allstoreList == null) {
        	commServices.mlog("initiate numofstores", "= null");
        	Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
                    
        	
        } else {
        	//fetch extra data struct from the bundle to drive the view
            extras = getIntent().getExtras(); //format = "all", "alt", standard
            
            //start the waitdialog
            
            ignoreUpdate = false;
            
            // Back on the wait dialog sets ignoreUpdate and leaves the screen. From the counties
            // view it switches back through showallstores; otherwise the group goes back one step.
            pdialog = new ProgressDialog(this) {

				@Override
				public void onBackPressed() {
	                  ignoreUpdate = true;
	                  commServices.mlog("native", "dialog cancelled");
	                  if(navbarHeading.getText().toString().equals(res.getString(R.string.pickcounty))) showallstores.performClick();
	                  else ViewsGroup.group.back();
					  super.onBackPressed();
				}
            	
            };
            
            
            pdialog.setCanceledOnTouchOutside(false);

            // Cancelable so the overridden back handler above can run.
            pdialog.setCancelable(true); 

            
            pdialog.setMessage(res.getString(R.string.waitText));
            pdialog.show();

            // Each pass sleeps one second only while storesLoaded is false, so this waits at most
            // about ten seconds and does not wait at all if the data is already loaded.
            for(int storeloadcounter=0; storeloadcounter<10; storeloadcounter++) { //wait for up to 10 seconds
            	commServices.mlog("storesloaded loop "+storeloadcounter, "outer looping");
            	if(!storeData.storesLoaded)  {
                	commServices.mlog("storesloaded loop "+storeloadcounter, "inner looping");
                	try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }

            if(!storeData.storesLoaded) { //we have waited for 10 secs. its probably not going to happen soon
            	commServices.mlog("initiate storesloaded", "false");
            	// Nothing will follow to close the dialog, so it is closed here.
            	pdialog.cancel();
            	Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
                        
            } else {
            	
            	initVariables();
            	
                // The "stores" extra picks the filter: primary, all, alt, or any other value for
                // every format.
                pickStoreSet( extras.getString("stores"), extras.getString("filter1"), extras.getString("filter2") );
                
                
                //flipper
                viewFlipper = (ViewFlipper) findViewById(R.id.butflipp);
   
                // One full turn about pixel (100, 100) lasting 900 ms.
                rAnim = new RotateAnimation(0, 360, 100, 100);
                rAnim.setInterpolator(new LinearInterpolator());
                rAnim.setDuration(900);
                rAnim.setStartTime(200);
                
                
                
                  
                //maps
                mapView = (MapView) findViewById(R.id.mapall);
                mapView.setBuiltInZoomControls(true);
                mapOverlays = mapView.getOverlays();
                
                //display closest stores when list is constructed
                tHandler = new Handler() {
                	@Override
                	public void handleMessage(Message msg) {
                		if(msg.what == 0) {
                			commServices.mlog("thandler 0", "1");
                			navbarHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, storeData.adjustedFont(navbarHeading));
                			
                			sortforDistance();
                			commServices.mlog("thandler 0", "2");
                			
                			createStoreList();   
                			commServices.mlog("thandler 0", "3");
                		} else if(msg.what == 1) {
                			
                		}
                	}
                };
                
                commServices.usageTracker(res.getString(R.string.htmlserver)+"storeList.html?selection="+extras.getString("stores"));
                
                lltitle = (TextView) findViewById(R.id.buttt1);
                // Replaced by the pick-store prompt once createStoreList runs.
                lltitle.setText(res.getString(R.string.waitforposition));
                
                //define all the click listeners / onclick events and item functionality
                
                showallstores = (ImageView) findViewById(R.id.storesallstores);
                // Toggles between the nearest-stores list and the counties list. Either way it
                // shows the list page and hides the map.
                showallstores.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(android.view.View v) {
						commServices.mlog("showallstores", "1");
						storelistview = (ListView) findViewById(R.id.storesListView);
						commServices.mlog("showallstores", "1.0");
						storelistview.setVisibility(View.VISIBLE);
						commServices.mlog("showallstores", "1.1");
						mapView.setVisibility(View.GONE);
						commServices.mlog("showallstores", "1.2");
						showmap.setImageDrawable(res.getDrawable(R.drawable.map));
						commServices.mlog("showallstores", "2");
						// The non-short-circuit | evaluates both sides. While noGPS is true this
						// branch is taken on every click.
						if(curView.equals("naerbutikk") | noGPS) { //closest stores are being displayed, button clicked move on to regions view
							commServices.mlog("showallstores", "3");
							showmap.setVisibility(View.GONE);
							refresh.setVisibility(View.GONE);
							morestores.setVisibility(View.GONE);
 							navbarHeading.setText(res.getString(R.string.pickcounty));
 							commServices.mlog("showallstores", "31");
 							createCountiesList();
 							// The icon offers the way back to the nearest list, which only makes
 							// sense when a position is available.
 							if(!noGPS) showallstores.setImageDrawable(res.getDrawable(R.drawable.location));
 							commServices.mlog("showallstores", "32");
 							curView = "fylker";
						} else { //  region list are being displayed, button clicked move to closest store view
							showmap.setVisibility(View.VISIBLE);
							refresh.setVisibility(View.VISIBLE);
							morestores.setVisibility(View.VISIBLE);
							// Leaving the county sublist sets valgtFylke back to all, so
							// createStoreList again takes the 30 nearest stores.
							navbarHeading.setText(nearestheading);
							valgtFylke = "all";							
							showallstores.setImageDrawable(res.getDrawable(R.drawable.norway));
							curView = "naerbutikk";
							createStoreList();
						}
						
						
						if(extras.getString("stores").equals("alt") | extras.getString("stores").equals("all")) morestores.setVisibility(View.GONE); // dont show expand/contract list if we are already
					}
                });
                
                
                //our 3D twist display parameters
                Display display = getWindowManager().getDefaultDisplay();
            	// The screen centre is the pivot for the flip between the list and map pages of
            	// viewFlipper.
            	final float centerX = display.getWidth() / 2.0f;
            	final float centerY = display.getHeight() / 2.0f;
            	
            	showmap = (ImageView) findViewById(R.id.storesshowmap);
            	showmap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The outgoing page turns from 0 to 90 degrees in the first 200 ms and the
						// incoming page from 270 to 360 in the next 200 ms. Each face is edge-on
						// at the moment of the swap.
						if(curView2.equals("liste")) {
								  //start the animation
			                      Rotate3dAnimation inrotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, false);
			                      inrotation.setDuration(200);
			                      inrotation.setFillAfter(false);
			                      inrotation.setInterpolator(new AccelerateInterpolator());
			                  
			                      Rotate3dAnimation outrotation = new Rotate3dAnimation(270, 360, centerX, centerY, 0, false);
			                      outrotation.setDuration(200);
			                      outrotation.setFillAfter(false);
			                      outrotation.setStartOffset(200); //start once the first half has finished
			                      outrotation.setInterpolator(new AccelerateInterpolator());		
					
			                      viewFlipper.setInAnimation(outrotation);
			                      viewFlipper.setOutAnimation(inrotation);
			                      viewFlipper.showNext();
			                      showmap.setImageDrawable(res.getDrawable(R.drawable.list));
			                      curView2 = "kart";
			                      

			              
						} else { //assume kart 
						          //start the animation
			                      Rotate3dAnimation inrotation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, false);
			                      inrotation.setDuration(200);
			                      inrotation.setFillAfter(false);
			                      inrotation.setInterpolator(new AccelerateInterpolator());
			                  
			                      // For the reverse flip the incoming page starts at -90, so it
			                      // turns the opposite way from the forward flip.
			                      Rotate3dAnimation outrotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0, false);
			                      outrotation.setDuration(200);
			                      outrotation.setFillAfter(false);
			                      outrotation.setStartOffset(200); //start once the first half has finished
			                      outrotation.setInterpolator(new AccelerateInterpolator());		
					
			                      viewFlipper.setInAnimation(outrotation);
			                      viewFlipper.setOutAnimation(inrotation);
			                      viewFlipper.showPrevious();
			                      showmap.setImageDrawable(res.getDrawable(R.drawable.map));
			                      curView2 = "liste";
						}					
					}
            	});
            	
            	
            	refresh = (ImageView) findViewById(R.id.storesrefresh);
            	// Shows a fresh dialog and re-runs the fix. The dialog closes in createStoreList,
            	// or in getLocation when no provider starts.
            	refresh.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						pdialog = new ProgressDialog(context);
		                pdialog.setMessage(res.getString(R.string.waitText));
		                pdialog.show();
		                getLocation();
						
					}
				});
            	
            	
            	
            	morestores = (ImageView) findViewById(R.id.storesmore);
            	//dont show expand/contract list if we are already
            	if(extras.getString("stores").equals("alt") | extras.getString("stores").equals("all")) morestores.setVisibility(View.GONE);
            	     
            	// Switches between the primary set and the primary-plus-competitor set. Each
            	// switch rebuilds storeList, re-sorts it and rebuilds the list, in that order,
            	// since each step reads the previous one's output.
            	morestores.setOnClickListener(new View.OnClickListener() {
   					
   					@Override
   					public void onClick(View v) {
   						commServices.mlog("morestores", "click");
   						pdialog = new ProgressDialog(context);
                        pdialog.setMessage(res.getString(R.string.waitText));
                        pdialog.show();
   					
   						if(morelessstores) {
   							commServices.mlog("morestores", "more");
   							morestores.setImageDrawable(res.getDrawable(R.drawable.less));
   							morelessstores = false;
   							pickStoreSet("all", extras.getString("filter1"), extras.getString("filter2") );
   							sortforDistance();
   							createStoreList();   						
   						} else {
   							commServices.mlog("morestores", "less");
   							morestores.setImageDrawable(res.getDrawable(R.drawable.more));
   							morelessstores = true;
   							pickStoreSet("primary", extras.getString("filter1"), extras.getString("filter2") );   						
   							sortforDistance();
   							createStoreList();
   						}   						
   					}
       			});
               
                getLocation();
            }
        	
        }

        
    }
    
    /**
     * Sets up the title bar and back button. The gradient header and background colour are applied
     * only when the headerback string resource equals "1".
     */
    private void initHeading() {
    	
    	LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
    	LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
    	
    	if(res.getString(R.string.headerback).equals("1")) {
    		   titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
    		   titlell2.setBackgroundColor(res.getColor(R.color.background)); 
    	}
    	
    	navbarHeading = (TextView) findViewById(R.id.eptoptitle);
        navbarHeading.setTypeface(storeData.tf);
        
        navbarBack = (Button) findViewById(R.id.epback);
        // Back unwinds one level of state: county sublist to counties list, map to list in the
        // nearest view, counties list to nearest list, and otherwise the group goes back.
        navbarBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commServices.mlog("navbar", "back");
				commServices.mlog("curView", curView);
				commServices.mlog("curView2", curView2);
				commServices.mlog("valgtFylke", valgtFylke);
				if(!valgtFylke.equals("all")) { //we are on a sublist showing a regions stores
					// curView is set to naerbutikk first so that the click on showallstores takes
					// its counties branch and shows the county list again.
					curView = "naerbutikk"; valgtFylke = "all";
					showallstores.performClick();
				} else if(valgtFylke.equals("all") & curView.equals("naerbutikk") & curView2.equals("kart")) { //if we are in closest view
					commServices.mlog("toggle", "nærmeste/kart");
					// curView2 is kart here, so this click flips back to the list page.
					showmap.performClick();
				} else if(valgtFylke.equals("all") & curView.equals("fylker") & curView2.equals("liste")) { //if we are in the counties view
					commServices.mlog("toggle", "nærmeste/fylker");
					showallstores.performClick();
				} else {
					ViewsGroup.group.back();
				}
			}
		});
    }
    
    private void initVariables() {
    	
    	storelistview = (ListView) findViewById(R.id.storesListView);

    }
    	
    /**
     * Asks MyLocation for a fix. Its callback either sorts and lists through tHandler or falls
     * back through nullLocation. If getLocation returns false no fix will arrive, so the fallback
     * runs here, noGPS is set and the counties view opens.
     */
    private void getLocation() {
    	commServices.mlog("getLocation", "0");
    	MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
            	commServices.mlog("gotLocation", "1");
            	loc = location; 
            	commServices.curLoc = loc;
            	// With no fix, nullLocation supplies the fallback position and sorts, and the list
            	// is then built directly rather than through tHandler.
            	if (loc == null) {  
            		commServices.mlog("gotLocation", "null");
            		nullLocation();
            		createStoreList();

            	} else {            	
            		commServices.mlog("gotLocation", loc.toString());
            		tHandler.sendEmptyMessage(0);
                  
            	          	  
            	}            
            }
    	};
        
        commServices.mlog("getLocation", "1");   
        MyLocation myLocation = new MyLocation();   
        
        commServices.mlog("getLocation", "1.2");
        if (myLocation.getLocation(this, locationResult) == false) {
        	commServices.mlog("getLocation", "1.3");
        	Toast.makeText(getApplicationContext(), res.getString(R.string.cannotfindGPS), Toast.LENGTH_LONG).show();
			loc = null;
			nullLocation();
			noGPS = true;
			// Because noGPS is already true, this click always lands on the counties view.
			showallstores.performClick();

			pdialog.cancel();
        } else {
        	commServices.mlog("getLocation", "1.4");
        }
        
        commServices.mlog("getLocation", "2");
    	
    }
    
    /**
     * Acts only when loc is null. It posts a toast to the UI thread, substitutes a fixed
     * coordinate, publishes it as commServices.curLoc and sorts by distance from it.
     */
    private void nullLocation() {
    	commServices.mlog("nulllocation", "1");
    	if(loc==null) {    		
    		commServices.mlog("location", "isnull1");  
    		tHandler.post(new Runnable() {					
				@Override
				public void run() {  
					Toast.makeText(getApplicationContext(), res.getString(R.string.cannotfindposition), Toast.LENGTH_LONG).show();
				}                          
    		});
    		commServices.mlog("nulllocation", "2");
    		loc = new Location(locprov);
    		commServices.mlog("nulllocation", "3");
    		loc.setLatitude((double)60);
    		commServices.mlog("nulllocation", "4");
    		loc.setLongitude((double)11);
    		commServices.curLoc = loc;
    		commServices.mlog("nulllocation", "5");
    		sortforDistance();
    		commServices.mlog("nulllocation", "6");
    		
    	}    	
    
    }

    /**
     * Fills storeData.storeList from allstoreList according to the set name and sizes
     * sortedStoreList to match for sortforDistance. It also sets the heading and rebuilds the
     * county counts and the alphabetical county array. Each named set makes two passes, one to
     * count matches for the array size and one to copy them, so both passes must use the same
     * test.
     */
    private void pickStoreSet(String set, String filter1, String filter2) {
    	commServices.mlog("pick", "1");
    	//build smaller list of all stores based on passed store-set parameters
    	//step 1: filter data into new smaller data array
    	int numofstores = 0;
    	int counter = 0;
    	
    	if(set.equals("primary")) {
    		commServices.mlog("pick", "primary");
    		nearestheading = res.getString(R.string.neareststores);
    		commServices.mlog("pick", "primary 1");
    		for(Store s:storeData.allstoreList) {
    			// An empty format marks a primary store.
    			if(s.getFormat().equals("")) {
    				numofstores++;
    			}
    		}
    		commServices.mlog("pick", "primary 2");
    		storeData.storeList = new Store[numofstores];
    		storeData.sortedStoreList = new Store[numofstores];
    		commServices.mlog("pick", "primary 3");
    		for(Store s:storeData.allstoreList) {
    			if(s.getFormat().equals("")) { storeData.storeList[counter] = s; counter ++; } 
    		}
    		commServices.mlog("pick", "primary 4");
    	} else if(set.equals("all")) {
    		commServices.mlog("pick", "all");
    		nearestheading = res.getString(R.string.neareststores);
    		for(Store s:storeData.allstoreList) {
    			if(s.getFormat().equals("") | s.getFormat().equals("competitor")) {
    				numofstores++;
    			}
    		}
    		storeData.storeList = new Store[numofstores];
    		storeData.sortedStoreList = new Store[numofstores];
    		for(Store s:storeData.allstoreList) {
    			if(s.getFormat().equals("") | s.getFormat().equals("competitor")) {
    				storeData.storeList[counter] = s; counter ++;
    			}    			   			
    		}
    	} else if(set.equals("alt")) {
    		commServices.mlog("pick", "alt");
    		nearestheading = res.getString(R.string.nearestaltstores);
    		for(Store s:storeData.allstoreList) {
    			// extras.get returns an Object, so the match holds only when the altformat extra
    			// is a String with the same text.
    			if(s.getFormat().equals(extras.get("altformat"))) {
    				numofstores++;
    			}
    		}
    		storeData.storeList = new Store[numofstores];
    		storeData.sortedStoreList = new Store[numofstores];
    		for(Store s:storeData.allstoreList) {
    			if(s.getFormat().equals(extras.get("altformat"))) {
    				storeData.storeList[counter] = s; counter ++;
    			} 
    		}
    	}  else {
    		commServices.mlog("pick", "else");
    		//do all stores (all formats)
    		nearestheading = res.getString(R.string.neareststores);
    		// storeList ends up as the allstoreList array itself, and numofstores stays 0, which
    		// only the log below shows.
    		storeData.storeList = new Store[storeData.allstoreList.length];
    		storeData.sortedStoreList = new Store[storeData.allstoreList.length];
    		storeData.storeList = storeData.allstoreList;
    	}
    	
    	commServices.mlog("pick", "2 " + Integer.toString(numofstores));

    	navbarHeading.setText(nearestheading);

    	//build an list of counties along with their store counts
    	storeData.countyhs = new HashMap<String,Integer>();
    	commServices.mlog("pick", "6");
    	commServices.mlog("pick", Integer.toString(storeData.storeList.length));
    	// Counts stores per county: the first sighting stores 1 and later ones add 1. For the
    	// counties A, B, A the map ends as A=2 and B=1.
    	for(int i = 0; i < storeData.storeList.length; i++) {
    		
    		int count;
    		if(storeData.countyhs.get(storeData.storeList[i].getCounty()) == null) { 
    			count = 1; 
    		} else {
    			count = storeData.countyhs.get(storeData.storeList[i].getCounty());
    			count ++;
    		}
    		
    		storeData.countyhs.put(storeData.storeList[i].getCounty(), count);
    	}
    	commServices.mlog("pick", "65");
    	

    	
    	//sort the list alphabetically
    	String[] tmpCounties = new String[storeData.countyhs.size()];
    	Iterator<Map.Entry<String, Integer>> it = storeData.countyhs.entrySet().iterator();
    	commServices.mlog("pick", "7");
    	int countyIndex = 0;
    	while (it.hasNext()) { Map.Entry<String, Integer> pairs = it.next(); tmpCounties[countyIndex] = pairs.getKey().toString(); countyIndex ++; }
    	commServices.mlog("pick", "71");
    	Arrays.sort(tmpCounties);
    	commServices.mlog("pick", "72");
    	storeData.countylist = new County[storeData.countyhs.size()];
    	commServices.mlog("pick", "73");
    	for(int i = 0; i < storeData.countyhs.size(); i++) {
    		commServices.mlog("pick 74",tmpCounties[i]);
    		storeData.countylist[i] = new County(tmpCounties[i], storeData.countyhs.get(tmpCounties[i]));
    	}
    	

    	
    	commServices.mlog("pick", "finish ");
    }

    /**
     * Sets each store's distance from loc in metres and sorts the distances. Then, for each sorted
     * distance, it takes every unplaced store within 1e-6 of it, so sortedStoreList ends up
     * nearest first. The sorted flag stops a store being placed twice when distances repeat. With
     * distances 5, 3, 5 the sorted array is 3, 5, 5: the 3 places the second store, the first 5
     * places the first and third, and the second 5 finds none left.
     */
    private void sortforDistance() {
    	commServices.mlog("sort", "1 ");
    	//sort stores by distance from position

    	storeData.sortedDistance = new Float[storeData.storeList.length];
    	
    	int i = 0;

    	for(Store s:storeData.storeList) {
    		Location dest = new Location(locprov);
    		dest.setLongitude(s.getLongitude());
    		dest.setLatitude(s.getLatitude());
    		s.setDistance(loc.distanceTo(dest));
    		// Clears flags left by an earlier sort so every store can be placed again.
    		s.setSorted(false);
    		
    		storeData.sortedDistance[i] = loc.distanceTo(dest);
    		i++;
    	}
    	
    	Arrays.sort(storeData.sortedDistance);
    	
    	i = 0;
    	for(Float j:storeData.sortedDistance) { //for all my sorted distances use them as a look-up to populate store list
    		for(Store s:storeData.storeList) {
    			if(((s.getDistance()-j)<0.000001) & ((s.getDistance()-j)>-0.000001) & (! s.getSorted()) ) { 
    				s.setSorted(true);
    				storeData.sortedStoreList[i] = s;
    				i++;
    			}
    		}  
    	}
    	commServices.mlog("sort", "2");
    }
    
    /**
     * Builds the visible list from sortedStoreList, which must already be sorted, and has the UI
     * thread redraw the map. In the all view the first 30 stores by distance are kept; with a
     * county chosen, every store in that county is kept whatever its rank.
     */
    private void createStoreList() {
    	commServices.mlog("createStoreList (newest)", "start ");
    	lltitle.setText(res.getString(R.string.pickstore));
    	
    	for ( Store s : storeData.sortedStoreList ) 
    	{
    	}
    	
        //zoom map to nearest stores (for now)
    	// On the UI thread, which draws the map and its overlays.
    	runOnUiThread(new Runnable() { public void run() { createStoremap(); } });
    	
    	//doitagain and count
    	int scounter = 0;

    	for(Store s:storeData.sortedStoreList) {
    		// With 45 sorted stores and valgtFylke all, scounter stops growing at 30, giving the
    		// 30 nearest. With a county chosen the first clause is always false, so only that
    		// county's stores count.
    		if((scounter<30 & valgtFylke.equals("all")) | s.getCounty().equals(valgtFylke) ) { scounter++; }
    	}
    	
    	Store[] finalStoreList = new Store[scounter];
    	
    	//re-do now with <30 counter
    	scounter = 0;
    	// Uses the same test as the counting pass so finalStoreList is filled exactly.
    	for(Store s:storeData.sortedStoreList) {
    		if((scounter<30 & valgtFylke.equals("all")) | s.getCounty().equals(valgtFylke) ) { finalStoreList[scounter] = s; scounter++; }
    	}
    	
    	commServices.mlog("createStoreList", "3 ");

    	storeListAdaptor = new StoreListAdaptor(this, finalStoreList); 
        
    	// The adapter is set through tHandler so the ListView is changed on the UI thread even
    	// when this method runs from the location callback.
    	tHandler.post(new Runnable() {					
            @Override
            public void run() { 

            	storelistview.setAdapter(storeListAdaptor);

            }                          
 		}); 
 		    	
    	commServices.mlog("createStoreList (newest)", "finish ");

    	// Closes whichever wait dialog started this rebuild.
    	pdialog.cancel();
    }

    /**
     * Shows the county array built by pickStoreSet in the same ListView used for stores.
     */
    private void createCountiesList() {
    	
    	
    	commServices.mlog("createcountieslist", "3");
    	
    		//show countylist based on more or less stores
        	countyListAdaptor = new CountyListAdaptor(this, storeData.countylist);
        	storelistview.setAdapter(countyListAdaptor);
    	
    	
    }
    
    /**
     * Rebuilds every overlay: the user's marker unless noGPS, then one marker per store in the
     * current view. Store markers go into three groups by format: primary, competitor under either
     * spelling, and the rest. It also tracks the stores' bounding box, their average position and
     * the 10th nearest store, then centres and zooms the map.
     */
    private void createStoremap() {
    	
    	commServices.mlog("creatstoremap", "1");
    	
    	GeoPoint pointy = null;
 		int getlongy = 0;
 		int getlaty = 0;
 		
 		mapOverlays.removeAll(mapOverlays); //necessary every time dataset is updated with markers!!
 		
 		//show the users own icon on the map
 		if(!noGPS) {
 			StoreItemizedOverlay you = new StoreItemizedOverlay(res.getDrawable(R.drawable.lady));
 			// GeoPoint takes integer microdegrees, so 59.9 degrees becomes 59,900,000.
 			getlongy = (int) (loc.getLongitude()*1E6);
 			getlaty = (int) (loc.getLatitude()*1E6);
 			pointy = new GeoPoint(getlaty, getlongy);
 			// The snippet is a reverse-geocoded address, fetched synchronously by getAddress.
 			OverlayItem overlayitemy = new OverlayItem(pointy, res.getString(R.string.yourposition), getAddress(pointy));

 			you.addOverlay(overlayitemy);
 			mapOverlays.add(you);
 		}
 		
 		StoreItemizedOverlay storep1 = new StoreItemizedOverlay(res.getDrawable(R.drawable.minilogo));
     	StoreItemizedOverlay storep2 = new StoreItemizedOverlay(res.getDrawable(R.drawable.competitorlogo));
     	StoreItemizedOverlay storep3 = new StoreItemizedOverlay(res.getDrawable(R.drawable.altminilogo));
     	
 		// min starts above any coordinate in microdegrees (at most 180,000,000 in size) and max
 		// starts at 0, so the first store included replaces them.
 		int avglong = 0; int avglat = 0; int minlong = 999999999; int minlat = 999999999; 
 		int maxlong = 0; int maxlat = 0; int nevner = 0; 
 		int lat10 = 0; int long10 = 0; int i = 0;
 		
 		System.gc();
 		for(Store s:storeData.sortedStoreList) {
 			i++;
 			if(valgtFylke.equals("all") | s.getCounty().equals(valgtFylke) ) {
 				nevner++;
 				 				
 				// i counts every store in sorted order, including stores outside the chosen
 				// county. So the "10th" store is the tenth nearest overall. If there are fewer
 				// than 10 stores, the farthest one is taken.
 				if(i <= 10) { // record coordinates of 10th closest store to our position
 					long10 = (int) (s.getLongitude()*1E6);
 					lat10 = (int) (s.getLatitude()*1E6);
 				}
 				
 				//record coordinates of furtherest locations in that direction (for zooming to show all markers)
 				int getlong = (int) (s.getLongitude()*1E6);
 				int getlat = (int) (s.getLatitude()*1E6);
 				if(getlong < minlong) minlong = getlong;
 				if(getlat < minlat) minlat = getlat;
 				if(getlong > maxlong) maxlong = getlong;
 				if(getlat > maxlat) maxlat = getlat;			
 				//calulate average to to use as center of drawn area
 				avglong = avglong + getlong/100;
 				avglat = avglat + getlat/100;
 				 					
 				GeoPoint point = new GeoPoint((int) (s.getLatitude()*1E6),(int) (s.getLongitude()*1E6));
 				
 				// The title holds the store's rank in sorted order, and the snippet holds its
 				// store ID.
 				OverlayItem overlayitem = new OverlayItem(point, "next"+Integer.toString(i), s.getStoreID());
 				    				
 				if(s.getFormat().equals("")) storep1.addOverlay(overlayitem);
 				else if(s.getFormat().equals("competitor") | s.getFormat().equals("Konkurrent")) storep2.addOverlay(overlayitem);
 				else storep3.addOverlay(overlayitem);
 			}
 			 			
 		}
 		
 		//render markers of stores on map
 		if(storep1.size() > 0) mapOverlays.add(storep1);
 		if(storep2.size() > 0) mapOverlays.add(storep2);
 		if(storep3.size() > 0) mapOverlays.add(storep3);
 		
 		System.gc();
 		
 		commServices.mlog("avglat", Integer.toString(avglat));

 		// The sum is scaled back by 100 after dividing by the count. For example, a sum of
 		// 1,200,000 over 2 stores gives 600,000 × 100 = 60,000,000, which is 60°. With no store
 		// in the set there is nothing to zoom to.
 		if (nevner == 0) return;
 		avglong = avglong/nevner * 100;
 		avglat = avglat/nevner * 100;
 		
 		commServices.mlog("nevner", Integer.toString(nevner));
 		commServices.mlog("avglat", Integer.toString(avglat));
 		commServices.mlog("minlat", Integer.toString(minlat));
 		commServices.mlog("maxlat", Integer.toString(maxlat));
 		commServices.mlog("minlong", Integer.toString(minlong));
 		commServices.mlog("maxlong", Integer.toString(maxlong));
 		
 		difflong = maxlong - minlong;
 		difflat = maxlat - minlat;
 		
 		// Per-axis distance from the user's point to the 10th nearest store, used as the zoom span
 		// in the all view.
 		difflong10 = Math.abs(long10 - getlongy);
 		difflat10 = Math.abs(lat10 - getlaty);
 		
 		commServices.mlog("difflong", Integer.toString(difflong));
 		commServices.mlog("difflat", Integer.toString(difflat));
 		commServices.mlog("difflong10", Integer.toString(difflong10));
 		commServices.mlog("difflat10", Integer.toString(difflat10));
 		
 		GeoPoint pointavg = new GeoPoint(avglat, avglong);
 		mapController = mapView.getController();
 		// In the all view the map centres on the user and spans to the 10th store; for a county it
 		// centres on the stores' average and spans their whole bounding box.
 		if(valgtFylke.equals("all")) { 
 			mapController.animateTo(pointy);
 			mapController.zoomToSpan(difflat10, difflong10); 
 		}
 		else { 
 			mapController.animateTo(pointavg);
 			mapController.zoomToSpan(difflat, difflong); 
 		}
     	
 		commServices.mlog("creatstoremap", "end");
 				
    }
    
    
 //START STATES
 	@Override
 	protected void onStop() {
 		ignoreUpdate = true; //Will get reset in onResume
 		super.onStop();
 	}
 	
 	
    
 //END STATES
    
    @Override
    public void update(JSONArray json, String task) {
    	
 		// Every pushed task is dropped while the screen is stopped, finishing or being left
 		// through the dialog's back.
 		if(ignoreUpdate) return;		
		
		// Restores the zoom createStoremap last computed. Of the calls below, the last one decides
		// the span, so it matches the view shown.
		if(task.equals("resetMAP")) { 
			if(mapController!=null) {
			mapController.zoomToSpan(difflat, difflong); 
            if(valgtFylke.equals("all")) mapController.zoomToSpan(difflat10, difflong10);
            else mapController.zoomToSpan(difflat, difflong);			
			} 
		}
		
	}
    
 // START CUSTOM ADAPTERS 
    
    class StoreListAdaptor extends ArrayAdapter<Store> {
		Activity context;
		Store[] items;

	    /**
	     * Keeps the array for getView and row clicks; ArrayAdapter gets the same array for its
	     * count.
	     */
	    public StoreListAdaptor(Activity context, Store[] items) {
	      super(context, R.layout.storerow, items);
	      this.context = context;
	      this.items = items;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      
	      // A new row is inflated on each call, and a later match replaces it. Primary stores get
	      // storerow, any other format storealtrow, and competitor or Konkurrent
	      // storecompetitorrow with its own background. The first row is highlighted when it is a
	      // primary store in the nearest view, or a non-primary, non-competitor store.
	      View row = inflater.inflate(R.layout.storerow, null);
	      if (position == 0 & curView.equals("naerbutikk") & items[position].getFormat().equals("") ) { row.setBackgroundDrawable(res.getDrawable(R.drawable.listline1_container)); } 
	      else row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
	      if (!items[position].getFormat().equals("")) {
	    	row = inflater.inflate(R.layout.storealtrow, null);
			if (position == 0 ) { row.setBackgroundDrawable(res.getDrawable(R.drawable.listline1_container)); } 
		    else row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
	      }

	      if (items[position].getFormat().equals("competitor") | items[position].getFormat().equals("Konkurrent")) {
		    	row = inflater.inflate(R.layout.storecompetitorrow, null);
			      
		      row.setBackgroundDrawable(res.getDrawable(R.drawable.listlinealt_container));
		      }
	      
	      
	      //attach openi store details click operations (assumed to be a top level activity group (specify child as parameter)
	      row.setOnClickListener(new View.OnClickListener() {
	    	  @Override
				public void onClick(View v) {
	    		    //load store details with current store selection
	    		    storeData.currentStore = items[position];
	    		    
	    		    // Passes the position used for distances and starts StoreDetails inside the
	    		    // ViewsGroup's local activity manager, swapping its view in for this one.
	    		    Intent iStoreDetail = new Intent(context, StoreDetails.class);
	    		    iStoreDetail.putExtra("longy", loc.getLongitude());
	    		    iStoreDetail.putExtra("laty", loc.getLatitude());
	    		    View view2 = ViewsGroup.group.getLocalActivityManager()
	                    .startActivity("storedetail", iStoreDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	                    .getDecorView();
	                ViewsGroup.group.replaceView(view2);
		  		              
				}
	      });
	      
	      

	      
	      
	      TextView label1 = (TextView) row.findViewById(R.id.storerowname);
	      label1.setText(items[position].getStoreName());
	      
	      TextView label2 = (TextView) row.findViewById(R.id.storerowdistance);
	      

	      TextView label3 = (TextView) row.findViewById(R.id.storerowaddress);
	      
	      TextView label4 = (TextView) row.findViewById(R.id.storerowopeninghours);
	      
	      TextView label5 = (TextView) row.findViewById(R.id.storerowopeninghours2);
		 
	      
	      String storedistancetext;

	      // Distances are in metres. Above 10 km they round to whole km: 12,345 m becomes 12.0,
	      // then "12 km" after ".0" is removed. Below that one decimal is kept: 4,567 m gives
	      // round(45.67) = 46, divided by 10 is 4.6, so the row shows "4.6 km".
	      if(items[position].getDistance() > 10000) {
			double storedistance = Math.round((items[position].getDistance()/1000));
			storedistancetext = Double.toString(storedistance) + " km";
			storedistancetext = storedistancetext.replace(".0", "");
	      } else {
			double storedistance = Math.round((items[position].getDistance()/100));
			storedistance = (storedistance/10);
			storedistancetext = Double.toString(storedistance) + " km";
	      }
	      
	      // Without GPS the distance would be to the fallback point, so none is shown.
	      if(noGPS) storedistancetext = "";
	      
	      label2.setText(storedistancetext);

	      label3.setText(items[position].getAdress());
	      // Opening-hours lines of three characters or fewer are hidden.
	      if (items[position].getOpeningHours().length() > 3) { label4.setText(items[position].getOpeningHours()); } else { label4.setVisibility(View.GONE); }
	      if (items[position].getOpeningHours2().length() > 3) { label5.setText(items[position].getOpeningHours2()); } else { label5.setVisibility(View.GONE); }

	      return(row);
	    }
    }
    
    
    //county list adaptor
    class CountyListAdaptor extends ArrayAdapter<County> {
		Activity context;
		County[] items;

	    /**
	     * Keeps the county array for getView and row clicks.
	     */
	    public CountyListAdaptor(Activity context, County[] items) {
	      super(context, R.layout.countyrow, items);
	      this.context = context;
	      this.items = items;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      View row = inflater.inflate(R.layout.countyrow, null);
	      
	      
	      // The first row is highlighted only while curView is naerbutikk.
	      if ( (position == 0) & curView.equals("naerbutikk")) { row.setBackgroundDrawable(res.getDrawable(R.drawable.listline1_container)); } 
	      else row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
	      
	      //show the stores of the clicked county
	      row.setOnClickListener(new View.OnClickListener() {
	    	  @Override
				public void onClick(View v) {
	    		  
	    	    	//get selected county from list
	    		  	  	    		  
	    		  	valgtFylke = items[position].getCountyName();
	    		  	// valgtFylke is set before createStoreList, so the list and map show every
	    		  	// store in that county, and the back button knows to return to the counties
	    		  	// list.
	    		  	navbarHeading.setText(valgtFylke);
	    		  	showmap.setVisibility(View.VISIBLE);


	    		  createStoreList();					
					
		  		              
				}
	      });      
	      
	      TextView label1 = (TextView) row.findViewById(R.id.countyrowname);
	      // Each row shows the county name and the store count from pickStoreSet, such as "Name
	      // (12)".
	      label1.setText(items[position].getCountyName() + " (" + items[position].getNumberofStores() +")" );

	      return(row);
	    }
 }
    
    /**
     * MapActivity requires this; false reports that no route is drawn.
     */
    protected boolean isRouteDisplayed() {
	    return false;
	}
    
    /**
     * Reverse-geocodes one result for the point, converting microdegrees back to degrees, and
     * joins its address lines with newlines. An IOException or an empty result returns whatever
     * was gathered, which may be an empty string.
     */
    String getAddress(GeoPoint p) {
        String add = "";
        Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());
 
        try { 
            List<Address> addresses = geoCoder.getFromLocation(p.getLatitudeE6() / 1E6, p.getLongitudeE6()/ 1E6, 1);
 
            if (addresses.size() > 0) 
            {
                // getMaxAddressLineIndex is inclusive, hence the <=. It is -1 when there are no
                // lines, so the loop does not run.
                for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
                       add += addresses.get(0).getAddressLine(i) + "\n";
            }
        }
        catch (IOException e) {                
            e.printStackTrace();
        }
 
        return add;
    }
    
    @Override
    protected void onPause() {
                
            	super.onPause();
            	
            	// Only a finishing pause blocks updates; an ordinary pause leaves them on.
            	if(this.isFinishing()){
    				ignoreUpdate = true;
    			}
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Updates resume, and the map zoom is restored from the spans createStoremap saved, chosen
		// to match the current view.
		ignoreUpdate = false;
		
	    if(mapController!=null) {
            if(valgtFylke.equals("all")) { 
		 		mapController.zoomToSpan(difflat10, difflong10);
		    } else { 
		 		mapController.zoomToSpan(difflat, difflong);
		    }
		}
	}
    
    @Override
    public void onBackPressed() {
    	commServices.mlog("native", "back");
    	// Uses the same test as the wait dialog's back handler: from the counties view, back
    	// returns to the nearest list instead of leaving the screen.
    	if(navbarHeading.getText().toString().equals(res.getString(R.string.pickcounty))) showallstores.performClick();
    	else ViewsGroup.group.back();
    }

}
