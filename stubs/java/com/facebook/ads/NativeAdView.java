package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's NativeAdView: renders a native ad as an empty view
 * (no native ad ever loads here).
 */
public class NativeAdView {
	public enum Type {
		HEIGHT_300
	}

	public static View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
		return new View(context);
	}
}
