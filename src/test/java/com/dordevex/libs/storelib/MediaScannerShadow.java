package com.dordevex.libs.storelib;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/** The phone's media scanner, which Android asks when a camera intent names a file to write. */
@Implements(MediaStore.class)
public class MediaScannerShadow extends ShadowMediaStore {
    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        // Returns a file: URI for the file itself, so no scan runs and no media store row is made.
        return Uri.fromFile(file);
    }
}
