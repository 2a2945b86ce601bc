/*
 * Drives the gallery and picture screens. Each test starts the app, taps a start-page link, and
 * checks the image activity, its adapters and what the test server recorded. Clicks that send to
 * the server run inside synchronized (server), then settle() lets the result land. The comments
 * helper takes the comment list from the CommentView that ImageDetail holds as the first child of
 * its comments container.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageJobsTest extends AppTestBase {
    @Test
    public void galleryShowsTheSlidesAndASlideOpensItsItem() {
        start();
        tap("Gallery");
        assertTrue(current() instanceof ImageGallery);
        android.widget.Gallery gallery = current().findViewById(R.id.imageGallery);
        // Three slides; the caption of the first is "Garden table".
        assertEquals(3, gallery.getAdapter().getCount());
        assertEquals("Garden table", text(current(), R.id.imagegallerytext1));
        // The item is looked up off the main thread, which goes on while the server works.
        synchronized (server) {
            // Position 1 is the second slide, whose item is the coffee maker. The view argument is
            // passed as null.
            gallery.performItemClick(null, 1, 1);
        }
        settle();
        assertTrue(current() instanceof ItemDetail);
        assertEquals("Coffee maker", storeData.currentItem.getItemText1());

        // A gallery without slides says so.
        client(web).shouldOverrideUrlLoading(web, link(get(H + "epstart.html"), "Gallery").replace("galleryid=1", "galleryid=9"));
        settle();
        assertEquals("No records found", ShadowToast.getTextOfLatestToast());
        // Once the empty answer has come, the latest dialog must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the comment ListView. Its adapter stays null until a comment exists, as checked
     * below.
     */
    ListView comments(android.app.Activity detail) {
        CommentView view = (CommentView) ((ViewGroup) detail.findViewById(R.id.imagedetailcomments)).getChildAt(0);
        return view.commentLV;
    }

    @Test
    public void gridOpensAPictureToLikeReportAndComment() {
        start();
        tap("Pictures");
        assertTrue(current() instanceof ImageGridView);
        GridView grid = current().findViewById(R.id.imageGridView1);
        assertEquals(3, grid.getAdapter().getCount());
        // Newest first, with its thumbnail.
        android.view.View cell = grid.getAdapter().getView(0, null, grid);
        // A drawable on the first cell shows that its thumbnail is already loaded.
        assertNotNull(((android.widget.ImageView) cell.findViewById(R.id.extendedimageImage2)).getDrawable());
        // The thumbnail is kept in the disk cache.
        java.io.File cache = new java.io.File(System.getenv("EXTERNAL_STORAGE"), "storeapp1_thumbs");
        // Exactly one cached file name may contain photo3; a second copy fails the test.
        assertEquals(1, cache.list((dir, name) -> name.contains("photo3")).length);
        cell.performClick();
        settle();
        android.app.Activity detail = current();
        assertTrue(detail instanceof ImageDetail);
        assertEquals("Drammen", text(detail, R.id.imagedetailplace));
        // The picture's markup reaches the WebView whole: loadData reads a '#' as the URL's end.
        assertFalse(shadowOf((android.webkit.WebView) detail.findViewById(R.id.imagedetailimage)).getLastLoadData().data.contains("#"));
        detail.findViewById(R.id.imagedetaillikeillustration).performClick();
        settle();
        assertEquals("1 like this", text(detail, R.id.imagedetaillikes));
        // Likes are counted under the type and the picture's full URL.
        assertEquals(1, (int) server.likes.get("images/http://www.storeserver.example/images/photo3.png"));
        detail.findViewById(R.id.imagedetailreport).performClick();
        // Reports and comments are sent off the main thread, which goes on while the server works.
        long clicked = System.currentTimeMillis();
        synchronized (server) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The main looper is idled while the block still runs. The time check below bounds the
            // click and the UI work at five seconds without the server's reply.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(System.currentTimeMillis() - clicked < 5000);
        settle();
        assertEquals(1, (int) server.reports.get("images/http://www.storeserver.example/images/photo3.png"));

        // No comments yet; one is added after the checks.
        assertEquals(null, comments(detail).getAdapter());
        ((android.view.View) ((ViewGroup) detail.findViewById(R.id.imagedetailcomments)).getChildAt(0).findViewById(R.id.commentbuttontext).getParent()).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.commentaddName)).setText("Ola");
        ((EditText) add.findViewById(R.id.commentaddComment)).setText("Nice");
        add.findViewById(R.id.commentaddOK).performClick();
        // "Nice" has four characters, under the ten needed.
        assertEquals("Description must be at least 10 characters", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.commentaddComment)).setText("What a river!");
        synchronized (server) {
            add.findViewById(R.id.commentaddOK).performClick();
        }
        settle();
        ListView list = comments(detail);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("What a river!", ((android.widget.TextView) row.findViewById(R.id.commentrowtext)).getText().toString());
        row.findViewById(R.id.commentrowlike).performClick();
        // Polled, and each poll reads through the adapter that comments(detail) returns at that
        // moment, not a kept one.
        waitFor(() -> ((android.widget.TextView) comments(detail).getAdapter().getView(0, null, list).findViewById(R.id.commentrowlikes))
                .getText().toString().equals("1 like this"));

        // Back from the detail returns to the grid within the same group.
        group.onBackPressed();
        assertTrue(current() instanceof ImageGridView);
    }
}
