package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's banner AdView: an empty view; loadAd always ends in
 * onError, destroy does nothing.
 */
public class AdView extends View implements Ad {
	private AdListener listener;

	/**
	 * placementId and size are ignored here, while the SDK's banner uses both.
	 */
	public AdView(Context context, String placementId, AdSize size) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdLoader.failLater(this, () -> listener);
	}

	public void destroy() {
	}
}
