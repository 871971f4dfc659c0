package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * Stand-in part shared by the Facebook ad stand-ins: a load answers, as the real SDK does, later
 * on the main thread, to the listener set by then, and here always with a no-fill error.
 */
class AdLoader {
	static void failLater(final Ad ad, final Supplier<? extends AdListener> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener.get() != null)
					listener.get().onError(ad, AdError.NO_FILL);
			}
		});
	}
}
