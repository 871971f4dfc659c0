package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener: b when an ad has loaded, c when it is closed, and
 * onAdFailedToLoad, the only one called here.
 */
public abstract class AdListener {
	public void b() {
	}

	public void c() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
