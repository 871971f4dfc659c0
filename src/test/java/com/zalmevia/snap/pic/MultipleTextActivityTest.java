/*
 * Exercises the photo editor screen: text strips typed through a shared EditText, dragging and
 * pinching them, the colour bar, stickers on a DrawingViewTouch board, and the save, edit and
 * share buttons. Before each test, start() puts a 160x200 blue bitmap in AppState.sharedBitmap and
 * builds the activity from an intent with no data, so the picture comes from that static. Helpers
 * send synthetic touches straight to views or through the activity, and idle runs posted
 * main-looper work so the activity's queued changes are visible before asserting. Saved output is
 * checked by decoding the single JPEG in the external folder.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The photo screen, started as HomeActivity does after a capture (320x470 px screen). */
@RunWith(RobolectricTestRunner.class)
public class MultipleTextActivityTest {
	/**
	 * Second-pointer down and up: the action with pointer index 1 packed into the index bits, as
	 * MotionEvent expects for a non-primary pointer.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	/**
	 * Set afresh by start() for each test; failedSaveOrShareToastsAndOpensNothing replaces
	 * activity partway through.
	 */
	private MultipleTextActivity activity;
	private EditText edit;
	private ViewGroup strips;

	@Before
	public void start() {
		Bitmap picture = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		AppState.sharedBitmap = picture;
		activity = Robolectric.buildActivity(MultipleTextActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MultipleTextActivity.class)).setup().get();
		// Runs work posted during setup before the tests read view positions and sizes.
		idle();
		edit = activity.findViewById(R.id.edtTag);
		strips = activity.findViewById(R.id.lytStrips);
	}

	@Test
	public void textButtonAddsStripThatDoneWritesAndDoubleTapEditsAgain() {
		// a second press with nothing typed reuses the hidden strip of the first
		activity.findViewById(R.id.mText).performClick();
		TextView strip = addStrip("Hello");
		assertEquals(1, strips.getChildCount());
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.GONE, edit.getVisibility());

		// Two clicks in a row act as the double tap that reopens the editor on this strip.
		strip.performClick();
		strip.performClick();
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals("Hello", edit.getText().toString());

		edit.setText("Bye");
		// Back closes the editor and writes the typed text into the same strip, as Done does.
		activity.onBackPressed();
		assertEquals("Bye", strip.getText().toString());
		assertEquals(View.VISIBLE, strip.getVisibility());
	}

	@Test
	public void stripDragsOnlyWithinLimitsAndPinchResizesText() {
		TextView strip = addStrip("Move");
		int top = ((ViewGroup.MarginLayoutParams) strip.getLayoutParams()).topMargin;
		// picture 35..435 on screen: drags are allowed for raw y in (100, 320)
		touch(strip, MotionEvent.ACTION_DOWN, 160, 250);
		// Raw y 250 to 200 stays inside the band, so the top margin drops by the full 50 px.
		touch(strip, MotionEvent.ACTION_MOVE, 160, 200);
		assertEquals(top - 50, ((ViewGroup.MarginLayoutParams) strip.getLayoutParams()).topMargin);
		// Raw y 90 and 330 fall outside (100, 320), so both moves are ignored and the margin stays
		// where the last accepted move left it.
		touch(strip, MotionEvent.ACTION_MOVE, 160, 90);
		touch(strip, MotionEvent.ACTION_MOVE, 160, 330);
		assertEquals(top - 50, ((ViewGroup.MarginLayoutParams) strip.getLayoutParams()).topMargin);

		float size = strip.getTextSize();
		long t = SystemClock.uptimeMillis();
		// The pinch goes through the activity rather than the strip, with both fingers on y 15.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 15, 0));
		activity.dispatchTouchEvent(twoFingers(t, SECOND_DOWN, 60, 260, 15));
		activity.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 40, 280, 15));
		// The span is 200 at pointer down, 240 at the first move and 300 at the second; the
		// expected 300 / 240 = 1.25 shows the size scales from the first move's span, within half
		// a pixel.
		activity.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 10, 310, 15));
		assertEquals(size * 300 / 240, strip.getTextSize(), 0.5f);
	}

	@Test
	public void longPressOpensColourBarSliderRecoloursAndClearResets() {
		TextView strip = addStrip("Colour");
		ImageButton bgButton = activity.findViewById(R.id.btnStripBGColor);
		assertTrue(strip.performLongClick());
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lytColor).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_btn).getVisibility());
		View slider = activity.findViewById(R.id.colorSliderStrip);
		assertEquals(View.VISIBLE, slider.getVisibility());
		// Before any choice the background button's icon shows the primary colour, 1 off per
		// channel for the tint.
		assertColour(activity.getColor(R.color.color_primary), iconColour(bgButton), 1);

		// The slider's right end picks white, which the strip background and the button icon then
		// both show.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth(), 5);
		idle();
		assertEquals(Color.WHITE, ((ColorDrawable) strip.getBackground()).getColor());
		assertColour(Color.WHITE, iconColour(bgButton), 1);

		activity.findViewById(R.id.btnStripTxtColor).performClick();
		View textSlider = activity.findViewById(R.id.colorSliderText);
		assertEquals(View.VISIBLE, textSlider.getVisibility());
		// The text slider's left end gives black.
		touch(textSlider, MotionEvent.ACTION_DOWN, 0, 5);
		assertEquals(Color.BLACK, strip.getCurrentTextColor());

		activity.findViewById(R.id.clear_btn).performClick();
		// Clear restores the default strip background and white text.
		assertEquals(activity.getColor(R.color.color_strip_default), ((ColorDrawable) strip.getBackground()).getColor());
		assertEquals(Color.WHITE, strip.getCurrentTextColor());

		// the next long press reopens the text slider; touching a strip closes the bar
		strip.performLongClick();
		assertEquals(View.VISIBLE, textSlider.getVisibility());
		// The bar reopens on the last slider used: the text slider is back, and the background
		// slider is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, slider.getVisibility());
		touch(strip, MotionEvent.ACTION_DOWN, 160, 250);
		assertEquals(View.GONE, activity.findViewById(R.id.lytColor).getVisibility());
	}

	@Test
	public void removeDeletesMostRecentStripButNeverTheLast() {
		TextView first = addStrip("One");
		View remove = activity.findViewById(R.id.btnRemoveStrip);
		// With one strip the remove button is hidden; it appears once there are two.
		assertEquals(View.GONE, remove.getVisibility());
		addStrip("Two");
		assertEquals(2, strips.getChildCount());
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		// Remove takes the newest strip, leaves the first at index 0 and hides itself again; a
		// further click keeps the last strip.
		assertEquals(first, strips.getChildAt(0));
		assertEquals(View.GONE, remove.getVisibility());
		remove.performClick();
		assertEquals(1, strips.getChildCount());
	}

	@Test
	public void stickerFromPagerDragsScalesAndIsTrashedAtTheTop() {
		DrawingViewTouch board = addSticker(1);
		DrawingViewTouch.Sticker sticker = board.stickers.get(0);
		// A new sticker starts centred at (160, 160).
		assertCentre(sticker, 160, 160);

		// one finger drags, keeping where it grabbed; a move leaving under 70 px on screen is refused
		View trash = activity.findViewById(R.id.trash_btn);
		touch(board, MotionEvent.ACTION_DOWN, 150, 150);
		touch(board, MotionEvent.ACTION_MOVE, 190, 220);
		// Down at (150, 150) and a move to (190, 220) shift it by (40, 70), from (160, 160) to
		// (200, 230), so the grab offset is kept.
		assertCentre(sticker, 200, 230);
		assertEquals(View.VISIBLE, trash.getVisibility());
		// x 400 lies past the 320 px screen, so this move is refused and the centre stays.
		touch(board, MotionEvent.ACTION_MOVE, 400, 220);
		assertCentre(sticker, 200, 230);
		touch(board, MotionEvent.ACTION_UP, 190, 220);
		// Lifting the finger hides the trash again.
		assertEquals(View.GONE, trash.getVisibility());

		// two fingers scale about their midpoint; lifting one goes on dragging without a jump
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 230, 0));
		board.dispatchTouchEvent(twoFingers(t, SECOND_DOWN, 180, 220, 230));
		// The first two-finger move sets the base span, 40 px; the next spreads it to 80 px,
		// doubling the scale from its start of 0.85 while the midpoint stays at x 200.
		board.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 180, 220, 230));
		board.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 160, 240, 230));
		assertEquals(0.85f * 2, sticker.getScaleX(), 0.01);
		assertCentre(sticker, 200, 230);
		board.dispatchTouchEvent(twoFingers(t, SECOND_UP, 160, 240, 230));
		// After the lift the first move re-bases at (160, 230), so the move to (170, 200) shifts
		// by (10, -30), giving (210, 200).
		touch(board, MotionEvent.ACTION_MOVE, 160, 230);
		touch(board, MotionEvent.ACTION_MOVE, 170, 200);
		assertCentre(sticker, 210, 200);
		touch(board, MotionEvent.ACTION_UP, 170, 200);

		touch(board, MotionEvent.ACTION_DOWN, 210, 200);
		// Dragging up 50 px keeps the sticker; a further 50 px, to y 100, reaches the trash at the
		// top and removes it.
		touch(board, MotionEvent.ACTION_MOVE, 210, 150);
		assertEquals(1, board.stickers.size());
		touch(board, MotionEvent.ACTION_MOVE, 210, 100);
		assertEquals(0, board.stickers.size());
	}

	@Test
	public void saveRendersJpegAndDialogNoDeletesItYesOpensSaveScreen() {
		TextView strip = addStrip("Saved");
		addSticker(2);
		activity.findViewById(R.id.mSave).performClick();
		idle();
		File jpeg = onlyOutputFile();
		Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
		// The 160x200 picture is rendered at the 320 px screen width, twice as large: 320x400.
		assertEquals(320, saved.getWidth());
		assertEquals(400, saved.getHeight());
		// picture, strip (0x90000000 over blue) and the heart sticker, away from their edges
		assertColour(Color.BLUE, saved.getPixel(5, 5), 6);
		// Black at alpha 0x90 (144) over pure blue leaves 255 * (255 - 144) / 255 = 111 = 0x6F of
		// blue; a tolerance of 6 allows for JPEG loss.
		assertColour(0xFF00006F, saved.getPixel(4, strip.getTop() + 12), 6);
		assertColour(0xFFE61E3C, saved.getPixel(160, 160), 6);
		// The save asks the media scanner to index the new file.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && jpeg.getPath().equals(i.getData().getPath())));
		// Answering No deletes the file just written.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
		assertFalse(jpeg.exists());

		activity.findViewById(R.id.mSave).performClick();
		idle();
		// The first file was deleted, so again exactly one JPEG exists.
		File second = onlyOutputFile();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveShareActivity.class.getName(), next.getComponent().getClassName());
		// A save sends share false with the file's path, and the editor finishes.
		assertFalse(next.getBooleanExtra("share", true));
		assertEquals(second.getPath(), next.getStringExtra("path"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editHandsTheRenderedPictureToDrawActivity() {
		TextView strip = addStrip("Drawn");
		activity.findViewById(R.id.mEdit).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
		// Edit puts the rendered 320 px wide picture, strip included, back into AppState for
		// DrawActivity.
		Bitmap rendered = AppState.sharedBitmap;
		assertEquals(320, rendered.getWidth());
		assertColour(0xFF00006F, rendered.getPixel(4, strip.getTop() + 12), 6);
		DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, next).setup().get();
		// DrawActivity sizes its drawing view to the picture's height.
		assertEquals(rendered.getHeight(), draw.findViewById(R.id.drawing).getLayoutParams().height);
	}

	@Test
	public void shareSavesThenOpensShareScreen() {
		// Share needs no dialog: it saves and opens the share screen with share true.
		activity.findViewById(R.id.mShare).performClick();
		idle();
		File jpeg = onlyOutputFile();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SaveShareActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("share", false));
		assertEquals(jpeg.getPath(), next.getStringExtra("path"));
		assertEquals(320, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
	}

	@Test
	public void failedSaveOrShareToastsAndOpensNothing() throws Exception {
		// a file holds the output folder's name, so the JPEG cannot be written
		new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.folder_name)).createNewFile();
		activity.findViewById(R.id.mSave).performClick();
		idle();
		// The write fails when Yes is pressed, giving a toast and starting no screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertEquals("Oops! Image could not be saved", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowToast.reset();
		// A fresh activity, built without an intent, checks the share path; it fails the same way
		// and the screen stays open.
		activity = Robolectric.buildActivity(MultipleTextActivity.class).setup().get();
		activity.findViewById(R.id.mShare).performClick();
		assertEquals("Oops! Image could not be saved", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	private File onlyOutputFile() {
		// The folder comes from the same string resource the activity uses.
		File[] files = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.folder_name)).listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		return files[0];
	}

	/** Opens the sticker panel, picks the tab and taps the first image of its grid. */
	private DrawingViewTouch addSticker(int tab) {
		View panel = activity.findViewById(R.id.layout_sticker);
		activity.findViewById(R.id.sticker_btn).performClick();
		idle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		ViewPager pager = activity.findViewById(R.id.pager);
		// The tab strip's first child holds one view per tab; its three tabs match the three
		// folders below.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		tabs.getChildAt(tab).performClick();
		idle();
		assertEquals(tab, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(tab).isSelected());
		String folder = new String[] {"emoji", "stickers", "hearts"}[tab];
		// The pager may hold several grids at once, so the right one is found by its first item's
		// path starting with the tab's folder, not by position.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			if (((String) grid.getAdapter().getItem(0)).startsWith(folder))
				grid.performItemClick(grid.getChildAt(0), 0, 0);
		}
		idle();
		// Picking closes the panel and adds exactly one sticker to the board.
		assertEquals(View.GONE, panel.getVisibility());
		DrawingViewTouch board = activity.findViewById(R.id.drawingStickers);
		assertEquals(1, board.stickers.size());
		return board;
	}

	private static void assertCentre(DrawingViewTouch.Sticker sticker, float x, float y) {
		assertEquals(x, sticker.getCenterX(), 0.01);
		assertEquals(y, sticker.getCenterY(), 0.01);
	}

	private TextView addStrip(String text) {
		activity.findViewById(R.id.mText).performClick();
		assertEquals(View.VISIBLE, edit.getVisibility());
		// The text button appends a hidden strip to the container; Done fills it and shows it.
		TextView strip = (TextView) strips.getChildAt(strips.getChildCount() - 1);
		assertEquals(View.GONE, strip.getVisibility());
		edit.setText(text);
		// Done on the IME is what moves the typed text into the strip.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(text, strip.getText().toString());
		return strip;
	}

	/** Per channel; icons are tinted by LightingColorFilter(colour, 1), so one off there. */
	private static void assertColour(int expected, int actual, int tolerance) {
		// Shifts 0, 8, 16 and 24 compare the blue, green, red and alpha bytes in turn.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, tolerance);
	}

	private static int iconColour(ImageButton button) {
		Bitmap icon = ((BitmapDrawable) button.getDrawable()).getBitmap();
		// The centre pixel is read, where the icon's tint is expected to show.
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Sent straight to the view with no offset, so x and y serve as both local and raw
		// coordinates, which the strip's drag limits read as raw y.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static MotionEvent twoFingers(long downTime, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
		}
		// Two pointers with ids 0 and 1, precision 1 and no edge flags; downTime is shared with
		// the first finger's down so the events form one gesture.
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void idle() {
		// Runs only the tasks already due on the main looper; the clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
