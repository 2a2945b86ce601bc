// Stand-in for the Google Maps add-on library's Overlay: the base of what a MapView lists.
package com.google.android.maps;

public abstract class Overlay {
}
