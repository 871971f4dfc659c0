package com.zalmevia.snap.pic.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for YuvImage's native JPEG step, which Robolectric leaves unimplemented: registered for
 * every run in robolectric.properties, it turns the NV21 pixels of the rectangle into a bitmap and
 * compresses that to JPEG at the quality given.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realImage;

	/**
	 * Android throws for a rectangle outside the image or a quality outside 0..100; this stub
	 * checks neither and reads every image as NV21, ignoring its strides.
	 */
	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] nv21 = realImage.getYuvData();
		int width = realImage.getWidth(), height = realImage.getHeight();
		int[] pixels = new int[rectangle.width() * rectangle.height()];
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				int luma = nv21[y * width + x] & 0xFF;
				// NV21: a full Y plane, then V and U interleaved for each 2x2 block.
				int chroma = width * height + (y / 2) * width + (x & ~1);
				int v = (nv21[chroma] & 0xFF) - 128, u = (nv21[chroma + 1] & 0xFF) - 128;
				pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = Color.rgb(
						clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
		return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
