/*
 * Picks a cache directory on external storage: from API 8 on it asks the Context for its external
 * cache dir, otherwise it builds the same per-package path under the external storage root.
 */
package com.zalmevia.snap.pic.classes;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class DiskCacheUtils {
	public static boolean isExternalStorageRemovable() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        return Environment.isExternalStorageRemovable();
	    }
	    // Before API 9 the platform call is unavailable, so storage is assumed removable.
	    return true;
	}
	
	public static File getDiskCacheDir(Context context) {

	    // Use the app's external cache dir where the API offers it, else build its path by hand
	    File file;
	    if (hasExternalCacheDir()) {
	        file = context.getExternalCacheDir();
	    } else {
	        final String cachePath = "/Android/data/" + context.getPackageName() + "/cache/";
	        file = new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
	    }

	    return file;
	}
	
	public static boolean hasExternalCacheDir() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
