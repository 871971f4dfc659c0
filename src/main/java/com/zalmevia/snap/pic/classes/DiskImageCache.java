package com.zalmevia.snap.pic.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Bitmaps kept as compressed files, one per key, in a folder of the app's disk cache. When the
 * folder grows past maxBytes the oldest files are deleted.
 */
public class DiskImageCache {
	private final File dir;
	private final int maxBytes;
	private final Bitmap.CompressFormat format;
	private final int quality;

	public DiskImageCache(Context context, String uniqueName, int maxBytes, Bitmap.CompressFormat format, int quality) {
		dir = new File(DiskCacheUtils.getDiskCacheDir(context), uniqueName);
		dir.mkdirs();
		this.maxBytes = maxBytes;
		this.format = format;
		this.quality = quality;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = new File(dir, key);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			bitmap.compress(format, quality, out);
		} catch (IOException e) {
			Log.e("DiskImageCache", "Cannot write " + key, e);
			return;
		}
		// Oldest first; the file just written is kept.
		File[] files = dir.listFiles();
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		long total = 0;
		for (File f : files)
			total += f.length();
		for (int i = 0; total > maxBytes && i < files.length; i++) {
			if (!files[i].equals(file)) {
				total -= files[i].length();
				files[i].delete();
			}
		}
	}

	/** Returns null when nothing is stored under key. */
	public Bitmap getBitmap(String key) {
		try (InputStream in = new FileInputStream(new File(dir, key))) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean hasFrame(String key) {
		return new File(dir, key).exists();
	}

	public synchronized void clearCache() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
