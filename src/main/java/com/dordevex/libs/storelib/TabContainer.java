/*
 * Builds one tab per entry of the chosen set's parallel resource arrays, each with an intent
 * carrying its extras and an inflated icon-and-label indicator. Switching tabs starts or reuses
 * that tab's activity in the LocalActivityManager and swaps its window into realtabcontent.
 * Results of activities started through this group are stored in StoreData and passed to the
 * picture screen's observer.
 */
package com.dordevex.libs.storelib;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the screens of one tab set (extra "tabset", N = 1..4) as tabs. R.array.tabsNclasses names
 * each tab's activity, tabsNindicators its label, tabsNdrawables its icon and tabsNextras its
 * extras ("key:value" pairs split by ";"). The chosen tab's activity runs in this group's
 * LocalActivityManager and its window fills realtabcontent, the way ViewsGroup shows its screens.
 */
public class TabContainer extends ActivityGroup implements TabHost.OnTabChangeListener {
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Intent[] tabIntents;
	FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabcontainer);
		Resources res = getResources();
		// With tabset "2", the arrays read are tabs2classes, tabs2indicators, tabs2drawables and
		// tabs2extras. A missing array gives identifier 0, and getStringArray then throws.
		String set = "tabs" + getIntent().getStringExtra("tabset");
		String pkg = getPackageName();
		String[] classes = res.getStringArray(res.getIdentifier(set + "classes", "array", pkg));
		String[] indicators = res.getStringArray(res.getIdentifier(set + "indicators", "array", pkg));
		String[] drawables = res.getStringArray(res.getIdentifier(set + "drawables", "array", pkg));
		String[] extras = res.getStringArray(res.getIdentifier(set + "extras", "array", pkg));

		content = (FrameLayout) findViewById(R.id.realtabcontent);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// The four arrays are indexed together, so each must have at least as many entries as
		// classes.
		tabIntents = new Intent[classes.length];
		for (int i = 0; i < classes.length; i++) {
			try {
				tabIntents[i] = new Intent(this, Class.forName(classes[i]));
			} catch (ClassNotFoundException e) {
				commServices.mlog("TabContainer", e.toString());
				// An unknown class leaves a null intent and no tab. Later tabs keep their index as
				// tab id, so ids still match tabIntents.
				continue;
			}
			// "id:12;name:a:b" gives id="12" and name="a:b", since only the first colon splits.
			// Pieces without a colon are skipped.
			for (String extra : extras[i].split(";"))
				if (extra.contains(":"))
					tabIntents[i].putExtra(extra.substring(0, extra.indexOf(":")), extra.substring(extra.indexOf(":") + 1));
			View indicator = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
			((ImageView) indicator.findViewById(R.id.tabsImage)).setImageResource(res.getIdentifier(drawables[i], "drawable", pkg));
			TextView text = (TextView) indicator.findViewById(R.id.tabsText);
			text.setText(indicators[i]);
			// An empty tabsFont keeps the default typeface.
			if (res.getString(R.string.tabsFont).length() > 0)
				text.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), res.getString(R.string.tabsFont)));
			// tabcontent is only a placeholder, because onTabChanged puts the real view into
			// realtabcontent.
			tabHost.addTab(tabHost.newTabSpec(Integer.toString(i)).setIndicator(indicator).setContent(android.R.id.tabcontent));
		}
		tabHost.setOnTabChangedListener(this);
		// The first tab is added before the listener is set, so it gets no callback and is shown
		// here by hand.
		onTabChanged("0");
	}

	public void onTabChanged(String tabId) {
		Intent intent = tabIntents[Integer.parseInt(tabId)];
		// Each tab's activity is kept under the id "tab"+tabId, so returning to a tab asks the
		// manager for that same activity.
		View view = getLocalActivityManager().startActivity("tab" + tabId, intent).getDecorView();
		// Only the chosen tab's window stays in the frame.
		content.removeAllViews();
		content.addView(view);
	}

	/** PictureDetail asks for the camera and the gallery through this group; its result goes back to it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picked or taken image's URI is kept for the picture screen to read.
		if ((data != null) && (data.getData() != null))
			storeData.selectedImage = data.getData();
		try {
			// The codes travel as a one-object array, the shape that Observer.update takes.
			JSONObject rec = new JSONObject().put("requestCode", requestCode).put("resultCode", resultCode);
			if (commServices.ob_picturedetail != null)
				commServices.ob_picturedetail.update(new JSONArray().put(rec), "activityresult");
		} catch (JSONException e) {
			commServices.mlog("TabContainer", e.toString());
		}
	}
}
