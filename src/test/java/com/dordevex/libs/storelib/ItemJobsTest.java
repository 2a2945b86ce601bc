/*
 * Drives the item screens: lists, detail, the search forms, adding to the gift list, sharing, the
 * PDF, media, offers, coupons and barcode scanning. Each test starts the app, moves by start-page
 * links, and checks the activities, the rows and the page views and lists the server recorded.
 * searchItems and settle come from AppTestBase. The scan helper gives the current activity a
 * scanner result through onActivityResult.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ItemJobsTest extends AppTestBase {
    @Test
    public void itemListShowsTheGroupAndARowOpensTheItem() {
        start();
        tap("Garden furniture");
        assertTrue(current() instanceof ItemList);
        assertEquals("Garden furniture", text(current(), R.id.eptoptitle));
        // Three items are in the group; row 1 is the garden table, priced "899,-".
        assertEquals(3, rows(R.id.itemListView));
        assertEquals("Garden table", rowText(R.id.itemListView, 1, R.id.itemrowtext1));
        tapRow(R.id.itemListView, 1);
        assertTrue(current() instanceof ItemDetail);
        assertEquals("Garden table", text(current(), R.id.eptoptitle));
        assertEquals("899,-", text(current(), R.id.itemdetailprice));
        // The view is logged to the html server.
        waitFor(() -> server.pageViews.contains("/html/item.html?item=1002&itemtext=Garden table"));
        group.onBackPressed();
        assertTrue(current() instanceof ItemList);
    }

    @Test
    public void itemSearchBrowsesCategoriesAndGroupsAndSearchesText() {
        start();
        tap("Item search");
        // Four categories at the top. Row 1 opens two groups, the first "Pans", and that group
        // opens an ItemList of two.
        assertEquals(4, rows(R.id.itemSearchListView));
        tapRow(R.id.itemSearchListView, 1);
        assertEquals(2, rows(R.id.itemSearchListView));
        assertEquals("Pans", rowText(R.id.itemSearchListView, 0, R.id.itemgrouprowtext));
        tapRow(R.id.itemSearchListView, 0);
        assertTrue(current() instanceof ItemList);
        assertEquals(2, rows(R.id.itemListView));

        tap("Item search");
        EditText text = current().findViewById(R.id.itemSearchText);
        text.setText("pa");
        current().findViewById(R.id.itemSearchButton).performClick();
        // A two-letter term is refused with an alert asking for three characters.
        assertEquals("Type at least 3 characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        text.setText("zzzz");
        current().findViewById(R.id.itemSearchButton).performClick();
        settle();
        assertTrue(current() instanceof ItemList);
        // A search with no hits still opens ItemList, which shows the no-records text in its
        // header.
        assertEquals("No records found", text(current(), R.id.tilbudHeader));
        // An '&' in the text is part of the search.
        searchItems("b&w");
        assertEquals(1, rows(R.id.itemListView));
        // "b&w" matches only the picture frame.
        assertEquals("Picture frame", rowText(R.id.itemListView, 0, R.id.itemrowtext1));

        // An item whose campaign has ended shows as a plain item.
        searchItems("toaster");
        tapRow(R.id.itemListView, 0);
        // The toaster is the first hit. Its hidden normal-price view is how the plain-item look is
        // checked.
        assertEquals(android.view.View.GONE, current().findViewById(R.id.itemdetailnormalprice).getVisibility());
    }

    @Test
    public void filteredSearchListsTheItemsOfTheChosenFilter() {
        start();
        tap("Filtered search");
        // The first filter holds five entries once the screen is open.
        assertEquals(5, storeData.filter1.length);
        current().findViewById(R.id.filterButton01).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the picker is "Kitchen". The button then shows the chosen text, and the search
        // lists five items.
        shadowOf(pick).clickOnItem(2);
        assertEquals("Kitchen", text(current(), R.id.filterButton01));
        current().findViewById(R.id.filterSearchButton).performClick();
        settle();
        assertTrue(current() instanceof ItemList);
        assertEquals(5, rows(R.id.itemListView));
    }

    @Test
    public void masterSearchGroupsHitsByTypeAndOpensThem() {
        start();
        tap("Search everything");
        // The link opens with results for "garden": two rows in the list and three hits in the
        // teaser.
        assertEquals(2, rows(R.id.masterSearchListView));
        assertEquals("Your search for 'garden' gave 3 hits", text(current(), R.id.masterSearchResultTeaser));
        tapRow(R.id.masterSearchListView, 0);
        // Four rows after tapping the first group. Row 1 opens ItemDetail for the garden chair.
        assertEquals(4, rows(R.id.masterSearchListView));
        tapRow(R.id.masterSearchListView, 1);
        assertTrue(current() instanceof ItemDetail);
        assertEquals("Garden chair", storeData.currentItem.getItemText1());

        tap("Search everything");
        ((EditText) current().findViewById(R.id.masterSearchText)).setText("b&w");
        current().findViewById(R.id.masterSearchButton).performClick();
        settle();
        // The term comes back with its '&' kept, and gives one hit.
        assertEquals("Your search for 'b&w' gave 1 hits", text(current(), R.id.masterSearchResultTeaser));
    }

    @Test
    public void itemListAsksAgainForAReplyThatCameWhileItWasStopped() {
        start();
        tap("Item search");
        ((EditText) current().findViewById(R.id.itemSearchText)).setText("coffee");
        // The user leaves the app before the server answers, then comes back.
        synchronized (server) {
            // Stop is dispatched inside the block, before the reply to the click comes in. After
            // resume and settle(), ItemList must show the single coffee result.
            current().findViewById(R.id.itemSearchButton).performClick();
            group.getLocalActivityManager().dispatchStop();
        }
        settle();
        group.getLocalActivityManager().dispatchResume();
        settle();
        assertTrue(current() instanceof ItemList);
        assertEquals(1, rows(R.id.itemListView));
    }

    @Test
    public void itemDetailAddsToTheGiftListAndSharesTheItem() throws Exception {
        start();
        tap("Garden furniture");
        tapRow(R.id.itemListView, 1);
        current().findViewById(R.id.itemdetailgift).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) add.findViewById(R.id.wishaddwished2)).setSelection(1);
        add.findViewById(R.id.wishaddOK).performClick();
        settle();
        assertEquals("Added to the gift list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, storeData.wishList.size());
        // The gift list lives on the server under the install's wishUserID plus "/giftlist". Each
        // entry is an array of the item id, then the chosen value.
        assertEquals("1002", server.lists.get(storeData.wishUserID + "/giftlist").get(0)[0]);
        assertEquals("2", server.lists.get(storeData.wishUserID + "/giftlist").get(0)[1]);

        // Adding goes back to the item list, so row 1 is tapped again.
        tapRow(R.id.itemListView, 1);
        current().findViewById(R.id.itemdetailtip).performClick();
        // Sharing starts a chooser from the group; the send intent itself is its EXTRA_INTENT.
        Intent chooser = shadowOf(group).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        android.net.Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached stream must open through the content resolver and decode as a bitmap.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(current().getContentResolver().openInputStream(picture)));
    }

    @Test
    public void itemDetailDownloadsAndShowsThePdf() {
        start();
        tap("Garden furniture");
        tapRow(R.id.itemListView, 1);
        current().findViewById(R.id.itemdetailpdflink).performClick();
        settle();
        // The viewer intent is read from the application's shadow, not the group's.
        Intent view = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // A non-empty file at the intent's path shows the PDF was written to disk before it was
        // opened.
        assertTrue(new java.io.File(view.getData().getPath()).length() > 0);
    }

    @Test
    public void itemDetailPlaysTheMediaAndOpensTheExternalLink() {
        start();
        searchItems("coffee");
        tapRow(R.id.itemListView, 0);
        android.webkit.WebView link = current().findViewById(R.id.itemdetailexternallink);
        assertEquals(android.view.View.VISIBLE, link.getVisibility());
        shadowOf(link).getWebViewClient().shouldOverrideUrlLoading(link, "www.shop.example/coffee");
        assertEquals("http://www.shop.example/coffee", shadowOf(group).getNextStartedActivity().getDataString());
        shadowOf(link).getWebViewClient().shouldOverrideUrlLoading(link, "https://www.shop.example/coffee");
        assertEquals("https://www.shop.example/coffee", shadowOf(group).getNextStartedActivity().getDataString());
        current().findViewById(R.id.itemdetailmedialink).performClick();
        assertTrue(current() instanceof StreamingMp3Player);
        // The player gets the item's media value in the "media" extra.
        assertEquals("singel", current().getIntent().getStringExtra("media"));
    }

    @Test
    public void offersShowTheRunningCampaignsAndOpenTheirItems() {
        start();
        tap("Offers");
        assertEquals(2, rows(R.id.offerListView));
        assertEquals("Summer sale", rowText(R.id.offerListView, 0, R.id.offergrouprowname));
        // The end date is shown after the label "Siste dag : " in day.month.year order.
        assertEquals("Siste dag : 31.12.2099", rowText(R.id.offerListView, 0, R.id.offergroupenddate));
        tapRow(R.id.offerListView, 1);
        assertTrue(current() instanceof ItemList);
        assertEquals(2, rows(R.id.itemListView));
    }

    @Test
    public void couponsShowAsAGalleryWithDots() {
        start();
        tap("Coupons");
        android.widget.Gallery gallery = current().findViewById(R.id.epcouponGallery);
        assertEquals(3, gallery.getAdapter().getCount());
        // One dot per coupon, three of each.
        assertEquals(3, ((android.view.ViewGroup) current().findViewById(R.id.coupondots)).getChildCount());
    }

    @Test
    public void productScanOpensTheScannedItemOrSaysNotFound() {
        start();
        // The Barcode Scanner app is installed.
        android.content.ComponentName scanner = new android.content.ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(startPage.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(startPage.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        tap("Scan a product");
        // This code is known to the server as the flower pot.
        scan("7038010009457");
        assertTrue(current() instanceof ItemDetail);
        assertEquals("Flower pot", storeData.currentItem.getItemText1());

        tap("Scan a product");
        // An unknown code gives a toast instead of a detail.
        scan("1234");
        assertEquals("The item was not found", ShadowToast.getTextOfLatestToast());
    }

    /** The Barcode Scanner app answers with a code. */
    void scan(String code) {
        android.app.Activity scan = current();
        // onActivityResult is protected, so it is called by reflection. The code travels in the
        // SCAN_RESULT extra with RESULT_OK.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(scan, "onActivityResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0x0000c0de),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.app.Activity.RESULT_OK),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("SCAN_RESULT", code)));
        settle();
    }
}
