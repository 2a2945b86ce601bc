/*
 * Drives the picture upload, media player, tab container and in-app camera screens under
 * Robolectric, playing each outside party the screens talk to. Camera and gallery apps are played
 * by taking the request from shadowOf(group), writing a JPEG with writePhoto where the request
 * points, and handing a result back through onActivityResult. The gallery's content URI is
 * answered by MediaStoreProvider, whose static path the test sets before the result arrives.
 * Playback works only for a source first registered with ShadowMediaPlayer. Results are read back
 * through storeData, the server object and the latest toast.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MediaJobsTest extends AppTestBase {
    @Test
    public void pictureTakenWithTheCameraIsUploadedAndListed() throws Exception {
        start();
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Karl Johans gate 1");
        address.setAddressLine(1, "Oslo");
        // The address is queued in GeocoderShadow before the picture screen opens. The assertion
        // below expects its two lines joined by a comma with no space.
        GeocoderShadow.addresses.add(address);
        tap("Upload a picture");
        PictureDetail detail = (PictureDetail) current();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        // Feeding a GPS fix through the LocationManager shadow is what leads to the reverse
        // lookup, and the place field is read only after settle().
        shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        assertEquals("Karl Johans gate 1,Oslo", text(detail, R.id.picturedetailplace));

        detail.findViewById(R.id.picturedetailuploadpic).performClick();
        // Uploading before any picture is taken or picked is refused with a toast.
        assertEquals("No picture selected", ShadowToast.getTextOfLatestToast());
        // The camera app is left without a picture.
        detail.findViewById(R.id.picturedetailtakepic).performClick();
        // A cancelled camera result with a null intent must still leave the screen without a
        // picture, so the next upload attempt gives the same toast.
        detail.onActivityResult(shadowOf(group).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        detail.findViewById(R.id.picturedetailuploadpic).performClick();
        assertEquals("No picture selected", ShadowToast.getTextOfLatestToast());

        // The camera app takes the picture.
        detail.findViewById(R.id.picturedetailtakepic).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent names its output file in EXTRA_OUTPUT, and a real JPEG is written
        // there. The OK result below carries a null intent, so the picture can only come from that
        // file.
        android.net.Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(output.getPath());
        detail.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);

        ((EditText) detail.findViewById(R.id.picturedetailname)).setText("Kari");
        ((EditText) detail.findViewById(R.id.picturedetailheader)).setText("Sunny day by the fjord");
        ((EditText) detail.findViewById(R.id.picturedetailemail)).setText("kari@SHOP.example");
        // The same address with an upper-case domain is rejected and the lower-case one accepted,
        // so the address check is case-sensitive.
        detail.findViewById(R.id.picturedetailuploadpic).performClick();
        assertEquals("The e-mail address is not valid", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.picturedetailemail)).setText("kari@shop.example");
        detail.findViewById(R.id.picturedetailuploadpic).performClick();
        settle();
        assertEquals("The picture is uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof StartPage);
        // The server keys uploads by path, and the expected key ends in
        // storeData.currentPhotoFile, the name the screen gave the photo.
        assertTrue(server.uploads.containsKey("/images/europris/" + storeData.currentPhotoFile));

        tap("Pictures");
        GridView grid = current().findViewById(R.id.imageGridView1);
        // The grid is expected to hold 4 entries, with the header typed above showing in cell 0.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Sunny day by the fjord", ((android.widget.TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.extendedimageText1)).getText().toString());
    }

    @Test
    public void mediaPlayerPlaysRandomItemsAndGoesForward() {
        // Registers the stream URL with a 1045 ms duration and no preparation delay. Without this
        // entry ShadowMediaPlayer knows nothing about the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.storeserver.example/files/silence.mp3"), new ShadowMediaPlayer.MediaInfo(1045, 0));
        start();
        tap("Media");
        assertTrue(current() instanceof StreamingMp3Player);
        // Kept as a local so the pause and play checks act on the player the screen started.
        MediaPlayer player = storeData.mediaPlayer;
        assertTrue(player.isPlaying());
        // The first item's text is kept so the Forward check can show that the item changed.
        String first = text(current(), R.id.itemrowtext1);
        // Half way through, the button pauses and plays on.
        ((android.widget.SeekBar) current().findViewById(R.id.SeekBarTestPlay)).setProgress(50);
        current().findViewById(R.id.ButtonPlayPause).performClick();
        // Each click on the same button toggles this player between paused and playing.
        assertEquals(false, player.isPlaying());
        current().findViewById(R.id.ButtonPlayPause).performClick();
        assertTrue(player.isPlaying());

        current().findViewById(R.id.ButtonForward).performClick();
        settle();
        assertNotEquals(first, text(current(), R.id.itemrowtext1));
        assertTrue(storeData.mediaPlayer.isPlaying());

        // The item row opens the item and the music plays on.
        current().findViewById(R.id.includeitemrow).performClick();
        assertTrue(current() instanceof ItemDetail);
        group.onBackPressed();
        // Backing out of the item detail keeps playback going. Backing out of the player screen as
        // well stops it.
        assertTrue(storeData.mediaPlayer.isPlaying());
        group.onBackPressed();
        assertEquals(false, storeData.mediaPlayer.isPlaying());
        // The player screen opened anew lets the old player go.
        MediaPlayer last = storeData.mediaPlayer;
        tap("Media");
        // END is the state a MediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void tabsRunTheirScreensAndForwardTheCameraResult() throws Exception {
        start();
        tap("Pictures in tabs");
        TabContainer tabs = (TabContainer) current();
        android.widget.TabHost host = tabs.findViewById(android.R.id.tabhost);
        // Tab tags are the strings "0" to "2". Each tab's indicator view holds its title in
        // R.id.tabsText, in the order Pictures, Map, New picture.
        for (int i = 0; i < 3; i++)
            assertEquals(new String[]{"Pictures", "Map", "New picture"}[i], ((android.widget.TextView) shadowOf(shadowOf(host).getSpecByTag("" + i)).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString());
        assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof ImageGridView);
        // onTabChanged is called directly with a tab tag to swap the screen the local activity
        // manager runs.
        tabs.onTabChanged("1");
        assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof MapOverview);
        tabs.onTabChanged("2");
        PictureDetail detail = (PictureDetail) tabs.getLocalActivityManager().getCurrentActivity();
        detail.findViewById(R.id.picturedetailtakepic).performClick();
        // The camera request is read from group, not from the tab container or the picture screen,
        // so it is started through the top-level activity.
        ShadowActivity.IntentForResult capture = shadowOf(group).getNextStartedActivityForResult();
        android.net.Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(output.getPath());
        // The camera's answer comes to the tab container, which hands it to the picture screen.
        tabs.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // A BitmapDrawable in the preview shows that the photo reached the picture screen by way
        // of the container.
        assertTrue(((android.widget.ImageView) detail.findViewById(R.id.picturedetailnewimage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /**
     * Writes a 64×48 ARGB_8888 bitmap as a JPEG at quality 90, giving the screens a real image to
     * decode. Try-with-resources closes the file. A path whose directory is missing makes the
     * stream constructor throw FileNotFoundException.
     */
    static void writePhoto(String path) throws java.io.IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The phone's media store, which the gallery app's answer points into. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Shared between the test and the provider. It must be set before the content URI is
         * resolved, because query returns it unchanged.
         */
        static String path;

        /**
         * Returning true reports that the provider loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, selection and sort order and returns a single row holding path.
         * MatrixCursor needs the row length to match the projection, so callers must ask for
         * exactly one column.
         */
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Every URI is reported as a JPEG image, whatever it names.
         */
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns no URI, and delete and update report zero rows.
         */
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryPicturePicksTheFileForTheUpload() throws Exception {
        start();
        tap("Upload a picture");
        PictureDetail detail = (PictureDetail) current();
        detail.findViewById(R.id.picturedetailgallerypic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        // The gallery request wraps the GET_CONTENT intent in EXTRA_INTENT, so the action is
        // checked on the inner intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        MediaStoreProvider.path = new java.io.File(detail.getCacheDir(), "beach.jpg").getPath();
        writePhoto(MediaStoreProvider.path);
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        detail.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
        // The screen takes the file path from the provider's cursor and names the upload with a
        // Picture_ prefix.
        assertEquals(MediaStoreProvider.path, storeData.currentPhotoPath);
        assertTrue(storeData.currentPhotoFile.startsWith("Picture_"));
        assertTrue(((android.widget.ImageView) detail.findViewById(R.id.picturedetailnewimage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The phone has found no position yet; the picture goes up all the same.
        ((EditText) detail.findViewById(R.id.picturedetailname)).setText("Kari");
        ((EditText) detail.findViewById(R.id.picturedetailheader)).setText("Evening on the beach");
        ((EditText) detail.findViewById(R.id.picturedetailplace)).setText("Hvaler");
        ((EditText) detail.findViewById(R.id.picturedetailemail)).setText("kari@shop.example");
        detail.findViewById(R.id.picturedetailuploadpic).performClick();
        settle();
        assertEquals("The picture is uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaThatCannotBePlayedIsReported() {
        // The phone's player refuses to start what it could not prepare.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // Setting the stream URL as a data source now throws an IOException, so the player is
        // never prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.storeserver.example/files/silence.mp3"), new java.io.IOException("unreachable"));
        start();
        searchItems("coffee");
        tapRow(R.id.itemListView, 0);
        current().findViewById(R.id.itemdetailmedialink).performClick();
        settle();
        assertEquals("The media could not be played", ShadowToast.getTextOfLatestToast());
        // The latest dialog is no longer showing, so the failure closes it as well as raising the
        // toast.
        assertEquals(false, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inAppCameraTakesThePictureForTheUpload() {
        start();
        tap("Upload a picture");
        current().findViewById(R.id.picturedetailnew).performClick();
        // The in-app camera is started as a plain activity, not one for a result. Its intent is
        // taken here and used to build the activity.
        Intent camera = shadowOf(group).getNextStartedActivity();
        // setup() takes the activity through create, start and resume and makes it visible.
        PictureTaker taker = org.robolectric.Robolectric.buildActivity(PictureTaker.class, camera).setup().get();
        // The phone makes the preview's surface.
        taker.cameraSurfaceView.surfaceCreated(taker.cameraSurfaceView.getHolder());
        // The shutter press is checked only by its effects in storeData: a Picture_ file name and
        // a file that exists at currentPhotoPath.
        taker.findViewById(R.id.camerabutton).performClick();
        assertTrue(storeData.currentPhotoFile.startsWith("Picture_"));
        assertTrue(new java.io.File(storeData.currentPhotoPath).exists());
    }
}
