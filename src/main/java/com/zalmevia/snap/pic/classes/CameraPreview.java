package com.zalmevia.snap.pic.classes;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a camera's preview, turned for the portrait screen. The camera is released when the
 * preview stops, and opened again if the surface comes back afterwards.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;
	private final int cameraId;

	public CameraPreview(Context context, Camera camera, int cameraId) {
		super(context);
		this.camera = camera;
		this.cameraId = cameraId;
		getHolder().addCallback(this);
	}

	/** Null once stopPreview has released the camera. */
	public Camera getCamera() {
		return camera;
	}

	public Camera.Size getPreviewSize() {
		return camera.getParameters().getPreviewSize();
	}

	/** Stops the preview, leaving the last frame on screen, and releases the camera so another one can be opened. */
	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera == null)
				camera = Camera.open(cameraId);
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(90);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("CameraPreview", "Cannot start the preview", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
}
