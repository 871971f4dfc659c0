/*
 * Loops the GIF frames held in AppState.diskCache back and forth in gifView while the user lays
 * movable text strips and stickers over them. Strips are TextViews in stripsLayout, kept in
 * textViews by view id and in textIds with the most recently touched id first. selectedTextId
 * picks the strip that the editor, color bars, pinch scaling and remove button act on. Save, share
 * and edit each snapshot childLayout into BitmapStore under "layer" before the next screen opens;
 * save opens it only after its preview dialog is confirmed. Interstitials are requested on every
 * fourth use of each tool, from Facebook first and from AdMob after a Facebook error.
 */
package com.zalmevia.snap.pic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.zalmevia.snap.pic.CustomUI.SlidingIconsTabLayout;
import com.zalmevia.snap.pic.CustomUI.ToolTip;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;
import com.zalmevia.snap.pic.patterns.EmojiPagerAdapter;
import com.zalmevia.snap.pic.patterns.FolderImageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen that lays text strips and stickers over the looping GIF frames from AppState.diskCache.
 * It then snapshots the overlay for save, share or edit.
 */
public class GifTextActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener,
													View.OnTouchListener{
	
	private final String logTag = "GifTextActivity";
	private ImageView gifView;

	private ImageButton saveButton,shareButton;
	private ImageButton editButton,textButton,stickerButton;
	private ImageButton stripBgButton,stripTextButton,removeStripButton;
	public static ImageButton trashButton;
	
	public static View colorLayout;
	public static ImageButton clearButton;
	
	/**
	 * stickerLayout, hideAnimation and drawingView are static because the static nested
	 * SmileyFragment uses them without an activity instance; each initViews call points them at
	 * the newest activity's views.
	 */
	private static LinearLayout stickerLayout;
	private LinearLayout bottomLine;
	
	private static Animation hideAnimation;
	private Animation bottomUpAnimation,scaleAnimation;
	
	EditText tagEditText;
	/**
	 * Maps each strip's generated view id to its TextView; the remove button deletes a strip from
	 * here, from textIds and from stripsLayout together.
	 */
	HashMap<Integer,TextView> textViews = new HashMap<Integer,TextView>();
	/**
	 * Holds the same ids as decimal strings, newest or most recently touched first. Every
	 * selection removes the id and re-adds it at the head, so an id never appears twice, and the
	 * remove button always takes the head.
	 */
	LinkedList<String> textIds = new LinkedList<String>();
	
	RelativeLayout childLayout;
	private RelativeLayout stripsLayout;
	/**
	 * 0 means no strip is selected; it is the start value and the value left after the remove
	 * button deletes a strip.
	 */
	int selectedTextId =0;
	/**
	 * Records whether the text color bar (true) or the strip color bar (false) was chosen last, so
	 * onLongClick reopens the same bar.
	 */
	private boolean isTextSelected = false;
	private int stripColorValue;
	private int textColorValue;
	private ColorSeekBar stripColorBar;
	private ColorSeekBar textColorBar;
	private static DrawingViewTouch drawingView;
	private Context context;
	
	private ScaleGestureDetector scaleDetector;
	/**
	 * screenHeight, in pixels, caps how low a strip can be dragged; textHeight is the last edited
	 * strip's text height plus vertical padding and widens both drag limits in onTouch.
	 */
	private int screenHeight,textHeight;
	/**
	 * Set once from childLayout's screen position after the first layout, then overwritten with
	 * childLayout.getTop() on each drag move.
	 */
	private int layoutTop;
	private Bitmap stripBgBitmap,stripTextBitmap;
	
	
	private com.facebook.ads.AdView fbBannerAd;
	private InterstitialAd fbInterstitialAd;	
	
	private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
	private AdRequest adRequest;
	/**
	 * True when an interstitial was asked for before it finished loading; that network's
	 * onAdLoaded then shows it, and dismissing or closing the ad clears the flag.
	 */
	private boolean adPending;
	/**
	 * Picks the network in showInterstitial. It only turns false in the Facebook error callback,
	 * which also creates adMobInterstitial, so adMobInterstitial is set whenever this is false.
	 */
	private boolean facebookAdEnabled = true;
	
	/**
	 * A single instance serves every strip, so its lastClickTime is shared: clicks on two
	 * different strips within 400 ms also count as a double click on the second one.
	 */
	private DoubleClickListener textStripClickListener ;
	
	private SharedPreferences prefs;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_text);
		
		// Runs after setContentView because the banner is added to a container found in the
		// layout. initViews must precede loadGif, setupViewPager and setListeners, which use the
		// views, context and click listener it sets.
		loadFacebookInterstitial();
		
		initViews();
		loadGif();
        setupViewPager();
        setListeners();
        
	}

	@Override
    protected void onResume() {
        super.onResume();
        
        // Shows the sticker button again whenever the screen comes back to the front.
        if(stickerButton!=null) {
        	
        	stickerButton.setVisibility(View.VISIBLE);
        }
        
    }
	

	/**
	 * Handles the buttons registered in setListeners, matched by view id.
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId()==saveButton.getId()){
			
			v.startAnimation(scaleAnimation);
			// The overlay is captured before the dialog opens because the dialog previews
			// BitmapStore's "layer" image.
			captureImage();
			showSaveDialog();
			
		} else if(v.getId()==shareButton.getId()){
			
			v.startAnimation(scaleAnimation);
			captureImage();
			
			System.gc();
	        
			 // The frame runnable reposts itself every 100 ms, so it is removed before the
			 // activity finishes.
			 handler.removeCallbacks(animRunnable);
			 
	        Intent i = new Intent(this, GifSaveShareActivity.class);
	        // The save dialog's Yes button opens the same activity with share set to false.
	        i.putExtra("share", true);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	        finish();
			
		} else if(v.getId()==editButton.getId()){
			
			v.startAnimation(scaleAnimation);
			
			// Stores the overlay as captureImage does, but leaves the sticker panel as it was and
			// shows the clear button again.
			saveForEdit();
			
			System.gc();
			handler.removeCallbacks(animRunnable);
	        
	        Intent i = new Intent(getApplicationContext(), GifDrawActivity.class);
	        
	        startActivity(i);
	        finish();
			
		} else if(v.getId()==textButton.getId()){
			
			v.startAnimation(scaleAnimation);
			
			// Each tool has its own counter in prefs, stored before showAdForType reads it back: a
			// stored 3 becomes 4 here, 4 % 4 == 0, so an interstitial is requested and the counter
			// goes back to 0.
			int count = prefs.getInt("ad_giftext", 0);
			
				count++;
				
				prefs.edit().putInt("ad_giftext", count).commit();
				
				showAdForType("text");
				
			// A new hidden strip is made for the first text, or when the editor still holds
			// non-blank text; with an empty editor and existing strips, the editor reopens for the
			// strip already in selectedTextId.
			if(textIds.size()==0 || !tagEditText.getText().toString().trim().matches("")){
				TextView tempText = createTextStrip();
				
				// The strip stays hidden until the editor's Done action or Back copies the text in
				// and shows it.
				tempText.setVisibility(View.GONE);
				textViews.put(tempText.getId(), tempText);
				selectedTextId = tempText.getId();
				Log.e("tetxview added- id", ""+selectedTextId);
				textIds.addFirst(Integer.toString(selectedTextId));
			}

	        // The editor is reset to the default strip background and white text each time it
	        // opens.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) tagEditText.setBackgroundColor(getColor(R.color.color_strip_default));
	        else tagEditText.setBackgroundColor(getResources().getColor(R.color.color_strip_default));
			tagEditText.setTextColor(Color.WHITE);
			tagEditText.setText("");
			tagEditText.setVisibility(View.VISIBLE);
			
			tagEditText.requestFocus();
			// showKeyboard also hides the remove button until Done.
			showKeyboard(tagEditText);
			
		} else if(v.getId()==stickerButton.getId()){
			
			v.startAnimation(scaleAnimation);
			
			int count = prefs.getInt("ad_gifsticker", 0);
			
				count++;
				
				prefs.edit().putInt("ad_gifsticker", count).commit();
				
				showAdForType("sticker");
			
			// The button toggles the sticker panel; the color tools are hidden either way.
			if(stickerLayout.getVisibility()==View.VISIBLE){
				
				stickerLayout.startAnimation(hideAnimation);
				stickerLayout.setVisibility(View.GONE);
				
			} else {
				
				stickerLayout.startAnimation(bottomUpAnimation);
				stickerLayout.setVisibility(View.VISIBLE);
			}
			
			colorLayout.setVisibility(View.GONE);
			
		} else if(v.getId()== stripBgButton.getId()){
			
			Log.e("color value stripbar ", ""+stripColorValue);
			
			int count = prefs.getInt("ad_gifstripbg", 0);
			
				count++;
				
				prefs.edit().putInt("ad_gifstripbg", count).commit();
				
				showAdForType("stripbg");
			
			// The two strip buttons swap background colors to mark which bar is active, and
			// isTextSelected records the choice for onLongClick.
			isTextSelected=false;
			stripColorBar.setVisibility(View.VISIBLE);
			textColorBar.setVisibility(View.INVISIBLE);
			stripTextButton.setBackgroundColor(Color.BLACK);
			stripBgButton.setBackgroundColor(getResources().getColor(R.color.color_black));
			
		} else if(v.getId()== stripTextButton.getId()){
			
			isTextSelected=true;
			Log.e("color value textbar ", ""+textColorValue);
			
			int count = prefs.getInt("ad_gifstriptxt", 0);
			
				count++;
				
				prefs.edit().putInt("ad_gifstriptxt", count).commit();
				
				showAdForType("striptxt");
			
			stripColorBar.setVisibility(View.INVISIBLE);
			textColorBar.setVisibility(View.VISIBLE);
			stripTextButton.setBackgroundColor(getResources().getColor(R.color.color_black));
			stripBgButton.setBackgroundColor(Color.BLACK);
			
		} else if(v.getId() == clearButton.getId()){
			
			// Resets the selected strip and the editor to the default background and white text;
			// with nothing selected only the editor's text color changes.
			if(selectedTextId!=0){
				
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						
						textViews.get(selectedTextId).setBackgroundColor(getColor(R.color.color_strip_default));
						tagEditText.setBackgroundColor(getColor(R.color.color_strip_default));
						
					} else {
						
						textViews.get(selectedTextId).setBackgroundColor(getResources().getColor(R.color.color_strip_default));
						tagEditText.setBackgroundColor(getResources().getColor(R.color.color_strip_default));
					}
					
					textViews.get(selectedTextId).setTextColor(Color.WHITE);
			}
			
			tagEditText.setTextColor(Color.WHITE);
		}
		
	}
	
	/**
	 * Looks up the views, prepares icons, animations and the pinch detector, and creates the
	 * shared strip click listener; createTextStrip needs that listener, so this must run before
	 * any strip is made.
	 */
	private void initViews() {
		
		context = this;
		// One preferences file, named after the package, holds the per-tool ad counters and the
		// tooltip flag.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		drawingView = (DrawingViewTouch) findViewById(R.id.drawingStickers);		
		drawingView.setDrawMode(true,false);
		// Pixel height of the display, used for the bottom drag limit in onTouch.
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		childLayout = (RelativeLayout)findViewById(R.id.child_rel);
		stripsLayout = (RelativeLayout)findViewById(R.id.lytStrips);
		bottomLine = (LinearLayout)findViewById(R.id.bottomLine);
		stickerLayout = (LinearLayout)findViewById(R.id.layout_sticker);
		
		saveButton = (ImageButton)findViewById(R.id.mSave);
		shareButton = (ImageButton)findViewById(R.id.mShare);
		editButton = (ImageButton)findViewById(R.id.mEdit);
		textButton = (ImageButton)findViewById(R.id.mText);
		stickerButton = (ImageButton)findViewById(R.id.sticker_btn);
		stripBgButton = (ImageButton)findViewById(R.id.btnStripBGColor);
		stripTextButton = (ImageButton)findViewById(R.id.btnStripTxtColor);
		removeStripButton = (ImageButton)findViewById(R.id.btnRemoveStrip);
		
		trashButton = (ImageButton)findViewById(R.id.trash_btn);
		
		gifView = (ImageView)findViewById(R.id.gifView);
		tagEditText = (EditText)findViewById(R.id.edtTag);
		
		clearButton = (ImageButton)findViewById(R.id.clear_btn);
		
		colorLayout = findViewById(R.id.lytColor);
		stripColorBar = (ColorSeekBar)findViewById(R.id.colorSliderStrip);
		// The color bars, strip buttons and clear button stay hidden until a strip is
		// long-pressed.
		stripColorBar.setVisibility(View.GONE);
		
		textColorBar = (ColorSeekBar)findViewById(R.id.colorSliderText);
		textColorBar.setVisibility(View.GONE);
		
		// The icons are kept as bitmaps so tintBitmap can recolor them to the chosen colors later.
		stripBgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stripbg);
		stripTextBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_striptext);
		
		stripBgButton.setImageBitmap(tintBitmap(stripBgBitmap, getResources().getColor(R.color.color_primary)));
		stripTextButton.setImageBitmap(tintBitmap(stripTextBitmap, getResources().getColor(R.color.color_primary)));
		
		stripBgButton.setVisibility(View.GONE);
		stripTextButton.setVisibility(View.GONE);

		scaleDetector = new ScaleGestureDetector(this, new PinchScaleListener());
		
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
	    bottomUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
	    hideAnimation = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);
			
		// A finger on the sticker layer brings it to the front so it gets the gesture; on release
		// the strips layout returns to the front so strips can be dragged. Returning false lets
		// drawingView still handle the event itself.
		drawingView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
	            	
					case MotionEvent.ACTION_DOWN:
						
						drawingView.bringToFront();
						
		                break;
		                
		            case MotionEvent.ACTION_UP:
		            	
		            	stripsLayout.bringToFront();
						
		            	break;
				}
				return false;
			}
		});
	
		textStripClickListener = new TextStripEditListener(this);
		
	}
	
	
	/**
	 * Returns a tinted copy one pixel narrower and shorter than the source: a 48x48 icon gives a
	 * 47x47 result.
	 */
	private Bitmap tintBitmap(Bitmap sourceBitmap, int color) {
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
				sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
		Paint paint = new Paint();
		// LightingColorFilter multiplies each RGB channel by the matching channel of color and
		// adds 1 to blue, so white areas take on the color and black areas stay nearly black; the
		// bitmap is then drawn onto itself through the filter.
		ColorFilter filter = new LightingColorFilter(color, 1);
		paint.setColorFilter(filter);
		paint.setAlpha(255);
		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, paint);
		return resultBitmap;
	}
	
	
	/**
	 * Builds a full-width strip placed at mid-screen, registers it for drag, long press and double
	 * click, and adds it to stripsLayout. Any exception is logged and null is returned.
	 */
	private TextView createTextStrip() {
		TextView txtView = null;
		
		try{
		    
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    
		    txtView = new TextView(this);
		    
		    // View.generateViewId exists only from API 17, so older devices use BitmapStore's
		    // generator.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    	
		    	txtView.setId(View.generateViewId());
		    	
		    } else {
		    	
		    	txtView.setId(BitmapStore.generateViewId());
		    }
		    
		    txtView.setGravity(Gravity.CENTER);
		    txtView.setPadding((int)getResources().getDimension(R.dimen.txt_padding),
		    					(int)getResources().getDimension(R.dimen.txt_padding),
		    					(int)getResources().getDimension(R.dimen.txt_padding), 
		    						(int)getResources().getDimension(R.dimen.txt_padding));
		    
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) txtView.setBackgroundColor(getColor(R.color.color_strip_default));
		    else txtView.setBackgroundColor(getResources().getColor(R.color.color_strip_default));
		    
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) txtView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
		    else txtView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
		    
		    txtView.setTextColor(Color.WHITE);

	        txtView.setLayoutParams(params);
	        // onTouch drags the strip, onLongClick opens the color tools and the shared listener
	        // turns a double click into editing.
	        txtView.setOnTouchListener(this);
	        txtView.setOnLongClickListener(this);
	        
	        txtView.setOnClickListener(textStripClickListener);

	        stripsLayout.addView(txtView);
	        
	        // The margin is half the screen height minus params.height, which is WRAP_CONTENT
	        // (-2): on a 1920 px screen topMargin = 960 - (-2) = 962.
	        int height = getResources().getDisplayMetrics().heightPixels/2;
	    	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) txtView.getLayoutParams();
	    	lParams.topMargin = height - lParams.height;
	    	
	    	txtView.setLayoutParams(lParams);
	    	
	    	txtView.requestLayout();
	    	
		}catch(Exception e){
			
			Log.e(logTag, "Error in createAndAddTextStrip");
			e.printStackTrace();
			txtView = null;
		}
		return txtView;
	}
	
	private void loadGif(){
		 
	    try{
	    	
	        animateGif(gifView);
	        
	    } catch(Exception e){
	    	
			Log.e(logTag, "Error in setGIF");
			e.printStackTrace();
		}
	}

	/**
	 * Each run shows bitmap "frame"+frameIndex from AppState.diskCache and reposts itself after
	 * 100 ms, playing forward then backward. With frameCount 4 the frames go
	 * 1,2,3,4,3,2,1,2,3,4,... because an index past frameCount turns back to frameCount - 1 and an
	 * index of 0 turns forward to 2, so "frame0" is never shown. frameIndex and reverseFrames are
	 * fields, so a restarted loop continues where the last one stopped.
	 */
	private void animateGif(final ImageView imgPreview){
		
		try{
		    
			// animRunnable is replaced on each call, so callers must remove the old one from
			// handler first; once replaced it can no longer be removed and both loops would run.
			animRunnable = new Runnable() {
		        
		        @Override
		        public void run() {
		            
		        	if(frameIndex>AppState.frameCount) {
		        		
		        		frameIndex = AppState.frameCount - 1;
		        		reverseFrames = true;
		        		
		        	} else if (frameIndex==0) {
		        		
		        		frameIndex = 2;
		        		reverseFrames = false;
		        		
		        	}
		        	
		            String key = "frame"+frameIndex;
		            
		            imgPreview.setImageBitmap(AppState.diskCache.getBitmap(key));
		            
		            if(reverseFrames) {
		            	
		            	frameIndex--;
		            	
		            } else {
		            	
		            	frameIndex++;
		            }

		            handler.postDelayed(animRunnable, 100);
		        }
		    };
		    
		    handler.postDelayed(animRunnable, 100);
		
		} catch(Exception e) {
			
			Log.e(logTag, "Error in createAnimRunnable");
			e.printStackTrace();
		}
	}
	
	private Runnable animRunnable;
	/**
	 * Created on the main thread together with the activity, so the frame runnable runs there and
	 * may touch views.
	 */
	private Handler handler = new Handler();
	private int frameIndex = 1;
	private boolean reverseFrames;
	
	/**
	 * Called once from onCreate after initViews; the editor, color bar, layout and remove
	 * listeners are registered only here.
	 */
	private void setListeners() {
		
		saveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		textButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		// Hidden until a strip is long-pressed.
		clearButton.setVisibility(View.GONE);
		stickerButton.setOnClickListener(this);
		stripBgButton.setOnClickListener(this);
		stripTextButton.setOnClickListener(this);
		
		tagEditText.setOnEditorActionListener(new EditText.OnEditorActionListener(){
		    
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
		        // Done from the keyboard or an Enter key event commits the editor text into the
		        // selected strip. Returning false leaves the action to default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE ||
		        		(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
		        	
		        	hideKeyboard(tagEditText);
					
					String txtTag = tagEditText.getText().toString();
					if (selectedTextId != 0) {
						textViews.get(selectedTextId).setText(txtTag);
						textViews.get(selectedTextId).setVisibility(View.VISIBLE);
					}
					
					// The remove button only appears with two or more strips, so the last strip
					// can never be removed.
					if(textViews.size()>1){
						
						removeStripButton.setVisibility(View.VISIBLE);
					}
					
					tagEditText.setVisibility(View.GONE);
		            
					// The text's pixel bounds plus vertical padding give textHeight: bounds 40 px
					// tall with 16 px padding top and bottom gives 72, which onTouch adds to both
					// drag limits.
					Rect bounds = new Rect();
					
					if(selectedTextId != 0 && textViews.containsKey(selectedTextId)) {
						
						TextView tempText = textViews.get(selectedTextId);
						Paint textPaint = tempText.getPaint();
						
						textPaint.getTextBounds(textViews.get(selectedTextId).getText().toString(), 0,
								textViews.get(selectedTextId).getText().toString().length(), bounds);
						
						textHeight = bounds.height();
						textHeight = textHeight + textViews.get(selectedTextId).getPaddingTop()+textViews.get(selectedTextId).getPaddingBottom();
					}
					
					// The hint is shown only once; the flag stays in prefs across launches.
					if(!prefs.getBoolean("prefs_text_tooltip", false)) {
						
						ToolTip tipWindow = new ToolTip(GifTextActivity.this);
						tipWindow.setMessage(getString(R.string.txt_press_text));
						tipWindow.showAt(tagEditText);
						
						prefs.edit().putBoolean("prefs_text_tooltip", true).commit();	
					}
		        }
		        return false;
		    }
		});

		// Moving the strip bar recolors the selected strip's background, the editor and the bar's
		// icon; the bar position is only kept for logging.
		stripColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
			
			@Override
			public void onColorChangeListener(int colorBarPosition,
					int alphaBarPosition, int color) {
				
				stripColorValue = colorBarPosition;
				Log.e("color value stripbar", "color:" + stripColorValue);
				if(selectedTextId!=0){
					textViews.get(selectedTextId).setBackgroundColor(color);
				}
				
				tagEditText.setBackgroundColor(color);
				stripBgButton.setImageBitmap(tintBitmap(stripBgBitmap, color));
				
				Log.i("ColorSeekBar", "colorPosition:" + colorBarPosition
						+ "-alphaPosition:" + alphaBarPosition);
				Log.i("ColorSeekBar", "color:" + color);
				
				Log.i("color_primary", ""+getResources().getColor(R.color.color_primary));
			}
		});

		// Works like the strip bar but sets text color on the strip, the editor and the text icon.
		textColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
			
			@Override
			public void onColorChangeListener(int colorBarPosition,
					int alphaBarPosition, int color) {
				
				textColorValue = colorBarPosition;
				Log.e("color value textbar", "color:" + textColorValue);
				
				if(selectedTextId!=0){
					textViews.get(selectedTextId).setTextColor(color);
				}	
				
				tagEditText.setTextColor(color);
				stripTextButton.setImageBitmap(tintBitmap(stripTextBitmap, color));
				
				Log.i("ColorSeekBar", "colorPosition:" + colorBarPosition
						+ "-alphaPosition:" + alphaBarPosition);
				Log.i("ColorSeekBar", "color:" + color);
			}
		});
		
		// Runs only for the first layout pass, since it removes itself;
		// removeOnGlobalLayoutListener exists from API 16 and older devices use the older name. It
		// records childLayout's top on screen in layoutTop; gifView's location is only logged.
		childLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
			@Override
            public void onGlobalLayout() {
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					
					childLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                	
                	childLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            	
            	int location[] = new int[2];
            	
            	gifView.getLocationOnScreen(location);
            	
            	int x=location[0];
            	int y=location[1];
            	
            	Log.e("size global", "x"+x+",y"+y);
            	
            	location=new int[2];
            	
            	childLayout.getLocationOnScreen(location);
            	
            	layoutTop = location[1];
            	
            	Log.e("layout ","top"+location[1]);
            }
		});
		
		// Deletes the head of textIds, the strip added or touched last, from the layout and both
		// collections and clears the selection. With 3 strips, two taps leave 1, and the second
		// tap hides the button.
		removeStripButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(textIds.size()>1) {
					
				 	int id = Integer.parseInt(textIds.getFirst());
			        
			        stripsLayout.removeView(textViews.get(id));
			        // The int id is boxed and removed as a key; HashMap has no remove-by-index.
			        textViews.remove(id);
			        textIds.removeFirst();
			        selectedTextId = 0;
			        
			        if(textViews.size()==1) {
			        	
			        	removeStripButton.setVisibility(View.GONE);
			        }
				}
			}
		});
	}


		
	/**
	 * One page of the sticker picker: lists the files in the asset folder named by content, shows
	 * them in a grid, and on a tap decodes the chosen asset and hands it to the shared drawingView
	 * before closing the panel.
	 */
	public static class SmileyFragment extends android.support.v4.app.Fragment {
		
		/**
		 * Replaced by newInstance or by saved state; the starting value is used as a folder name
		 * only if neither sets it.
		 */
		private String content = "???";
		private FolderImageAdapter adapter;
		private List<String> files = new ArrayList<String>();
		private String folder;

		public static SmileyFragment newInstance(String content) {
			
		    SmileyFragment fragment = new SmileyFragment();

		    fragment.content = content;

		    return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
				
			super.onCreate(savedInstanceState);
			
			// content is written under this key in onSaveInstanceState and read back here, so the
			// folder survives recreation.
			if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:Content")) {
				
				content = savedInstanceState.getString("TestFragment:Content");
				
			} 
		}

		/**
		 * Returns only the entry names inside the folder, which is why the click handler joins
		 * folder and name.
		 */
		private List<String> listAssets(Context context, String name) throws IOException{
			
			AssetManager assetManager = context.getAssets();

			String[] files = assetManager.list(name);
			
			return Arrays.asList(files);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.layout_smiley_fragment, container, false);
			
			folder = content;
			
			try {
				
				// On failure files keeps its earlier value, an empty list on first creation, so
				// the grid is empty.
				files = listAssets(getActivity(), folder);
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
			GridView mGrid = (GridView) view.findViewById(R.id.smileyGrid);
			
			adapter = new FolderImageAdapter(getActivity(), files, folder);
			
			mGrid.setAdapter(adapter);
			
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    
				@Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
					// The stream is closed by try-with-resources once the Drawable is decoded.
					// drawingView is static, so the sticker goes to the GifTextActivity whose
					// initViews ran last.
					try (InputStream sticker = getActivity().getAssets().open(folder+"/"+adapter.getItem(position))) {
						
						Drawable d = Drawable.createFromStream(sticker, null);
						
						drawingView.pendingDrawables.add(d);
						drawingView.addPendingSticker(getActivity());
						drawingView.invalidate();
						
						stickerLayout.startAnimation(hideAnimation);
						stickerLayout.setVisibility(View.GONE);
	
					} catch (IOException e) {
						
						e.printStackTrace();
					}
			    }
			});
			
			return view;
		}
	
		@Override
		public void onSaveInstanceState(Bundle outState) {
		    
			super.onSaveInstanceState(outState);
		    
		    outState.putString("TestFragment:Content", content);
		}

	}

	
	/**
	 * Hides the bottom bar, clear button and sticker panel and brings the sticker layer to the
	 * front before drawing childLayout into BitmapStore under "layer"; afterwards only the bottom
	 * bar is shown again. Exceptions are only logged.
	 */
	protected void captureImage() {
		
		try{
			
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.show();
	        
	       
	        drawingView.bringToFront();
	        
	        bottomLine.setVisibility(View.GONE);
	        clearButton.setVisibility(View.GONE);
	        stickerLayout.setVisibility(View.GONE);
	        
	        // The bitmap is made from the drawing cache while caching is still on; turning caching
	        // off afterwards drops the cache.
	        childLayout.setDrawingCacheEnabled(true);
	        childLayout.buildDrawingCache(true);
	        
	        BitmapStore.putBitmap("layer", Bitmap.createBitmap(childLayout.getDrawingCache()));
	        
	        childLayout.setDrawingCacheEnabled(false);
	        progressDialog.dismiss();
	        
	        bottomLine.setVisibility(View.VISIBLE);
			
		} catch(Exception e) {
			
			Log.e(logTag, "Error in captureImage");
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the same snapshot as captureImage for the edit screen, but leaves the sticker panel
	 * alone and shows the clear button again afterwards.
	 */
	protected void saveForEdit() {
		
		try {
			
			ProgressDialog progressDialog = new ProgressDialog(this);
	        progressDialog.show();
	        
	        drawingView.bringToFront();
	        
	        bottomLine.setVisibility(View.GONE);
	        clearButton.setVisibility(View.GONE);
	        
	        childLayout.setDrawingCacheEnabled(true);
	        childLayout.buildDrawingCache(true);
	        BitmapStore.putBitmap("layer", Bitmap.createBitmap(childLayout.getDrawingCache()));
	        childLayout.setDrawingCacheEnabled(false);
	        
	        bottomLine.setVisibility(View.VISIBLE);
	        clearButton.setVisibility(View.VISIBLE);
	        
	        progressDialog.dismiss();
	        
		} catch(Exception e) {
			
			Log.e(logTag, "Error in saveForEdit");
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a preview dialog 90% of the screen wide (972 px on a 1080 px screen) in which the
	 * frame loop replays under the captured "layer" image. The loop moves from gifView to the
	 * dialog; No or a cancel moves it back, and Yes opens the save screen.
	 */
	private void showSaveDialog(){
		
		final Dialog d = new Dialog(this);
		
	    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    d.setContentView(R.layout.dialog_gif_save_alert);
	    d.show();
	    
	    RelativeLayout dLayout = (RelativeLayout)d.findViewById(R.id.layout_save_alert);
	    int width = (int) (getResources().getDisplayMetrics().widthPixels*0.9);
	    
	    dLayout.getLayoutParams().width=width;
	    dLayout.requestLayout();
	    
	    ImageView img = (ImageView)d.findViewById(R.id.img_save_alert);
	    
	    System.gc();
	    // The gifView loop is removed before animateGif replaces animRunnable for the dialog's
	    // image.
	    handler.removeCallbacks(animRunnable);
			
	    animateGif(img); 
	    
	    ImageView imgLayer = (ImageView)d.findViewById(R.id.imgLayer);
	    imgLayer.setImageBitmap(BitmapStore.getBitmap("layer"));
		
		try{
		    
			AdView admob_banner_view_bottom = (AdView) d.findViewById(R.id.main_adView_bottom);
		    AdRequest banner_adRequest = new AdRequest.Builder().build();
		    admob_banner_view_bottom.loadAd(banner_adRequest);
		    
		} catch(Exception e) {
			
			Log.e("Ad mob exception ::", e.getMessage());
		}
	    
	    View btnNo = d.findViewById(R.id.btnNo);
	    
	    btnNo.setOnClickListener(new View.OnClickListener() {
	        
	    	@Override
	        public void onClick(View v) {
	        	
	        	d.dismiss();
	        	
	        	System.gc();
				  
			    handler.removeCallbacks(animRunnable);
	        	
	        	animateGif(gifView);
	        }
	    });
	 
	    View btnYes = d.findViewById(R.id.btnYes);
	    
	    btnYes.setOnClickListener(new View.OnClickListener() {
	        
	    	@Override
	    	
	        public void onClick(View v) {
	        	
	        	d.dismiss();
	        	//Results Activity
	        	
	        	childLayout.destroyDrawingCache();
	            System.gc();
	          
	            handler.removeCallbacks(animRunnable);
	            
	            startActivity(new Intent(GifTextActivity.this, GifSaveShareActivity.class).
	            		putExtra("share", false).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		        
		        finish();
	        }
	    });
	 
	    // Back or a tap outside cancels the dialog; the loop moves back to gifView as with No.
	    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        
	    	@Override
	        public void onCancel(DialogInterface dialog) {
			    handler.removeCallbacks(animRunnable);
	        	animateGif(gifView);
	        }
	    });
	 
	    d.setCancelable(true);
	    d.show();
	}
	
	private void hideKeyboard(EditText editText) {

	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Hides the remove button while the editor is open; the editor's Done shows it again when two
	 * or more strips exist.
	 */
	void showKeyboard(EditText view) {
		
		removeStripButton.setVisibility(View.GONE);
		
	    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
	       .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * A long press selects the strip, moves it to the head of textIds and opens the color tools.
	 * The icons are tinted with the strip's colors, or with the primary color while the strip
	 * still has the default background or white text. Returning true consumes the press, so no
	 * click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		selectedTextId = v.getId();
	
		textIds.remove(Integer.toString(selectedTextId));
		textIds.addFirst(Integer.toString(selectedTextId));
		
		clearButton.setVisibility(View.VISIBLE);
		colorLayout.setVisibility(View.VISIBLE);
		
		stripBgButton.setVisibility(View.VISIBLE);
		stripTextButton.setVisibility(View.VISIBLE);
		stripColorBar.setVisibility(View.VISIBLE);
		
		// setBackgroundColor gives each strip a ColorDrawable background, so the cast holds for
		// strips made by createTextStrip.
		int bgColor = ((ColorDrawable) textViews.get(selectedTextId).getBackground()).getColor();
		int textColor = textViews.get(selectedTextId).getCurrentTextColor();
		
        int defaultBgColor;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) defaultBgColor = getColor(R.color.color_strip_default);
        else defaultBgColor = getResources().getColor(R.color.color_strip_default);
        
        if(bgColor == defaultBgColor){
        	
        	stripBgButton.setImageBitmap(tintBitmap(stripBgBitmap, getResources().getColor(R.color.color_primary)));
        	
        } else {
        	
        	stripBgButton.setImageBitmap(tintBitmap(stripBgBitmap, bgColor));
        }
        
        if(textColor == Color.WHITE){
        	
        	stripTextButton.setImageBitmap(tintBitmap(stripTextBitmap, getResources().getColor(R.color.color_primary)));
        	
        }else{
        	
        	stripTextButton.setImageBitmap(tintBitmap(stripTextBitmap, textColor));
        }
        
        // The bar shown matches the last choice made with the strip buttons.
        if(!isTextSelected){
        	
        	stripColorBar.setVisibility(View.VISIBLE);
        	textColorBar.setVisibility(View.INVISIBLE);
        	stripTextButton.setBackgroundColor(Color.BLACK);
        	stripBgButton.setBackgroundColor(getResources().getColor(R.color.color_black));
        	
        } else {
        	
        	stripColorBar.setVisibility(View.INVISIBLE);
        	textColorBar.setVisibility(View.VISIBLE);
        	stripTextButton.setBackgroundColor(getResources().getColor(R.color.color_black));
        	stripBgButton.setBackgroundColor(Color.BLACK);
        }
        
		return true;
		
	}
	
	/**
	 * Splits clicks by timing: a click within 400 ms of the previous one calls onDoubleClick, any
	 * other calls onSingleClick. lastClickTime starts at 0, so the first click is single; clicks
	 * at 1000, 1300 and 1600 ms give single, double, double because the time is updated after
	 * each. It is an inner class, so subclasses need an enclosing GifTextActivity.
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {

		long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			
			long clickTime = System.currentTimeMillis();
			
			// a second click within 400 ms counts as a double click
			if(clickTime - lastClickTime < 400) {
				
				onDoubleClick(v);
				
			} else {
				
				onSingleClick(v);
			}
			
			lastClickTime = clickTime;
		}

		public abstract void onSingleClick(View v);

		public abstract void onDoubleClick(View v);
	}
	
	/**
	 * Multiplies the selected strip's text size by the pinch factor: 40 px at factor 1.1 becomes
	 * 44 px. getTextSize returns pixels, hence the pixel unit when setting it back.
	 */
	public class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	
	    	if(selectedTextId!=0 && textViews.containsKey(selectedTextId)) {
	    		
		        float newSize = textViews.get(selectedTextId).getTextSize() * detector.getScaleFactor();
		        textViews.get(selectedTextId).setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
		        
	    	}
	        
	        return true;
	    }
	}
	
	/**
	 * Touches that no view consumed reach here and drive the pinch detector.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        
        return true;
    }
	
	/**
	 * Drag handler for strips. Each event selects the strip and moves its id to the head of
	 * textIds. Returning false lets the strip still detect its own clicks and long presses.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		int Y = (int) event.getRawY();
		
		selectedTextId = view.getId();
		
		textIds.remove(Integer.toString(selectedTextId));
		textIds.addFirst(Integer.toString(selectedTextId));
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
		    case MotionEvent.ACTION_DOWN:
		    	
		        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		        
		        // The finger's raw Y minus the strip's top margin, so the strip keeps its position
		        // relative to the finger while moving.
		        dragOffsetY = Y - lParams.topMargin;
		        
		        if(colorLayout.getVisibility()==View.VISIBLE) 
		        	colorLayout.setVisibility(View.GONE);
		        
		        if(clearButton.getVisibility()==View.VISIBLE) 
		        	clearButton.setVisibility(View.GONE);
		        
		        break;
		        
		    case MotionEvent.ACTION_UP:
		    	
		        break;
		        
		    case MotionEvent.ACTION_POINTER_DOWN:
		    	
		        break;
		        
		    case MotionEvent.ACTION_POINTER_UP:
		    	
		        break;
		        
		    case MotionEvent.ACTION_MOVE:
		    	
		        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		        
		        // layoutTop is replaced by childLayout's top within its parent, not the screen
		        // value from the layout listener.
		        layoutTop = childLayout.getTop();
		        
		        // Limits are in raw screen Y: with layoutTop 0, limitTop becomes 100; with
		        // childLayout 1500 px tall and textHeight 72, limitBottom is 1572, under a 1920 px
		        // screen's cap of 1770. A finger at Y 800 with offset 300 puts topMargin at 500;
		        // outside the limits the margin is left unchanged.
		        int limitTop=layoutTop + textHeight;
		        
		        if(layoutTop<100){
		        	
		        	limitTop = 100;
		        }
		        
		        int limitBottom= layoutTop + childLayout.getHeight() + textHeight;
		        
		        if(limitBottom >screenHeight - 150) {
		        	
		        	limitBottom = screenHeight - 150;
		        }
		        
		        Log.e("OnTouch", "Current Y:"+Y+", limitTop:"+limitTop+", limitBottom:"+limitBottom);
		        
		        if(Y > limitTop && Y < limitBottom) {
		        	
		        	layoutParams.topMargin = Y-dragOffsetY;
		           
		        } 
		        view.setLayoutParams(layoutParams);
		        break;
		}
		
		childLayout.invalidate();
		
		return false;
	}
	
	/**
	 * Distance from the strip's top margin to the finger at ACTION_DOWN, reused on each move.
	 */
	private int dragOffsetY;
	
	/**
	 * With the editor open, Back commits its text to the selected strip like Done. It then closes
	 * the sticker panel if open; otherwise it stops the frame loop, finishes and opens
	 * HomeActivity. Both can happen on one press when the editor is open and the panel is closed.
	 */
	@Override
	public void onBackPressed() {
	    
	   if(tagEditText.getVisibility() == View.VISIBLE){
		   
		   hideKeyboard(tagEditText);
			
			String txtTag = tagEditText.getText().toString();
			if (selectedTextId != 0 && textViews.containsKey(selectedTextId)) {
				textViews.get(selectedTextId).setText(txtTag);
				textViews.get(selectedTextId).setVisibility(View.VISIBLE);
			}
			
			tagEditText.setVisibility(View.GONE);
	   }
		
	   if(stickerLayout.getVisibility()==View.VISIBLE){
			
			stickerLayout.startAnimation(hideAnimation);
			stickerLayout.setVisibility(View.GONE);
			
		} else {
				
			super.onBackPressed();
			
			System.gc();
            
            handler.removeCallbacks(animRunnable);
            
            startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	
	@Override
    protected void onDestroy() {
        
		// The banner is created during onCreate, so it exists here even after a load error removed
		// it from its container.
		fbBannerAd.destroy();
		fbBannerAd = null;
		// The frame loop reposts itself, so it ends only here when the system destroys the screen.
		handler.removeCallbacks(animRunnable);
        
        super.onDestroy();
    }

	//--------------- Load Ad-------------------//
	
	private void loadFacebookInterstitial() {
		
		// Reloads after a dismissal keep the banner that is already there.
		if(fbBannerAd==null) loadFacebookBanner();
		
		// adPending and facebookAdEnabled are shared with the AdMob path that the error callback
		// below starts.
		fbInterstitialAd = new InterstitialAd(this, AppState.facebookPlacementId);
		
		// On dismissal the used ad is destroyed and this method runs again to load a new one.
		fbInterstitialAd.setAdListener(new InterstitialAdListener() {
			
			@Override
			public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

			}
			
			@Override
			public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
				
				adPending = false;
				
				if(fbInterstitialAd!=null) fbInterstitialAd.destroy();
				
				loadFacebookInterstitial();
			}
			
			@Override
			public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
				
				// Once this error callback runs, facebookAdEnabled stays false for the life of the
				// activity, so showInterstitial uses AdMob from then on.
				facebookAdEnabled = false;
				
				loadAdmobInterstitial();
				
			}
			
			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				
				// Shown only when showInterstitial asked for it before the load finished.
				if(fbInterstitialAd!=null && adPending) fbInterstitialAd.show();
				
			}
			
			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
				
				
			}
		});
		
		fbInterstitialAd.loadAd();
		if(fbInterstitialAd.isAdLoaded()) fbInterstitialAd.show();
		
	}
	
	private void loadAdmobInterstitial(){

		Log.e("loadAdmobInterstitial :", "start loading admob");
		
		// A new interstitial is built on each call; closing one clears adPending and loads the
		// next.
		adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);

		adMobInterstitial.setAdUnitId(getString(R.string.admob_interstial_ad_unit));

		adRequest = new AdRequest.Builder().build();

		adMobInterstitial.loadAd(adRequest);

		adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
			
			@Override
			
			public void onAdLoaded() {
				
				Log.e("Ad mob", "Ad loading...");
				
				if(adMobInterstitial!=null && adPending) adMobInterstitial.show();
			}
			
			@Override
			public void onAdClosed() {
				
				adPending = false;
				loadAdmobInterstitial();
				
				super.onAdClosed();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("Ad mob", "Ad Failed to Load...");
			}
			
		});
	}
	
	private void loadFacebookBanner(){
		
		final RelativeLayout nativeAdContainer = (RelativeLayout) findViewById(R.id.layout_ad_giftext);
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// The is_tablet resource picks the taller banner size. On a load error the banner is
		// removed and the AdMob banner in main_adView_bottom is loaded and shown instead.
		fbBannerAd = new com.facebook.ads.AdView(this, AppState.facebookPlacementId, isTablet? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
		nativeAdContainer.addView(fbBannerAd);
		fbBannerAd.loadAd();
		fbBannerAd.setAdListener(new com.facebook.ads.AdListener() {
			
			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				
			}
			
			@Override
			public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
				nativeAdContainer.removeView(fbBannerAd);
				loadAdmobBanner();
			}
			
			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {}
			
		});
			
	}
	
	/**
	 * Any exception is only logged.
	 */
	private void loadAdmobBanner(){
		
		try{
		    
			AdView admob_banner_view_bottom = (AdView) findViewById(R.id.main_adView_bottom);
		    AdRequest banner_adRequest = new AdRequest.Builder().build();
		    admob_banner_view_bottom.loadAd(banner_adRequest);
		    admob_banner_view_bottom.setVisibility(View.VISIBLE);
		    
		} catch(Exception e) {
			
			Log.e("Ad mob exception ::", e.getMessage());
		}
	}
	
	/**
	 * The four branches differ only in the counter key. Each reads the counter just stored by
	 * onClick and, when it is a multiple of 4, resets it to 0 and requests an interstitial;
	 * nothing happens while fbInterstitialAd is null.
	 */
	private void showAdForType(String type){
		
		if(fbInterstitialAd!=null) {
			
			if(type.equals("text")) {
					
				int count = prefs.getInt("ad_giftext", 0);
				
				if(count%4 == 0) {
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("ad_giftext", 0);
					edit.commit();
					
					showInterstitial(facebookAdEnabled);
				}
				
			}  else if(type.equals("sticker")) {
				
				int count = prefs.getInt("ad_gifsticker", 0);
				
				if(count%4 == 0) {
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("ad_gifsticker", 0);
					edit.commit();
					
					showInterstitial(facebookAdEnabled);
				}
				
			}  else if(type.equals("stripbg")) {
				
				int count = prefs.getInt("ad_gifstripbg", 0);
				
				if(count%4 == 0) {
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("ad_gifstripbg", 0);
					edit.commit();
					
					showInterstitial(facebookAdEnabled);
				}
			
			}  else if(type.equals("striptxt")) {
				
				int count = prefs.getInt("ad_gifstriptxt", 0);
				
				if(count%4 == 0) {
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("ad_gifstriptxt", 0);
					edit.commit();
					
					showInterstitial(facebookAdEnabled);
				}
			
			}			
		}
	}
	
	/**
	 * Shows the chosen network's ad if loaded; otherwise sets adPending so that network's
	 * onAdLoaded shows it when it arrives.
	 */
	private void showInterstitial(boolean isFBAd){
		
		if(isFBAd){
			
			if(fbInterstitialAd.isAdLoaded()){
				
				fbInterstitialAd.show();
				
			} else {
				
				adPending=true;
				
			}
			
		} else {
			
			if(adMobInterstitial.isLoaded()){
				adMobInterstitial.show();
				
			} else {
				
				adPending=true;
			}
		}
		
	}
	
	//--------------- Initialize ViewPager-------------------//
	
		private void setupViewPager() {
				
		        // context is set in initViews, which onCreate runs first.
		        EmojiPagerAdapter mAdapter = new EmojiPagerAdapter(getSupportFragmentManager(), context);
		        
		        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		        mPager.setAdapter(mAdapter);
		        
		        final SlidingIconsTabLayout mTabStrip = (SlidingIconsTabLayout) findViewById(R.id.tabs);
		        mTabStrip.setDistributeEvenly(true);
		        
				// Every tab's indicator uses the primary color.
				mTabStrip.setCustomTabColorizer(new SlidingIconsTabLayout.TabColorizer() {

					@Override
					public int getIndicatorColor(int position) {
						return getResources().getColor(R.color.color_primary);
					}

					@Override
					public int getDividerColor(int position) {
						// No dividers are drawn.
						return Color.TRANSPARENT;
					}
				});

				mTabStrip.setViewPager(mPager);
		}

}
