/*
 * Keeps a list of OverlayItems for a map layer drawn with one marker image anchored at its bottom
 * centre. addOverlay appends an item and calls populate, so the map re-reads items through size
 * and createItem. A tap on an item whose title contains "next" treats the snippet as a store ID.
 * It selects that store in StoreData and offers to open StoreDetails inside ViewsGroup. Any other
 * item just shows its title and snippet in a dialog.
 */
package com.dordevex.libs.storelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/*
 * <pre> Class StoreItemizedOverlay This is the class to create the overlays
 * that shows the stores on a map
 * 
 * </pre>
 */
public class StoreItemizedOverlay extends ItemizedOverlay {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Context mContext;
	int tapindex;

	public StoreItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public StoreItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow every change to the list, or the map keeps drawing the old set of
		// items.
		populate();
	}

	@Override
	protected boolean onTap(int index) {
		final OverlayItem item = mOverlays.get(index);

		// find the store for the overlay
		if (item.getTitle().contains("next")) {
			commServices.mlog("Overlay snippet (storeID)", item.getSnippet());
			storeData.setCurrentStoreFromID(item.getSnippet());

			// Dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(ViewsGroup.group);
			dialog.setTitle(storeData.currentStore.getStoreName());
			dialog.setMessage(storeData.currentStore.getAdress());
			dialog.setPositiveButton("Vis",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							commServices.mlog("dialog map", "click");
							
							Intent iStoreDetails = new Intent(ViewsGroup.group, StoreDetails.class);
							commServices.mlog("onTap", "1");
							
							// StoreDetails reads these extras as the user position, so
							// commServices.curLoc must be set before a store marker is tapped.
							iStoreDetails.putExtra("longy", commServices.curLoc.getLongitude());
							iStoreDetails.putExtra("laty", commServices.curLoc.getLatitude());
							commServices.mlog("onTap", "2");
							
							// Prepares to show the storedetails-activity
							View view2 = ViewsGroup.group.getLocalActivityManager().startActivity("storedetails", iStoreDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
							ViewsGroup.group.replaceView(view2);
							dialog.cancel();
						}
					});
			dialog.setNegativeButton("Avbryt",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							commServices.mlog("dialog map cancel", "click");
							dialog.cancel();
						}
					});
			dialog.show();
		} else {
			
			commServices.mlog("onTap", "3");
			// Dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(ViewsGroup.group);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			
			dialog.show();
		}
		commServices.mlog("onTap", "4");

		// Returning true marks the tap as handled, so the map does not pass it on.
		return true;
	}
}
