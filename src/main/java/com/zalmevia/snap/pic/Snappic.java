package com.zalmevia.snap.pic;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.samples.ads.debugsettings.DebugSettings;

import io.fabric.sdk.android.Fabric;

/**
 * Application subclass that enables multidex and, at process start, sets up Crashlytics through
 * Fabric and the ads debug settings before any activity is created.
 */
public class Snappic extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics()); // Initializing Fabric
		DebugSettings.initialize(this);
	}
	
}
