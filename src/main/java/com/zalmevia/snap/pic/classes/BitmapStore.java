package com.zalmevia.snap.pic.classes;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bitmaps handed between screens by key, view ids for versions without View.generateViewId, and
 * fitting a bitmap to the screen.
 */
public class BitmapStore {
	private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private static final AtomicInteger nextId = new AtomicInteger(1);

	public static void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}

	public static Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}

	/** Like View.generateViewId: ids above 0x00FFFFFF would collide with aapt ids, so it wraps to 1. */
	public static int generateViewId() {
		while (true) {
			int id = nextId.get();
			int newValue = id + 1 > 0x00FFFFFF ? 1 : id + 1;
			if (nextId.compareAndSet(id, newValue))
				return id;
		}
	}

	/** Scales the bitmap, up or down, to the largest size within maxWidth x maxHeight that keeps its aspect ratio. */
	public static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
