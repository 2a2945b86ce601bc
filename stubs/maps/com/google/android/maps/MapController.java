// Stand-in for the Google Maps add-on library's MapController: it keeps the centre, span and zoom asked for.
package com.google.android.maps;

public class MapController {
    private GeoPoint center;
    private int latSpanE6, lonSpanE6, zoom;

    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int setZoom(int level) {
        zoom = level;
        return zoom;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        this.latSpanE6 = latSpanE6;
        this.lonSpanE6 = lonSpanE6;
    }
}
