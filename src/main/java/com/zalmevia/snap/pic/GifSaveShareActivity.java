/*
 * Shows a looping preview of the captured frames and a layer image, burns the layer into every
 * cached frame, encodes the frames as an MP4 and then saves or shares it. onCreate starts the
 * overlay thread that rewrites each frame with the layer and builds a recording thread that joins
 * it before reading frames. The recording thread writes the frames forward and back into one clip,
 * appends four copies into a second file, registers it with the media scanner and, by shareType,
 * returns home or opens a share intent. Leaving shows an interstitial ad when one is loaded, and
 * closing it returns to HomeActivity.
 */
package com.zalmevia.snap.pic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameConverter;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Handles every button click itself through onClick, dispatching on view id; the ad callbacks,
 * preview loop and worker threads are anonymous classes that read and write the same fields.
 */
public class GifSaveShareActivity extends Activity implements
		View.OnClickListener {

	private final String TAG = "GifSaveShareActivity";
	/**
	 * Set to this in initViews; the anonymous runnables and listeners use it to build dialogs and
	 * intents.
	 */
	private Context context;
	/**
	 * gifView plays the looping frames; imgPreview shows the layer scaled to the frame size.
	 */
	private ImageView gifView, imgPreview;
	private LinearLayout whatsappBtn, fbBtn, instaBtn, snapchatBtn,
			moreBtn;
	private Button saveBtn;
	/**
	 * gifThread is built once in onCreate and started only by a button click; overlayThread starts
	 * in onCreate and gifThread joins it before reading frames.
	 */
	private Thread gifThread, overlayThread;
	/**
	 * Holds the current preview loop; startPreviewAnimation replaces it, so removeCallbacks must
	 * run before a new loop starts or the old one keeps posting itself.
	 */
	private Runnable animRunnable;

	// for facebook ads
	private NativeAd fbNativeAd;

	/**
	 * Frames per second of the recorded clip, used in the duration example in createGifThread.
	 */
	private final int frameRate = 12;
	/**
	 * Turns each cached Bitmap into a Frame for the recorder; one instance serves every frame.
	 */
	private FrameConverter<Bitmap> frameConverter;
	/**
	 * Created and started by initRecorder, fed frames by gifThread, then stopped and released
	 * there.
	 */
	private FFmpegFrameRecorder recorder;
	/**
	 * frameIndex is the 1-based frame the preview shows next; shareType picks the action after
	 * recording (0 save and go home, 1 WhatsApp, 2 Facebook, 3 Snapchat, 4 Instagram, 5 system
	 * chooser); frameStep is the encoder GOP size.
	 */
	private int frameIndex = 1, shareType, frameStep = 5;
	/**
	 * gifFilePath stays null until a recording and merge succeed; once set, the share buttons use
	 * the file directly instead of recording again.
	 */
	private String gifFilePath, folderPath, currentFrameKey;
	/**
	 * stopped ends the overlay loop early; isShareMode comes from the intent extra; shareRequested
	 * marks that a share app was opened, which onResume checks; exitToHome is set after a plain
	 * save; reverseAnim is the preview direction.
	 */
	private boolean stopped, isShareMode, shareRequested, exitToHome,
			reverseAnim;

	// add interstitial ad
	private InterstitialAd interstitialAd;
	private AdRequest interstitialRequest;
	/**
	 * Set when leaving was asked before the interstitial loaded, so onAdLoaded shows it as soon as
	 * it arrives.
	 */
	protected boolean pendingExit = false;

	/**
	 * Created on the UI thread at the start of each recording and dismissed both on success and in
	 * the finally block.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread, so every post runs on the main looper where
	 * the preview loop may change views.
	 */
	private Handler handler = new Handler();

	/**
	 * The layer scaled to the first frame's size, so drawing it at 0,0 covers a frame of that
	 * size; read by the overlay thread and the exit dialog.
	 */
	private Bitmap overlayBitmap;
	private Animation scaleAnim;

	public GifSaveShareActivity() {
		frameConverter = new AndroidFrameConverter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gif_saveshare);

		loadAds();

		// initViews must run before the overlay thread starts, because that thread draws
		// overlayBitmap, which is set there.
		initViews();

		setClickListeners();

		startOverlayThread();

		// Only builds the recording thread; a button click starts it.
		createGifThread();
	}

	@Override
	public void onBackPressed() {
		// In share mode back leaves at once; when only exitToHome is set it does nothing, and
		// otherwise the exit dialog asks first.
		if(isShareMode || exitToHome){
		if (isShareMode) {
			// stopped ends the overlay loop, and the file made for sharing is deleted because back
			// discards it.
			stopped = true;
			if(gifFilePath!=null)
			new File(gifFilePath).delete();
			 // The ad, if loaded, is shown here; its close callback later finishes and opens
			 // HomeActivity as the lines below already do.
			 showInterstitialOrFinish();
			finish();
			System.gc();
			handler.removeCallbacks(animRunnable);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity to the front and drops the
			// activities above it in the task.
			startActivity(new Intent(context, HomeActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}}else{
		showExitDialog();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Each button follows one pattern: play scaleAnim, then share the finished file if
			// gifFilePath is set, or store a shareType and start gifThread, whose UI callback runs
			// the matching share.
			int id = v.getId();
			if (id == saveBtn.getId()) {
				v.startAnimation(scaleAnim);
				shareType = 0;
				// Save always records, since the activity leaves once the file is made.
				gifThread.start();
			} else if (id == whatsappBtn.getId()) {
				v.startAnimation(scaleAnim);
				// Makes onResume show the interstitial when the user comes back from the share
				// app.
				shareRequested = true;
				if (gifFilePath != null) {
					shareToWhatsapp(gifFilePath);
				} else {
					shareType = 1;
					gifThread.start();
				}
			} else if (id == fbBtn.getId()) {
				v.startAnimation(scaleAnim);
				shareRequested = true;
				if (gifFilePath != null) {
					shareToFacebook(gifFilePath);
				} else {
					shareType = 2;
					gifThread.start();
				}
			} else if (id == instaBtn.getId()) {
				v.startAnimation(scaleAnim);
				shareRequested = true;
				if (gifFilePath != null) {
					shareToInstagram(gifFilePath);
				} else {
					shareType = 4;
					gifThread.start();
				}
			} else if (id == snapchatBtn.getId()) {
				v.startAnimation(scaleAnim);
				shareRequested = true;
				if (gifFilePath != null) {
					shareToSnapchat(gifFilePath);
				} else {
					shareType = 3;
					gifThread.start();
				}
			} else if (id == moreBtn.getId()) {
				v.startAnimation(scaleAnim);
				shareRequested = true;
				if (gifFilePath != null) {
					shareToMore(gifFilePath);
				} else {
					shareType = 5;
					gifThread.start();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error in onClick");
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The preview loop reposts itself, so it ends only here when the system destroys the screen.
		handler.removeCallbacks(animRunnable);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the return from a share app the interstitial is shown now if loaded, or later through
		// pendingExit and onAdLoaded; its close callback finishes and opens HomeActivity.
		if (shareRequested && interstitialAd != null) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				pendingExit = true;
			}
		}
	}

	private void initViews() {
		try {
			context = this;
			// Both the raw and the merged MP4 files are written under this folder.
			folderPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + getString(R.string.folder_name);

			gifView = (ImageView) findViewById(R.id.gifView);
			imgPreview = (ImageView) findViewById(R.id.imgPreview);
			saveBtn = (Button) findViewById(R.id.saveBtn);
			whatsappBtn = (LinearLayout) findViewById(R.id.whatsappBtn);

			fbBtn = (LinearLayout) findViewById(R.id.fbBtn);
			instaBtn = (LinearLayout) findViewById(R.id.instaBtn);
			snapchatBtn = (LinearLayout) findViewById(R.id.snapchatBtn);
			moreBtn = (LinearLayout) findViewById(R.id.moreBtn);

			// The share extra chooses between the single save button and the two rows of share
			// buttons.
			isShareMode = getIntent().getBooleanExtra("share", false);

			if (isShareMode) {
				saveBtn.setVisibility(View.GONE);
				findViewById(R.id.btnLayout1).setVisibility(View.VISIBLE);
				findViewById(R.id.btnLayout2).setVisibility(View.VISIBLE);
			} else {
				saveBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.btnLayout1).setVisibility(View.GONE);
				findViewById(R.id.btnLayout2).setVisibility(View.GONE);
			}

			// The preview starts on gifView at frameIndex 1.
			startPreviewAnimation(gifView);

			// Frame keys are "frame" followed by a 1-based index, the scheme every loop in this
			// class uses.
			currentFrameKey = "frame" + 1;

			// The first frame sets the size the layer is scaled to; the layer is drawn at that
			// size onto every frame, so all frames are expected to match it.
			int width = AppState.diskCache.getBitmap(currentFrameKey)
					.getWidth();
			int height = AppState.diskCache.getBitmap(currentFrameKey)
					.getHeight();

			overlayBitmap = Bitmap.createScaledBitmap(
					BitmapStore.getBitmap("layer"), width, height, true);

			imgPreview.setImageBitmap(overlayBitmap);

			// The memory cache is emptied here; every frame read after this comes from diskCache.
			AppState.memoryCache.evictAll();

			scaleAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);

		} catch (Exception ex) {
			Log.e(TAG, "Error in init");
			ex.printStackTrace();
		}
	}

	private void setClickListeners() {
		// All six buttons route to onClick, including the ones the current mode hides.
		saveBtn.setOnClickListener(this);
		whatsappBtn.setOnClickListener(this);

		fbBtn.setOnClickListener(this);
		instaBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		snapchatBtn.setOnClickListener(this);
	}

	/**
	 * Plays frames ping-pong every 100 ms on the given view, whose parameter shadows the field;
	 * frameIndex and reverseAnim are fields, so a restarted loop continues from where the last one
	 * stopped.
	 */
	private void startPreviewAnimation(final ImageView imgPreview) {
		try {
			animRunnable = new Runnable() {

				@Override
				public void run() {
					// With frameCount 4 the loop shows 1,2,3,4,3,2,1,2,3,... because index 5 turns
					// into 3 going down and index 0 into 2 going up, so neither end frame is shown
					// twice in a row.
					if (frameIndex > AppState.frameCount) {
						frameIndex = AppState.frameCount - 1;
						reverseAnim = true;
					} else if (frameIndex == 0) {
						frameIndex = 2;
						reverseAnim = false;
					}

					String key = "frame" + frameIndex;

					imgPreview.setImageBitmap(AppState.diskCache.getBitmap(key));
					if (reverseAnim) {
						frameIndex--;
					} else {
						frameIndex++;
					}

					// Reposts through the field, so removeCallbacks(animRunnable) stops whichever
					// loop is current.
					handler.postDelayed(animRunnable, 100);
				}
			};
			handler.postDelayed(animRunnable, 100);
		} catch (Exception ex) {
			Log.e(TAG, "Error in createAnimRunnable");
			ex.printStackTrace();
		}
	}

	/**
	 * Burns the layer into each cached frame in order on a background thread and writes the result
	 * back under the same key, so gifThread later reads merged frames.
	 */
	private void startOverlayThread() {
		try {
			overlayThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						try {

							for (int i = 1; i <= AppState.frameCount; i++) {

								// stopped, set when leaving, ends the loop before the next frame.
								if (stopped)
									return;

								currentFrameKey = "frame" + i;
								// copy gives a mutable RGB_565 bitmap, which a Canvas needs as its
								// target; the cached frame itself is not drawn on.
								Bitmap bmp = AppState.diskCache.getBitmap(currentFrameKey)
										.copy(Bitmap.Config.RGB_565, true);
								Canvas canvas = new Canvas(bmp);
								canvas.drawBitmap(overlayBitmap, 0, 0, null);

								// The merged frame is written back only while hasFrame reports the
								// key.
								if (AppState.diskCache != null && AppState.diskCache.hasFrame(currentFrameKey))
									AppState.diskCache.put(currentFrameKey,
											bmp);

								Log.e("overlay running", "running");
								// Releases the copy's pixel memory right after it is put, one
								// frame at a time.
								bmp.recycle();
							}

							Log.e("overlay done", "done");

						} catch (Exception ex) {
							Log.e(TAG, "Error in startOverlay - run");
							ex.printStackTrace();
						}
					} catch (Throwable ignored) {
					}
				}

			});
			overlayThread.start();
		} catch (Exception ex) {
			Log.e(TAG, "Error in startOverlay");
			ex.printStackTrace();
		}
	}

	/**
	 * With frameCount 10 the thread records frames 1 to 10 and then 9 down to 2, 18 frames or 1.5
	 * s at 12 fps, and joinFiles appends four copies, 72 frames or 6 s, each copy ending on frame
	 * 2 so the next one starting at frame 1 loops without a repeat.
	 */
	private void createGifThread() {
		gifThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					Log.e("start", "start");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							System.gc();
							// The preview stops first because clearCache below empties the frames
							// it reads.
							handler.removeCallbacks(animRunnable);
							progressDialog = new ProgressDialog(context);
							progressDialog
									.setMessage(getString(R.string.txt_msg_progress));
							progressDialog.setCancelable(false);
							// Not cancelable, so the buttons can't be tapped again while recording
							// runs.
							progressDialog.show();
						}
					});
					// The frames are read only once the overlay thread has drawn the layer on them.
					overlayThread.join();
					String key = "frame" + 1;
					int width = AppState.diskCache.getBitmap(key).getWidth();
					int height = AppState.diskCache.getBitmap(key).getHeight();

					// Named by the current time, so each recording gets its own raw file, which
					// joinFiles deletes after merging.
					String gifPath = folderPath + File.separator
							+ System.currentTimeMillis() + ".mp4";

					initRecorder(gifPath, width, height);

					for (int i = 1; i <= AppState.frameCount; i++) {
						key = "frame" + i;
						Bitmap mergedBitmap = AppState.diskCache.getBitmap(key);
						Frame frame = frameConverter.convert(mergedBitmap);
						recorder.record(frame);
					}

					// Goes down to 2, not 1, because the forward pass of the next appended copy
					// supplies frame 1.
					for (int j = AppState.frameCount - 1; j > 1; j--) {
						key = "frame" + j;
						Bitmap mergedBitmap = AppState.diskCache.getBitmap(key);
						Frame frame = frameConverter.convert(mergedBitmap);
						recorder.record(frame);
					}

					recorder.stop();
					recorder.release();
					// After this the frames exist only in the MP4, so this activity can't record
					// them again.
					AppState.diskCache.clearCache();

					// Replaces the raw path with the merged file's path, or null if merging
					// failed.
					gifPath = joinFiles(gifPath);

					updateMediaStore(gifPath);

					// On a failed merge gifFilePath stays null and only the dismiss in the finally
					// block runs.
					if (gifPath != null) {
						gifFilePath = gifPath;
						// The share targets show toasts and start activities, so they run on the
						// UI thread too.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog.dismiss();
								Toast.makeText(getApplicationContext(),
										"GIF saved to Gallery!",
										Toast.LENGTH_SHORT).show();

								switch (shareType) {
								case 0:
									// exitToHome makes a later back press do nothing instead of
									// opening the exit dialog.
									exitToHome = true;
									finish();
									startActivity(new Intent(context,HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									  handler.removeCallbacks(animRunnable);
									break;

								case 1:
									shareToWhatsapp(gifFilePath);
									break;

								case 2:
									shareToFacebook(gifFilePath);
									break;

								case 3:
									shareToSnapchat(gifFilePath);
									break;

								case 4:
									shareToInstagram(gifFilePath);
									break;

								case 5:
									shareToMore(gifFilePath);
									break;

								default:
									break;
								}
							}
						});
					}

					System.gc();
				} catch (FrameRecorder.Exception e) {
					Log.e(TAG, "Error in createGifThread");
					e.printStackTrace();
				} catch (Exception ex) {
					Log.e(TAG, "Error in createGifThread");
					ex.printStackTrace();
				} finally {
					// Also after a failed recording or join, so the screen is not left blocked.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * Opens an MPEG-4 encoder on gifPath sized from AppState.previewSize, with its height as the
	 * image width and its width as the image height; a failure here is only logged and surfaces at
	 * the first record call in gifThread, whose catch ends the run.
	 */
	private void initRecorder(String gifPath, int width, int height) {
		try {
			recorder = new FFmpegFrameRecorder(gifPath, AppState.previewSize.height, AppState.previewSize.width);

			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);

			recorder.setFrameRate(frameRate);
			// A GOP of frameStep puts a key frame every 5 frames, which at 12 fps is 2.4 key
			// frames per second.
			recorder.setGopSize(frameStep);

			recorder.setVideoOption("preset", "ultrafast");

			recorder.start();
		} catch (Exception ex) {
			Log.e(TAG, "Error in initRecorder");
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the raw clip four times and concatenates all tracks in one AppendTrack, so the merged
	 * file plays the clip four times in a row; this fits because the recorder writes one video
	 * track per copy.
	 */
	private String joinFiles(String gifPath) {
		try {
			Movie[] inputMovies = new Movie[4];
			inputMovies[0] = MovieCreator.build(gifPath);
			inputMovies[1] = MovieCreator.build(gifPath);
			inputMovies[2] = MovieCreator.build(gifPath);
			inputMovies[3] = MovieCreator.build(gifPath);

			List<Track> videoTracks = new LinkedList<Track>();

			for (Movie movie : inputMovies) {
				for (Track track : movie.getTracks()) {
					videoTracks.add(track);
				}
			}
			Movie result = new Movie();
			// With no tracks the result is still built and written, just without media.
			if (videoTracks.size() > 0) {
				result.addTrack(new AppendTrack(videoTracks
						.toArray(new Track[videoTracks
								.size()])));
			}

			// The _merge suffix keeps this name apart from the raw file even within the same
			// millisecond.
			String mp4FilePath = folderPath + File.separator + System.currentTimeMillis() + "_merge.mp4";

			Container out = new DefaultMp4Builder().build(result);

			RandomAccessFile ra = new RandomAccessFile(mp4FilePath, "rw");
			FileChannel fc = ra.getChannel();
			// DefaultMp4Builder lays out the boxes, and writeContainer streams them into the file
			// through the channel.
			out.writeContainer(fc);
			fc.close();

			// The raw file is deleted only after a successful write; on any exception it stays and
			// null is returned.
			new File(gifPath).delete();
			Log.e("save done---------", "mp4 done");
			return mp4FilePath;
		} catch (IOException e) {
			Log.e(TAG, "Error in joinFiles");
			e.printStackTrace();
		} catch (Exception ex) {
			Log.e(TAG, "Error in joinFiles");
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Each targeted share uses one pattern: an ACTION_SEND for video/mp4 with the file as a file
	 * URI in EXTRA_STREAM, limited by setPackage to one app when it is installed, otherwise a
	 * toast.
	 */
	public void shareToWhatsapp(String gifFilePath) {

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		File media = new File(gifFilePath);
		Uri uri = Uri.fromFile(media);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		boolean installed = isAppInstalled("com.whatsapp", this);
		if (installed) {
			share.setPackage("com.whatsapp");
			// With setPackage the chooser lists only that app's targets.
			startActivity(Intent.createChooser(share, "Share GIF"));
		} else {
			Toast.makeText(getApplicationContext(),
					"Please Install Whatsapp", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tries the lite package first and then the main one, and opens the web site in a browser when
	 * neither is installed.
	 */
	public void shareToFacebook(String gifFilePath) {

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		File media = new File(gifFilePath);
		Uri uri = Uri.fromFile(media);

		share.putExtra(Intent.EXTRA_STREAM, uri);

		boolean installed = isAppInstalled("com.facebook.lite", this);
		if (installed) {
			share.setPackage("com.facebook.lite");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			installed = isAppInstalled("com.facebook.katana", this);
			if (installed) {
				share.setPackage("com.facebook.katana");
				startActivity(Intent.createChooser(share, "Share Image"));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.facebook.com"));
				startActivity(intent);
			}
		}
	}

	public void shareToSnapchat(String gifFilePath) {

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		File media = new File(gifFilePath);
		Uri uri = Uri.fromFile(media);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		boolean installed = isAppInstalled("com.snapchat.android", this);
		if (installed) {
			share.setPackage("com.snapchat.android");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			Toast.makeText(getApplicationContext(),
					"Please Install SnapChat", Toast.LENGTH_LONG).show();
		}
	}

	public void shareToInstagram(String gifFilePath) {

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		File media = new File(gifFilePath);
		Uri uri = Uri.fromFile(media);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		boolean installed = isAppInstalled("com.instagram.android", this);
		if (installed) {
			share.setPackage("com.instagram.android");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			Toast.makeText(getApplicationContext(),
					"Please Install Instagram", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * An unrestricted chooser with a subject line, for any app that accepts an MP4.
	 */
	private void shareToMore(String gifFilePath) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/mp4");
		share.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.my_formal));
		File media = new File(gifFilePath);
		Uri uri = Uri.fromFile(media);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
	}

	/**
	 * Moves the preview into the dialog and asks before leaving without saving; each way out stops
	 * the current loop before another one starts.
	 */
	private void showExitDialog() {

	    final Dialog showDialog = new Dialog(context);
	    showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    showDialog.setContentView(R.layout.dialog_gif_save_alert);
	    showDialog.show();

	    RelativeLayout dLayout = (RelativeLayout) showDialog
	            .findViewById(R.id.layout_save_alert);
	    // On a 1080 px wide screen the dialog box gets 972 px.
	    dLayout.getLayoutParams().width = (int) (getResources()
	            .getDisplayMetrics().widthPixels * 0.9);
	    dLayout.requestLayout();

	    TextView txtTitle = (TextView) showDialog.findViewById(R.id.dialog_title);
	    TextView txtMsg = (TextView) showDialog.findViewById(R.id.dialog_msg);

	    txtTitle.setText("Save Image ?");
	    txtMsg.setText("You haven't saved the image. Do you want to Exit?");

	    ImageView img = (ImageView) showDialog.findViewById(R.id.img_save_alert);

	    System.gc();
	    // The old loop is removed while animRunnable still points to it; startPreviewAnimation
	    // then replaces the field, and the new loop continues from the same frameIndex.
	    handler.removeCallbacks(animRunnable);

	    startPreviewAnimation(img);

	    ImageView imgLayer = (ImageView) showDialog.findViewById(R.id.imgLayer);
	    // Shows the layer over the dialog's preview, as imgPreview does on the screen.
	    imgLayer.setImageBitmap(overlayBitmap);

	    // Ad mob
	    try {
	        final AdView admob_banner_view_bottom = (AdView) showDialog
	                .findViewById(R.id.main_adView_bottom);
	        // Requests for this banner mark the emulator as a test device.
	        AdRequest banner_adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
	       	admob_banner_view_bottom.loadAd(banner_adRequest);
	    } catch (Exception ex) {
	        Log.e("Ad mob exception ::" ,ex.getMessage());
	    }

	    showDialog.findViewById(R.id.btnNo).setOnClickListener(
	            new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                    showDialog.dismiss();
	                    System.gc();
	                    handler.removeCallbacks(animRunnable);
	                    // No dismisses the dialog and moves the preview back to gifView.
	                    startPreviewAnimation(gifView);
	                }
	            });

	    showDialog.findViewById(R.id.btnYes).setOnClickListener(
	            new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {
	                    System.gc();
	                    handler.removeCallbacks(animRunnable);
	                    // stopped ends the overlay thread; if the interstitial isn't loaded the
	                    // activity finishes at once, otherwise closing the ad finishes it and
	                    // opens HomeActivity.
	                    stopped = true;
	                    showInterstitialOrFinish();
	                    showDialog.dismiss();
	                }
	            });

	    // Back or a tap outside cancels the dialog; the preview moves back to gifView as with No.
	    showDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	        @Override
	        public void onCancel(DialogInterface dialog) {
	            handler.removeCallbacks(animRunnable);
	            startPreviewAnimation(gifView);
	        }
	    });

	    showDialog.setCancelable(true);

	    showDialog.show();
	}


	/**
	 * getPackageInfo throws NameNotFoundException for a package that isn't installed, which is the
	 * only case that returns false.
	 */
	private boolean isAppInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Both ads load inside one try, so an exception from the native ad skips the interstitial too.
	 */
	private void loadAds() {
		try {
			loadFacebookAd();
			loadInterstitialAd();

		} catch (Exception ex) {
			Log.e("Ad mob exception ::" ,ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void loadFacebookAd() {
		fbNativeAd = new NativeAd(this , AppState.fbNativeAdPlacementId);
		fbNativeAd.setAdListener(new com.facebook.ads.AdListener() {
			
			@Override
			public void onAdClicked(Ad ad) {
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
                // Only the ad this activity created is rendered; it goes into the bottom container
                // and is registered so taps on it count as ad clicks.
                if (ad == fbNativeAd) {
                    RelativeLayout nativeAdContainer = (RelativeLayout) findViewById(R.id.main_admob_layout_bottom);
                    View adView = NativeAdView.render(context, fbNativeAd, NativeAdView.Type.HEIGHT_300, new NativeAdViewAttributes());
                    nativeAdContainer.addView(adView);
                    // Register the native ad view with the native ad instance
                    fbNativeAd.registerViewForInteraction(adView);
                }
            }
			
			@Override
			public void onError(Ad ad, AdError error) {
				// The AdMob banner is loaded and made visible only when the native ad fails.
				loadAdMobBanner();
				
			}
		});
		fbNativeAd.loadAd();
	}

	private void loadAdMobBanner() {
		// Ad mob
		try {
			final AdView admob_banner_view_bottom = (AdView) findViewById(R.id.main_adView_bottom);
			AdRequest banner_adRequest = new AdRequest.Builder().build();
			admob_banner_view_bottom.loadAd(banner_adRequest);
			admob_banner_view_bottom.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Log.e("Ad mob exception ::" ,ex.getMessage());
		}
	}

	/**
	 * The listener is set right after loadAd, still on the main thread, before any load callback
	 * can run there.
	 */
	protected void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd
				.setAdUnitId(getString(R.string.admob_interstial_ad_unit));
		interstitialRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interstitialRequest);
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				Log.e("Ad mob", "Ad loading...");
				// pendingExit means leaving was asked before the ad arrived, so it is shown now.
				if (pendingExit) {
					showInterstitialOrFinish();
				}
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("Ad mob", "Ad Failed to Load...");
			}
			
			@Override
			public void onAdClosed() {
				// Closing the ad is the way out once it was shown: the activity finishes and
				// HomeActivity comes to the front.
				finish();
				startActivity(new Intent(context, HomeActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
				super.onAdClosed();
			}

		});
	}

	/**
	 * When the ad is loaded the activity stays until its close callback finishes it; otherwise it
	 * finishes now and pendingExit lets a late onAdLoaded still show the ad.
	 */
	private void showInterstitialOrFinish() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			pendingExit = true;
			finish();
		}
	}

	/**
	 * The scan runs asynchronously with no callback, so the method returns before the gallery
	 * lists the file; the file itself is already complete.
	 */
	private void updateMediaStore(String videoPath) {
		try {
			// MediaStore refuses an insert that sets DATA (scoped storage), so the media scanner
			// registers the file at videoPath; it reads the type and duration from the file itself.
			MediaScannerConnection.scanFile(context, new String[] { videoPath },
					new String[] { "video/mp4" }, null);
		} catch (Exception ex) {
			Log.e(TAG, "Error in updateMediaStore.");
			ex.printStackTrace();
		}
	}
}
