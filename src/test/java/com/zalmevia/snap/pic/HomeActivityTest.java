/*
 * Drives HomeActivity under Robolectric through its camera preview, camera switching, single-photo
 * capture, long-press GIF recording and gallery picking, then opens the next screen from the
 * intent it started. Frames reach the activity only through ShadowCamera's preview callback, fed
 * with synthetic NV21 buffers from frame, and results are read back from the static AppState
 * fields the activity fills. AppState is static and outlives each test, so clearState empties it
 * first. Work that finishes off the main thread is awaited with waitUntil, which keeps idling the
 * main looper so posted callbacks run while the test sleeps.
 */
package com.zalmevia.snap.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The home screen's jobs: camera preview, switching camera, photo, GIF and gallery pick. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/** ShadowCamera's default preview size. */
	private static final int W = 640, H = 480;

	@Before
	public void clearState() {
		// The activity fills these statics, and a value left by an earlier test would let a wait
		// such as startHome's pass before this screen has done its own work.
		AppState.sharedBitmap = null;
		AppState.diskCache = null;
		AppState.memoryCache = null;
	}

	@Test
	public void homeShowsBackCameraTooltipOnceFolderAndCaches() {
		HomeActivity home = startHome();
		// The first open uses camera id 0; the switch test moves to 1 and back.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertNotNull(camera(home));
		assertNotNull(AppState.memoryCache);
		assertTrue(new File(Environment.getExternalStorageDirectory(), home.getString(R.string.folder_name)).isDirectory());
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("prefs_tooltip", false));
		tip.dismiss();

		// With prefs_tooltip now true, a second start must show no new popup, so the latest popup
		// window is still the dismissed tip.
		startHome();
		assertSame(tip, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void switchCameraTogglesAndFrontPhotoIsMirrored() throws Exception {
		HomeActivity home = startHome();
		Camera back = camera(home);
		FrameLayout layout = home.findViewById(R.id.layout);
		home.findViewById(R.id.btnCamera).performClick();
		// Switching releases the old camera and opens id 1; the layout then holds two children,
		// with the preview still at index 0 as camera() expects.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertEquals(2, layout.getChildCount());
		home.findViewById(R.id.btnCamera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		home.findViewById(R.id.btnCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		capture(home);
		// Turned by -90 degrees (top left goes to bottom left), then mirrored.
		assertEquals("BR", brightCorner(AppState.sharedBitmap));

		// a second photo in the same screen
		home.findViewById(R.id.btnCamera).performClick();
		// The switch has gone back to camera 0, so the result is the unmirrored TR seen in
		// capturedFrameIsTurnedAndShownInTheEditor.
		capture(home);
		assertEquals("TR", brightCorner(AppState.sharedBitmap));
	}

	@Test
	public void capturedFrameIsTurnedAndShownInTheEditor() throws Exception {
		HomeActivity home = startHome();
		Intent edit = capture(home);
		Bitmap photo = AppState.sharedBitmap;
		// The 640x480 frame comes back 480 wide and 640 tall, a quarter turn, which carries the
		// frame's bright top left quarter to the top right.
		assertEquals(H, photo.getWidth());
		assertEquals(W, photo.getHeight());
		assertEquals("TR", brightCorner(photo));

		MultipleTextActivity editor = Robolectric.buildActivity(MultipleTextActivity.class, edit).setup().get();
		Bitmap shown = shownPicture(editor.findViewById(R.id.pictuer_img));
		// The editor may scale the picture, so only the aspect is checked: 480 * height against
		// 640 * width, with a tolerance of W, which is one pixel of width.
		assertEquals(H * shown.getHeight(), W * shown.getWidth(), W);
		assertEquals("TR", brightCorner(shown));
	}

	@Test
	public void longPressRecordsFramesAndGifScreenPlaysThemForwardAndBack() throws Exception {
		HomeActivity home = startHome();
		Intent gif = recordGif(home);
		// Nine frames were fed but only the 0th, 4th and 8th are kept, hence three.
		assertEquals(3, AppState.frameCount);
		Bitmap first = AppState.diskCache.getBitmap("frame1");
		assertEquals(H, first.getWidth());
		assertEquals(W, first.getHeight());

		GifTextActivity player = Robolectric.buildActivity(GifTextActivity.class, gif).setup().get();
		ImageView view = player.findViewById(R.id.gifView);
		StringBuilder played = new StringBuilder();
		// Each 100 ms tick advances the player one frame; red / 60 rounded turns grey levels 60,
		// 120 and 180 into 1, 2 and 3, so "1232123" shows it plays forward then back instead of
		// wrapping to 1.
		for (int tick = 0; tick < 7; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
			played.append(Math.round(Color.red(shown.getPixel(10, 10)) / 60f));
		}
		assertEquals("1232123", played.toString());

		// a second recording in the same screen starts again at "frame1"; the camera's frame count
		// goes on, so its 4th and 8th frames are kept
		home.findViewById(R.id.btnCamera).performClick();
		recordGif(home);
		// The count covers only the new recording, not 3 + 2.
		assertEquals(2, AppState.frameCount);
	}

	/** Long-presses capture and feeds nine preview frames; in a new screen 0, 4 and 8 are kept (grey levels 1, 2, 3). */
	private static Intent recordGif(HomeActivity home) throws InterruptedException {
		Camera camera = camera(home);
		// performLongClick returns true only when a long-click listener consumed the press, so
		// this proves recording was started.
		assertTrue(home.findViewById(R.id.btnCapture).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// the progress bar starts again (the last tick of an earlier recording may still come)
		assertTrue(((ProgressBar) home.findViewById(R.id.gifProgress)).getProgress() < 3);
		// As with a camera at 30 fps, each kept frame is stored before the next one comes, 133 ms later.
		for (int i = 0; i <= 8; i++) {
			// level is 1 for i 0 to 3, 2 for 4 to 7 and 3 for 8, giving luma 60, 120 and 180; only
			// i 0, 4 and 8 are awaited.
			int level = i / 4 + 1;
			shadowOf(camera).invokePreviewCallback(frame(level * 60, level * 60));
			if (i % 4 == 0) {
				waitUntil(() -> AppState.diskCache.hasFrame("frame" + level));
				Thread.sleep(133);
			}
		}
		// Two seconds of looper time let the recording's remaining progress ticks run, after which
		// the GIF screen must have been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent gif = StartTest.waitForStartedActivity(home);
		assertEquals(GifTextActivity.class.getName(), gif.getComponent().getClassName());
		return gif;
	}

	@Test
	public void galleryPickLoadsThroughFileDescriptorOrMediaStorePathWithExif() throws Exception {
		HomeActivity home = startHome();
		home.findViewById(R.id.btnGallery).performClick();
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		// The pick goes out wrapped in an outer intent whose EXTRA_INTENT holds the ACTION_PICK on
		// the external images URI.
		assertEquals(3, request.requestCode);
		Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLACK);
		// The source is 40x20 with its top left 20x10 white, so TL is bright and the width is
		// twice the height.
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 20; x++)
				source.setPixel(x, y, Color.WHITE);
		File jpeg = new File(home.getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			source.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A file URI has no MediaStore row: the picture comes through a file descriptor.
		Bitmap shown = pickFromGallery(home, request.intent, Uri.fromFile(jpeg));
		assertEquals(2 * shown.getHeight(), shown.getWidth());
		assertEquals("TL", brightCorner(shown));

		// A MediaStore picture: its row gives the file's path, and EXIF orientation 6 turns it by 90 degrees.
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri media = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = home.getContentResolver().openOutputStream(media)) {
			Files.copy(jpeg.toPath(), out);
		}
		shown = pickFromGallery(home, request.intent, media);
		// Orientation 6 swaps the sides to 20x40, and the clockwise quarter turn carries the white
		// top left block to the top right.
		assertEquals(2 * shown.getWidth(), shown.getHeight());
		assertEquals("TR", brightCorner(shown));
	}

	private static HomeActivity startHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The disk cache may appear only after setup returns, so every test waits for it before
		// reading AppState.diskCache.
		waitUntil(() -> AppState.diskCache != null);
		return home;
	}

	/** The camera HomeActivity's preview holds; CameraPreview lets it go when the preview stops. */
	private static Camera camera(Activity home) {
		FrameLayout layout = home.findViewById(R.id.layout);
		return ((CameraPreview) layout.getChildAt(0)).getCamera();
	}

	/** Taps capture, feeds a frame whose top left quarter is bright and returns the editor's intent. */
	private static Intent capture(HomeActivity home) throws InterruptedException {
		Camera camera = camera(home);
		home.findViewById(R.id.btnCapture).performClick();
		// frame(230, 20) puts luma 230 in the top left quarter and 20 elsewhere, on either side of
		// brightCorner's threshold of 128.
		shadowOf(camera).invokePreviewCallback(frame(230, 20));
		Intent edit = StartTest.waitForStartedActivity(home);
		assertEquals(MultipleTextActivity.class.getName(), edit.getComponent().getClassName());
		return edit;
	}

	private static Bitmap pickFromGallery(HomeActivity home, Intent request, Uri uri) throws InterruptedException {
		// Delivers RESULT_OK with the picked URI as data, as the gallery would.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		Intent edit = StartTest.waitForStartedActivity(home);
		// The editor gets the URI rather than a bitmap in AppState and its drawable appears later,
		// hence the wait below.
		assertEquals(uri, edit.getData());
		MultipleTextActivity editor = Robolectric.buildActivity(MultipleTextActivity.class, edit).setup().get();
		ImageView picture = editor.findViewById(R.id.pictuer_img);
		waitUntil(() -> picture.getDrawable() != null);
		return shownPicture(picture);
	}

	private static Bitmap shownPicture(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** A grey NV21 preview frame: luma corner in the top left quarter, rest elsewhere. */
	private static byte[] frame(int corner, int rest) {
		// NV21 holds a full W*H luma plane followed by an interleaved chroma plane half that size:
		// 307200 + 153600 = 460800 bytes for 640x480.
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				nv21[y * W + x] = (byte) (x < W / 2 && y < H / 2 ? corner : rest);
		// Every chroma byte at 128 makes the colour neutral, so the decoded pixel is grey with
		// red, green and blue close to the luma.
		Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
		return nv21;
	}

	/** The bright quarters of a picture ("TL", "TR", "BL", "BR"), read at their centres. */
	private static String brightCorner(Bitmap picture) {
		String bright = "";
		for (String quarter : new String[] {"TL", "TR", "BL", "BR"}) {
			// The centre of each quarter: for 640x480, TL is read at (160, 120) and BR at (480,
			// 360).
			int x = picture.getWidth() * (quarter.charAt(1) == 'L' ? 1 : 3) / 4;
			int y = picture.getHeight() * (quarter.charAt(0) == 'T' ? 1 : 3) / 4;
			// Only red is read; in grey or black-and-white pictures it stands for brightness, and
			// 128 splits 230 from 20 and white from black.
			if (Color.red(picture.getPixel(x, y)) > 128)
				bright += quarter;
		}
		return bright;
	}

	private static void waitUntil(BooleanSupplier condition) {
		// Up to 200 rounds of 25 ms, about five seconds, each first running what is queued on the
		// main looper; the final assert fails if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// waitUntil declares no checked exception, so an interrupt becomes a test failure.
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
