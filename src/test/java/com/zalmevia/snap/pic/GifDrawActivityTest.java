/*
 * Robolectric tests for GifDrawActivity that reuse DrawActivityTest's helpers. start() writes
 * three 300x200 single-colour frames as "frame1".."frame3" into a freshly cleared DiskImageCache
 * and sets AppState.frameCount. It also stores an empty "layer" bitmap in BitmapStore, then builds
 * the activity. nextFrame advances the main looper one 100 ms tick and names the frame shown by
 * its colour. Drawing lands only in the layer, which save and share hand on through BitmapStore,
 * while the frames keep playing behind it.
 */
package com.zalmevia.snap.pic;

import static com.zalmevia.snap.pic.DrawActivityTest.assertStrokesCycle;
import static com.zalmevia.snap.pic.DrawActivityTest.click;
import static com.zalmevia.snap.pic.DrawActivityTest.near;
import static com.zalmevia.snap.pic.DrawActivityTest.pickSwatch;
import static com.zalmevia.snap.pic.DrawActivityTest.snapshot;
import static com.zalmevia.snap.pic.DrawActivityTest.stroke;
import static com.zalmevia.snap.pic.DrawActivityTest.tapGradient;
import static com.zalmevia.snap.pic.DrawActivityTest.tapRichestPattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalmevia.snap.pic.CustomUI.HorizontalListView;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;
import com.zalmevia.snap.pic.classes.DiskImageCache;
import com.zalmevia.snap.pic.patterns.PatternAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The drawing tools over the playing GIF frames. */
@RunWith(RobolectricTestRunner.class)
public class GifDrawActivityTest {
	/**
	 * Pure red, green and blue stay far enough apart that near() still tells them apart after
	 * quality-50 JPEG storage.
	 */
	static final int[] FRAMES = {Color.RED, Color.GREEN, Color.BLUE};

	private GifDrawActivity start() {
		AppState.diskCache = new DiskImageCache(RuntimeEnvironment.getApplication(), "frames", 10485760, Bitmap.CompressFormat.JPEG, 50);
		// The cache lives on disk under the name "frames", so clearing drops frames left behind by
		// earlier tests.
		AppState.diskCache.clearCache();
		for (int i = 0; i < FRAMES.length; i++) {
			Bitmap frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
			frame.eraseColor(FRAMES[i]);
			AppState.diskCache.put("frame" + (i + 1), frame);
		}
		AppState.frameCount = FRAMES.length;
		// A blank layer of the frames' size, transparent wherever nothing has been drawn.
		BitmapStore.putBitmap("layer", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		return Robolectric.buildActivity(GifDrawActivity.class).setup().get();
	}

	/** The colour (of FRAMES) that the image view shows after one more frame tick. */
	private static int nextFrame(ImageView view) {
		// 100 ms is the frame interval the tests rely on: one idle shows exactly one new frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
		for (int c : FRAMES)
			if (near(c, pixel))
				return c;
		// Any pixel that matches no frame colour fails the test, which also catches an image view
		// showing something else.
		throw new AssertionError("not a frame: " + Integer.toHexString(pixel));
	}

	@Test
	public void drawsOverPlayingFramesAndSavesOrSharesTheLayer() {
		GifDrawActivity activity = start();
		ImageView frames = activity.findViewById(R.id.gifView);
		int[] played = new int[7];
		// Seven ticks cover a full bounce and the start of the next one: three frames forward, two
		// back, then forward again.
		for (int i = 0; i < played.length; i++)
			played[i] = nextFrame(frames);
		// Forward, then back without repeating the end frames.
		assertEquals(Arrays.toString(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.GREEN, Color.RED, Color.GREEN, Color.BLUE}),
				Arrays.toString(played));

		View drawing = activity.findViewById(R.id.drawing);
		click(activity, R.id.draw_btn, R.id.brush_line, R.id.brush1);
		pickSwatch(activity, 2);
		stroke(drawing, 20, 100, 280, 100);
		click(activity, R.id.save_btn);
		Bitmap layer = BitmapStore.getBitmap("layer");
		// The layer holds only the drawing: the stroke's red exactly, and transparency beside it,
		// so no frame was merged in.
		assertEquals(DrawActivityTest.RED, layer.getPixel(150, 100));
		assertEquals(Color.TRANSPARENT, layer.getPixel(150, 50));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(layer, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imgLayer)).getDrawable()).getBitmap());
		// nextFrame throws unless the dialog's image shows a frame, so this proves the preview
		// plays there.
		nextFrame((ImageView) dialog.findViewById(R.id.img_save_alert));
		dialog.findViewById(R.id.btnYes).performClick();
		Intent save = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifSaveShareActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(false, save.getBooleanExtra("share", true));
		assertTrue(activity.isFinishing());

		activity = start();
		// A fresh activity with no brush or colour chosen; the stroke at x=150 must appear in the
		// layer as white once share captures it.
		stroke(activity.findViewById(R.id.drawing), 150, 20, 150, 180);
		click(activity, R.id.share_btn);
		assertEquals(Color.WHITE, BitmapStore.getBitmap("layer").getPixel(150, 100));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifSaveShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("share", false));
	}

	@Test
	public void framesPlayAgainAfterTheSaveDialogIsCancelledAndStopWithTheScreen() {
		GifDrawActivity activity = start();
		ImageView frames = activity.findViewById(R.id.gifView);
		click(activity, R.id.save_btn);
		ShadowDialog.getLatestDialog().cancel();
		// Two successive ticks show different frames, so playback is running again after the
		// cancel.
		assertNotEquals(nextFrame(frames), nextFrame(frames));

		// A separate controller, so that this screen can be paused, stopped and destroyed.
		ActivityController<GifDrawActivity> screen = Robolectric.buildActivity(GifDrawActivity.class).setup();
		frames = screen.get().findViewById(R.id.gifView);
		nextFrame(frames);
		screen.pause().stop().destroy();
		Drawable shown = frames.getDrawable();
		nextFrame(frames);
		// The last frame stays shown, and after destroy another tick leaves the very same
		// drawable.
		assertSame(shown, frames.getDrawable());
	}

	@Test
	public void gradientPatternEraserAndClearWorkOnTheLayer() {
		GifDrawActivity activity = start();
		View drawing = activity.findViewById(R.id.drawing);
		int under = tapGradient(activity, 0.67f, 0.67f);
		stroke(drawing, 20, 20, 280, 20);
		assertTrue(near(under, snapshot(drawing).getPixel(150, 20)));

		int chosen = tapRichestPattern(activity);
		// GifDrawActivity keeps the tap in selectedPattern, where DrawActivity uses
		// selectedPatternIndex.
		assertEquals(chosen, GifDrawActivity.selectedPattern);
		HorizontalListView list = activity.findViewById(R.id.lstViewPatterns);
		assertStrokesCycle(drawing, ((PatternAdapter) list.getAdapter()).getPatternColors(chosen));

		click(activity, R.id.erase_btn, R.id.erase1);
		stroke(drawing, 150, 20, 150, 20);
		// Erasing on the layer leaves full transparency, not the frame colour, because the frames
		// are not part of the drawing.
		assertEquals(Color.TRANSPARENT, snapshot(drawing).getPixel(150, 20));
		click(activity, R.id.clear_btn);
		// Pixel (50,40) lay on the first pattern stroke, so clear must have removed it.
		assertEquals(Color.TRANSPARENT, snapshot(drawing).getPixel(50, 40));
	}
}
