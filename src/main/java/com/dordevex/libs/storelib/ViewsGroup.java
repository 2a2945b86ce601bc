/*
 * Hosts the store's screens as child activities inside one window. Each screen's decor view is
 * pushed onto a history list and shown, and back() pops it and shows the previous one. Child
 * screens reach the group through the static group field, which onCreate sets before the first
 * child starts. back() also asks list or grid screens to restore their selection, pauses the
 * shared player unless storeData.dontstopthemusic is set, and resets commServices' map. The
 * options menu opens a register dialog and a settings dialog whose checkbox registers or
 * unregisters the app for C2DM push messages.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class ViewsGroup extends ActivityGroup implements Observer {
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();

	String notificationServiceName = Context.NOTIFICATION_SERVICE;
	final int HELLO_ID = 1;

	/**
	 * Static reference to the running group, which child screens use for replaceView() and back().
	 */
	public static ViewsGroup group;
	/**
	 * Stack of shown views with the visible one last; only back() removes entries.
	 */
	private ArrayList<View> history;

	Resources res;

	Dialog dialog;
	EditText regmail;

	CheckBox notificationSetting;

	Button regOK;
	Button regCancel;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	ImageView logo;

	// -------------- Dialogs ids --------
	static final int DIALOG_REGISTER = 0;
	static final int DIALOG_SETTINGS = 1;

	/**
	 * Preference file and key that hold the C2DM registration state read by the settings dialog.
	 */
	private static String C2DM_KEY = "c2dmPref";
	private static String C2DM_REGISTRATION_KEY = "registrationKey";
	/**
	 * Loaded when the settings dialog is built and compared with the checkbox on OK.
	 */
	boolean isRegistered;

	NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commServices.noteDebug = false;
		commServices.ob_viewsgroup = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove default title bar

		res = getResources();

		// Called directly so that launching the app also clears notifications; history does not
		// exist yet at this point.
		onNewIntent(getIntent());

		history = new ArrayList<View>();

		group = this;

		// Started under the id "StartPage", which back() later uses to look the activity up.
		View v = getLocalActivityManager().startActivity("StartPage",
				new Intent(ViewsGroup.this, StartPage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

		replaceView(v);

	}

	public void replaceView(View v) {
		history.add(v);
		setContentView(v);
	}

	public void back() {
		commServices.mlog("ViewsGroup back", "0");
		if (history == null) {
			this.finish();
			return;
		} else if (history.size() > 1) {
			history.remove(history.size() - 1);
			View v = history.get(history.size() - 1);

			Activity activity = (Activity) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0).getContext();
			commServices.mlog("activity", activity.getLocalClassName());

			setContentView(history.get(history.size() - 1));

			// TODO: better,general handler for post back events
			if (activity.getLocalClassName().contains("ItemList")) {
				commServices.ob_items.update(null, "setselection");
			} else if (activity.getLocalClassName().contains("ImageGridView")) {
				commServices.ob_imagegridview.update(null, "setselection");
			} else if (activity.getLocalClassName().contains("TabContainer")) {
				if (commServices.ob_imagegridview != null) {
					commServices.ob_imagegridview.update(null, "setselection");
				} 
			}

		} else {
			// When one view is left, back is passed to the start page's own onBackPressed.
			Activity current = getLocalActivityManager().getActivity(
					"StartPage");
			current.onBackPressed();
		}

		// The non-short-circuit & means a true dontstopthemusic is cleared instead of pausing, so
		// the flag protects exactly one back(). With no player, the else branch just clears it.
		if (!storeData.dontstopthemusic
				& storeData.mediaPlayer != null) {
			storeData.mediaPlayer.pause();
		} else {
			storeData.dontstopthemusic = false;
		}
		
		// Runs after every back, including the start-page case.
		commServices.resetMap();
	}

	@Override
	public void onBackPressed() {
		group.back();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		// Each menu entry is hidden when its resource string is "0".
		if (res.getString(R.string.menuRegister).equals("0")) {
			menu.findItem(R.id.menuregister).setVisible(false);
		}

		if (res.getString(R.string.menuSettings).equals("0")) {
			menu.findItem(R.id.menusettings).setVisible(false);
		}

		if (res.getString(R.string.menuMore).equals("0")) {
			menu.findItem(R.id.menumore).setVisible(false);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rreturn = true;

		if (item.getItemId() == R.id.menuregister) {
			showDialog(DIALOG_REGISTER);
		} else if (item.getItemId() == R.id.menusettings) {

			// Removing the dialog first drops the cached one, so onCreateDialog rebuilds it and
			// the checkbox shows the stored registration state.
			removeDialog(DIALOG_SETTINGS);
			showDialog(DIALOG_SETTINGS);

		} else if (item.getItemId() == R.id.menumore) {

			// Pops one view at a time down to the start page; each back() may pause the player and
			// resets the map.
			while (history.size() > 1) {
				this.back();
			}

			commServices.menuMore();
		} else {
			rreturn = super.onOptionsItemSelected(item);
		}
		return rreturn;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		clearNotification();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// onCreate sets noteDebug false, so notifications are cleared here unless it was changed
		// later.
		if (!commServices.noteDebug) {
			clearNotification();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/*********************************
	 * Manages UI interaction events *
	// \param keyCode: The key that triggered the event
	// \event: details of UI interaction
	 ******************************/

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking()) {
			event.isCanceled();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void clearNotification() {
		// cancelAll removes every notification this app has posted.
		mNotificationManager = (NotificationManager) getSystemService(notificationServiceName);
		mNotificationManager.cancelAll();
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_REGISTER:
			// Both dialogs share the dialog field. The register dialog is kept by showDialog, so
			// its buttons dismiss it by id; the settings dialog is rebuilt for every showing.
			dialog = new Dialog(group);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.register);

			regmail = (EditText) dialog.findViewById(R.id.regmail);

			regOK = (Button) dialog.findViewById(R.id.regOK);
			regCancel = (Button) dialog.findViewById(R.id.regCancel);

			regCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_REGISTER);
				}
			});

			regOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(
							ViewsGroup.this.getApplicationContext(),
							res.getString(R.string.youareregistered),
							Toast.LENGTH_LONG).show();

					dismissDialog(DIALOG_REGISTER);

				}
			});

			break;

		case DIALOG_SETTINGS:
			dialog = new Dialog(group);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.settings);

			notificationSetting = (CheckBox) dialog
					.findViewById(R.id.SettingsNotificationsCheckBox);

			Button settingsOK = (Button) dialog
					.findViewById(R.id.SettingsOKButton);
			Button settingsCancel = (Button) dialog
					.findViewById(R.id.SettingCancelButton);

			prefs = this.getSharedPreferences(C2DM_KEY, Context.MODE_PRIVATE);
			editor = prefs.edit();

			// "None" is the default for a missing key. "None" and "Unregistered" both count as not
			// registered, and any other value counts as registered.
			String regkey = prefs.getString(C2DM_REGISTRATION_KEY, "None");

			if (regkey.equals("None")) {
				notificationSetting.setChecked(false);
				isRegistered = false; // -- variable for start state
			} else if (regkey.equals("Unregistered")) {
				notificationSetting.setChecked(false);
				isRegistered = false;
			} else {
				notificationSetting.setChecked(true);
				isRegistered = true;
			}

			settingsOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only a change acts: off to on registers, on to off unregisters, and an
					// unchanged box just closes the dialog.
					if (!isRegistered & notificationSetting.isChecked()) {
						c2dmReg();
					}

					if (isRegistered & !notificationSetting.isChecked()) {
						c2dmUnreg();
					}

					dialog.cancel();
				}
			});

			settingsCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void c2dmReg() {
		// C2DM registration request: "app" is a PendingIntent identifying this app and "sender" is
		// the sender account from resources; the result comes back as a broadcast, not through
		// this class.
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(commServices.bigContext, 0,
						new Intent(), 0));
		registrationIntent.putExtra("sender", res.getString(R.string.C2DMSender));
		registrationIntent.setPackage("com.google.android.gsf");
		startService(registrationIntent);
	}

	private void c2dmUnreg() {
		// The same kind of request without a sender, asking to drop the registration.
		Intent unregIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra(
				"app",
				PendingIntent.getBroadcast(commServices.bigContext, 0,
						new Intent(), 0));
		unregIntent.setPackage("com.google.android.gsf");
		startService(unregIntent);
	}

	public void update(JSONArray json, String task) {
		// Lets commServices open the settings dialog, rebuilt the same way as from the menu.
		if (task.equals("viewSettings")) {

			removeDialog(DIALOG_SETTINGS);
			showDialog(DIALOG_SETTINGS);

		}
	}
	
	
	/*********************************
	 * Manages return event *
	// \param requestCode: the request code that the result is returned against
	// \param resultCode: result returned
	 ******************************/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Beyond the superclass handling, the result is only logged by request code.
		commServices.mlog("VG on Aresult", "requestcode " + requestCode);

	}
}
