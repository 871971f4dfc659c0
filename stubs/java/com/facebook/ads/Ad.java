package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad (the SDK is not served): the type every ad and
 * callback shares. No ad is ever served here.
 */
public interface Ad {
}
