package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize: the banner heights.
 */
public enum AdSize {
	BANNER_HEIGHT_50, BANNER_HEIGHT_90
}
