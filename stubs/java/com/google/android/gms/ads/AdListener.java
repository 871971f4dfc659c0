package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener: onAdLoaded, onAdClosed, and onAdFailedToLoad, the
 * only one called here.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
