package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's InterstitialAdListener: c when shown, d when dismissed.
 */
public interface InterstitialAdListener extends AdListener {
	void c(Ad ad);

	void d(Ad ad);
}
