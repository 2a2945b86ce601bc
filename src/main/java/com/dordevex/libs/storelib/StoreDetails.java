/*
 * Shows one store's details on a map screen, using the store held in the shared StoreData
 * singleton and the user's position passed as the "laty" and "longy" intent extras. onCreate
 * places a store marker and, when a user position is present, a second marker at that position. It
 * fills the text fields, wires call, navigate and back actions, and shows a straight-line
 * distance. When the drive-distance view is visible, getDriveDistance asks the Google Distance
 * Matrix service on a background thread and writes the reply into that view.
 */
package com.dordevex.libs.storelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen for StoreData.currentStore; that store must be set before this activity starts, or
 * onCreate fails when it reads it.
 */
public class StoreDetails extends MapActivity {
	MapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	StoreItemizedOverlay itemizedOverlay;
	StoreItemizedOverlay you;
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Resources res;
	MapController mc;
	TextView navbarHeading;
	Button navbarBack;
	ImageView call, navigate;
	TextView calltext, navigatetext;
	/**
	 * Cleared in onCreate when the passed longitude is exactly 11.0 degrees; it then hides the
	 * user marker and the navigate buttons.
	 */
	boolean gpson=true;

	/**
	 * Read in the background task to fill the request's sensor parameter.
	 */
	private LocationManager locationManager;
	private double userLatitude;
	private double userLongitude;
	private double storeLatitude;
	private double storeLongitude;
	/**
	 * Assigned only when the drive-distance view is visible, and the background task's callbacks
	 * write into it.
	 */
	private TextView textViewDriveDistance;
	
	private static final String DISTANCE_MATRIX_URL =
	        "http://maps.googleapis.com/maps/api/distancematrix/json";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storedetail);
		commServices.mlog("initiate StoreDetails", "onCreate");
		commServices.maptap = false;

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);

		// Load the correct background (depending on the headerback setting)
		res = this.getResources();
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		if(res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
		
		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.minilogo); 
		itemizedOverlay = new StoreItemizedOverlay(drawable);
		// if the store doesn't have a Format, then use the normal logo, 
		// otherwise use another logo
        if(storeData.currentStore.getFormat().equals("")) {
            itemizedOverlay = new StoreItemizedOverlay(res.getDrawable(R.drawable.minilogo));
        } else {
			// Stores whose format is "competitor" or "Konkurrent" get the competitor logo, and any
			// other non-empty format gets the alternate logo.
			if(storeData.currentStore.getFormat().equals("competitor") | storeData.currentStore.getFormat().equals("Konkurrent")) {
		        itemizedOverlay = new StoreItemizedOverlay(res.getDrawable(R.drawable.competitorlogo));		
			} else {
				itemizedOverlay = new StoreItemizedOverlay(res.getDrawable(R.drawable.altminilogo));
			}
        }
		you = new StoreItemizedOverlay(res.getDrawable(R.drawable.lady));

		//Get the right coordinates for the overlay
		this.storeLongitude = storeData.currentStore.getLongitude();
		this.storeLatitude = storeData.currentStore.getLatitude();
		// GeoPoint takes integer microdegrees, so degrees are scaled by a million and truncated;
		// 59.9127 becomes 59912700.
		int getlong = (int) (this.storeLongitude * 1000000);
		int getlat = (int) (this.storeLatitude * 1000000);
		commServices.mlog("long", Integer.toString(getlong));
		commServices.mlog("lat", Integer.toString(getlat));

		this.userLongitude = getIntent().getExtras().getDouble("longy");
		this.userLatitude = getIntent().getExtras().getDouble("laty");
		int getlongy = (int) (this.userLongitude * 1000000);
		int getlaty = (int) (this.userLatitude * 1000000);
		commServices.mlog("long", Integer.toString(getlongy));
		commServices.mlog("lat", Integer.toString(getlaty));
		
		// An incoming longitude of exactly 11.0 (11000000 after scaling) is treated as having no
		// real user position.
		if(getlongy==11000000) {
			commServices.mlog("fake long", "");
			gpson=false;
		}
		
		// GeoPoint takes latitude first, then longitude.
		GeoPoint point = new GeoPoint(getlat, getlong);

		OverlayItem overlayitem = new OverlayItem(point, storeData.currentStore.getStoreName(),
				storeData.currentStore.getAdress());

		// Adding the overlay
		itemizedOverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedOverlay);

		if(gpson==true) {
			GeoPoint pointy = new GeoPoint(getlaty, getlongy);
	
			// The snippet is the reverse-geocoded address of the user's position, or an empty
			// string if the lookup finds nothing or fails.
			OverlayItem overlayitemy = new OverlayItem(pointy, res.getString(R.string.yourposition), getAddress(pointy));
	
			// Adding the overlay
			you.addOverlay(overlayitemy);
			mapOverlays.add(you);
		}

		mc = mapView.getController();
		// Centres the map on the store, not the user, at street-level zoom 16.
		mc.animateTo(point);
		mc.setZoom(16);

		// The textfields
		final TextView butikknavn = (TextView) findViewById(R.id.detbutikknavn);
		butikknavn.setText(storeData.currentStore.getStoreName());

		final TextView butikkadr = (TextView) findViewById(R.id.detbutikkadresse);
		butikkadr.setText(storeData.currentStore.getAdress());

		final TextView butikktlf = (TextView) findViewById(R.id.detbutikktlf);
		butikktlf.setText(storeData.currentStore.getPhone());

		final TextView butikktider = (TextView) findViewById(R.id.detbutikktider);
		butikktider.setText(storeData.currentStore.getOpeningHours());

		// the icon for calling store
		call = (ImageView) findViewById(R.id.storedetailcall);
		calltext = (TextView) findViewById(R.id.storedetailcalltext);
		View.OnClickListener callstore = new View.OnClickListener() {
			public void onClick(View v) {
				// Strips a "Telefon : " prefix, if the field's text has one, so only the number
				// goes into the tel: URI. ACTION_DIAL opens the dialer without placing the call.
				String uri = "tel:" + butikktlf.getText().toString().replace("Telefon : ", "");
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		};
		call.setOnClickListener(callstore);
		calltext.setOnClickListener(callstore);
		butikktlf.setOnClickListener(callstore);

		commServices.mlog("deb", "1");
		navigate = (ImageView) findViewById(R.id.storedetailnavigation);
		navigatetext = (TextView) findViewById(R.id.storedetailnavigertext);
		commServices.mlog("deb", "2");
		
		// no GPS position is known,
		// removing the option to navigate
		if(gpson==false) {
			navigate.setVisibility(View.GONE);
			navigatetext.setVisibility(View.GONE);			
		}
		
		// the icon for navigation
		View.OnClickListener navigatestore = new View.OnClickListener() {
			public void onClick(View v) {
				
				commServices.mlog("google q", "http://maps.google.com/maps?" + "saddr=" + StoreDetails.this.getIntent().getExtras().getDouble("laty") +"," + StoreDetails.this.getIntent().getExtras().getDouble("longy") + "&daddr=" + storeData.currentStore.getLatitude() + "," + storeData.currentStore.getLongitude() );
				
				// Builds a maps URL with saddr set to the user's lat,long from the intent extras
				// and daddr set to the store's lat,long, and lets the system pick an app to open
				// it.
				Intent geoIntent =new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" + "saddr=" + StoreDetails.this.getIntent().getExtras().getDouble("laty") +"," + StoreDetails.this.getIntent().getExtras().getDouble("longy") + "&daddr=" + storeData.currentStore.getLatitude() + "," + storeData.currentStore.getLongitude())); 
				
				startActivity(geoIntent);
			}
		};
		commServices.mlog("deb", "3");
		navigate.setOnClickListener(navigatestore);
		navigatetext.setOnClickListener(navigatestore);

		commServices.mlog("deb", "4");
		
		// Tracking the click
		commServices.usageTracker(getResources().getString(R.string.htmlserver) + "storeList.html?store=" + storeData.currentStore.getStoreName());

		// The top
		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setText(storeData.currentStore.getStoreName());
		navbarHeading.setTypeface(storeData.tf);
		// Store names longer than 20 characters are shrunk to text size 15 so they fit the title
		// bar.
		if(navbarHeading.getText().length()>20) {
			navbarHeading.setTextSize(15);
		}

		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Back navigation is delegated to the shared ViewsGroup container rather than
				// finishing this activity.
				ViewsGroup.group.back();
			}
		});
		
		// For distance
		this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 

		View viewDriveDistance = findViewById(R.id.europris_textview_drivedistance);
		// The drive distance is only requested when the layout has that view and shows it. The
		// field must be set before getDriveDistance runs, because the task's callbacks write into
		// it.
		if (viewDriveDistance != null && viewDriveDistance.getVisibility()==View.VISIBLE) {
			TextView driveDistance = this.textViewDriveDistance = (TextView) viewDriveDistance;
			driveDistance.setText("-");
			getDriveDistance();
		}

		View airDistanceTextView = findViewById(R.id.europris_textview_airdistance);
		if (airDistanceTextView != null) {
			TextView airDistance = (TextView) airDistanceTextView;
			
			String storedistancetext = "-";
			if(storeData.currentStore != null) {
				Double storedistance = 0D;
				// Above 10000 the distance is divided by 1000 and rounded to whole units.
				// Otherwise it is divided by 100, rounded, and divided by ten to keep one decimal.
				if(storeData.currentStore.getDistance()>10000) {
					storedistance = (double) Math.round(storeData.currentStore.getDistance()/1000);
				} else {
					storedistance = (double) Math.round(storeData.currentStore.getDistance()/100)/10;
				}
				
				// The "#,##0.#" pattern keeps the one decimal, so 4.5 shows as 4.5 and 12 as 12.
				storedistancetext = new DecimalFormat("#,##0.#").format(storedistance) + " km";
			}
			airDistance.setText(storedistancetext);
		}
	}

	/**
	 * MapActivity requires this; returning false reports that no route is drawn on the map.
	 */
	@Override
	protected boolean isRouteDisplayed() {

		return false;
	}

	/**
	 * Joins every address line of the first geocoder result, each followed by a newline. It
	 * returns an empty string when there is no result or an IOException occurs.
	 */
	String getAddress(GeoPoint p) {
		String add = "";
		Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

		try {
			List<Address> addresses = geoCoder.getFromLocation(
					p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, 1);

			if (addresses != null && addresses.size() > 0) {
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					add += addresses.get(0).getAddressLine(i) + "\n";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return add;
	}
	
	/**
	 * Fetches the driving distance from the user to the store without blocking the UI thread, then
	 * shows the service's own text, or "-" on any failure.
	 */
	public void getDriveDistance() {
		if(storeData.currentStore != null) { 
			new AsyncTask<Void, Void, Void>() {
				
				String distanceText = "-";
				
				@Override
				protected Void doInBackground(Void... params) {
					
			        boolean gpsAvailable = false;
			        
			        if (locationManager != null) {
			            // Only whether the GPS provider is enabled is checked; the result is sent
			            // as the "sensor" flag and does not affect the coordinates.
			            gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			        }
			        
					HttpClient httpclient = new DefaultHttpClient();
					
					// One origin and one destination, so the answer sits at
					// rows[0].elements[0].distance.text.
					HttpGet getRequest = new HttpGet(
							DISTANCE_MATRIX_URL + "?" 
							+ "origins=" + userLatitude + "," + userLongitude 
							+ "&destinations=" + storeLatitude + "," + storeLongitude
							+ "&sensor=" + Boolean.toString(gpsAvailable)
							+ "&mode=driving");

					try {
						HttpResponse responseGet = httpclient.execute(getRequest);
						if (responseGet != null) {
							HttpEntity resEntity = responseGet.getEntity();
							if (resEntity != null) {

								String jsonString = EntityUtils.toString(resEntity);

								JSONObject json = new JSONObject(jsonString);

								
								// Each level is checked before descending, so a missing row,
								// element or distance leaves distanceText at "-" instead of
								// throwing.
								JSONArray rows = json.getJSONArray("rows");
								if (rows != null && !rows.isNull(0)) {
									JSONObject row = rows.getJSONObject(0);
									if (row != null && !row.isNull("elements")) {
										JSONArray elements = row.getJSONArray("elements");
										if (elements != null && !elements.isNull(0)) {
											JSONObject element = elements.getJSONObject(0);
											if (element != null && !element.isNull("distance")) {
												JSONObject distance = element.getJSONObject("distance");
												distanceText = distance.getString("text");
											}											
										}
									}
								}
							}
						}
					} catch (ClientProtocolException e) {

					} catch (IOException e) {

					} catch (JSONException e) {

					}

					return null;
				}
				
				@Override
				protected void onCancelled() {
					// Runs on the UI thread; on cancellation whatever distanceText holds, normally
					// "-", is shown.
					textViewDriveDistance.setText(distanceText);
				};
				
				@Override
				protected void onPostExecute(Void result) {
					// onPostExecute runs on the UI thread, so the view is only touched here and
					// never from doInBackground.
					textViewDriveDistance.setText(distanceText);
				};
			}.execute();
		}
	}
}
