package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's NativeAd: loadAd always ends in onError.
 */
public class NativeAd implements Ad {
	private AdListener listener;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdLoader.failLater(this, () -> listener);
	}

	/**
	 * This method is empty here; the SDK tracks clicks and impressions on the view.
	 */
	public void registerViewForInteraction(View view) {
	}
}
