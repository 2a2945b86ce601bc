// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// the phone supplies it at run time. A plain Activity base, with only the member the app overrides.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
