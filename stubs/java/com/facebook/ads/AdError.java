package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: what an ad load that fails reports.
 */
public class AdError {
	/**
	 * Unlike the SDK's AdError, this one carries no code or message.
	 */
	public static final AdError NO_FILL = new AdError();
}
