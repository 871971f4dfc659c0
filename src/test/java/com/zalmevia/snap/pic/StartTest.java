/*
 * Builds SplashScreen four times in one test, so the launch count behind the showad extra must
 * outlive each activity. The fourth launch's intent then opens HomeActivity, whose window is drawn
 * into a bitmap and saved as a PNG.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: SplashScreen under Application Snappic hands over to HomeActivity. Run alone
 * (mvn test -Dtest=StartTest) it is the README's start command and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensHomeAndCountsLaunches() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Snappic);
		Intent home = null;
		for (int launch = 1; launch <= 4; launch++) {
			Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			home = waitForStartedActivity(splash);
			assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
			// Launches 1 to 3 expect false and launch 4 expects true; the default of false also
			// covers an intent that carries no such extra.
			assertEquals(launch == 4, home.getBooleanExtra("showad", false));
		}
		Activity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		// Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so this
		// step relies on the window having been laid out.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Each of up to 100 rounds runs the main looper's queued work and checks for a started intent,
	 * or else sleeps 50 ms. The wait therefore ends with an AssertionError after about five
	 * seconds.
	 */
	static Intent waitForStartedActivity(Activity from) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity started");
	}
}
