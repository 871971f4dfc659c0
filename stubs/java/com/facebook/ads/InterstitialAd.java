package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd (the SDK is not served). loadAd always
 * ends in onError, so isAdLoaded stays false; show and destroy do nothing.
 */
public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;

	/**
	 * placementId is ignored here, while the SDK loads ads for it.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdLoader.failLater(this, () -> listener);
	}

	public void destroy() {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}
}
