/*
 * Handles the push service's two broadcasts. A registration intent carries either a new id or an
 * unregistration. The key to report is chosen, then the stored registrationKey and
 * StoreData.regkey are overwritten, and a worker thread sends the change to the notification
 * server through CommServices, whose reply goes to ob_main. A message intent becomes an
 * auto-cancelling notification whose tap opens main.
 */
package com.dordevex.libs.storelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.dordevex.stores.europris.main;

/**
 * Takes the push service's intents. A registration is kept in the prefs c2dmPref/registrationKey
 * and told to the notification server; a message is shown as a notification that opens the app.
 */
public class C2DMReceiver extends BroadcastReceiver {
	CommServices commServices = CommServices.getSingletonObject();

	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String regkey;
			String action;
			if (intent.getStringExtra("registration_id") != null) {
				regkey = intent.getStringExtra("registration_id");
				action = "reg";
			} else if (intent.getStringExtra("unregistered") != null) {
				regkey = "Unregistered";
				action = "unreg";
			} else {
				// Neither extra being present means the registration failed, so only the error is
				// logged and nothing is stored or sent.
				commServices.mlog("C2DM registration", intent.getStringExtra("error"));
				return;
			}
			// For an unregistration the token sent is the key stored before this call, read before
			// the commit below replaces it with "Unregistered". With no key stored, "None" is
			// sent.
			String token = action.equals("reg") ? regkey : context.getSharedPreferences("c2dmPref", 0).getString("registrationKey", "None");
			context.getSharedPreferences("c2dmPref", 0).edit().putString("registrationKey", regkey).commit();
			StoreData.getSingletonObject().regkey = regkey;
			// The URL carries its own format, version and platform, so callServer finds "format="
			// and appends no urlAdd.
			final String sendurl = res.getString(R.string.notificserver) + "ompaNotificView.php?token=" + token + "&format=" + res.getString(R.string.format) + "&version=" + res.getString(R.string.version) + "&platform=" + res.getString(R.string.platform) + "&action=" + action;
			final String task = action.equals("reg") ? "register" : "unregister";
			// The server call runs on its own thread, since onReceive runs on the main thread.
			new Thread(new Runnable() {
				public void run() {
					commServices.callServer(sendurl, task, commServices.ob_main);
				}
			}).start();
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, main.class), 0);
			// Every message uses notification id 1, so a new message replaces one still on show.
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setTicker(res.getString(R.string.tickerText))
					.setContentTitle(res.getString(R.string.notificationdescription))
					.setContentText(intent.getStringExtra("message"))
					.setContentIntent(open)
					.setAutoCancel(true)
					.build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}
}
