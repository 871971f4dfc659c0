package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener: onError after a failed load, a after a
 * load, b after a click. Only onError is ever called here.
 */
public interface AdListener {
	void onError(Ad ad, AdError error);

	void a(Ad ad);

	void b(Ad ad);
}
