/*
 * Tests the monitor screen: choosing places and subtypes in the dialogs it opens on a first visit,
 * the preferences and page URL that follow from those choices, and notification subscriptions held
 * on the server object. choose and openNotifications wrap the dialog clicks. Subscription changes
 * are read back from the notifications array in server.data, which is checked both after rows are
 * switched on and after one is switched off.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MonitorJobTest extends AppTestBase {
    /** The chosen items of a multi-choice dialog, then OK. */
    void choose(AlertDialog dialog, int... items) {
        // Each index is clicked once, so passing an index twice would untick it again in a
        // multi-choice list.
        for (int i : items)
            shadowOf(dialog).clickOnItem(i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    ListView openNotifications() {
        current().findViewById(R.id.monitorWarning).performClick();
        settle();
        // The list belongs to the dialog just shown, so it is looked up there and not in the
        // activity.
        return ShadowDialog.getLatestDialog().findViewById(R.id.monitorwarningListView);
    }

    @Test
    public void placesAndTypesAreChosenAndNotificationsSubscribed() throws Exception {
        start();
        // A push registration is delivered first, so the app holds a token before any subscription
        // is made.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-m"));
        settle();
        tap("Pollen monitor");
        Monitor monitor = (Monitor) current();
        assertEquals("Pollen", text(monitor, R.id.eptoptitle));
        // First time: the place and type dialogs open at once.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The two most recently shown dialogs are the place and type pickers, in that order.
        // Types, the last one shown, is answered first.
        AlertDialog places = (AlertDialog) shown.get(shown.size() - 2), types = (AlertDialog) shown.get(shown.size() - 1);
        choose(types, 0, 1);
        choose(places, 0);
        assertEquals("Oslo", monitor.getSharedPreferences("MonitorPlacePref_pollen", 0).getString("pollen", "None"));
        // Types 0 and 1 (Birch, Grass) are joined by a comma, which the URL carries encoded as
        // %2C.
        assertTrue(shadowOf((WebView) monitor.findViewById(R.id.monitorwebview)).getLastLoadedUrl().endsWith("place=Oslo&time=Today&subtype=Birch%2CGrass"));

        // A row for each chosen place and type, none subscribed yet.
        ListView rows = openNotifications();
        // One place times two types gives two rows.
        assertEquals(2, rows.getAdapter().getCount());
        View birch = rows.getAdapter().getView(0, null, rows), grass = rows.getAdapter().getView(1, null, rows);
        ((ToggleButton) birch.findViewById(R.id.monitorwarningtoggle)).setChecked(true);
        ((SeekBar) grass.findViewById(R.id.monitorwarningrowseekBar1)).setProgress(1);
        ((ToggleButton) grass.findViewById(R.id.monitorwarningtoggle)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.monitorwarningOK).performClick();
        JSONArray held = server.data.getJSONArray("notifications");
        // Both rows that were switched on are sent, Birch at index 0 and Grass at index 1.
        assertEquals(2, held.length());
        assertEquals("Grass", held.getJSONObject(1).getString("subtype"));
        // The Grass row's seek progress of 1 arrives as limit "2", one above the bar's position.
        assertEquals("2", held.getJSONObject(1).getString("limit"));

        // The server's subscriptions come back switched on; one switched off is removed.
        rows = openNotifications();
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertTrue(((ToggleButton) first.findViewById(R.id.monitorwarningtoggle)).isChecked());
        // Showing a subscribed row changes nothing, so OK sends nothing for it.
        assertFalse(monitor.monitorNotifications.get(0).isChanged());
        ((ToggleButton) first.findViewById(R.id.monitorwarningtoggle)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.monitorwarningOK).performClick();
        // held is the same array object read earlier, and it now shows the removal: only Grass is
        // left.
        assertEquals(1, held.length());
        assertEquals("Grass", held.getJSONObject(0).getString("subtype"));
    }

    @Test
    public void aSingleTypeIsSavedAndSwitchedOffIconsAreHidden() {
        start();
        tap("UV monitor");
        Monitor monitor = (Monitor) current();
        // The UV monitor hides the subtype and warning icons but keeps the region icon, and it
        // stores its single type, "UV index", in the subtype preference.
        assertEquals(View.GONE, monitor.findViewById(R.id.monitorSubtype).getVisibility());
        assertEquals(View.GONE, monitor.findViewById(R.id.monitorWarning).getVisibility());
        assertEquals(View.VISIBLE, monitor.findViewById(R.id.monitorRegion).getVisibility());
        assertEquals("UV index", monitor.getSharedPreferences("MonitorSubtypePref_uv", 0).getString("uv", "None"));
    }
}
