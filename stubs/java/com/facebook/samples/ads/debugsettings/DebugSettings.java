package com.facebook.samples.ads.debugsettings;

import android.content.Context;

/**
 * Stand-in for the Audience Network sample's debug settings: there are no ad settings to apply.
 */
public class DebugSettings {
	public static void initialize(Context context) {
	}
}
