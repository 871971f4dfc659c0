/*
 * Fills a disk cache sized for two and a half frames with three copies of one red frame. It checks
 * that the oldest is dropped and the others decode at full size, then that clearCache removes the
 * rest.
 */
package com.zalmevia.snap.pic.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The GIF frame cache: frames come back by key, the oldest go past maxBytes, clearCache empties it. */
@RunWith(RobolectricTestRunner.class)
public class DiskImageCacheTest {

	@Test
	public void keepsNewestFramesWithinMaxBytesAndClears() {
		Context context = RuntimeEnvironment.getApplication();
		Bitmap frame = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 50, stored);
		// If one frame takes S bytes, the limit is 2.5S, rounded down. Two frames fit, but a third
		// makes 3S, so frame1 must go to bring the total back to 2S. This holds only while the
		// cache compresses with the same format and quality.
		DiskImageCache cache = new DiskImageCache(context, "frames", stored.size() * 5 / 2,
				Bitmap.CompressFormat.JPEG, 50);
		File dir = new File(DiskCacheUtils.getDiskCacheDir(context), "frames");

		cache.put("frame1", frame);
		cache.put("frame2", frame);
		// Distinct ages, whatever the file system's clock resolution.
		new File(dir, "frame1").setLastModified(1000);
		new File(dir, "frame2").setLastModified(2000);
		cache.put("frame3", frame);
		assertFalse(cache.hasFrame("frame1"));
		assertNull(cache.getBitmap("frame1"));
		assertTrue(cache.hasFrame("frame2"));
		Bitmap back = cache.getBitmap("frame3");
		assertEquals(48, back.getWidth());
		assertEquals(64, back.getHeight());
		// JPEG is lossy, so red is checked against a threshold rather than for 255.
		assertTrue(Color.red(back.getPixel(24, 32)) > 200);

		cache.clearCache();
		assertFalse(cache.hasFrame("frame2"));
		assertFalse(cache.hasFrame("frame3"));
	}
}
