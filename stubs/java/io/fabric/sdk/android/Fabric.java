package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: with() takes the kits and starts nothing; no crash is reported here.
 */
public class Fabric {
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
