// Stand-in for the Google Maps add-on library's MapController: there is no map to move, so the
// centre, span and zoom the app asks for change nothing.
package com.google.android.maps;

public class MapController {
    public void animateTo(GeoPoint point) {
    }

    /**
     * Returns the level as asked; the library clamps it to the map's zoom range.
     */
    public int setZoom(int level) {
        return level;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
    }
}
