/*
 * Holds map markers for image locations and shows a dialog when one is tapped. Items live in
 * mOverlays, and ItemizedOverlay reads them through size and createItem. populate must run after
 * each change so the overlay picks up the new items. onTap decides from the item's title: a title
 * containing "next" means the snippet is an image ID to look up in StoreData; any other item is
 * shown as plain title and snippet text.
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

public class ImageItemizedOverlay extends ItemizedOverlay {

			private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
			Context mContext;
			CommServices commServices = CommServices.getSingletonObject();
			StoreData storeData = StoreData.getSingletonObject();
			int tapindex;

			public ImageItemizedOverlay(Drawable defaultMarker) {
				// boundCenterBottom sets the marker bounds so the bottom centre of the drawable
				// sits on the item's point.
				super(boundCenterBottom(defaultMarker));

			}
			public ImageItemizedOverlay(Drawable defaultMarker, Context context) {
				super(boundCenterBottom(defaultMarker));
				mContext = context;

				// Called while the list is still empty, so the overlay starts out with zero items.
				populate();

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
				populate();

			}

			@Override
			protected boolean onTap(int index) {
				     commServices.mlog("Overlay snippet (imageFilePath)",mOverlays.get(index).getSnippet());
				     if (mOverlays.get(index).getTitle().contains("next")) {
				    	 	commServices.mlog("Overlay deb","2");
					     // Sets storeData.currentImage, which the dialog text and the heading
					     // extra below both read.
					     storeData.setCurrentImageFromID(mOverlays.get(index).getSnippet());
	 					    
					     commServices.mlog("Overlay deb","3");
					     // Built on ViewsGroup.group rather than mContext, so the dialog belongs
					     // to the activity group that hosts the map.
					     AlertDialog.Builder dialog  = new AlertDialog.Builder(ViewsGroup.group);
					     dialog.setTitle(storeData.currentImage.getHeader());
					     String ddesc = "Sted : " + storeData.currentImage.getPlace() + 
							     "\nN\u00e5r : " + storeData.currentImage.getCreated() + 
							     "\nNavn : " + storeData.currentImage.getName();
					     dialog.setMessage(ddesc);
					     dialog.setPositiveButton("Vis",
									new DialogInterface.OnClickListener() {                       
										@Override
										public void onClick(DialogInterface dialog, int which) {
											commServices.mlog("dialog map","click") ;
											Intent iImageDetail = new Intent(ViewsGroup.group, ImageDetail.class);
									    	commServices.mlog("intent imagedetil","ViewsGroup.group") ;
									    	iImageDetail.putExtra("heading", storeData.currentImage.getHeader());
									    	// ImageDetail starts inside the group's local activity
									    	// manager under the id "imagedetail" with CLEAR_TOP.
									    	// Its decor view is then swapped into the group
									    	// instead of opening a separate window.
									    	View view2 = ViewsGroup.group.getLocalActivityManager()
													.startActivity("imagedetail", iImageDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
													.getDecorView();
									    	ViewsGroup.group.replaceView(view2) ;
									    	dialog.cancel();
										}
									});
							dialog.setNegativeButton("Avbryt",
									new DialogInterface.OnClickListener() {                       
										@Override
										public void onClick(DialogInterface dialog, int which) {
											commServices.mlog("dialog map cancel","click") ;
									    	dialog.cancel();
										}
									});
						    
						    dialog.show();
						    	 		
						    commServices.mlog("onTap","2") ;					    
				     } else {
			    	 	commServices.mlog("onTap","3") ;					    
			    	 	AlertDialog.Builder dialog  = new AlertDialog.Builder(ViewsGroup.group);
			    	 	dialog.setTitle(mOverlays.get(index).getTitle());
			    	 	dialog.setMessage(mOverlays.get(index).getSnippet());
			    	 	dialog.show();
				     }
				 	commServices.mlog("onTap","4") ;
				     // True marks the tap as handled for both kinds of item.
				     return true;

			}

}
