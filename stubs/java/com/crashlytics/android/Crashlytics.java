package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics, the crash reporting kit that Fabric starts.
 */
public class Crashlytics extends Kit {
}
