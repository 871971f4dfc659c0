/*
 * Robolectric tests for DrawActivity, built on static helpers that GifDrawActivityTest also
 * imports. start() puts a 300x200 all-blue picture in AppState.sharedBitmap before the activity is
 * built. The helpers then press tool buttons, send synthetic touch strokes and render views into
 * bitmaps. Pixels are compared either exactly against the picture's blue or, through near(),
 * within a small per-channel tolerance. Tools are always pressed in the order panel button, line
 * kind, size, and each press idles the main looper before the next one.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevia.snap.pic.CustomUI.HorizontalListView;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;
import com.zalmevia.snap.pic.patterns.PatternAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/** Drawing on the rendered photo, and the rules its tools rest on. */
@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {
	/**
	 * GifDrawActivityTest compares this exactly against its layer, while here it goes through
	 * near() because the saved JPEG shifts colours.
	 */
	static final int RED = Color.parseColor("#F44336"); // the third swatch

	private DrawActivity start() {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// A pure-blue fill lets paintedWidth treat any pixel that is not exactly Color.BLUE as
		// painted.
		picture.eraseColor(Color.BLUE);
		AppState.sharedBitmap = picture;
		return Robolectric.buildActivity(DrawActivity.class).setup().get();
	}

	static void click(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
			// Idling after each press lets posted work, such as panels opening, finish before the
			// next id is looked up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void pickSwatch(Activity a, int index) {
		click(a, R.id.color_btn);
		((ViewGroup) a.findViewById(R.id.paint_colors1)).getChildAt(index).performClick();
	}

	static void touch(View v, long down, int action, float x, float y) {
		// downTime stays at the start of the gesture while eventTime is now, so every event of a
		// stroke belongs to one gesture; recycle() returns the event to the pool.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void stroke(View v, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		touch(v, down, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten evenly spaced moves follow the down event; for example, 20,100 to 280,100 steps 26
		// pixels at a time. The same start and end point gives a tap in place, which the eraser
		// tests rely on.
		for (int i = 1; i <= 10; i++)
			touch(v, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(v, down, MotionEvent.ACTION_UP, x1, y1);
	}

	static Bitmap snapshot(View v) {
		// Uses the view's laid-out size, so the view must have been laid out: createBitmap rejects
		// a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static boolean near(int expected, int actual) {
		// Alpha is ignored, and each colour channel may differ by up to 11.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
	}

	/** Pixels of row y in [from, to) that differ from the picture's blue. */
	static int paintedWidth(Bitmap b, int y, int from, int to) {
		int n = 0;
		for (int x = from; x < to; x++)
			if (b.getPixel(x, y) != Color.BLUE)
				n++;
		return n;
	}

	@Test
	public void brushStrokeIsSavedAsJpegAndShared() {
		DrawActivity activity = start();
		View drawing = activity.findViewById(R.id.drawing);
		click(activity, R.id.draw_btn, R.id.brush_line, R.id.brush1);
		pickSwatch(activity, 2);
		stroke(drawing, 20, 100, 280, 100);

		// Save opens a confirmation dialog; only its Yes button writes the JPEG and starts
		// SaveShareActivity.
		click(activity, R.id.save_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Intent save = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveShareActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(false, save.getBooleanExtra("share", true));
		File file = new File(save.getStringExtra("path"));
		assertEquals(activity.getString(R.string.folder_name), file.getParentFile().getName());
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(300, saved.getWidth());
		assertEquals(200, saved.getHeight());
		// Row 100 lies on the stroke and must be red, while row 50 lies off it and must still be
		// blue.
		assertTrue(near(RED, saved.getPixel(150, 100)));
		assertTrue(near(Color.BLUE, saved.getPixel(150, 50)));

		// Share goes through no dialog: the next started activity is already SaveShareActivity
		// with share set to true.
		click(activity, R.id.share_btn);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveShareActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getBooleanExtra("share", false));
		assertTrue(new File(share.getStringExtra("path")).length() > 0);
	}

	@Test
	public void failedSaveOrShareToastsAndOpensNothing() throws Exception {
		DrawActivity activity = start();
		// a file holds the output folder's name, so the JPEG cannot be written
		File taken = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.folder_name));
		// createNewFile returns false if the name is already taken, so this assertion guarantees
		// the blocking file is in place.
		assertTrue(taken.createNewFile());
		click(activity, R.id.save_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertEquals("Oops! Image could not be saved", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a view larger than the screen has no drawing cache
		taken.delete();
		// Resetting makes sure that the toast from the failed save cannot satisfy the check after
		// share.
		ShadowToast.reset();
		activity.findViewById(R.id.drawing).layout(0, 0, 2000, 2000);
		click(activity, R.id.share_btn);
		assertEquals("Oops! Image could not be saved", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void drawingViewMadeWithADefaultStyleDraws() {
		// Built outside any layout with null attributes and style 0, so layout() gives it its
		// 100x100 size by hand.
		DrawingViewTouch view = new DrawingViewTouch(start(), null, 0);
		view.layout(0, 0, 100, 100);
		view.setColor("#F44336");
		view.setDrawMode(false, false);
		stroke(view, 10, 50, 90, 50);
		assertTrue(near(RED, snapshot(view).getPixel(50, 50)));
	}

	@Test
	public void fiveBrushSizesGrowAndGlowReachesPastTheLine() {
		DrawActivity activity = start();
		View drawing = activity.findViewById(R.id.drawing);
		// Ordered from thinnest to thickest, so the ids do not rank by their number: brush1 is
		// thinner than brush2.
		int[] smallToLarge = {R.id.brush5, R.id.brush4, R.id.brush3, R.id.brush1, R.id.brush2};
		int last = 0;
		for (int i = 0; i < 5; i++) {
			click(activity, R.id.draw_btn, R.id.brush_line, smallToLarge[i]);
			stroke(drawing, 30 + 50 * i, 20, 30 + 50 * i, 180);
			// Lines sit at x = 30, 80, 130, 180 and 230, and row 100 is measured in a 49-pixel
			// window [50i+6, 50i+55) around each one; for example, i=0 covers 6..54 around x=30,
			// so neighbouring lines are not counted.
			int width = paintedWidth(snapshot(drawing), 100, 50 * i + 6, 50 * i + 55);
			// Widths must strictly grow, and because last starts at 0 even the thinnest brush has
			// to paint at least one pixel.
			assertTrue("brush " + i + " width " + width, width > last);
			last = width;
		}
		// Same smallest width, glow: its shadow colours pixels beyond the line's edge.
		click(activity, R.id.draw_btn, R.id.glow_line, R.id.brush5);
		stroke(drawing, 280, 20, 280, 180);
		Bitmap picture = snapshot(drawing);
		// Both pixels sit 6 pixels right of a line drawn with the same size, at x=30 and x=280, so
		// only the glow can explain why the second one is coloured.
		assertEquals(Color.BLUE, picture.getPixel(36, 100));
		assertNotEquals(Color.BLUE, picture.getPixel(286, 100));
	}

	@Test
	public void fiveEraserSizesGrowAndClearRemovesStrokes() {
		DrawActivity activity = start();
		View drawing = activity.findViewById(R.id.drawing);
		int[] smallToLarge = {R.id.erase5, R.id.erase4, R.id.erase3, R.id.erase2, R.id.erase1};
		int last = 0;
		for (int i = 0; i < 5; i++) {
			click(activity, R.id.clear_btn);
			// Pixel (10,100) lay under the previous round's line from x=5 to x=295, so this proves
			// clear removed it.
			assertEquals(Color.BLUE, snapshot(drawing).getPixel(10, 100));
			click(activity, R.id.draw_btn, R.id.brush_line, R.id.brush2);
			stroke(drawing, 5, 100, 295, 100);
			click(activity, R.id.erase_btn, smallToLarge[i]);
			stroke(drawing, 150, 100, 150, 100);
			// The brush2 line covers all 290 pixels of [5,295) on row 100, so the unpainted count
			// is the size of the eraser's hole.
			int hole = 290 - paintedWidth(snapshot(drawing), 100, 5, 295);
			assertTrue("eraser " + i + " hole " + hole, hole > last);
			last = hole;
		}
	}

	/** Opens the colour panel and taps the last tile of those with the most colours; returns its position. */
	static int tapRichestPattern(Activity a) {
		click(a, R.id.color_btn);
		HorizontalListView list = a.findViewById(R.id.lstViewPatterns);
		PatternAdapter adapter = (PatternAdapter) list.getAdapter();
		int chosen = 0;
		for (int p = 1; p < adapter.getCount(); p++)
			if (adapter.getPatternColors(p).length >= adapter.getPatternColors(chosen).length)
				chosen = p;
		// Assumes tile p is child p, that is, every tile is laid out starting from position 0.
		View tile = list.getChildAt(chosen);
		long down = SystemClock.uptimeMillis();
		// Down and up at the tile's horizontal centre, 10 pixels into the list, count as a tap on
		// that tile.
		touch(list, down, MotionEvent.ACTION_DOWN, tile.getLeft() + tile.getWidth() / 2f, 10);
		touch(list, down, MotionEvent.ACTION_UP, tile.getLeft() + tile.getWidth() / 2f, 10);
		return chosen;
	}

	/** Each stroke takes the next of the palette's first four colours, then the first again. */
	static void assertStrokesCycle(View drawing, int[] palette) {
		for (int k = 0; k <= 4; k++) {
			int y = 40 + 25 * k;
			stroke(drawing, 20, y, 280, y);
			// Strokes run along y = 40, 65, 90, 115 and 140, so the fifth one is compared with
			// palette[0]; the comparison is exact because nothing passes through a JPEG.
			assertEquals("stroke " + k, palette[k % 4], snapshot(drawing).getPixel(150, y));
		}
	}

	@Test
	public void patternTapCyclesItsAssetColoursPerStroke() throws Exception {
		DrawActivity activity = start();
		HorizontalListView list = activity.findViewById(R.id.lstViewPatterns);
		PatternAdapter adapter = (PatternAdapter) list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			Set<Integer> assetColors = new HashSet<>();
			try (InputStream in = activity.getAssets().open("Patterns/" + adapter.getItem(p))) {
				Bitmap asset = BitmapFactory.decodeStream(in);
				for (int y = 0; y < asset.getHeight(); y++)
					for (int x = 0; x < asset.getWidth(); x++)
						assetColors.add(asset.getPixel(x, y) | 0xFF000000);
			}
			int[] palette = adapter.getPatternColors(p);
			// Each palette needs at least four colours, because assertStrokesCycle indexes up to
			// palette[3].
			assertTrue(palette.length >= 4);
			for (int c : palette)
				assertTrue(adapter.getItem(p) + " " + Integer.toHexString(c), assetColors.contains(c));
		}

		int chosen = tapRichestPattern(activity);
		assertEquals(chosen, DrawActivity.selectedPatternIndex);
		for (int p = 0; p < adapter.getCount(); p++)
			assertEquals(p == chosen ? Color.WHITE : Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(p).getBackground()).getColor());
		assertStrokesCycle(activity.findViewById(R.id.drawing), adapter.getPatternColors(chosen));
	}

	/** Opens the colour panel and taps the gradient at a fraction of its size; returns the colour drawn there. */
	static int tapGradient(Activity a, float fx, float fy) {
		click(a, R.id.color_btn);
		View gradient = a.findViewById(R.id.colorGradient);
		// The fractions scale with the gradient's laid-out size; for example, 0.33 of a 300-pixel
		// width gives x = 99.
		int x = (int) (gradient.getWidth() * fx), y = (int) (gradient.getHeight() * fy);
		// Sampled before the touch, so the colour is whatever was drawn there before the finger
		// went down.
		int under = snapshot(gradient).getPixel(x, y);
		long down = SystemClock.uptimeMillis();
		touch(gradient, down, MotionEvent.ACTION_DOWN, x, y);
		touch(gradient, down, MotionEvent.ACTION_UP, x, y);
		return under;
	}

	@Test
	public void gradientTouchPaintsTheColourUnderTheFinger() {
		DrawActivity activity = start();
		View drawing = activity.findViewById(R.id.drawing);
		int under = tapGradient(activity, 0.33f, 0.33f);
		stroke(drawing, 20, 100, 280, 100);
		int painted = snapshot(drawing).getPixel(150, 100);
		assertTrue(Integer.toHexString(under) + " vs " + Integer.toHexString(painted), near(under, painted));
	}
}
