/*
 * Robolectric tests for GifTextActivity. setUp seeds four single-colour frames through
 * setUpFrames, builds the activity and waits for the first frame. The static helpers and
 * FRAME_COLORS are shared with GifSaveShareActivityTest. Text strips are added through the edtTag
 * editor: mText opens it and the Done action hides it again. Save, share and edit each capture
 * child_rel into the "layer" bitmap in BitmapStore before opening the next screen, while the
 * frames play separately in gifView.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;
import com.zalmevia.snap.pic.classes.DiskImageCache;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** GifTextActivity over frames set up as HomeActivity leaves them. */
@RunWith(RobolectricTestRunner.class)
public class GifTextActivityTest {

	/** Alike with red and blue swapped: Robolectric's bitmaps reach FFmpeg as BGRA, which it reads as RGBA. */
	static final int[] FRAME_COLORS = {Color.GREEN, Color.MAGENTA, Color.BLACK, Color.GRAY};

	/** Frames "frame1".."frame4" (240x320, one colour each) as HomeActivity stores a portrait 320x240 recording. */
	static void setUpFrames() {
		AppState.diskCache = new DiskImageCache(RuntimeEnvironment.getApplication(), "frames", 10485760,
				Bitmap.CompressFormat.JPEG, 50);
		// Clearing drops frames that earlier tests left under the same "frames" name.
		AppState.diskCache.clearCache();
		for (int i = 1; i <= FRAME_COLORS.length; i++) {
			Bitmap frame = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
			frame.eraseColor(FRAME_COLORS[i - 1]);
			AppState.diskCache.put("frame" + i, frame);
		}
		AppState.frameCount = FRAME_COLORS.length;
		// Replaced with a fresh cache so no entry from an earlier test remains.
		AppState.memoryCache = new LruCache<String, Bitmap>(4096);
		// Camera.Size is an inner class, so building one needs a Camera instance, which is
		// released straight after.
		Camera camera = Camera.open(0);
		AppState.previewSize = camera.new Size(320, 240);
		camera.release();
	}

	/** Which frame (1-based) an image view shows, by the colour at its centre. */
	static int shownFrame(ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		for (int i = 0; i < FRAME_COLORS.length; i++)
			if (distance(pixel, FRAME_COLORS[i]) < 40)
				return i + 1;
		throw new AssertionError("not a frame: " + Integer.toHexString(pixel));
	}

	static int distance(int a, int b) {
		// The result ranges from 0 to 1020; for example, WHITE against GRAY gives 3 × (255 − 136)
		// = 357.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) + Math.abs(Color.alpha(a) - Color.alpha(b));
	}

	static void idle(long millis) {
		// Advances the looper's clock, running every delayed task that falls due within the given
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Kept so that a test can pause, stop and destroy this screen.
	 */
	ActivityController<GifTextActivity> screen;
	GifTextActivity activity;
	EditText editor;

	@Before
	public void setUp() {
		setUpFrames();
		screen = Robolectric.buildActivity(GifTextActivity.class).setup();
		activity = screen.get();
		editor = activity.findViewById(R.id.edtTag);
		idle(100); // the first frame shows after 100 ms

	}

	private TextView addStrip(String text) {
		activity.findViewById(R.id.mText).performClick();
		assertEquals(View.VISIBLE, editor.getVisibility());
		editor.setText(text);
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// idle(0) runs work posted for the current moment without moving the clock.
		idle(0);
		assertEquals(View.GONE, editor.getVisibility());
		// The new strip is the one under selectedTextId in textViews.
		return activity.textViews.get(activity.selectedTextId);
	}

	@Test
	public void playsFramesForwardThenBack() {
		ImageView gif = activity.findViewById(R.id.gifView);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 9; i++) {
			order.append(shownFrame(gif));
			idle(100);
		}
		// Forward to 4, back to 2 without repeating the end frames, then forward again from 1.
		assertEquals("123432123", order.toString());
	}

	@Test
	public void framesPlayAgainAfterTheSavePreviewIsCancelledAndStopWithTheScreen() {
		ImageView gif = activity.findViewById(R.id.gifView);
		activity.findViewById(R.id.mSave).performClick();
		ShadowDialog.getLatestDialog().cancel();
		idle(100);
		Drawable shown = gif.getDrawable();
		idle(100);
		assertNotSame(shown, gif.getDrawable());

		screen.pause().stop().destroy();
		shown = gif.getDrawable();
		idle(300);
		// Three frame intervals pass with no change once the screen is destroyed.
		assertSame(shown, gif.getDrawable());
	}

	@Test
	public void stripsAreWrittenRecolouredEditedAndRemoved() {
		TextView first = addStrip("Hello");
		assertEquals("Hello", first.getText().toString());
		assertEquals(View.VISIBLE, first.getVisibility());
		View remove = activity.findViewById(R.id.btnRemoveStrip);
		// With only one strip the remove button stays hidden.
		assertEquals(View.GONE, remove.getVisibility());

		// long press opens the colour bar; a touch on the background bar recolours the strip
		assertTrue(first.performLongClick());
		idle(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lytColor).getVisibility());
		View bar = activity.findViewById(R.id.colorSliderStrip);
		assertEquals(View.VISIBLE, bar.getVisibility());
		int before = ((ColorDrawable) first.getBackground()).getColor();
		long now = SystemClock.uptimeMillis();
		// A single down event at the bar's middle, 5 pixels down, is enough to recolour the strip.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
		int after = ((ColorDrawable) first.getBackground()).getColor();
		assertNotEquals(before, after);
		// The editor's background takes the same colour as the strip.
		assertEquals(after, ((ColorDrawable) editor.getBackground()).getColor());
		activity.findViewById(R.id.clear_btn).performClick();
		assertEquals(before, ((ColorDrawable) first.getBackground()).getColor());

		// double tap reopens the editor on that strip (TextStripEditListener); Done writes the new text
		first.performClick();
		first.performClick();
		assertEquals(View.VISIBLE, editor.getVisibility());
		assertEquals("Hello", editor.getText().toString());
		// The strip stays hidden while its text is being edited.
		assertEquals(View.GONE, first.getVisibility());
		editor.setText("Again");
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Again", first.getText().toString());
		assertEquals(View.VISIBLE, first.getVisibility());

		// remove deletes the newest strip but never the last one
		TextView second = addStrip("Second");
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		assertEquals(null, second.getParent());
		assertSame(activity.findViewById(R.id.lytStrips), first.getParent());
		// Back to one strip, the button hides again, and the press below leaves the first strip in
		// place.
		assertEquals(View.GONE, remove.getVisibility());
		remove.performClick();
		assertSame(activity.findViewById(R.id.lytStrips), first.getParent());
	}

	@Test
	public void stickerTapAddsSticker() {
		activity.findViewById(R.id.sticker_btn).performClick();
		idle(1000);
		View panel = activity.findViewById(R.id.layout_sticker);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView grid = activity.findViewById(R.id.smileyGrid);
		// The grid needs laid-out children, so that child 0 exists for the item click.
		assertTrue(grid.getChildCount() > 0);
		DrawingViewTouch stickers = activity.findViewById(R.id.drawingStickers);
		int count = stickers.stickers.size();
		// Position 0 with id 0 adds exactly one sticker and closes the panel.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(count + 1, stickers.stickers.size());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void saveCapturesLayerAndPreviewsItOverFrames() {
		TextView strip = addStrip("Layer");
		// Clearing the stored layer means any bitmap found afterwards must come from this save.
		BitmapStore.putBitmap("layer", null);
		activity.findViewById(R.id.mSave).performClick();
		Bitmap layer = BitmapStore.getBitmap("layer");
		View child = activity.findViewById(R.id.child_rel);
		assertEquals(child.getWidth(), layer.getWidth());
		assertEquals(child.getHeight(), layer.getHeight());
		// the strip is in the layer, the frames are not
		assertEquals(0x90000000, layer.getPixel(2, strip.getTop() + strip.getHeight() / 2));
		// Pixel (2,2) is transparent because the frames are not part of the layer.
		assertEquals(Color.TRANSPARENT, layer.getPixel(2, 2));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView preview = dialog.findViewById(R.id.img_save_alert);
		idle(100);
		int shown = shownFrame(preview);
		idle(100);
		// One more tick moves the preview to the next frame; for example, frame 1 is followed by
		// frame 2.
		assertEquals(shown % 4 + 1, shownFrame(preview));
		assertSame(layer, ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imgLayer)).getDrawable()).getBitmap());

		dialog.findViewById(R.id.btnYes).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifSaveShareActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("share", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAndEditCaptureLayerAndOpenTheirScreens() {
		// Cleared first, so a non-null layer afterwards proves that share captured one.
		BitmapStore.putBitmap("layer", null);
		activity.findViewById(R.id.mShare).performClick();
		assertTrue(BitmapStore.getBitmap("layer") != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GifSaveShareActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("share", false));
		assertTrue(activity.isFinishing());

		// A second activity is needed because the first one is already finishing; its mEdit button
		// captures the layer and opens GifDrawActivity.
		Activity other = Robolectric.buildActivity(GifTextActivity.class).setup().get();
		idle(100);
		BitmapStore.putBitmap("layer", null);
		other.findViewById(R.id.mEdit).performClick();
		assertTrue(BitmapStore.getBitmap("layer") != null);
		assertEquals(GifDrawActivity.class.getName(),
				shadowOf(other).getNextStartedActivity().getComponent().getClassName());
		assertTrue(other.isFinishing());
	}
}
