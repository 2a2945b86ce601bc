/*
 * Covers the start page's menu dialogs, push notification handling, WebView back navigation and
 * the links on the page. menu clicks an option item on the top-level group and returns the dialog
 * it opened. lastService drains the services started through group and keeps the newest one. The
 * push tests send the registration broadcasts directly and read the results from the c2dmPref
 * preferences and server.tokens.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartPageJobsTest extends AppTestBase {
    Dialog menu(int item) {
        shadowOf(group).clickMenuItem(item);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void registerDialogConfirms() {
        start();
        Dialog dialog = menu(R.id.menuregister);
        dialog.findViewById(R.id.regOK).performClick();
        assertEquals("You are registered", ShadowToast.getTextOfLatestToast());
        // Cancel closes the register dialog, also after the settings dialog was shown.
        menu(R.id.menusettings).findViewById(R.id.SettingCancelButton).performClick();
        dialog = menu(R.id.menuregister);
        dialog.findViewById(R.id.regCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsTurnPushNotificationsOnAndOff() {
        start();
        Context app = RuntimeEnvironment.getApplication();
        Dialog dialog = menu(R.id.menusettings);
        CheckBox box = dialog.findViewById(R.id.SettingsNotificationsCheckBox);
        // Notifications start switched off, so the box opens unchecked.
        assertFalse(box.isChecked());
        box.setChecked(true);
        dialog.findViewById(R.id.SettingsOKButton).performClick();
        // Switching notifications on starts a REGISTER service intent aimed at the gsf package.
        Intent register = lastService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());

        // The push service answers with a registration.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        settle();
        // The token from the broadcast is stored under registrationKey and also reaches the
        // server.
        assertEquals("token-1", app.getSharedPreferences("c2dmPref", 0).getString("registrationKey", "None"));
        assertTrue(server.tokens.contains("token-1"));

        dialog = menu(R.id.menusettings);
        box = dialog.findViewById(R.id.SettingsNotificationsCheckBox);
        assertTrue(box.isChecked());
        box.setChecked(false);
        dialog.findViewById(R.id.SettingsOKButton).performClick();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastService().getAction());
        // The unregister answer carries the app's package name under "unregistered". After it, the
        // stored key reads "Unregistered" and the server no longer holds the token.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.dordevex.stores.europris"));
        settle();
        assertEquals("Unregistered", app.getSharedPreferences("c2dmPref", 0).getString("registrationKey", "None"));
        assertFalse(server.tokens.contains("token-1"));
    }

    @Test
    public void settingsLinkOpensTheSettingsDialog() {
        start();
        tap("Notification settings");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.SettingsNotificationsCheckBox));
    }

    @Test
    public void pushMessageIsShownAndLaunchClearsIt() {
        start();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Sale today"));
        // The receiver, and the notification it posts, run only when the main looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Sale today", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        // Launching the app again clears the posted notification.
        launch();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void moreLoadsMoreHtmlOnTheRootView() {
        start();
        tap("About us");
        shadowOf(group).clickMenuItem(R.id.menumore);
        // Choosing More from About us returns to the start page and loads more.html into its
        // WebView.
        assertSame(startPage, current());
        assertEquals(H + "more.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backReturnsToTheScreenBeneath() throws Exception {
        start();
        tap("About us");
        assertTrue(current() instanceof WebPage);
        assertEquals("About us", ((TextView) current().findViewById(R.id.eptoptitle)).getText().toString());
        assertEquals(H + "about.html", shadowOf((android.webkit.WebView) current().findViewById(R.id.webpagehtml)).getLastLoadedUrl());
        group.onBackPressed();
        assertSame(startPage, current());
        // Back removes the WebPage screen from group, so its WebView id can no longer be found.
        assertNull(group.findViewById(R.id.webpagehtml));

        // On a page below the start page, back goes back in the WebView; on the start page it ends the app.
        web.loadUrl(H + "more.html");
        // With a page other than the start page loaded, back stays inside the WebView instead of
        // finishing.
        finishLoad(web);
        group.onBackPressed();
        assertFalse(startPage.isFinishing());
        // The page gone back to is loaded again, a moment later and on the main thread.
        client(web).onPageFinished(web, H + "epstart.html");
        // The sleep gives any worker thread real time, yet the URL changes only after the main
        // looper is advanced 100 ms. The reload is therefore posted to the main thread with a
        // delay.
        Thread.sleep(300);
        assertEquals(H + "more.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(H + "epstart.html", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(H + "epstart.html");
        group.onBackPressed();
        // On the start page itself, back finishes the activity.
        assertTrue(startPage.isFinishing());
    }

    @Test
    public void linksOpenMailBrowserAndToasts() {
        start();
        tap("Mail us");
        // Each link starts an activity from startPage, and the test reads the next one off its
        // shadow.
        Intent mail = shadowOf(startPage).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        tap("Our videos");
        assertEquals("http://www.youtube.com/exampleshop", shadowOf(startPage).getNextStartedActivity().getDataString());
        tap("Coming soon");
        assertEquals("Not available yet", ShadowToast.getTextOfLatestToast());
        startPage.findViewById(R.id.facebook).performClick();
        assertEquals("http://www.facebook.com/exampleshop", shadowOf(startPage).getNextStartedActivity().getDataString());
        startPage.findViewById(R.id.wwwlink).performClick();
        assertEquals("http://www.shop.example", shadowOf(startPage).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedPageShowsTheNoConnectionPage() {
        start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The load error sends the view to the bundled
        // no-connection asset page.
        client(web).onReceivedError(web, -2, "host lookup", H + "missing.html");
        assertEquals("file:///android_asset/no_comm.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void sheetSearchListsTheItemInTheLink() {
        start();
        tap("Sheet search for drill");
        // The search term from the link reaches the next screen as the param2 extra.
        assertEquals("drill", current().getIntent().getStringExtra("param2"));
    }

    Intent lastService() {
        Intent last = null;
        // Each getNextStartedService call removes one intent, so the loop empties the queue and
        // returns the newest intent, or null if none was started.
        for (Intent next; (next = shadowOf(group).getNextStartedService()) != null;)
            last = next;
        return last;
    }

}
