package com.dordevex.libs.storelib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.dordevex.standin.StoreServer;
import com.dordevex.stores.europris.main;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone around the app: the launcher, the WebView's page loads and link taps, and the
 * waits for the app's worker threads. The stand-in server answers every fetch.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The start page and its links are read from here.
     */
    static final String H = "http://www.storeserver.example/html/";
    protected StoreServer server;
    protected StoreData storeData;
    protected ViewsGroup group;
    protected StartPage startPage;
    protected WebView web;

    @Before
    public void setUpHost() throws Exception {
        server = StoreServer.start();
        server.reset();
        // Each test starts the app afresh, as after a new install.
        ReflectionHelpers.setStaticField(CommServices.class, "singletonObject", null);
        // Both are cleared before StoreData is rebuilt, so the new StoreData takes the new
        // CommServices.
        ReflectionHelpers.setStaticField(StoreData.class, "singletonObject", null);
        storeData = StoreData.getSingletonObject();
        // LocalActivityManager's SDK-sandbox check reads a system context that this host lacks.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // This is set before launch builds any activity that uses LocalActivityManager.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** The launcher starts main, main starts ViewsGroup, which shows StartPage. */
    protected void launch() {
        main launcher = Robolectric.buildActivity(main.class).setup().get();
        // main only hands on the intent it starts; ViewsGroup is built from that intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        group = Robolectric.buildActivity(ViewsGroup.class, next).setup().get();
        // "StartPage" is the id under which ViewsGroup runs the start page.
        startPage = (StartPage) group.getLocalActivityManager().getActivity("StartPage");
        web = startPage.findViewById(R.id.WebView01);
    }

    /** The app as a user finds it: started, registered, with the start page shown. */
    protected void start() {
        launch();
        // The test WebView does not finish loads by itself, so each load is finished by calling
        // the client.
        finishLoad(web);
        settle();
        // The start page is loaded again with the parameters that register the user.
        web.loadUrl(H + "epstart.html?specialaction=4f536bcdeed27&skole=1&email=kari@shop.example");
        finishLoad(web);
        settle();
    }

    /** The WebView has loaded the last URL it was given. */
    protected void finishLoad(WebView view) {
        client(view).onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    protected WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** The item search of the start page, run for this text. */
    protected void searchItems(String text) {
        tap("Item search");
        ((android.widget.EditText) current().findViewById(R.id.itemSearchText)).setText(text);
        current().findViewById(R.id.itemSearchButton).performClick();
        settle();
    }

    /** A tap on the start page's link with this text. */
    protected boolean tap(String text) {
        // The link is read from the served page each time, so taps follow the page's own hrefs.
        String href = link(get(H + "epstart.html"), text);
        boolean handled = client(web).shouldOverrideUrlLoading(web, href);
        settle();
        return handled;
    }

    static String link(String page, String text) {
        // Only links written exactly as <a href="...">text</a> match, and the first one wins.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(page);
        if (!m.find())
            throw new AssertionError("no link " + text);
        // & is written as &amp; in attributes. Unescaping it gives the URL the WebView would hand
        // over.
        return m.group(1).replace("&amp;", "&");
    }

    static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The screen ViewsGroup shows now. */
    protected android.app.Activity current() {
        // ViewsGroup's content holds one screen's window. The first child of that window's content
        // belongs to the screen's activity.
        android.view.View decor = ((android.view.ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
        return (android.app.Activity) ((android.view.ViewGroup) decor.findViewById(android.R.id.content)).getChildAt(0).getContext();
    }

    /** A tap on row n of the list with this id on the current screen. */
    protected void tapRow(int listId, int n) {
        android.widget.ListView list = current().findViewById(listId);
        // The click goes to a freshly built row view, so only listeners the adapter set on the row
        // run.
        list.getAdapter().getView(n, null, list).performClick();
        settle();
    }

    protected int rows(int listId) {
        android.widget.ListView list = current().findViewById(listId);
        // A list with no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    protected String text(android.app.Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    protected String rowText(int listId, int n, int textId) {
        android.widget.ListView list = current().findViewById(listId);
        return ((android.widget.TextView) list.getAdapter().getView(n, null, list).findViewById(textId)).getText().toString();
    }

    /** Waits for the app's worker threads and runs what they posted to the main thread. */
    protected void settle() {
        // The app's threads are unnamed, so Java names them "Thread-" plus a number. Other
        // threads, such as timers, are not waited for.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("Thread-")));
    }

    protected void waitFor(BooleanSupplier done) {
        // After 15 seconds the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // What the main thread runs now may start more work.
                shadowOf(Looper.getMainLooper()).idle();
                if (done.getAsBoolean())
                    return;
            }
            try {
                // The short sleep lets the worker threads run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
