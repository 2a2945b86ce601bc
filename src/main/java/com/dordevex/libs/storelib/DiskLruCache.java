package com.dordevex.libs.storelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps kept as files in one folder, at most maxBytes of them: the least recently used files go
 * first when a new one would pass the limit.
 */
public class DiskLruCache {
	private final File dir;
	private final long maxBytes;

	private DiskLruCache(File dir, long maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
	}

	/** Returns null when the folder can't be made or written. */
	public static DiskLruCache openCache(Context context, File dir, long maxBytes) {
		dir.mkdirs();
		// mkdirs returns false when the folder already exists, so the folder itself is checked
		// instead.
		if (dir.isDirectory() && dir.canWrite())
			return new DiskLruCache(dir, maxBytes);
		return null;
	}

	private File file(String key) {
		// URL encoding gives any URL a flat file name. The '*', which the encoder leaves as it is,
		// becomes '_'.
		return new File(dir, "cache_" + URLEncoder.encode(key).replace('*', '_'));
	}

	public boolean containsKey(String key) {
		return file(key).exists();
	}

	public Bitmap get(String key) {
		File f = file(key);
		// Touching the file marks it as just used for put's trimming. A missing key decodes to
		// null.
		f.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(f.getPath());
	}

	/**
	 * Synchronized so that two puts never trim the folder at the same time.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// A failed write skips the trimming.
			return;
		}
		File[] files = dir.listFiles();
		// Files are sorted newest first, so only older files come after the total passes maxBytes.
		// With maxBytes 100 and sizes 60, 30 and 20, the 20 is deleted at a total of 110.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		long total = 0;
		for (File f : files) {
			total += f.length();
			if (total > maxBytes)
				f.delete();
		}
	}
}
