package com.zalmevia.snap.pic.classes;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.LruCache;

/**
 * State the screens share: the picture being edited, the GIF frame caches, the ad placements and
 * the camera's frame size.
 */
public class AppState {
	/** The picture from the camera or the gallery, handed from screen to screen. */
	public static Bitmap sharedBitmap;
	/** GIF frames, stored as "frame1" to "frame" + frameCount. */
	public static DiskImageCache diskCache;
	public static LruCache<String, Bitmap> memoryCache;
	/** Placeholder placements: the ad stand-ins never serve an ad. */
	public static String facebookPlacementId = "FACEBOOK_PLACEMENT_ID";
	public static String fbNativeAdPlacementId = "FACEBOOK_NATIVE_PLACEMENT_ID";
	public static int frameCount;
	/** Size of the camera frames being converted. */
	public static Camera.Size previewSize;
}
