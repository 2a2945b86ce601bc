/*
 * Plays streamed MP3 items on a screen hosted inside ViewsGroup. In "singel" mode it plays the
 * item already in storeData.currentItem; in "randomlist" mode it plays an endless series of random
 * items fetched from the server. Network work runs on background threads. prepare() and the server
 * calls report back through tHandler, whose message 0 shows the item, starts playback and, in
 * random mode, asks the server for the next item. update() receives those replies and prepares
 * either the current player or a second player in storeData.nextMediaPlayer. switchtonext() swaps
 * that prepared player in when a track ends or Forward is pressed. The players live in the shared
 * StoreData singleton, so other screens such as ViewsGroup can pause them.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingMp3Player extends Activity implements OnClickListener,
		OnTouchListener, OnCompletionListener, OnBufferingUpdateListener,
		Observer {
	private ImageButton buttonPlayPause;
	private ImageButton buttonBack;
	private ImageButton buttonForward;
	private SeekBar seekBarProgress;
	public EditText editTextSongURL;

	/**
	 * Shared singletons: commServices makes the server calls and keeps observer references, while
	 * storeData holds the players and the current item across screens.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();

	View itemrow;
	TextView label1, label2, pricelabel, navbarHeading;
	Button navbarBack;
	Context context;
	WebView prodimage;
	Resources res;
	/**
	 * Item parsed from the latest random-item reply; after a "nextrandomitem" reply it waits here
	 * until switchtonext makes it current.
	 */
	Item rItem;

	/**
	 * Prefetch thread for the next random item; the handler starts a fresh one only when this one
	 * is not running.
	 */
	Thread nextRandomMp3Thread;

	/**
	 * Set in play() from getDuration() and used as the divisor when converting seek-bar
	 * percentages to and from milliseconds.
	 */
	private int mediaFileLengthInMilliseconds; // this value contains the song
												// duration in milliseconds.

	Handler tHandler;
	ProgressDialog pdialog;

	/**
	 * Playback mode from the intent extra "media"; values other than "singel" and "randomlist"
	 * start no loading at all.
	 */
	String media;

	/**
	 * UI-thread handler that runs the once-a-second seek-bar refresh and the 2-second retries in
	 * switchtonext.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set true only by preparenext after nextMediaPlayer is prepared, and cleared whenever a new
	 * prefetch starts.
	 */
	boolean nextready = false; // next is loaded
	int repeats = 0; // number of attempts to switch to the next item

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp3player);

		res = getResources();
		context = this;

		// Stored so the callServer calls below can pass this activity as the observer for their
		// replies.
		commServices.ob_streamingmp3player = this;

		// Runs on the UI thread. Message 0 means the current item is prepared: show its info,
		// start it, drop the wait dialog, and in randomlist mode prefetch the next item. Message
		// 99 means prepare failed, and 9 that the server could not be reached; both drop the
		// wait dialog. Other codes are ignored.
		tHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					drawItemInfo();
					play();
					pdialog.cancel();

					if (media.equals("randomlist")) {
						if (!nextRandomMp3Thread.isAlive()) {
							nextRandomMp3Thread = new Thread(new Runnable() {
								public void run() {
									nextready = false;
									repeats = 0;

									String sendurl = res
											.getString(R.string.server)
											+ "ompaStoreView.php?action=randomitem";
									commServices.callServer(sendurl,
											"nextrandomitem",
											commServices.ob_streamingmp3player);

								}
							});
							nextRandomMp3Thread.start();
						}
					}
				} else if (msg.what == 99) {
					pdialog.cancel();
					Toast.makeText(StreamingMp3Player.this,
							res.getString(R.string.mp3error), Toast.LENGTH_LONG)
							.show();
				} else if (msg.what == 9) {
					pdialog.cancel();
					Toast.makeText(StreamingMp3Player.this,
							res.getString(R.string.nocontact), Toast.LENGTH_LONG)
							.show();
				}
			}
		};

		// Shown before any loading starts; messages 0, 99 and 9 each cancel it.
		pdialog = new ProgressDialog(this);
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show();

		initView();
	}

	private void initView() {
		Bundle extras = getIntent().getExtras();

		media = extras.getString("media");

		itemrow = findViewById(R.id.includeitemrow);
		// Stays hidden until drawItemInfo fills it for the first prepared item.
		itemrow.setVisibility(View.INVISIBLE);

		itemrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!media.equals("singel")) {
					Intent iItemDetail = new Intent(context, ItemDetail.class);
					View v2 = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity("itemdetail",
									iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					// Set before switching views, so the next ViewsGroup.back() clears the flag
					// instead of pausing the player.
					storeData.dontstopthemusic = true;
					ViewsGroup.group.replaceView(v2);
				}

			}
		});

		buttonPlayPause = (ImageButton) findViewById(R.id.ButtonPlayPause);
		buttonPlayPause.setOnClickListener(this);

		buttonBack = (ImageButton) findViewById(R.id.ButtonBack);
		buttonBack.setOnClickListener(this);

		buttonForward = (ImageButton) findViewById(R.id.ButtonForward);
		buttonForward.setOnClickListener(this);

		seekBarProgress = (SeekBar) findViewById(R.id.SeekBarTestPlay);
		seekBarProgress.setMax(99); // It means 100% .0-99
		seekBarProgress.setOnTouchListener(this);

		editTextSongURL = (EditText) findViewById(R.id.EditTextSongURL);

		// Each creation of this activity replaces whatever players storeData held, and releases
		// them.
		if (storeData.mediaPlayer != null) storeData.mediaPlayer.release();
		if (storeData.nextMediaPlayer != null) storeData.nextMediaPlayer.release();
		storeData.mediaPlayer = new MediaPlayer();
		storeData.mediaPlayer.setOnBufferingUpdateListener(this);
		storeData.mediaPlayer.setOnCompletionListener(this);

		// Placeholder only; preparenext() replaces it with a new instance on every prefetch.
		storeData.nextMediaPlayer = new MediaPlayer();

		// prepare() blocks on the network, so it runs off the UI thread and reports back through
		// message 0, or 99 when it fails.
		Thread mp3Thread = new Thread(new Runnable() {
			public void run() {
				// Send message back to UI thread to notify start of an playing
				// item
				if (prepare())
					tHandler.sendEmptyMessage(0);
			}
		});

		// Random mode starts here: the reply tagged "randomitem" sets currentItem and prepares it
		// in update().
		Thread randomMp3Thread = new Thread(new Runnable() {
			public void run() {

				String sendurl = res.getString(R.string.server)
						+ "ompaStoreView.php?action=randomitem";
				commServices.callServer(sendurl, "randomitem",
						commServices.ob_streamingmp3player);

			}
		});

		// Created but not started, so isAlive() is false and the first message 0 replaces it with
		// a newly started prefetch thread.
		nextRandomMp3Thread = new Thread(new Runnable() {
			public void run() {
				nextready = false;

				String sendurl = res.getString(R.string.server)
						+ "ompaStoreView.php?action=randomitem";
				commServices.callServer(sendurl, "nextrandomitem",
						commServices.ob_streamingmp3player);

			}
		});

		// -- SET BACKGROUNDC OLORS ACCORDING TO VALUE FROM STRINGS.XML --
		// ------------
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);

		// A resource value of "1" switches the header to the gradient drawable; any other value
		// keeps the layout's colors.
		if (res.getString(R.string.headerback).equals("1")) {
			// * Use gradient background + custom text color
			titlell.setBackgroundDrawable(res
					.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}

		// -----------------------------------------------------------------------------

		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setText("Media Player");

		// Single mode plays storeData.currentItem as set by the caller, while random mode begins
		// with a server request and uses the heading passed in the intent.
		if (media.equals("singel")) {
			mp3Thread.start();
		} else if (media.equals("randomlist")) {
			randomMp3Thread.start();
			navbarHeading.setText(extras.getString("heading"));
		}

		navbarHeading.setTypeface(storeData.tf);

		navbarBack = (Button) findViewById(R.id.epback);

		navbarBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewsGroup.group.back();
			}
		});

		// --- STYLE ITEM LIST ----------

		label1 = (TextView) findViewById(R.id.itemrowtext1);
		label2 = (TextView) findViewById(R.id.itemrowtext2);
		pricelabel = (TextView) findViewById(R.id.itemrowprice);
		pricelabel.setBackgroundDrawable(res
				.getDrawable(R.drawable.pricebox_container));

		prodimage = (WebView) findViewById(R.id.itemrowimage);

		WebSettings webSettings = prodimage.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setBuiltInZoomControls(false);

		prodimage.setVerticalScrollBarEnabled(false);
		prodimage.setHorizontalScrollBarEnabled(false);
		prodimage.setBackgroundColor(Color.TRANSPARENT);

		// For example, scale 100 with itemScaleAdjust "8" gives 800 / 10 = 80 percent initial
		// zoom.
		int imageScale = (storeData.scale * Integer.parseInt(res
				.getString(R.string.itemScaleAdjust))) / 10;
		prodimage.setInitialScale(imageScale);

	}

	/**
	 * Fills the item row, the URL field and the product image from storeData.currentItem, then
	 * reports the view to the usage tracker; it runs on every message 0.
	 */
	private void drawItemInfo() {

		itemrow.setVisibility(View.VISIBLE);

		editTextSongURL.setText("http://"
				+ storeData.currentItem.getMediaLink());

		label1.setText(storeData.currentItem.getItemText1());

		// * - Longer labels cause different heights of list elements in
		// Android - min is assumed to be 15px

		if (storeData.currentItem.getItemText1().length() > 15) {
			navbarHeading.setTextSize(15);
		}

		label2.setText(storeData.currentItem.getItemText2());
		pricelabel.setText(storeData.currentItem.getPrice());

		String styling;

		// Only a display width of exactly 320 selects the larger image styling.
		if (storeData.displaywidth == 320) {
			styling = res.getString(R.string.itemListImageStylingBIG);
		} else {
			styling = res.getString(R.string.itemListImageStyling);
		}

		String imgvar = "<img " + styling + " src='http://"
				+ storeData.currentItem.getImageLink() + "'/>";
		prodimage.loadData("<body style='margin:0;padding:0' >" + imgvar
				+ "</body>", "text/html", "UTF-8");

		// -- /STYLE ITEM LIST ----------------

		// --- Log item view ---- //

		commServices.usageTracker(res.getString(R.string.htmlserver)
				+ "mp3player.html?item=" + storeData.currentItem.getItemNumber()
				+ "&itemtext=" + storeData.currentItem.getItemText1());
	}

	/**
	 * Method which updates the SeekBar primary progress by current song
	 * playing position
	 */
	private void primarySeekBarProgressUpdater() {
		// Example: 30000 ms into a 120000 ms track gives 0.25 * 100 = 25.
		seekBarProgress.setProgress((int) (((float) storeData.mediaPlayer
				.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This
		// math
		// construction
		// give
		// a
		// percentage
		// of
		// 'mediaPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds'
		if (storeData.mediaPlayer.isPlaying()) {
			Runnable notification = new Runnable() {
				public void run() {
					primarySeekBarProgressUpdater();
				}
			};
			handler.postDelayed(notification, 1000);
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ButtonPlayPause) {
			/** ImageButton onClick event handler. Method which start/pause mediaplayer playing */
			int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100)
					* seekBarProgress.getProgress();
			if (playPositionInMillisecconds == 0) {
				prepare();
			}
			play();
		}

		// Back restarts the current track; it does not go to a previous item.
		if (v.getId() == R.id.ButtonBack) {
			storeData.mediaPlayer.seekTo(0);
		}

		if (v.getId() == R.id.ButtonForward) {
			// Forward acts only in random mode. It shows a new wait dialog, which switchtonext
			// cancels on success or after its last retry.
			if (media.equals("randomlist")) {

				pdialog = new ProgressDialog(this);
				pdialog.setMessage(res.getString(R.string.waitText));
				pdialog.show();

				switchtonext();

			}
		}

		if (v.getId() == R.id.includeitemrow) {

		}

	}

	/**
	 * Only URLs containing both marker substrings change. The text from "/viewaudio" through the
	 * "=" of the first "=/" is removed and the slash is kept, so a matching
	 * ".../viewaudio?f=/a.mp3" ends in ".../a.mp3". Other URLs are returned unchanged.
	 */
	private String washMedia(String in) {
		String out = in;

		if (in.contains("halleonard") && in.contains("viewaudio")) {
			String removestr = in.substring(in.indexOf("/viewaudio"),
					in.indexOf("=/") + 1);
			out = in.replace(removestr, "");
		}

		return out;
	}

	/** Returns whether the current player is prepared; on failure message 99 is sent. */
	private boolean prepare() {
		try {
			// Called from mp3Thread, from update() and from the play button.
			storeData.mediaPlayer.setDataSource(washMedia("http://"
					+ storeData.currentItem.getMediaLink()));
			storeData.mediaPlayer.prepare();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			tHandler.sendEmptyMessage(99);
			return false;
		}
	}

	/**
	 * Builds a new player for rItem each time and prepares it synchronously. On failure nextready
	 * stays false, so switchtonext keeps retrying, and message 98 is sent.
	 */
	private void preparenext() {

		try {
			storeData.nextMediaPlayer = new MediaPlayer();
			storeData.nextMediaPlayer
					.setDataSource(washMedia("http://" + rItem.getMediaLink()));
			storeData.nextMediaPlayer.prepare();
			// Only a prepared player may be switched to.
			nextready = true;

		} catch (Exception e) {
			e.printStackTrace();
			tHandler.sendEmptyMessage(98);
		}
	}

	/**
	 * When nextready is set, it releases the current player, makes rItem current and moves the
	 * prepared next player into the current slot. It then sends message 0 so the handler draws and
	 * starts the item and begins the next prefetch.
	 */
	private void switchtonext() {
		if (media.equals("randomlist")) {
			if (nextready) {

				pdialog.cancel();

				seekBarProgress.setProgress(0);
				seekBarProgress.setSecondaryProgress(0);
				buttonPlayPause
						.setImageResource(com.dordevex.libs.storelib.R.drawable.button_play);

				storeData.mediaPlayer.stop();
				storeData.mediaPlayer.reset();
				storeData.mediaPlayer.release();

				storeData.currentItem = rItem;

				storeData.mediaPlayer = storeData.nextMediaPlayer;
				// The listeners are attached again here because preparenext created this player
				// without them.
				storeData.mediaPlayer.setOnBufferingUpdateListener(this);
				storeData.mediaPlayer.setOnCompletionListener(this);

				tHandler.sendEmptyMessage(0);

			} else {
				// try again in 2 secs
				repeats++;
				if (repeats == 1) {
					pdialog.show();
				}
				Runnable tryagain = new Runnable() {
					public void run() {
						switchtonext();
					}
				};
				if (repeats < 5) {
					handler.postDelayed(tryagain, 2000);
				} else {
					pdialog.cancel();
					repeats = 0;
					Toast.makeText(getApplicationContext(), "Could not be loaded", Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	private void play() {
		// The duration is read on every call, pauses included, so it always matches the player
		// currently in storeData.
		mediaFileLengthInMilliseconds = storeData.mediaPlayer.getDuration(); // gets
																				// the
																				// song
																				// length
																				// in
																				// milliseconds
																				// from
																				// URL
		if (!storeData.mediaPlayer.isPlaying()) {
			// Toggles between starting, which shows the pause icon, and pausing, which shows the
			// play icon; the refresh below runs in both cases.
			storeData.mediaPlayer.start();
			buttonPlayPause
					.setImageResource(com.dordevex.libs.storelib.R.drawable.button_pause);
		} else {
			storeData.mediaPlayer.pause();
			buttonPlayPause
					.setImageResource(com.dordevex.libs.storelib.R.drawable.button_play);
		}

		primarySeekBarProgressUpdater();
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.SeekBarTestPlay) {
			/**
			 * Seekbar onTouch event handler. Method which seeks MediaPlayer to
			 * seekBar primary progress position
			 */
			if (storeData.mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100)
						* sb.getProgress();
				storeData.mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		/** MediaPlayer onCompletion event handler. Method which calls then song playing is complete*/
		buttonPlayPause
				.setImageResource(com.dordevex.libs.storelib.R.drawable.button_play);
		// In random mode this moves on to the prefetched item; in single mode switchtonext does
		// nothing.
		switchtonext();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		/** Method which updates the SeekBar secondary progress by current song loading from URL position*/
		seekBarProgress.setSecondaryProgress(percent);
	}

	@Override
	public void update(JSONArray json, String task) {
		// Every record in the reply is parsed, so with several records rItem (and currentItem for
		// "randomitem") ends as the last one. Fields absent from the reply are filled with zeros
		// and empty strings.
		if (task.equals("randomitem") | task.equals("nextrandomitem")) {

			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject rec = json.getJSONObject(i);

					rItem = new Item(rec.getString("ItemNumber"),
							rec.getString("ItemText1"),
							rec.getString("ItemText2"),
							rec.getString("ItemDescription"),
							rec.getString("Price"), rec.getString("ItemImage"),
							rec.getString("PDFLink"),
							rec.getString("MediaLink"),
							rec.getString("ExternalLink"),
							rec.getString("ExternalLinkImage"),
							rec.getString("ItemInfo1"),
							rec.getString("ItemInfo2"),
							rec.getString("ItemInfo3"),
							rec.getString("Filter1"), rec.getString("Filter2"),
							0, 0, "", 0, 0, "", "", "", "", "", "", 0);

					if (task.equals("randomitem")) {
						storeData.currentItem = rItem;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("ramdomitem update", e.toString());
				}

			}

			// "randomitem" prepares the current item and starts it; "nextrandomitem" only prepares
			// the next one for switchtonext.
			if (task.equals("randomitem")) {
				if (this.prepare())
					tHandler.sendEmptyMessage(0);
			} else if (task.equals("nextrandomitem")) {
				preparenext();
			}

			return;

		} else if (task.equals("IOException")) {
			tHandler.sendEmptyMessage(9);
		}

	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking()
				&& !event.isCanceled()) {
			// Back pauses rather than stops the player, lets the group show the previous screen
			// and consumes the key.
			storeData.mediaPlayer.pause();
			ViewsGroup.group.back();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

}
