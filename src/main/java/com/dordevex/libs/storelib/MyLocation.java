package com.dordevex.libs.storelib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the GPS and network providers for the phone's position. The first fix is handed to the
 * LocationResult; after 20 seconds without one, the last known position (or null) is handed on.
 */
public class MyLocation {
	private Timer timer;
	private LocationManager lm;
	private LocationResult locationResult;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/** Returns false when no provider is enabled; the result then never comes. */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network)
			return false;
		if (gps)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		if (network)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		timer = new Timer();
		// The timer has its own thread, so the fallback can race a fix. In that case gotLocation
		// runs on the timer thread.
		timer.schedule(new TimerTask() {
			public void run() {
				// The GPS position is preferred. When neither provider knows one, null is
				// delivered.
				Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last == null)
					last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				deliver(last);
			}
		}, 20000);
		return true;
	}

	private synchronized void deliver(Location location) {
		// Synchronized, and locationResult is cleared, so only the first of a fix and the fallback
		// reaches the result.
		if (locationResult == null)
			return;
		// The timer and the updates are stopped before calling out, so nothing arrives afterwards.
		timer.cancel();
		lm.removeUpdates(listener);
		LocationResult result = locationResult;
		locationResult = null;
		result.gotLocation(location);
	}
}
