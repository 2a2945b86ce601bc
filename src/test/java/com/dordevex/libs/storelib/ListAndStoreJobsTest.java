/*
 * Drives the gift list and its sending, the store finder with its map and details, opening hours,
 * and the picture map. The gift-list tests first put a list id in the app's preferences and two
 * rows on the test server, then check that the screen and server.lists change together. The store
 * tests open "Nearest stores" and then feed a GPS position to the LocationManager shadow. Some
 * dialogs are opened in a set order to check that one dialog's cancel still closes it after
 * another was shown.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ListAndStoreJobsTest extends AppTestBase {
    /** This install's gift list on the server holds two items before the app starts. */
    void giftListOnServer() {
        // Written before start() so the app uses "user-1" as its list id; commit() writes at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("WishListPref", 0).edit().putString("wishlistID", "user-1").commit();
        // Each row is an item id followed by the chosen value, in the shape the app itself sends.
        server.lists.put("user-1/giftlist", new ArrayList<>(Arrays.asList(new String[]{"1001", "2"}, new String[]{"3003", "1"})));
    }

    @Test
    public void giftListShowsTheServersRowsAndRemovesThem() {
        giftListOnServer();
        start();
        tap("Gift list");
        assertTrue(current() instanceof WishList);
        assertEquals(2, rows(R.id.WishListView));
        // Rows follow the server list's order.
        assertEquals("Garden chair", rowText(R.id.WishListView, 0, R.id.itemrowtext1));

        // An item of the list opens with its remove dialog.
        tapRow(R.id.WishListView, 0);
        assertTrue(current() instanceof ItemDetail);
        // Cancel closes the shopping list's add dialog, also after the remove dialog was shown.
        current().findViewById(R.id.itemdetailcart).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.wishaddCancel).performClick();
        // Gift on an item opened from the gift list asks to remove it. NEGATIVE keeps the row.
        current().findViewById(R.id.itemdetailgift).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        current().findViewById(R.id.itemdetailcart).performClick();
        android.app.Dialog add = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        add.findViewById(R.id.wishaddCancel).performClick();
        assertFalse(add.isShowing());
        current().findViewById(R.id.itemdetailgift).performClick();
        // Confirming removes the row on screen and on the server, and goes back to WishList.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current() instanceof WishList);
        assertEquals(1, rows(R.id.WishListView));
        assertEquals(1, server.lists.get("user-1/giftlist").size());

        // Cancel closes the sync dialog, also after the delete dialog was shown.
        current().findViewById(R.id.wishlistsynchimage).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.wishsynchCancel).performClick();
        current().findViewById(R.id.wishlistdeleteimage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        current().findViewById(R.id.wishlistsynchimage).performClick();
        android.app.Dialog synch = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        synch.findViewById(R.id.wishsynchCancel).performClick();
        assertFalse(synch.isShowing());

        current().findViewById(R.id.wishlistdeleteimage).performClick();
        // Confirming the delete empties the local list and the server's list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("The gift list is emptied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storeData.wishList.size());
        assertEquals(0, server.lists.get("user-1/giftlist").size());
    }

    @Test
    public void sendingTheGiftListChecksTheFieldsAndMailsItsShortLink() {
        giftListOnServer();
        start();
        tap("Gift list");
        current().findViewById(R.id.wishlistsendimage).performClick();
        assertTrue(current() instanceof WishListSend);
        current().findViewById(R.id.sendpublishwishlist).performClick();
        // The fields are checked one at a time: the missing name first, then the missing date.
        assertEquals("Du må fylle ut ditt navn", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) current().findViewById(R.id.wishheaderyourname)).setText("Kari");
        ((EditText) current().findViewById(R.id.wishheaderlistname)).setText("Birthday");
        current().findViewById(R.id.sendpublishwishlist).performClick();
        assertEquals("Du må fylle ut arrangementsdato", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        current().findViewById(R.id.wishheaderexpierydate).performClick();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        current().findViewById(R.id.sendpublishwishlist).performClick();
        settle();
        // Publishing stores the list header, with its listname, on the server under the list key.
        assertEquals("Birthday", server.listHeaders.get("user-1/giftlist").optString("listname"));
        Intent mail = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        String shortUrl = body.substring(body.indexOf("http://bit.ly/")).trim();
        // The short link leads to the list's page, which shows the list's items.
        assertTrue(get(shortUrl).contains("Garden chair"));
    }

    /** The nearest stores, the phone standing by the Storo store. */
    void nearestStoresAtStoro() {
        // Coordinates right by the Storo store.
        nearestStoresAt(59.945, 10.77);
    }

    void nearestStoresAt(double latitude, double longitude) {
        start();
        tap("Nearest stores");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // The position is simulated only after the stores screen has opened.
        shadowOf((LocationManager) current().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
    }

    @Test
    public void storesAreSortedByDistanceWithCountiesAndMap() {
        nearestStoresAtStoro();
        assertTrue(current() instanceof Stores);
        // At Storo, Storo is sorted first and Alna third.
        assertEquals("Storo", rowText(R.id.storesListView, 0, R.id.storerowname));
        assertEquals("Alna", rowText(R.id.storesListView, 2, R.id.storerowname));

        current().findViewById(R.id.storesshowmap).performClick();
        settle();
        MapView map = current().findViewById(R.id.mapall);
        int markers = 0;
        for (Object o : map.getOverlays())
            markers += ((ItemizedOverlay<?>) o).size();
        // Markers of all overlays add up to nine, written as 1 + 8. Overlay 1 is the stores
        // overlay used below.
        assertEquals(1 + 8, markers);
        // A store's marker opens its details; the flip goes back to the list.
        StoreItemizedOverlay stores = (StoreItemizedOverlay) map.getOverlays().get(1);
        // A tap at item 0's point opens a dialog, and its OK leads to StoreDetails.
        stores.onTap(stores.createItem(0).getPoint(), map);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current() instanceof StoreDetails);
        group.onBackPressed();
        // The map button, pressed again, flips back to the visible list.
        current().findViewById(R.id.storesshowmap).performClick();
        settle();
        assertEquals(android.view.View.VISIBLE, current().findViewById(R.id.storesListView).getVisibility());

        current().findViewById(R.id.storesallstores).performClick();
        // County rows show the name in capitals and the store count. Row 2 opens a county of three
        // stores.
        assertEquals("AKERSHUS (3)", rowText(R.id.storesListView, 0, R.id.countyrowname));
        tapRow(R.id.storesListView, 2);
        assertEquals(3, rows(R.id.storesListView));
        tapRow(R.id.storesListView, 0);
        assertTrue(current() instanceof StoreDetails);
    }

    @Test
    public void allStoresAddTheCompetitorsToTheOwnStores() {
        nearestStoresAt(59.741, 10.209);
        // Near Drammen there are eight own stores, Drammen first. "More" adds the competitor
        // Discount Drammen ahead of it, 8 + 1 = 9 rows.
        assertEquals("Drammen", rowText(R.id.storesListView, 0, R.id.storerowname));
        assertEquals(8, rows(R.id.storesListView));
        current().findViewById(R.id.storesmore).performClick();
        settle();
        assertEquals("Discount Drammen", rowText(R.id.storesListView, 0, R.id.storerowname));
        assertEquals("Drammen", rowText(R.id.storesListView, 1, R.id.storerowname));
        assertEquals(9, rows(R.id.storesListView));
    }

    @Test
    public void openingHoursComeFromTheWeekOrTheDaysOrTheNote() {
        start();
        // Stores load after start, so the flag is polled before allstoreList is read.
        waitFor(() -> storeData.storesLoaded);
        // Store 0 shows its week folded into "Man-Fre", store 2 lists each day, and store 6 shows
        // its note.
        assertEquals("Man-Fre: 09-20 L\u00f8r: 09-18 S\u00f8n: closed", storeData.allstoreList[0].getOpeningHours());
        assertEquals("Man: 09-21 Tir: 09-21 Ons: 09-21 Tor: 09-21 Fre: 09-21 L\u00f8r: 09-18 S\u00f8n: closed", storeData.allstoreList[2].getOpeningHours());
        assertEquals("Open every day 08-22", storeData.allstoreList[6].getOpeningHours());
        // The phone number comes after "Telefon : ".
        assertEquals("Telefon : 22 00 101", storeData.allstoreList[0].getPhone());
    }

    @Test
    public void withoutLocationTheCountyListIsShown() {
        start();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, a toast says so and the county list is shown in place of distances.
        shadowOf(lm).setLocationEnabled(false);
        tap("Nearest stores");
        assertTrue(ShadowToast.showedToast("Cannot find your position: no location service is on"));
        assertTrue(rowText(R.id.storesListView, 0, R.id.countyrowname).startsWith("AKERSHUS"));
    }

    @Test
    public void storeDetailsShowDistancesAndCallAndGuide() {
        nearestStoresAtStoro();
        tapRow(R.id.storesListView, 2);
        assertTrue(current() instanceof StoreDetails);
        android.app.Activity details = current();
        assertEquals("Alna", text(details, R.id.detbutikknavn));
        assertEquals("Man-Fre: 09-20 L\u00f8r: 09-18 S\u00f8n: closed", text(details, R.id.detbutikktider));
        // The drive distance shows "-" until it is known, so it is polled. The result is 5,2 km
        // with a decimal comma.
        waitFor(() -> !text(details, R.id.europris_textview_drivedistance).equals("-"));
        assertEquals("5,2 km", text(details, R.id.europris_textview_drivedistance));
        details.findViewById(R.id.storedetailcall).performClick();
        // The call intent carries the number as tel:, with its spaces kept.
        assertEquals("tel:22 00 102", shadowOf(group).getNextStartedActivity().getDataString());
        details.findViewById(R.id.storedetailnavigation).performClick();
        // Directions end with daddr set to Alna's coordinates.
        assertTrue(shadowOf(group).getNextStartedActivity().getDataString().endsWith("daddr=59.929,10.835"));
        assertEquals("Call the store", text(details, R.id.storedetailcalltext));
        assertEquals("Directions to the store", text(details, R.id.storedetailnavigertext));
    }

    @Test
    public void mapOverviewShowsThePicturesAsMarkers() {
        start();
        tap("Map of pictures");
        assertTrue(current() instanceof MapOverview);
        MapView map = current().findViewById(R.id.mapviewmap);
        // One marker per picture, three in the first overlay.
        assertEquals(3, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
    }
}
