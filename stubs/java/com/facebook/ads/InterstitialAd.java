package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd (the SDK is not served). a() loads and
 * always ends in onError, so c() (loaded) stays false; d() (show) and b() (destroy) do nothing.
 */
public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void a() {
		AdLoader.failLater(this, () -> listener);
	}

	public void b() {
	}

	public boolean c() {
		return false;
	}

	public boolean d() {
		return false;
	}
}
