/*
 * Shows the finished picture over the edited bitmap held in MultipleTextActivity, and offers
 * either a Save button or a set of share buttons depending on the "share" intent extra. Share
 * buttons build an ACTION_SEND intent for the file at the "path" extra, aimed at one app package
 * when that package is installed. At creation it loads a native ad that falls back to an AdMob
 * banner on error, and an interstitial whose close callback finishes this screen and returns to
 * HomeActivity. The shareClicked and exitPending flags link the share flow, onResume and the
 * interstitial listener, so the interstitial appears after returning from a share, either at once
 * or as soon as it loads.
 */
package com.zalmevia.snap.pic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalmevia.snap.pic.classes.AppState;

import java.io.File;

public class SaveShareActivity extends Activity implements OnClickListener {

	private Button saveButton;
	private LinearLayout whatsappButton, facebookButton, instagramButton, snapchatButton, moreButton;
	private ImageView previewImage;
	/**
	 * File path from the "path" extra; it is parsed as a Uri for the preview and wrapped in a File
	 * by every share and delete, and new File(null) throws NullPointerException, so those paths
	 * need it set.
	 */
	private String imagePath;
	/**
	 * True hides Save and shows both share rows, false does the reverse; it also picks the branch
	 * onBackPressed takes.
	 */
	private boolean shareMode;
	private Animation scaleAnimation;
	private Context appContext;
	private InterstitialAd interstitialAd;	
	/**
	 * Set only by the Save button; while it is false in save mode, Back opens the
	 * exit-confirmation dialog instead of leaving.
	 */
	private boolean saved;
	private AdRequest adRequest;
	/**
	 * Set when the interstitial was wanted but not loaded yet; onAdLoaded checks it and shows the
	 * ad late.
	 */
	protected boolean exitPending = false;
	
	private NativeAd facebookNativeAd;	
	/**
	 * Set by every share button so that onResume can tell a return from a share target apart from
	 * other resumes.
	 */
	private boolean shareClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and the layout must be inflated
		// before initViews and setClickListeners look up views.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_saveshare);

		loadAds();
		initViews();
		setClickListeners();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from a share: show the interstitial, or remember to show it once loaded
		if (shareClicked && interstitialAd != null) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				exitPending = true;
			}
		}
	}
	private void initViews() {

		// Kept so that the HomeActivity intents built inside the anonymous ad listener refer to
		// this activity.
		appContext = this;

		previewImage = (ImageView) findViewById(R.id.imgPreview);
		saveButton = (Button) findViewById(R.id.saveBtn);
		whatsappButton = (LinearLayout) findViewById(R.id.whatsappBtn);
		facebookButton = (LinearLayout) findViewById(R.id.fbBtn);
		instagramButton = (LinearLayout) findViewById(R.id.instaBtn);
		snapchatButton  = (LinearLayout) findViewById(R.id.snapchatBtn);
		moreButton  = (LinearLayout) findViewById(R.id.moreBtn);

		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.layoutsaveshare);
		// A recycled bitmap cannot be drawn, so the background is skipped when the shared bitmap
		// is null or recycled.
		if (MultipleTextActivity.editPicture != null && !MultipleTextActivity.editPicture.isRecycled()) {
			// setBackground was added in API 16, so up to and including that level the older
			// setBackgroundDrawable is used.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				mLayout.setBackgroundDrawable(new BitmapDrawable(MultipleTextActivity.editPicture));	
			} else {
				mLayout.setBackground(new BitmapDrawable(MultipleTextActivity.editPicture));
			}
		}

		imagePath = getIntent().getStringExtra("path");
		// Defaults to false when the extra is absent, so the screen then starts in save mode.
		shareMode = getIntent().getBooleanExtra("share", false);

		if (shareMode) {
			saveButton.setVisibility(View.GONE);
			findViewById(R.id.btnLayout1).setVisibility(View.VISIBLE);
			findViewById(R.id.btnLayout2).setVisibility(View.VISIBLE);
		} else {
			saveButton.setVisibility(View.VISIBLE);
			findViewById(R.id.btnLayout1).setVisibility(View.GONE);
			findViewById(R.id.btnLayout2).setVisibility(View.GONE);
		}

		// Without a path the preview stays empty.
		if (imagePath != null) {
			previewImage.setImageURI(Uri.parse(imagePath));
		}

		// Loaded once and reused by every button click.
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
	}

	private void setClickListeners() {

		saveButton.setOnClickListener(this);
		whatsappButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		instagramButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		snapchatButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Buttons are matched by comparing ids with each field's id, and each of the six listeners
		// set in setClickListeners has a branch here.
		int id =v.getId();
		
		
		if(id == saveButton.getId()) {

			v.startAnimation(scaleAnimation);
			// Marks the image as saved, then finishes and starts HomeActivity with CLEAR_TOP,
			// which brings an existing HomeActivity in the task forward and clears the activities
			// above it.
			saved = true;
			Toast.makeText(getApplicationContext(), "Image saved to Gallery!", Toast.LENGTH_SHORT).show();
			finish();
			System.gc();
			startActivity(new Intent(appContext, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		
		} else if(id == whatsappButton.getId()) {

			v.startAnimation(scaleAnimation);
			// Set before the share starts, so that when the user comes back, onResume shows the
			// interstitial.
			shareClicked = true;

			shareToWhatsApp();
		
		} else if(id == facebookButton.getId()) {

			v.startAnimation(scaleAnimation);
			shareClicked = true;
			shareToFacebook();
		} else if(id == instagramButton.getId()) {

			v.startAnimation(scaleAnimation);
			shareClicked = true;
			shareToInstagram();
		
		} else if(id == snapchatButton.getId()) {

			v.startAnimation(scaleAnimation);
			shareClicked = true;
			shareToSnapchat();
		
		} else if(id == moreButton.getId()) {

			v.startAnimation(scaleAnimation);
			shareClicked = true;
			shareMore();
		}
	}

	public void shareToWhatsApp() {

		// Each targeted share builds ACTION_SEND with image/jpeg and the file as EXTRA_STREAM,
		// then uses setPackage to limit the chooser to one app; if that package is missing, only a
		// toast is shown and no activity starts.
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))); 

		if (isAppInstalled("com.whatsapp",this)) {
			share.setPackage("com.whatsapp");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			Toast.makeText(getApplicationContext(), "Please Install Whatsapp", Toast.LENGTH_LONG).show();
		}
	}

	public void shareToFacebook() {

		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))); 
		// The lite package is tried first, then the full one; if neither is installed, the website
		// opens through ACTION_VIEW.
		if (isAppInstalled("com.facebook.lite",this)) {
			share.setPackage("com.facebook.lite");
			startActivity(Intent.createChooser(share, "Share Image"));
		}
		else if (isAppInstalled("com.facebook.katana",this)) {
			share.setPackage("com.facebook.katana");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com"));
			startActivity(i);
		}
	}

	public void shareToSnapchat() {

		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))); 

		if (isAppInstalled("com.snapchat.android",this)) {
			share.setPackage("com.snapchat.android");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			Toast.makeText(getApplicationContext(), "Please Install SnapChat", Toast.LENGTH_LONG).show();
		}
	}
	public void shareToInstagram() {

		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))); 

		if (isAppInstalled("com.instagram.android",this)) {
			share.setPackage("com.instagram.android");
			startActivity(Intent.createChooser(share, "Share Image"));
		} else {
			Toast.makeText(getApplicationContext(), "Please Install Instagram", Toast.LENGTH_LONG).show();
		}
	}
	private void shareMore() {

		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.my_formal));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
	}
	
	private void showSaveDialog() {
		
		
		// Confirmation shown when Back is pressed in save mode before Save was tapped.
		final Dialog showDialog = new Dialog(this);
		
		showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog.setContentView(R.layout.dialog_save_alert);
		showDialog.show();
		RelativeLayout dLayout = (RelativeLayout) showDialog.findViewById(R.id.layout_save_alert);
		// Widens the dialog root to 90% of the screen, e.g. 1080 px gives (int)(1080 * 0.90) = 972
		// px; requestLayout applies the changed params.
		dLayout.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
		dLayout.requestLayout();
		TextView txtTitle = (TextView) showDialog.findViewById(R.id.dialog_title);
		TextView txtMsg = (TextView) showDialog.findViewById(R.id.dialog_msg);
		txtTitle.setText("Save Image ?");
		txtMsg.setText("You haven't saved the image. Do you want to Exit?");
		
		ImageView img = (ImageView) showDialog.findViewById(R.id.img_save_alert);
		if (MultipleTextActivity.editPicture != null && !MultipleTextActivity.editPicture.isRecycled()) {
			img.setImageBitmap(MultipleTextActivity.editPicture);
		}
		try {
			// Ad errors are caught and logged so the dialog works without a banner; this request
			// marks the emulator as a test device.
			AdView admob_banner_view_bottom = (AdView) showDialog.findViewById(R.id.main_adView_bottom);
			AdRequest banner_adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			admob_banner_view_bottom.loadAd(banner_adRequest);
		} catch (Exception e1) 	{Log.e("Ad mob exception ::", e1.getMessage());}
		
		showDialog.findViewById(R.id.btnNo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog.dismiss();
			}
		});
		
		showDialog.findViewById(R.id.btnYes).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes discards the image file, then shows the interstitial or finishes at once.
				new File(imagePath).delete();
				showInterstitialOrExit();
				showDialog.dismiss();
			}
		});
		
		showDialog.setCancelable(true);
		showDialog.show();
	}

	private boolean isAppInstalled(String packagename, Context context) {

		boolean installed;

		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, so
			// reaching the catch means false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}


	/**
	 * Both loads share one try block. If the native ad setup throws, the interstitial is never
	 * created and stays null, which is why onResume and showInterstitialOrExit check for null.
	 */
	private void loadAds() {
		try {
			loadFacebookAd();
			
			loadInterstitialAd();
		} catch (Exception e) {
			Log.e("Ad mob exception ::", e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadFacebookAd() {

				// The placement id comes from AppState; on error the AdMob banner is shown
				// instead, and on load the ad is rendered with the 300-height template into the
				// bottom container and registered for clicks.
				facebookNativeAd = new NativeAd(this, AppState.fbNativeAdPlacementId);
				facebookNativeAd.setAdListener(new AdListener() {
					@Override
					public void onError(Ad ad, AdError error) {
						// Ad error callback: fall back to the AdMob banner
						showAdmobBanner();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						// Render the native ad into the bottom container
						if (ad == facebookNativeAd) {
							RelativeLayout nativeAdContainer = (RelativeLayout) findViewById(R.id.main_admob_layout_bottom);
							View adView = NativeAdView.render(SaveShareActivity.this, facebookNativeAd, NativeAdView.Type.HEIGHT_300, new NativeAdViewAttributes());
							nativeAdContainer.addView(adView);
							facebookNativeAd.registerViewForInteraction(adView);
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
					}
				});
				facebookNativeAd.loadAd();

	}
	private void showAdmobBanner(){
		try {
			AdView admob_banner_view_bottom = (AdView) findViewById(R.id.main_adView_bottom);
			// Unlike the dialog banner, this request adds no test device, and the view is made
			// visible right after loadAd is called.
			AdRequest banner_adRequest = new AdRequest.Builder().build();
			admob_banner_view_bottom.loadAd(banner_adRequest);
			admob_banner_view_bottom.setVisibility(View.VISIBLE);
		} catch (Exception e1) 	{Log.e("Ad mob exception ::", e1.getMessage());}
	}

	protected void loadInterstitialAd() {

		// Each call creates a new interstitial; its listener is attached after loadAd.
		interstitialAd = new InterstitialAd(this);

		interstitialAd.setAdUnitId(getString(R.string.admob_interstial_ad_unit));
		adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.e("Ad mob", "Ad loading...");
				// Shows the ad only if an exit was already requested, completing the deferred path
				// from onResume or showInterstitialOrExit.
				if (exitPending) {
					showInterstitialOrExit();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("Ad mob", "Ad Failed to Load...");
			}

			@Override
			public void onAdClosed() {
				// Closing the shown interstitial is the normal exit: finish and return to
				// HomeActivity.
				finish();
				System.gc();
				startActivity(new Intent(appContext, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				super.onAdClosed();
			}

		});
	}

	private void showInterstitialOrExit() {
		// A ready ad is shown and onAdClosed later finishes; otherwise the activity finishes now
		// and sets exitPending, so a later onAdLoaded still shows it.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else {
			exitPending = true;
			finish();
			System.gc();
		}
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is never called, so in save mode after saving, Back does nothing;
		// the unsaved case prompts, and share mode deletes the file and leaves.
		if (!shareMode && !saved) {
			showSaveDialog();
		} else if (shareMode) {
			new File(imagePath).delete();
			showInterstitialOrExit();
			finish();
			System.gc();
			startActivity(new Intent(appContext, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
}
