/*
 * Robolectric tests that start MultipleTextActivity and SaveShareActivity with ads that never
 * load, then check the fallback and the press counter. Each test idles the main looper after setup
 * so that posted ad callbacks have run before any view is inspected. The counter is read from the
 * activity's private preferences under "ad_text" after every press of the text tool.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevia.snap.pic.classes.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Ads are stand-ins that never fill, so every screen falls back from Facebook to AdMob,
 * and every fourth press of a counted tool asks for an interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void bannerFallsBackAndEveryFourthPressAsksForAnInterstitial() {
		// Set before setup(), so the picture is already in place when onCreate runs.
		AppState.sharedBitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		Activity activity = Robolectric.buildActivity(MultipleTextActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The Facebook banner's error removes it and shows the AdMob banner instead.
		ViewGroup facebookContainer = activity.findViewById(R.id.layout_ad_text);
		// Every child is scanned because the fallback takes the banner out of the container, so
		// none of them may still be a com.facebook.ads AdView.
		for (int i = 0; i < facebookContainer.getChildCount(); i++)
			assertFalse(facebookContainer.getChildAt(i) instanceof com.facebook.ads.AdView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_adView_bottom).getVisibility());

		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// The stored count wraps after the third press, so five presses read 1, 2, 3, 0, 1; the
		// default of -1 fails the test if the key is never written.
		int[] expected = {1, 2, 3, 0, 1};
		for (int count : expected) {
			activity.findViewById(R.id.mText).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(count, prefs.getInt("ad_text", -1));
		}
	}

	@Test
	public void nativeAdFallsBackToTheAdMobBanner() {
		// The path names a file that does not exist; this test only checks which banner is shown.
		Intent intent = new Intent().putExtra("share", true).putExtra("path", "missing.jpg");
		Activity activity = Robolectric.buildActivity(SaveShareActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_adView_bottom).getVisibility());
	}
}
