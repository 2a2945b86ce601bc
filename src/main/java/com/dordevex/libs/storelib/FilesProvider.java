/*
 * Serves files from the app's cache folder read-only, finding each by the URI's last path segment
 * and reporting every one as a PNG. Query, insert, delete and update change nothing and return
 * null or 0.
 */
package com.dordevex.libs.storelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the mail app read the picture that ItemDetail's tip a friend leaves in the cache folder,
 * as content://com.dordevex.storelib.provider.files/<file name>.
 */
public class FilesProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// There is nothing to set up, because each openFile looks up its file afresh.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last segment counts, so ".../a/b.png" and ".../b.png" open the same file. A
		// missing file makes open throw FileNotFoundException.
		File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
