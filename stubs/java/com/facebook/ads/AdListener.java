package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener: onError after a failed load, onAdLoaded
 * after a load, onAdClicked after a click. Only onError is ever called here.
 */
public interface AdListener {
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
