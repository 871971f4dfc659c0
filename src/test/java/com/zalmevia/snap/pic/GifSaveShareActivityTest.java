/*
 * Robolectric tests that feed GifSaveShareActivity four 240x320 frames from
 * GifTextActivityTest.setUpFrames and a 120x160 layer, then run the real export. start() waits,
 * through reflection, for the private overlayThread before returning. waitFor polls while the
 * export runs on another thread, idling the main looper so that its posted callbacks run. The
 * merged clip is decoded with mp4parser and FFmpegFrameGrabber to check sample count, size and
 * frame order, and that the layer is scaled over every frame. The other tests cover share targets,
 * a failed recording and the back-button dialog.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.zalmevia.snap.pic.classes.BitmapStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/** GifSaveShareActivity turns the frames and the layer into the four-times "_merge.mp4". */
@RunWith(RobolectricTestRunner.class)
public class GifSaveShareActivityTest {

	File folder;

	@Before
	public void setUp() {
		GifTextActivityTest.setUpFrames();
		// as HomeActivity makes it
		folder = new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(R.string.folder_name));
		// The failed-recording test deletes this folder again to make writing fail.
		folder.mkdirs();
		// the layer from GifTextActivity, half the frame size: a white top-left quarter
		Bitmap layer = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		new Canvas(layer).drawRect(0, 0, 60, 80, white);
		BitmapStore.putBitmap("layer", layer);
	}

	private Activity start(boolean share) throws Exception {
		Activity activity = Robolectric.buildActivity(GifSaveShareActivity.class,
				new Intent().putExtra("share", share)).setup().get();
		Field overlay = GifSaveShareActivity.class.getDeclaredField("overlayThread");
		overlay.setAccessible(true);
		((Thread) overlay.get(activity)).join(60000);
		return activity;
	}

	/** Polls while the export thread works; FFmpeg loads its libraries on first use. */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 1200 polls of 50 ms, about a minute, and the main looper is idled on each pass.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("export did not finish", i < 1200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File mergedFile() {
		File[] files = folder.listFiles();
		// Exactly one file means the folder holds only the merged clip.
		assertEquals(1, files.length); // the raw recording is gone
		assertTrue(files[0].getName().endsWith("_merge.mp4"));
		return files[0];
	}

	@Test
	public void saveRecordsFourLoopsWithLayerAndReturnsHome() throws Exception {
		Activity activity = start(false);
		activity.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1];
		// The lambda cannot assign a local variable, so the intent is kept in a one-element array.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("GIF saved to Gallery!", ShadowToast.getTextOfLatestToast());

		File merged = mergedFile();
		Movie movie = MovieCreator.build(merged.getPath());
		assertEquals(1, movie.getTracks().size());
		// Each loop plays frames 1, 2, 3, 4, 3, 2, which is six samples, and four loops give 24.
		assertEquals(4 * (4 + 2), movie.getTracks().get(0).getSamples().size());

		// frames forward then back, each with the layer on top
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(merged)) {
			grabber.start();
			// The clip has the frames' 240x320 size, not the layer's 120x160, so the layer was
			// scaled up twofold.
			assertEquals(240, grabber.getImageWidth());
			assertEquals(320, grabber.getImageHeight());
			StringBuilder order = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				Frame frame = grabber.grabImage();
				// Point (30,40) falls inside the scaled white quarter, 0..120 by 0..160; the loose
				// bound of 90 absorbs video compression.
				assertTrue(GifTextActivityTest.distance(Color.WHITE, pixel(frame, 30, 40)) < 90);
				// Point (180,240) lies outside the white area, so its colour names the frame
				// underneath.
				int corner = pixel(frame, 180, 240);
				for (int c = 0; c < 4; c++)
					if (GifTextActivityTest.distance(GifTextActivityTest.FRAME_COLORS[c], corner) < 90)
						order.append(c + 1);
			}
			assertEquals("1234321", order.toString());
		}

		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(merged.getPath()));
	}

	private static int pixel(Frame frame, int x, int y) {
		ByteBuffer bgr = (ByteBuffer) frame.image[0];
		// Assumes packed 3-byte pixels in blue, green, red order; imageStride is the byte length
		// of one row, and & 0xff reads each byte as unsigned.
		int at = y * frame.imageStride + x * 3;
		return Color.rgb(bgr.get(at + 2) & 0xff, bgr.get(at + 1) & 0xff, bgr.get(at) & 0xff);
	}

	@Test
	public void shareRecordsOnceThenSharesToEachTarget() throws Exception {
		Activity activity = start(true);
		// no WhatsApp: the first press records and then says so
		activity.findViewById(R.id.whatsappBtn).performClick();
		// Polls for the toast, because the first press records the clip before checking for the
		// app.
		waitFor(() -> "Please Install Whatsapp".equals(ShadowToast.getTextOfLatestToast()));
		File merged = mergedFile();

		activity.findViewById(R.id.moreBtn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertEquals(Uri.fromFile(merged), send.getParcelableExtra(Intent.EXTRA_STREAM));

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(activity.getPackageManager()).installPackage(whatsapp);
		activity.findViewById(R.id.whatsappBtn).performClick();
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With the package installed, the next press goes straight to a send aimed at
		// com.whatsapp.
		assertEquals("com.whatsapp", send.getPackage());

		// no Facebook app: the website
		activity.findViewById(R.id.fbBtn).performClick();
		// No such app is installed, so the press opens the website URI instead.
		assertEquals(Uri.parse("http://www.facebook.com"), shadowOf(activity).getNextStartedActivity().getData());

		// Back in share mode deletes the clip and goes home
		activity.onBackPressed();
		assertFalse(merged.exists());
		assertEquals(HomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedRecordingClosesTheProgressDialog() throws Exception {
		Activity activity = start(false);
		// The folder is still empty here, so delete() succeeds and recording then has nowhere to
		// write.
		assertTrue(folder.delete());
		activity.findViewById(R.id.saveBtn).performClick();
		Field thread = GifSaveShareActivity.class.getDeclaredField("gifThread");
		thread.setAccessible(true);
		((Thread) thread.get(activity)).join(60000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backBeforeSavingAsksFirst() throws Exception {
		Activity activity = start(false);
		activity.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("Save Image ?", ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
		ask.findViewById(R.id.btnNo).performClick();
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());

		// cancelled like No: the preview plays on the screen again
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().cancel();
		ImageView preview = activity.findViewById(R.id.gifView);
		// Two ticks that show different drawables prove the preview is playing again.
		GifTextActivityTest.idle(100);
		Drawable shown = preview.getDrawable();
		GifTextActivityTest.idle(100);
		assertNotSame(shown, preview.getDrawable());

		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertTrue(activity.isFinishing());
	}
}
