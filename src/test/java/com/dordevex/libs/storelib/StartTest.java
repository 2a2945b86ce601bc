/*
 * Launches the app and follows the start page from the preload page, through the register page, to
 * the start page proper. Along the way it checks the store data loaded and the switch from the
 * LLwrapper2 layout to LLwrapper.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launchShowsStartPageInsideViewsGroupAndLoadsTheStoreData() {
        launch();
        // The static ViewsGroup.group must point at the group that was just launched.
        assertSame(group, ViewsGroup.group);
        assertSame(startPage, current());
        assertEquals(View.VISIBLE, startPage.findViewById(R.id.LLwrapper2).getVisibility());
        // The preload page is loaded first, while LLwrapper2 is the visible layout.
        assertEquals(H + "preload.html?action=preload", shadowOf(web).getLastLoadedUrl());

        finishLoad(web);
        settle();
        // Not registered yet: the register page comes first.
        assertEquals(H + "epregister.html", shadowOf(web).getLastLoadedUrl());
        // Coupons are in place right after the preload. Stores and the lists after them are
        // checked only once storesLoaded turns true, because they finish loading separately.
        assertEquals(3, storeData.couponList.length);
        assertTrue(storeData.couponList[0].getCoupon() != null);
        waitFor(() -> storeData.storesLoaded);
        assertEquals(12, storeData.allstoreList.length);
        assertEquals(4, storeData.categories.length);
        assertEquals(8, storeData.itemGroups.length);
        assertEquals(0, storeData.wishList.size());

        // Loading the start page with an email parameter stores it as userID in UserPref.
        web.loadUrl(H + "epstart.html?specialaction=4f536bcdeed27&skole=1&email=kari@shop.example");
        finishLoad(web);
        assertEquals("kari@shop.example", startPage.getSharedPreferences("UserPref", 0).getString("userID", "None"));
        // The same load swaps the visible layout from LLwrapper2 to LLwrapper.
        assertEquals(View.VISIBLE, startPage.findViewById(R.id.LLwrapper).getVisibility());
        assertEquals(View.GONE, startPage.findViewById(R.id.LLwrapper2).getVisibility());
    }
}
