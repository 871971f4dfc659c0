package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdViewAttributes (the look of a rendered ad).
 */
public class NativeAdViewAttributes {
}
