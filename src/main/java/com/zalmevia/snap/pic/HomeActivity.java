/*
 * Runs the camera screen: a live preview inside a frame layout, a tap on the capture button that
 * grabs one preview frame, and a long press that records about two seconds of frames for an
 * animation. Preview frames arrive as NV21 bytes; yuvToBitmap turns them into bitmaps, which are
 * rotated on a worker thread, and also mirrored for the front camera. A single photo goes to
 * AppState.sharedBitmap and opens MultipleTextActivity. Recorded frames go to AppState.diskCache
 * under keys "frame1", "frame2" and so on, and then GifTextActivity opens. The stopped flag and
 * frameQueue are shared between the UI thread, which feeds and stops a recording, and gifThread,
 * which drains it.
 */
package com.zalmevia.snap.pic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalmevia.snap.pic.CustomUI.ToolTip;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.CameraPreview;
import com.zalmevia.snap.pic.classes.DiskImageCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

public class HomeActivity extends Activity implements View.OnClickListener {
	/**
	 * Passed as the "builderIndex" extra to MultipleTextActivity; nothing in this class changes it
	 * from 0.
	 */
	private static int builderIndex = 0;

	private Thread processThread;
	private Runnable processTask;

	/**
	 * Filled by the one-shot preview callback before processThread is started, so the worker reads
	 * the frame stored for that capture.
	 */
	private byte[] pendingFrame;

	private final String tag = "HomeActivity";
	/**
	 * Window brightness as a fraction of full, so 0.5 is half brightness.
	 */
	private final float dimBrightness = .5f;
	/**
	 * 10 × 1024 × 1024 bytes, the size limit handed to the disk cache.
	 */
	private final int maxCacheBytes = 10485760;
	/**
	 * JPEG quality from 0 to 100, used both for the NV21 conversion and for frames written to the
	 * disk cache.
	 */
	private final int jpegQuality = 50;
	private String outputFolder;
	private Animation clickAnimation;
	/**
	 * Set on the UI thread by stopRecording and read by gifThread, hence volatile; once it is
	 * true, gifTask drains frameQueue and exits.
	 */
	volatile boolean stopped = false;

	/**
	 * Either 0 or 1; the camera button flips it together with mirrored, and 1 is treated as the
	 * mirrored camera.
	 */
	private int cameraId = 0;
	/**
	 * Counts every preview frame during recording, and only multiples of 4 are kept; it is never
	 * reset, so a later recording continues the count.
	 */
	private int frameCounter = 0;
	private int progressTicks = 0;

	private Runnable stopRecordingTask;
	private Matrix rotationMatrix;
	private SharedPreferences prefs;

	private Context context;
	private String cacheDir;
	private ImageButton captureButton;
	private ImageButton galleryButton;
	private ImageButton cameraButton;
	private ProgressBar progressBar, gifProgressBar;
	private Thread uiThread;
	private ToolTip tooltip;
	private FrameLayout previewContainer;
	private ImageView flickerImage;

	// Camera Preview
	private CameraPreview cameraPreview;

	// Operations
	private Boolean mirrored = false;
	private Boolean pickingImage = false;
	private Handler handler = new Handler();
	/**
	 * The preview callback appends frames at the tail and gifTask takes them from the head, so
	 * frames are stored in arrival order.
	 */
	private LinkedBlockingDeque<byte[]> frameQueue = new LinkedBlockingDeque<byte[]>();

	@Override
	protected void onResume() {
		super.onResume();

		mirrored = false;
		if (previewContainer != null)
			previewContainer.setBackgroundColor(Color.parseColor("#40000000"));
		// A Thread can be started only once, so this state check keeps repeated resumes from
		// starting uiThread again.
		if (uiThread.getState() == Thread.State.NEW)
			uiThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_home);

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = dimBrightness;
		getWindow().setAttributes(layout);
		// AppState is static and outlives this activity, so the frame count and both caches are
		// reset here to drop frames from an earlier session.
		AppState.frameCount = 0;

		if (AppState.diskCache != null)
			AppState.diskCache.clearCache();
		if (AppState.memoryCache != null)
			AppState.memoryCache.evictAll();

		// Views and the camera preview must exist before setListeners runs, since it uses the
		// buttons, previewContainer and cameraPreview.
		initViews();

		setListeners();
	}

	private void setListeners() {
		try {
			cameraButton.setOnClickListener(this);
			captureButton.setOnClickListener(this);
			galleryButton.setOnClickListener(this);

			captureButton
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {

							cameraButton.setEnabled(false);
							captureButton.setEnabled(false);
							galleryButton.setEnabled(false);
							int[] range = cameraPreview.getCamera()
									.getParameters().getSupportedPreviewFpsRange()
									.get(0);
							cameraPreview
									.getCamera()
									.getParameters()
									.setPreviewFpsRange(range[0], range[0]);
							startGifCapture();
							// Returning true consumes the long press, so onClick does not also
							// take a single picture.
							return true;
						}
					});

			// Show tooltip only first time
			previewContainer.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself on its first call, so the tooltip check
							// runs once per creation; the removal method was renamed at Jelly
							// Bean.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								previewContainer.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							else
								previewContainer.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							// The flag is written once the tooltip shows, so it appears on first
							// launch only; commit writes the change synchronously.
							if (!prefs.getBoolean("prefs_tooltip", false)) {
								tooltip = new ToolTip(context);
								tooltip.showAt(captureButton);
								prefs.edit()
										.putBoolean("prefs_tooltip", true)
										.commit();
							}
						}
					});

		} catch (Exception ex) {
			Log.e(tag, "Error in setListener");
			ex.printStackTrace();
		}
	}

	private void initViews() {
		// Views
		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		flickerImage = (ImageView) findViewById(R.id.imgFlicker);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		gifProgressBar = (ProgressBar) findViewById(R.id.gifProgress);
		previewContainer = (FrameLayout) findViewById(R.id.layout);

		cameraButton = (ImageButton) findViewById(R.id.btnCamera);
		captureButton = (ImageButton) findViewById(R.id.btnCapture);
		galleryButton = (ImageButton) findViewById(R.id.btnGallery);

		// Makes the capture button square by copying its layout height into its width.
		captureButton.getLayoutParams().width = captureButton.getLayoutParams().height;
		captureButton.requestLayout();

		clickAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		startCameraPreview();

		uiThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		};

		// Runs a single-frame capture off the UI thread. A Thread can be started only once, so
		// each capture gets a new one.
		processTask = new Runnable() {
			@Override
			public void run() {
				Log.e("start", "start");
				onPhotoCaptured(pendingFrame);
				Log.e("end", "end");
			}
		};
		// Created unstarted so that onBackPressed can call isAlive before any picture has been
		// taken.
		processThread = new Thread(processTask);

		// startGifCapture posts this with a 2000 ms delay to end the recording.
		stopRecordingTask = new Runnable() {
			@Override
			public void run() {
				stopRecording();
			}
		};

		outputFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + getString(R.string.folder_name);

		File appFolder = new File(outputFolder);

		if (!appFolder.exists()) {
			appFolder.mkdir();
		}

		cacheDir = getString(R.string.cache_dir);
		// Builds both AppState caches on a background thread, named by the cache_dir string.
		new CacheInitTask().execute(cacheDir);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// ON CLICK
	@Override
	public void onClick(View v) {
		if (v.getId() == captureButton.getId()) {
			try {
				if (cameraPreview != null) {
					// The buttons stay disabled until onPhotoCaptured re-enables them on the UI
					// thread.
					takePicture();
					cameraButton.setEnabled(false);
					captureButton.setEnabled(false);
					galleryButton.setEnabled(false);
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		} else if (v.getId() == galleryButton.getId()) {
			v.startAnimation(clickAnimation);
			pickingImage = true;
			try {
				// Up to KitKat, a chooser for any openable image content is shown; later versions
				// pick from the external media store. Both branches use request code 3, which
				// onActivityResult matches.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					Intent i = new Intent();
					i.setType("image/*");
					i.setAction(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(
							Intent.createChooser(i, "Select Image"), 3);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(
							Intent.createChooser(i, "Select Image"), 3);
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "No Application Found!", Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == cameraButton.getId()) {
			v.startAnimation(clickAnimation);
			if (cameraPreview != null) {
				// The old preview is stopped and removed from the container before a new one is
				// opened for the other camera.
				cameraPreview.stopPreview();
				previewContainer.removeView(cameraPreview);
			}

			// Toggles between camera 0, not mirrored, and camera 1, mirrored; for example, from
			// cameraId 0 with mirrored false, a click gives cameraId 1 and mirrored true.
			if (mirrored) {
				cameraId = 0;
				mirrored = false;
			} else {
				cameraId = 1;
				mirrored = true;
			}

			startCameraPreview();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// The picked image Uri is passed both as the intent data and as the "EditMode"
				// extra.
				Uri picUri = data.getData();
				Intent iText = new Intent(this, MultipleTextActivity.class);
				iText.setData(picUri);
				iText.putExtra("EditMode", picUri);
				iText.putExtra("builderIndex", builderIndex);
				startActivity(iText);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The interrupt makes onPhotoCaptured skip opening the editor, because it checks the
		// thread's own interrupt flag first.
		if (processThread.isAlive())
			processThread.interrupt();

		if (AppState.diskCache != null) {
			AppState.diskCache.clearCache();
		}

		this.finish();
	}

	/**
	 * Capitalizes the model when it already starts with the manufacturer; otherwise it joins the
	 * capitalized manufacturer, a space and the model. For example, "maker" with "Z5" gives "Maker
	 * Z5", and "maker" with "maker Z5" also gives "Maker Z5".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases only the first character: null or empty input gives "", a string already starting
	 * upper case is returned as is, and "abc" gives "Abc".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private void startCameraPreview() {
		try {
			cameraPreview = new CameraPreview(this, Camera.open(cameraId),
					cameraId);
			FrameLayout.LayoutParams previewLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Index 0 places the preview behind the frame layout's other children, so the buttons
			// and overlays stay on top.
			previewContainer.addView(cameraPreview, 0, previewLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(tag, "Error in createCameraPreview.");
			Toast.makeText(context, "Failed to start preview ",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on processThread. Converts the frame, rotates it, mirrors it for the front camera and
	 * stores it in AppState.sharedBitmap.
	 */
	protected void onPhotoCaptured(byte[] data) {
		if (data != null) {
			rotationMatrix = new Matrix();

			// For the mirrored camera the rotation is -90 degrees, except on the three listed
			// device names, which get 90 like the rear camera.
			if (mirrored) {
                if (getDeviceName() != null
                        && getDeviceName().equalsIgnoreCase("XT1103")
                        || getDeviceName().equalsIgnoreCase("XT1100") || getDeviceName().equalsIgnoreCase("Motorola Nexus 6")) {
                    rotationMatrix.postRotate(90);
                } else {
                    rotationMatrix.postRotate(-90);
                }
            } else {
                rotationMatrix.postRotate(90);
            }

			// The dimensions come from AppState.previewSize, saved by takePicture; a ±90 degree
			// rotation swaps them, so a 640×480 frame becomes 480×640.
			Bitmap bitmap = yuvToBitmap(data, AppState.previewSize.width,
					AppState.previewSize.height);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), rotationMatrix, false);

			if (mirrored) {
				Matrix matrixMirrorY = new Matrix();
				// Flips horizontally after the rotation, so the front-camera image reads like a
				// mirror.
				matrixMirrorY.preScale(-1f, 1f);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrixMirrorY, false);
			}

			AppState.sharedBitmap = bitmap;
		}

		if (!processThread.isInterrupted()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					captureButton.setEnabled(true);
					galleryButton.setEnabled(true);
					cameraButton.setEnabled(true);
				}
			});
			Intent iText = new Intent(this, MultipleTextActivity.class);
			startActivity(iText);
			Log.e("home", "home");
		}

	}

	// Take Picture
	private void takePicture() {
		// Saved before the callback so the worker converts the frame with the preview size in use.
		AppState.previewSize = cameraPreview.getPreviewSize();
		cameraPreview.getCamera().setOneShotPreviewCallback(
				new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						pendingFrame = data; // get byte data
						uiThread.interrupt();
						cameraPreview.stopPreview(); // stop preview
						progressBar.setVisibility(View.VISIBLE);
						// Each capture needs a fresh Thread, because a finished one cannot be
						// started again.
						processThread = new Thread(processTask);
						processThread.start();
					}
				});
	}

	// GIF Capture
	private void startGifCapture() {
		try {
			AppState.previewSize = cameraPreview.getPreviewSize();
			// Built once here and reused by gifTask for every frame of this recording.
			rotationMatrix = new Matrix();
			// A new recording in this screen starts from "frame1" with a new worker.
			stopped = false;
			progressTicks = 0;
			AppState.frameCount = 0;
			gifThread = new Thread(gifTask);

			if (mirrored) {
                if (getDeviceName() != null
                        && getDeviceName().equalsIgnoreCase("XT1103")
                        || getDeviceName().equalsIgnoreCase("XT1100")|| getDeviceName().equalsIgnoreCase("Motorola Nexus 6") ) {
                    rotationMatrix.postRotate(90);
                } else {
                    rotationMatrix.postRotate(-90);
                }
            } else {
                rotationMatrix.postRotate(90);
            }

			gifProgressBar.setVisibility(View.VISIBLE);

			// Ticks about every 100 ms for 2000 ms, which is roughly 20 steps plus one more in
			// onFinish, matching the 2000 ms stop posted below.
			new CountDownTimer(2000, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
					Log.v("Log_tag", "Tick of Progress" + progressTicks
							+ millisUntilFinished);
					progressTicks++;
					gifProgressBar.setProgress(progressTicks);

				}

				@Override
				public void onFinish() {
					progressTicks++;
					Log.v("Log_tag", "Timer finished");
					gifProgressBar.setProgress(progressTicks);
				}
			}.start();

			cameraPreview.getCamera().setPreviewCallback(
					new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// The first kept frame starts the worker, and the stopped check keeps
							// a finished worker from being started again.
							if (frameCounter % 4 == 0) {
								frameQueue.addLast(data);
								if ((!gifThread.isAlive()
										|| gifThread.getState() == Thread.State.TERMINATED || gifThread
											.isInterrupted()) && !stopped)
									gifThread.start();
							}
							frameCounter++;
						}
					});

			handler.postDelayed(stopRecordingTask, 2000);
		} catch (Exception e1) {
			Log.e(tag, "Error in captureGIF");
			e1.printStackTrace();
		}
	}

	Runnable gifTask = new Runnable() {
		@Override
		public void run() {
			// Kept frames come about 133 ms apart, often slower than they are stored, so an empty
			// queue before the stop only means the next frame is due: the thread waits for it,
			// since it cannot be started again once it has ended.
			while (!stopped || frameQueue.size() > 0) {
				if (frameQueue.size() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				}
				// getFirst leaves the frame queued while it is converted, and it is removed only
				// afterwards, so the loop condition still sees it.
				Bitmap bitmap = yuvToBitmap(frameQueue.getFirst(),
						AppState.previewSize.width, AppState.previewSize.height);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), rotationMatrix, false);

				if (mirrored) {
					Matrix matrixMirrorY = new Matrix();
					matrixMirrorY.preScale(-1f, 1f);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(),
							matrixMirrorY, false);
				}

				frameQueue.removeFirst();
				// The count is raised before the key is built, so the first frame stored is
				// "frame1".
				AppState.frameCount++;
				String link = "frame" + AppState.frameCount;
				AppState.diskCache.put(link, bitmap);
			}

			// Reached once the loop ends, which needs stopped to be true and the queue to be
			// empty, so the editor opens once per recording.
			if (stopped && frameQueue.size() == 0) {
				openGifEditor();
			}
		}
	};
	Thread gifThread = new Thread(gifTask);

	// Convert NV21 Byte to Bitmap
	private Bitmap yuvToBitmap(byte[] nv21, int pWidth, int pHeight) {
		// Goes through a JPEG: the NV21 bytes over the whole frame are compressed at jpegQuality,
		// then decoded back into a Bitmap of the same size.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, pWidth, pHeight,
				null);
		yuv.compressToJpeg(new Rect(0, 0, pWidth, pHeight), jpegQuality, out);
		byte[] bytes = out.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	// Stop Recording

	private void stopRecording() {
		try {
			uiThread.interrupt();
			if (cameraPreview != null) {
				// The callback is cleared before stopped is set, so no frame is queued after the
				// worker has been told to finish.
				cameraPreview.getCamera().setPreviewCallback(null);
				cameraPreview.stopPreview();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				flickerImage.setBackground(null);
			else
				flickerImage.setBackgroundDrawable(null);

			gifProgressBar.setVisibility(View.INVISIBLE);

			progressBar.setVisibility(View.VISIBLE);

			stopped = true;
		} catch (Exception e) {
			Log.e(tag, "Error in stopRecording");
			e.printStackTrace();
		}
	}

	private void openGifEditor() {
		// Called from gifThread, so view changes are posted with runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				progressBar.setVisibility(View.GONE);

				captureButton.setEnabled(true);
				galleryButton.setEnabled(true);
				cameraButton.setEnabled(true);
			}
		});
		gifThread.interrupt();
		Log.e("end createAnim", "createAnim");
		startActivity(new Intent(context, GifTextActivity.class));
	}

	// Initialize Caches
	private class CacheInitTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Initialize Disk Cache
			AppState.diskCache = new DiskImageCache(context, params[0], maxCacheBytes,
					Bitmap.CompressFormat.JPEG, jpegQuality);
			// Initialize Memory Cache
			final int maxMemKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// The memory cache holds an eighth of the heap limit, counted in kilobytes; for
			// example, a 256 MB heap gives 262144 KB and a 32768 KB cache.
			final int cacheSizeKb = maxMemKb / 8;
			AppState.memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmapSize(key, bitmap);
				}

				protected int bitmapSize(String key, Bitmap bitmap) {
					// Reports size in kilobytes to match the capacity's unit; a 480×640 bitmap at
					// 4 bytes per pixel counts as 1200.
					return bitmap.getByteCount() / 1024;
				}
			};
			return null;
		}
	}

}
