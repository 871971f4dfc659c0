package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's InterstitialAdListener: the callbacks for a shown and a dismissed ad.
 */
public interface InterstitialAdListener extends AdListener {
	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
