package com.dordevex.libs.storelib;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's live preview: the camera is opened when the surface is made and let go when it
 * goes.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	CommServices commServices = CommServices.getSingletonObject();
	private Camera camera;

	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return camera;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is held from here until surfaceDestroyed releases it.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			commServices.mlog("CameraSurfaceView", e.toString());
		}
		// The preview is started even when setting the display failed; that failure is only
		// logged.
		camera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The catch lets the field be cleared even when these calls throw.
		try {
			camera.stopPreview();
			camera.release();
		} catch (RuntimeException e) {
			// PictureTaker has let it go already.
		}
		camera = null;
	}
}
