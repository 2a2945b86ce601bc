package com.dordevex.libs.storelib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one link to its servers. Each screen registers itself in its ob_* field and gets the
 * server's JSON back through Observer.update(json, task), on the thread that made the call.
 */
public class CommServices {
	/**
	 * Made lazily under the class lock. The tests set it back to null by reflection to start
	 * afresh.
	 */
	private static CommServices singletonObject;

	public Observer ob_main, ob_viewsgroup, ob_items, ob_imagegridview, ob_offers, ob_filtereditemsearch,
			ob_advicedetail, ob_streamingmp3player, ob_mapoverview, ob_mastersearch, ob_imagegallery,
			ob_argumentlist, ob_mediaplayer, ob_stores, ob_advicecategories, ob_wishlistsend, ob_wishlist,
			ob_jobs, ob_imagedetail, ob_itemdetails, ob_monitor, ob_picturedetail, ob_advice, ob_commentview;
	public Context bigContext;
	public Location curLoc;
	public String urlAdd;
	public String android_id;
	public boolean noteDebug = false;
	public boolean maptap = false;

	// No StoreData here: StoreData takes this singleton while it is being built.
	private CommServices() {
	}

	public static synchronized CommServices getSingletonObject() {
		if (singletonObject == null)
			singletonObject = new CommServices();
		return singletonObject;
	}

	/**
	 * Fetches url and hands its JSON to ob. A JSON object comes as an array of one, a plain text
	 * reply as [{"Message":text}], and a failed call as an empty array with the task "IOException".
	 * The app, version and platform go on the URL unless it names its own format.
	 */
	public void callServer(String url, String task, Observer ob) {
		// urlAdd is appended to each URL that lacks format=. A URL that names its own format, like
		// the registration URL, is sent as it stands.
		if ((urlAdd != null) && !url.contains("format="))
			url = url + urlAdd;
		mlog("callServer " + task, url);
		JSONArray json;
		try {
			// Trimming lets a reply with leading whitespace still be seen as JSON. An empty reply
			// becomes [{"Message":""}].
			String body = new String(fetch(url), "UTF-8").trim();
			if (body.startsWith("["))
				json = new JSONArray(body);
			else if (body.startsWith("{"))
				json = new JSONArray().put(new JSONObject(body));
			else
				json = new JSONArray().put(new JSONObject().put("Message", body));
		} catch (IOException e) {
			mlog("callServer", e.toString());
			json = new JSONArray();
			// Parse failures get the same task as network failures, so an observer needs to check
			// only "IOException".
			task = "IOException";
		} catch (JSONException e) {
			mlog("callServer", e.toString());
			json = new JSONArray();
			task = "IOException";
		}
		// With ob null the reply is dropped, but the request has still reached the server.
		if (ob != null)
			ob.update(json, task);
	}

	private byte[] fetch(String url) throws IOException {
		// The screens put their values in the URL as typed, spaces too.
		HttpURLConnection con = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		try {
			// 4xx and 5xx replies become IOExceptions, so observers see them on the failure path.
			// The finally disconnects on both paths.
			if (con.getResponseCode() >= 400)
				throw new IOException("HTTP " + con.getResponseCode() + " " + url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(con.getInputStream(), out);
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	/** Copies in to out and closes in. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Reading stops at the end of the stream. out is left open for the caller.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
	}

	public void mlog(String tag, String msg) {
		// String.valueOf turns a null message, such as a missing "error" extra, into the text
		// "null".
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * level is ignored; every message goes to the debug log.
	 */
	public void mlog(String tag, String msg, int level) {
		mlog(tag, msg);
	}

	/**
	 * Notes a page view in the log. Views of the html server's pages also go to that server, on
	 * their own thread; its answer and any failure are ignored.
	 */
	public void usageTracker(final String url) {
		mlog("usageTracker", url);
		// Only URLs under the htmlserver string are fetched. Before bigContext is set, nothing is
		// sent.
		if (bigContext == null || !url.startsWith(bigContext.getString(R.string.htmlserver)))
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					fetch(url);
				} catch (Exception e) {
					mlog("usageTracker", e.toString());
				}
			}
		}).start();
	}

	/** Downloads and decodes an image; null when it can't be had. */
	public Bitmap getBitmap(String url) {
		// An address without a scheme is taken as plain http.
		if (!url.contains("://"))
			url = "http://" + url;
		try {
			byte[] data = fetch(url);
			// decodeByteArray gives null for data that is not an image, so null covers that case
			// too.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			mlog("getBitmap", e.toString());
			return null;
		}
	}

	public void viewSettings() {
		if (ob_viewsgroup != null)
			ob_viewsgroup.update(null, "viewSettings");
	}

	public void menuMore() {
		if (ob_main != null)
			ob_main.update(null, "menumore");
	}

	public void startProgressMarker() {
		if (ob_main != null)
			ob_main.update(null, "startProgress");
	}

	public void resetMap() {
		if (ob_stores != null)
			ob_stores.update(null, "resetMAP");
	}

	public void refreshWishList() {
		if (ob_wishlist != null)
			ob_wishlist.update(null, "refreshList");
	}

	public void sendMessage(String message, Observer ob) {
		// Unlike the notifiers above, this one expects ob to be non-null.
		ob.update(null, message);
	}

	/** Saves url on the external storage as fileName, then tells ob "downloadfinished". */
	public void downloadToSDCard(String url, String fileName, Observer ob) {
		try {
			FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));
			f.write(fetch(url));
			f.close();
		} catch (IOException e) {
			mlog("downloadToSDCard", e.toString());
		}
		// ob is told "downloadfinished" after a failure as well; the failure is only logged.
		ob.update(null, "downloadfinished");
	}

	/** Opens the file that downloadToSDCard saved in a PDF viewer. */
	public void viewPDF(String url, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		if (!file.exists()) {
			Toast.makeText(bigContext, "File does not exist", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			bigContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(bigContext, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts the picture to the image server, which keeps it under format/remoteFileName, then
	 * tells the picture screen "imageuploadedOK".
	 */
	public void uploadImage(String localPath, String remoteFileName) {
		try {
			String format = bigContext.getResources().getString(R.string.format);
			URL url = new URL(bigContext.getResources().getString(R.string.imageserver) + "upload.php?format=" + format + "&file=" + Uri.encode(remoteFileName));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "image/jpeg");
			OutputStream out = con.getOutputStream();
			// copy closes the file stream. The connection's stream is closed on the next line.
			copy(new FileInputStream(localPath), out);
			out.close();
			// The picture screen is told only for codes below 400. Failures are only logged.
			int code = con.getResponseCode();
			con.disconnect();
			if (code >= 400)
				throw new IOException("HTTP " + code);
			if (ob_picturedetail != null)
				ob_picturedetail.update(null, "imageuploadedOK");
		} catch (IOException e) {
			mlog("uploadImage", e.toString());
		}
	}
}
