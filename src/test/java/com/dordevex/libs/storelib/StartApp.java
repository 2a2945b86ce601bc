/*
 * Starts the app, waits until storeData reports the stores loaded, and then prints what the start
 * screen loaded and shows, with the size of each data list, instead of asserting on them.
 */
package com.dordevex.libs.storelib;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** The README's start: the app started as the phone would, and what its start screen shows. */
public class StartApp extends AppTestBase {
    @Test
    public void run() {
        start();
        // The store lists fill in asynchronously, so the counts are printed only once storesLoaded
        // is true.
        waitFor(() -> storeData.storesLoaded);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = get(url);
        System.out.println("Start page: " + url);
        // 7 is the length of "<title>". The page must contain both tags, or substring throws.
        System.out.println("Title: " + page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
        System.out.println("Shown: " + (startPage.findViewById(R.id.LLwrapper).getVisibility() == View.VISIBLE ? "start screen" : "splash"));
        // Splitting on the tag gives one more piece than there are matches: "a<a href=x<a href=y"
        // splits into three pieces, counted as two links.
        System.out.println("Links: " + (page.split("<a href=").length - 1));
        System.out.println("Coupons: " + storeData.couponList.length);
        System.out.println("Stores: " + storeData.allstoreList.length);
        System.out.println("Categories: " + storeData.categories.length);
        System.out.println("Item groups: " + storeData.itemGroups.length);
        System.out.println("Shopping list rows: " + storeData.shoppingList.size());
        System.out.println("Gift list rows: " + storeData.wishList.size());
    }
}
