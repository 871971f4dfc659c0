/*
 * Each test writes a blank 40 by 50 JPEG under Snappic in external storage and opens
 * SaveShareActivity on it through open. It then clicks buttons or presses back and checks what the
 * screen did: the intent it started, its latest toast, its dialog, and whether the JPEG still
 * exists. The boolean share extra picks the mode, with share buttons in one and a save button in
 * the other. install registers package names with Robolectric's package manager, which decides
 * whether a share button targets an app or shows a toast. assertHome is the shared check for a
 * screen that closes and returns to HomeActivity.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The save/share screen as MultipleTextActivity opens it, on a saved JPEG. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareActivityTest {
	/**
	 * Recreated by saveJpeg before each test; the back and Yes tests expect the screen to delete
	 * it.
	 */
	private File jpeg;

	@Before
	public void saveJpeg() throws IOException {
		jpeg = new File(Environment.getExternalStorageDirectory(), "Snappic/1.jpg");
		// FileOutputStream cannot create the Snappic folder, so the folder is made first.
		jpeg.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// Only a JPEG on disk is needed; its pixels are never checked, only that the preview
			// gets a drawable.
			Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void shareModeSendsTheImageToInstalledAppsAndMore() {
		String[] apps = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.snapchat.android"};
		for (String app : apps)
			install(app);
		Activity screen = open(true);
		assertEquals(View.GONE, screen.findViewById(R.id.saveBtn).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLayout1).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLayout2).getVisibility());
		assertNotNull(((ImageView) screen.findViewById(R.id.imgPreview)).getDrawable());
		int[] buttons = {R.id.whatsappBtn, R.id.fbBtn, R.id.instaBtn, R.id.snapchatBtn, R.id.moreBtn};
		for (int i = 0; i < buttons.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each click's chooser is
			// read before the next click.
			screen.findViewById(buttons[i]).performClick();
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// The More button has no app: for i = 4, 4 < apps.length is false, so its send intent
			// must name no package.
			assertEquals(i < apps.length ? apps[i] : null, send.getPackage());
			assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		// With both Facebook packages installed, the Facebook button is expected to target
		// com.facebook.lite.
		install("com.facebook.lite");
		screen.findViewById(R.id.fbBtn).performClick();
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.lite", send.getPackage());
	}

	@Test
	public void missingAppsToastAndFacebookFallsBackToItsWebsite() {
		// No package is installed in this test, so each app button should show a toast instead of
		// sharing.
		Activity screen = open(true);
		int[] buttons = {R.id.whatsappBtn, R.id.instaBtn, R.id.snapchatBtn};
		String[] toasts = {"Please Install Whatsapp", "Please Install Instagram", "Please Install SnapChat"};
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		screen.findViewById(R.id.fbBtn).performClick();
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Only the host is checked, not the scheme or path.
		assertEquals("www.facebook.com", web.getData().getHost());
	}

	@Test
	public void saveButtonToastsAndReturnsHome() {
		Activity screen = open(false);
		assertEquals(View.GONE, screen.findViewById(R.id.btnLayout1).getVisibility());
		screen.findViewById(R.id.saveBtn).performClick();
		assertEquals("Image saved to Gallery!", ShadowToast.getTextOfLatestToast());
		assertHome(screen);
		assertTrue(jpeg.exists());
	}

	@Test
	public void backBeforeSavingAsksAndYesDeletesTheFile() {
		Activity screen = open(false);
		screen.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// No only closes the dialog; the screen stays open and the file is kept.
		ask.findViewById(R.id.btnNo).performClick();
		assertFalse(ask.isShowing());
		assertFalse(screen.isFinishing());
		assertTrue(jpeg.exists());

		screen.onBackPressed();
		// The second back press shows a new dialog, and getLatestDialog returns that one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertFalse(jpeg.exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backInShareModeDeletesTheFileAndReturnsHome() {
		Activity screen = open(true);
		// Share mode asks nothing: one back press deletes the file and leaves.
		screen.onBackPressed();
		assertFalse(jpeg.exists());
		assertHome(screen);
	}

	private Activity open(boolean share) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveShareActivity.class)
				.putExtra("share", share).putExtra("path", jpeg.getPath());
		// setup takes the activity through create, start and resume; idle then runs what was
		// posted to the main looper meanwhile, so the screen has settled before the test reads it.
		Activity screen = Robolectric.buildActivity(SaveShareActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void assertHome(Activity screen) {
		assertTrue(screen.isFinishing());
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The mask test lets other flags be set alongside CLEAR_TOP.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
