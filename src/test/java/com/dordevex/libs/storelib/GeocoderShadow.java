/*
 * Replaces the platform Geocoder so it always reports itself present and answers every reverse
 * lookup with the shared addresses list, whatever position or maxResults is asked.
 */
package com.dordevex.libs.storelib;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's geocoder: the address a test gives it for every position. */
@Implements(Geocoder.class)
public class GeocoderShadow {
    /**
     * Static, so a test fills it before the lookup. The list itself is returned.
     */
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return addresses;
    }
}
