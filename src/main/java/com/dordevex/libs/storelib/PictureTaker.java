/*
 * Shows a live camera preview and takes a photo when the button is pressed. onCreate builds the
 * controls, which embed a CameraSurfaceView in the layout's frame. The click handler takes the
 * Camera from that view and hands the shot to a PhotoHandler as its JPEG callback. onPause
 * releases whatever camera the last click stored.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

public class PictureTaker extends Activity {
	Button takePic;
	ImageView  pic;
	CameraSurfaceView cameraSurfaceView;
	FrameLayout cameraFrame;
	CommServices commServices= CommServices.getSingletonObject();
	StoreData storeData=StoreData.getSingletonObject();
	private Camera camera;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picturetaker);

		commServices.mlog("picturetaker", "start");

		// A device without a camera only gets a toast; the activity still goes on to build its
		// controls.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(this, "No camera on this device", Toast.LENGTH_LONG)
					.show();
		}
		initControls();
		commServices.usageTracker(storeData.res.getString(R.string.htmlserver)+"picturetaker.html");

	}


	private void initControls() {
		pic= (ImageView) findViewById(R.id.cameraimage);

		takePic = (Button) findViewById(R.id.camerabutton);
		takePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commServices.mlog("takePic","klik");
				// The camera field is assigned only here, so before the first click onPause has
				// nothing to release.
				camera = cameraSurfaceView.getCamera();
				camera.takePicture(null, null, new PhotoHandler(
						getApplicationContext()));
			}
		});

		cameraFrame = (FrameLayout) findViewById(R.id.cameraframe);
		cameraSurfaceView = new CameraSurfaceView(this);
		cameraFrame.addView(cameraSurfaceView);

	}

	protected void onPause() {
		commServices.mlog(" picturetaker onpause", "1");
		// Nulling the field after release keeps a second pause from releasing the same Camera
		// again.
		if (camera!=null) {camera.release(); camera=null;}
		super.onPause();
	}

}
