/*
 * Lets the user draw on a layer bitmap, stored in BitmapStore under "layer", while a small preview
 * loops through cached GIF frames forward and then backward. onClick opens panels for line type,
 * brush size, eraser size and colour, and each choice sets mode, size or colour on
 * DrawingViewTouch. Swatches, the gradient and the pattern list also set colour; in pattern mode
 * the canvas touch listener gives each new stroke the next colour of the pattern. Save and share
 * copy the drawing back into BitmapStore and move on to GifSaveShareActivity. The preview runs
 * through one shared handler and frameRunnable, so it must be removed before it is restarted. Some
 * taps raise counters kept in SharedPreferences, and every fourth tap requests an interstitial,
 * from Facebook first and from AdMob after a Facebook error.
 */
package com.zalmevia.snap.pic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.zalmevia.snap.pic.CustomUI.CircleImageView;
import com.zalmevia.snap.pic.CustomUI.GradientView;
import com.zalmevia.snap.pic.CustomUI.HorizontalListView;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;
import com.zalmevia.snap.pic.patterns.PatternAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GifDrawActivity extends AppCompatActivity implements OnClickListener{

	//UI
	private LinearLayout drawBtn, eraseButton, saveButton, shareButton, colorButton, colorRow, brushPanel, eraserPanel, linePanel;
	/**
	 * Holds both the fixed swatch row and the pattern list; a canvas touch, a back press, or any
	 * colour or pattern pick hides it.
	 */
	private View colorPanel;
	
	private HorizontalListView patternList;
	/**
	 * Row of the highlighted pattern, whose background goes back to transparent when another
	 * pattern is picked; null until the first pick.
	 */
	private LinearLayout selectedPatternView;
	
	private ImageButton brush1Button, brush2Button, brush3Button, brush4Button,brush5Button;		
	private ImageButton erase1Button, erase2Button, erase3Button, erase4Button, erase5Button;	
	private ImageButton clearButton,brushLineButton,glowLineButton;
	
	private DrawingViewTouch drawingView;
	private CircleImageView selectedSwatch;
	private GradientView colorGradientView; 
	// Image View.
	private ImageView gifPreview;
	private RelativeLayout drawLayout;
	private Animation clickAnim;
	/**
	 * The single preview runnable; each startFrameAnimation call replaces it, so
	 * handler.removeCallbacks(frameRunnable) must run first, while this field still names the
	 * runnable that is queued.
	 */
	private Runnable frameRunnable;
	// Patterns
	public static int selectedPattern = -1;
	/**
	 * Colours of the chosen pattern, read at indexes 0 to 3 by the canvas touch listener; null
	 * until a pattern is picked, which is also when patternMode first turns on.
	 */
	private int[] patternColors = null;
	/**
	 * Index into patternColors for the next stroke; reset to 0 on every pattern pick.
	 */
	private int colorIndex = 0;
	/**
	 * True only from a pattern pick until the next gradient colour, new swatch or eraser size;
	 * while true the touch listener recolours each stroke.
	 */
	private boolean patternMode;
	
	private PatternAdapter patternAdapter;
	
	//Drawing modes
	private boolean glowMode;
	//Ad/Interstitial
		private InterstitialAd fbInterstitial;		
		private com.google.android.gms.ads.InterstitialAd admobInterstitial;
		private AdRequest admRequest;		
		/**
		 * Starts true; the Facebook onError callback sets it false for the rest of this screen,
		 * and from then on showInterstitial uses AdMob.
		 */
		private boolean useFacebookAd = true;
		/**
		 * Set when an ad is requested before it has loaded, so the load callback shows it; cleared
		 * when the Facebook ad is displayed or the AdMob ad is closed.
		 */
		private boolean pendingAd;
		
	private boolean reverseFrames;	
	/**
	 * Position and direction of the preview loop over frame1 to frame{AppState.frameCount};
	 * neither is reset when the loop moves to another ImageView, so the preview carries on from
	 * the same frame.
	 */
	private int frameIndex = 1;
	
	/**
	 * Brush sizes are read from integer resources in initViews and kept as floats for
	 * setBrushSize.
	 */
	private float brushSizeSmall;
	private float brushSizeMedium;
	private float brushSizeLarge;
	private float brushSizeLargeX;
	private float brushSizeSmallX;
	/**
	 * Eraser sizes; the erase buttons apply them without changing the view's last brush size.
	 */
	private float eraserSizeSmall;
	private float eraserSizeMedium;
	private float eraserSizeLarge;
	private float eraserSizeLargeX;
	private float eraserSizeSmallX;	
	private SharedPreferences prefs;
	/**
	 * Created with the activity on the main thread, so the preview runnable runs there and may set
	 * ImageView bitmaps directly.
	 */
	private Handler handler = new Handler();
	private final String logTag="GifDrawActivity";
	
	
	/**
	 * loadFacebookInterstitial runs before any button can reach showAdForAction, and initViews
	 * must come before listener and pattern setup because both use the views it finds. If no
	 * usable layer bitmap is stored (null or recycled), the canvas keeps its layout size.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_draw);
		prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);

		//Load the Facebook Interstitial first time
		loadFacebookInterstitial();
		initViews();
		
		// Assign touch listener to canvas.
		setupTouchListeners();
		
		//setup patterns
		setupPatternList();
		Bitmap picture = BitmapStore.getBitmap("layer");
		if (picture != null && !picture.isRecycled()) {
			drawingView.setPicture(picture);
			resizeCanvas(picture);
		}
	}
	

	public void onClick(View view){
		
		// Draw opens the line-type panel (plain or glow), not the size panel; sizes appear only
		// after a line type is chosen.
		if(view.getId()==R.id.draw_btn){
			
			view.startAnimation(clickAnim);
			
			// Each ad-tracked button raises its own stored counter before showAdForAction reads
			// it: a stored 3 becomes 4, 4 % 4 == 0, so the counter resets to 0 and an interstitial
			// is requested. The result is every fourth tap, counted across launches.
			int adCounter = prefs.getInt("ad_gifbrush", 0);
			adCounter++;
			prefs.edit().putInt("ad_gifbrush", adCounter).commit();
			showAdForAction("brush");
			
			colorPanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.GONE);
			linePanel.setVisibility(View.VISIBLE);
			drawBtn.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);	
			
			if(brushPanel.getVisibility()==View.VISIBLE){
				 brushPanel.setVisibility(View.GONE);
				
			}
			
		}
		else if(view.getId()==R.id.erase_btn){
			
			view.startAnimation(clickAnim);
			
			int adCounter = prefs.getInt("ad_giferase", 0);
			adCounter++;
			prefs.edit().putInt("ad_giferase", adCounter).commit();
			showAdForAction("erase");
						
			colorPanel.setVisibility(View.GONE);
			brushPanel.setVisibility(View.GONE);
			linePanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.VISIBLE);
			
			eraseButton.setBackgroundResource(R.color.color_btn_pressed);
			drawBtn.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);
			
			// The eraser size listeners are attached only here, again on every Erase tap, each one
			// replacing the last. They pass true as the first setDrawMode argument, where every
			// brush path passes false. They do not call setLastBrushSize, so a later colour or
			// pattern pick brings back the brush size.
			erase1Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	// Erasing ends pattern mode, so the touch listener stops recolouring strokes.
			    	patternMode=false;
					drawingView.setDrawMode(true, glowMode);
			    	// Erase buttons run from largest (erase1, eraserSizeLargeX) to smallest
			    	// (erase5, eraserSizeSmallX).
			    	drawingView.setBrushSize(eraserSizeLargeX);			    	
			    	eraserPanel.setVisibility(View.GONE);
					eraseButton.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			erase2Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	patternMode=false;
					drawingView.setDrawMode(true, glowMode);
			    	drawingView.setBrushSize(eraserSizeLarge);		    	
			    	eraserPanel.setVisibility(View.GONE);
					eraseButton.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			erase3Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	patternMode=false;
					drawingView.setDrawMode(true, glowMode);
			    	drawingView.setBrushSize(eraserSizeMedium);			    
			    	eraserPanel.setVisibility(View.GONE);
					eraseButton.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			erase4Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	patternMode=false;
					drawingView.setDrawMode(true, glowMode);
			    	drawingView.setBrushSize(eraserSizeSmall);			    	
			    	eraserPanel.setVisibility(View.GONE);
					eraseButton.setBackgroundResource(android.R.color.transparent);
			    }
			});			
			
			erase5Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	patternMode=false;			    
					drawingView.setDrawMode(true, glowMode);
			    	drawingView.setBrushSize(eraserSizeSmallX);			    
			    	eraserPanel.setVisibility(View.GONE);
					eraseButton.setBackgroundResource(android.R.color.transparent);
			    }
			});
		}
		else if(view.getId()==R.id.save_btn){
			
			view.startAnimation(clickAnim);
			
			colorPanel.setVisibility(View.GONE);
			brushPanel.setVisibility(View.GONE);
			linePanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.GONE);
			
			colorButton.setBackgroundResource(android.R.color.transparent);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			drawBtn.setBackgroundResource(android.R.color.transparent);
			
			// The drawing is copied into BitmapStore first, so the dialog's layer image shows the
			// current strokes.
			saveDrawing();		
			showSaveDialog();
			
		}
		else if(view.getId()==R.id.share_btn){
			
			view.startAnimation(clickAnim);
			
			colorPanel.setVisibility(View.GONE);
			brushPanel.setVisibility(View.GONE);
			linePanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.GONE);
			
			colorButton.setBackgroundResource(android.R.color.transparent);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			drawBtn.setBackgroundResource(android.R.color.transparent);
			
			saveDrawing();	
			
			// The preview loop stops before leaving. The share extra is true here and false on the
			// dialog's Yes path, and finish takes this screen off the back stack.
			System.gc();
			handler.removeCallbacks(frameRunnable);
			
			Intent saveShareIntent = new Intent(GifDrawActivity.this,GifSaveShareActivity.class);
			saveShareIntent.putExtra("share",true);
			saveShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(saveShareIntent);
			
			finish();				
		}
		else if(view.getId()==R.id.color_btn){
			
			view.startAnimation(clickAnim);
			
			int adCounter = prefs.getInt("ad_gifpaint", 0);
			adCounter++;
			prefs.edit().putInt("ad_gifpaint", adCounter).commit();
			showAdForAction("paint");
						
			brushPanel.setVisibility(View.GONE);
			linePanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.GONE);
			
			colorPanel.setVisibility(View.VISIBLE);
			
			colorButton.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			drawBtn.setBackgroundResource(android.R.color.transparent);
			
		}

		else if(view.getId()==R.id.clear_btn){
			view.startAnimation(clickAnim);
			// Clearing raises no ad counter.
			drawingView.clearDrawing();			
		
		}
		else if(view.getId()==brushLineButton.getId()||view.getId()==glowLineButton.getId()){
			
			colorPanel.setVisibility(View.GONE);
			eraserPanel.setVisibility(View.GONE);
			brushPanel.setVisibility(View.VISIBLE);
			linePanel.setVisibility(View.GONE);
			
			drawBtn.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);
			
			boolean isGlowDraw=false;
			if(view.getId()==glowLineButton.getId()){
				isGlowDraw=true;
				
				int adCounter = prefs.getInt("ad_gifglowline", 0);
				adCounter++;
				prefs.edit().putInt("ad_gifglowline", adCounter).commit();
				showAdForAction("glowline");
			}
			else{
				
				int adCounter = prefs.getInt("ad_gifline", 0);
				adCounter++;
				prefs.edit().putInt("ad_gifline", adCounter).commit();
				showAdForAction("line");
							
			}
			
			glowMode=isGlowDraw;
			drawingView.setDrawMode(false,isGlowDraw);
			
			// The brush size listeners are attached only after a line type is picked. Each one
			// also sets the last brush size, which colour, gradient and pattern picks restore. The
			// sizes do not follow button order: brush1 is large, brush2 extra large, brush3
			// medium, brush4 small and brush5 extra small.
			brush1Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	drawingView.setBrushSize(brushSizeLarge);
			    	drawingView.setLastBrushSize(brushSizeLarge);
			    	brushPanel.setVisibility(View.GONE);
			    	drawBtn.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			brush2Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	drawingView.setBrushSize(brushSizeLargeX);
			    	drawingView.setLastBrushSize(brushSizeLargeX);
			    	brushPanel.setVisibility(View.GONE);
			    	drawBtn.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			brush3Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	drawingView.setBrushSize(brushSizeMedium);
			    	drawingView.setLastBrushSize(brushSizeMedium);
			    	brushPanel.setVisibility(View.GONE);
			    	drawBtn.setBackgroundResource(android.R.color.transparent);
			    }
			});	
			
			brush4Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	drawingView.setBrushSize(brushSizeSmall);
			    	drawingView.setLastBrushSize(brushSizeSmall);
			    	brushPanel.setVisibility(View.GONE);
			    	drawBtn.setBackgroundResource(android.R.color.transparent);
			    }
			});			
			
			brush5Button.setOnClickListener(new OnClickListener(){
			    public void onClick(View view){
			    	drawingView.setBrushSize(brushSizeSmallX);
			    	drawingView.setLastBrushSize(brushSizeSmallX);
			    	brushPanel.setVisibility(View.GONE);
			    	drawBtn.setBackgroundResource(android.R.color.transparent);
			    }
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// The first back press only closes an open colour panel; otherwise the screen finishes,
		// the preview loop stops and HomeActivity is started with CLEAR_TOP.
		if(colorPanel.getVisibility()==View.VISIBLE){
			colorPanel.setVisibility(View.GONE);
			colorButton.setBackgroundResource(android.R.color.transparent);
			return;
		}	
		super.onBackPressed();
		System.gc();
		handler.removeCallbacks(frameRunnable);			
		startActivity(new Intent(GifDrawActivity.this,HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	protected void onDestroy() {
		// The preview loop reposts itself, so it ends only here when the system destroys the screen.
		handler.removeCallbacks(frameRunnable);
		super.onDestroy();
	}
	//setup the UI
	private void initViews() {
		
		// Views are looked up once here, and the children of brushPanel, eraserPanel and linePanel
		// are searched inside their own panel. The preview loop starts here, with its first frame
		// 100 ms later.
		drawingView = (DrawingViewTouch)findViewById(R.id.drawing);
		
		drawLayout = (RelativeLayout)findViewById(R.id.mLayout);
		
		// Load the preview in bg 
		gifPreview = (ImageView) findViewById(R.id.gifView);		
		this.startFrameAnimation(gifPreview);
		
		 
		brushSizeSmall = getResources().getInteger(R.integer.small_size);
		brushSizeMedium = getResources().getInteger(R.integer.medium_size);
		brushSizeLarge = getResources().getInteger(R.integer.large_size);
		brushSizeLargeX = getResources().getInteger(R.integer.largex_size);
		brushSizeSmallX = getResources().getInteger(R.integer.smallx_size);

		eraserSizeSmall = getResources().getInteger(R.integer.esmall_size);
		eraserSizeMedium = getResources().getInteger(R.integer.emedium_size);
		eraserSizeLarge = getResources().getInteger(R.integer.elarge_size);
		eraserSizeLargeX = getResources().getInteger(R.integer.elargex_size);
		eraserSizeSmallX = getResources().getInteger(R.integer.esmallx_size);		
		
		colorPanel =findViewById(R.id.paint_colors);
		
		colorGradientView = (GradientView) findViewById(R.id.colorGradient);	
		
		//setup the rows for the popup for color selection
		colorRow = (LinearLayout) colorPanel.findViewById(R.id.paint_colors1);
		patternList =(HorizontalListView) colorPanel.findViewById(R.id.lstViewPatterns);
		
		// The first swatch starts as the selected one, so paintClicked ignores taps on it until
		// another swatch is chosen.
		selectedSwatch=(CircleImageView) colorRow.getChildAt(0);
		selectedSwatch.setBorderColor(getResources().getColor(R.color.color_btn_pressed));
		
		// Only the current size is set at start; the last brush size that later picks restore
		// keeps whatever DrawingViewTouch starts with.
		drawingView.setBrushSize(brushSizeSmall);
		
		drawBtn = (LinearLayout) findViewById(R.id.draw_btn);
		drawBtn.setOnClickListener(this);
		
		eraseButton = (LinearLayout) findViewById(R.id.erase_btn);
		eraseButton.setOnClickListener(this);		
		
		saveButton = (LinearLayout) findViewById(R.id.save_btn);
		saveButton.setOnClickListener(this);
		
		shareButton = (LinearLayout) findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);
		
		colorButton = (LinearLayout) findViewById(R.id.color_btn);
		colorButton.setOnClickListener(this);
		
		clearButton =(ImageButton) findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(this);
		
		brushPanel = (LinearLayout) findViewById(R.id.brushLayout);		
		eraserPanel = (LinearLayout) findViewById(R.id.eraserLayout);		
		
		brush1Button = (ImageButton) brushPanel.findViewById(R.id.brush1);
		brush2Button = (ImageButton) brushPanel.findViewById(R.id.brush2);
		brush3Button = (ImageButton) brushPanel.findViewById(R.id.brush3);
		brush4Button = (ImageButton) brushPanel.findViewById(R.id.brush4);
		brush5Button = (ImageButton) brushPanel.findViewById(R.id.brush5);
		
		erase1Button = (ImageButton) eraserPanel.findViewById(R.id.erase1);
		erase2Button = (ImageButton) eraserPanel.findViewById(R.id.erase2);
		erase3Button = (ImageButton) eraserPanel.findViewById(R.id.erase3);
		erase4Button = (ImageButton) eraserPanel.findViewById(R.id.erase4);
		erase5Button = (ImageButton) eraserPanel.findViewById(R.id.erase5);
		
		linePanel =(LinearLayout)  findViewById(R.id.lineLayout);
		brushLineButton=(ImageButton)  linePanel.findViewById(R.id.brush_line);
		glowLineButton=(ImageButton)  linePanel.findViewById(R.id.glow_line);
		
		brushLineButton.setOnClickListener(this);
		glowLineButton.setOnClickListener(this);
		
		// linePanel is not hidden here, so its starting visibility comes from the layout.
		colorPanel.setVisibility(View.GONE);
		brushPanel.setVisibility(View.GONE);
		eraserPanel.setVisibility(View.GONE);
		
		clickAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);	   		
	}
	
	//start preview animation
	private void startFrameAnimation(final ImageView imgPreview){
		
		// Builds the loop that moves one frame every 100 ms on the given ImageView.
		try{
			frameRunnable = new Runnable() {
				
				@Override
				public void run() {
					
					// Bounces between the ends without showing an end twice. With frameCount 3 the
					// frames shown are 1, 2, 3, then index 4 turns into 2 going back, then 1, then
					// index 0 turns into 2 going forward again.
					if(frameIndex>AppState.frameCount){
						frameIndex=AppState.frameCount-1;					
						reverseFrames=true;
					}
					else if(frameIndex==0){
						frameIndex=2;
						reverseFrames=false;
					}
								
					String frameName="frame"+frameIndex;
					
								
					// Each tick loads the frame by name from AppState.diskCache, so this activity
					// keeps no list of frames.
					imgPreview.setImageBitmap(AppState.diskCache.getBitmap(frameName));
								
					if(reverseFrames)
						frameIndex--;
					else
						frameIndex++;
								
						// recall the runnable
						handler.postDelayed(frameRunnable, 100);
					}
				};
				
			handler.postDelayed(frameRunnable, 100);
		}
		catch(Exception e){
			
			Log.e(logTag, "Error in createAnimRunnable");
			e.printStackTrace();
		}			

	}
	/**
	 * Every file in the Patterns asset folder becomes one item. The first item is measured with
	 * unspecified size, and its height goes into the list's layout params so the list is exactly
	 * one row tall. An IOException is only logged and leaves the list without an adapter, but the
	 * selection listener is still attached.
	 */
	private void setupPatternList() {
		try {
			String[] files = getAssets().list("Patterns");		
			List<String> patternFiles = Arrays.asList(files);
			
			patternAdapter= new PatternAdapter(this, patternFiles,"gif");
			patternList.setAdapter(patternAdapter);	
			
			View listItem = patternAdapter.getView(0, null, patternList);
			listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		    int listItemHeight = listItem.getMeasuredHeight();
		        
			ViewGroup.LayoutParams layoutParams = patternList.getLayoutParams();
		    layoutParams.height= listItemHeight;
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		patternList.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// selectedPattern is static and goes back to -1 on gradient and swatch picks; the
				// notifyDataSetChanged at the end redraws the rows for the change.
				selectedPattern = position;
				colorIndex=0;				
				
				if(selectedPatternView!=null){
					selectedPatternView.setBackgroundColor(getResources().getColor(android.R.color.transparent));		
					
				}								
		   
				LinearLayout imgView = (LinearLayout) view;					
				imgView.setBackgroundColor(getResources().getColor(R.color.white));					
					
					
				selectedPatternView = imgView;									
				
				// Pattern mode keeps the current glow setting and restores the last brush size, so
				// moving from the eraser to a pattern draws at brush size again.
				patternColors=patternAdapter.getPatternColors(position);
				patternMode=true;			
				drawingView.setDrawMode(false,glowMode);
				drawingView.setBrushSize(drawingView.getLastBrushSize());
					
				colorPanel.setVisibility(View.GONE);
				colorButton.setBackgroundResource(android.R.color.transparent);
				
				patternAdapter.notifyDataSetChanged();
					
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Sets the drawing view and its container to the bitmap's pixel size; a 720x960 bitmap gives a
	 * 720x960 canvas. The casts require the drawing view's parent to be a RelativeLayout and
	 * drawLayout's parent a FrameLayout.
	 */
	private void resizeCanvas(Bitmap pickedImage) {
		
		int bmpHeight = pickedImage.getHeight();
		int bmpWidth = pickedImage.getWidth();
			
		// resize drawimgview		
		LayoutParams params = (LayoutParams) drawingView.getLayoutParams();		
		params.width = bmpWidth;
		params.height = bmpHeight;		
		
		drawingView.setLayoutParams(params);	
		drawingView.requestLayout();
		
		//resize layout
		FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) drawLayout.getLayoutParams();		
		frameParams.width = bmpWidth;
		frameParams.height = bmpHeight;		
		
		drawLayout.setLayoutParams(frameParams);	
		drawLayout.requestLayout();
			
	}
	
	private void setupTouchListeners() {

		try {

			// A gradient colour replaces any pattern: pattern mode ends and selectedPattern
			// becomes -1. The adapter null check is needed because onCreate calls this method
			// before setupPatternList creates the adapter.
			colorGradientView.setOnColorChangedListener(new GradientView.ColorChangeListener() {

				@Override
				public void onColorChanged(GradientView view, int gColor) {
					 patternMode=false;
					 drawingView.setDrawMode(false, glowMode);
   						drawingView.setColor(gColor);
   						drawingView.setBrushSize(drawingView.getLastBrushSize());
   						selectedPattern=-1;
   						if(patternAdapter!=null)
   						patternAdapter.notifyDataSetChanged();					
					
				}
			});

			// In pattern mode, each stroke takes the next colour of the pattern.
			drawingView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					
						// Any touch on the canvas closes the colour panel, in every mode.
						if(colorPanel.getVisibility()==View.VISIBLE){
							colorPanel.setVisibility(View.GONE);
							colorButton.setBackgroundResource(android.R.color.transparent);
						}
						
						// Every path returns false, so the drawing view's own touch handling still
						// draws the stroke; this listener only sets the colour before it.
						if(patternMode==false)
							return false;
						
						int action = event.getAction();
						int actionCode = action & MotionEvent.ACTION_MASK;

						switch (actionCode) {
						case MotionEvent.ACTION_DOWN:
							// ACTION_DOWN colours the new stroke and ACTION_UP moves the index on.
							// At index 2 the test 2<=2 gives 3, then 3<=2 fails and the index
							// wraps to 0, so strokes cycle through indexes 0 to 3. patternColors
							// therefore needs at least four entries.
							int selectedColor = patternColors[colorIndex];
							drawingView.setPaintColor(selectedColor);
							drawingView.setColor(patternColors[colorIndex]);
							drawingView.setDrawMode(false, glowMode);
							drawingView.setBrushSize(drawingView.getLastBrushSize());
							
							break;
						case MotionEvent.ACTION_UP:
							if(colorIndex<=2)
								colorIndex++;
							else
								colorIndex=0;
							break;
						}
					

					return false;

				}
			});

		} catch (Exception e) {
			Log.e(logTag, "Error in setListener");
			e.printStackTrace();
		}
	}

	/**
	 * The swatch's tag holds the colour string passed to setColor. Every tap clears the pattern
	 * highlight, but a tap on the swatch already selected changes neither the colour nor the
	 * panel.
	 */
	public void paintClicked(View view) {
		// use chosen color
		// update selection
		
		selectedPattern = -1;
		if(patternAdapter!=null)
		patternAdapter.notifyDataSetChanged();
		
		if (view != selectedSwatch) {

			// update color
			patternMode=false;
			 drawingView.setDrawMode(false, glowMode);			
			CircleImageView imgView = (CircleImageView) view;
			String color = view.getTag().toString();					
					
			drawingView.setColor(color);
			// Swaps borders: the new swatch gets the pressed colour and the old one goes
			// transparent.
			imgView.setBorderColor(getResources().getColor(R.color.color_btn_pressed));
			selectedSwatch.setBorderColor(getResources().getColor(android.R.color.transparent));	
			
			selectedSwatch=(CircleImageView) view;
			drawingView.setBrushSize(drawingView.getLastBrushSize());
			colorPanel.setVisibility(View.GONE);
			colorButton.setBackgroundResource(android.R.color.transparent);
		}
	}
	
	//Save and Share Dialog 
		private void showSaveDialog(){
		
			// Shows the frame preview with the saved layer image above it. The one preview loop
			// moves onto the dialog's ImageView and back to gifPreview on No or cancel.
			final Dialog dialog = new Dialog(this);
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_gif_save_alert);			
			dialog.show();
			
			RelativeLayout dLayout=(RelativeLayout) dialog.findViewById(R.id.layout_save_alert);
			
			// The width is 90% of the screen width; 1080 px gives 972 px.
			dLayout.getLayoutParams().width=(int) (getResources().getDisplayMetrics().widthPixels*0.90);
			dLayout.requestLayout();

			ImageView img = (ImageView) dialog.findViewById(R.id.img_save_alert);
			System.gc();
			// The queued runnable is removed before startFrameAnimation replaces it; otherwise the
			// old post would still run and post again, giving a second chain of frames.
			handler.removeCallbacks(frameRunnable);
			
			this.startFrameAnimation(img);
			
			ImageView imgLayer = (ImageView) dialog.findViewById(R.id.imgLayer);
			imgLayer.setImageBitmap(BitmapStore.getBitmap("layer"));
			
			try {
				
				AdView admob_banner_view_bottom =(AdView)dialog.findViewById(R.id.main_adView_bottom);	
				AdRequest banner_adRequest = new AdRequest.Builder().build();
				admob_banner_view_bottom.loadAd(banner_adRequest);
				
				
			} catch (Exception e) {
				// A failed banner is only logged, and the dialog works without it.
				Log.e("Ad mob exception ::", e.getMessage());
			}
			
			
			dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {	
					
					dialog.dismiss();
					System.gc();
					handler.removeCallbacks(frameRunnable);
					GifDrawActivity.this.startFrameAnimation(gifPreview);
					
				}
			});
					
			dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {	
					
					// Yes finishes this screen and opens GifSaveShareActivity with share=false;
					// saveDrawing stored the layer bitmap before the dialog opened.
					drawingView.destroyDrawingCache();				
					dialog.dismiss();
					
					finish();
					System.gc();
					handler.removeCallbacks(frameRunnable);
					
					Intent saveShareIntent = new Intent(GifDrawActivity.this,GifSaveShareActivity.class);
					saveShareIntent.putExtra("share",false);
					saveShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(saveShareIntent);									
							
				}
			});
	 
			// Back or a tap outside cancels the dialog; the loop moves back to gifPreview as with No.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface d) {
					handler.removeCallbacks(frameRunnable);
					GifDrawActivity.this.startFrameAnimation(gifPreview);
				}
			});
	 
			dialog.setCancelable(true);
			dialog.show();					
		}
		
		
		
		/**
		 * 
		 * Stores a copy of the drawing layer under the "layer" key for the next screen.
		 * 
		 */
		
		protected void saveDrawing() {
			// The drawing cache is turned on just long enough to read a snapshot of the view and
			// is turned off once the copy is stored.
			drawingView.setDrawingCacheEnabled(true);
			
			BitmapStore.putBitmap("layer",
					Bitmap.createBitmap(drawingView.getDrawingCache()));
			
			drawingView.setDrawingCacheEnabled(false);		
		
		}
		
		//Facebook Interstitial//
		
		private void loadFacebookInterstitial(){
			
			// A fresh ad object is made in each cycle: once in onCreate and again after each
			// dismissal, after the old one is destroyed.
			fbInterstitial=null;			
			
			fbInterstitial = new InterstitialAd(this, AppState.facebookPlacementId);
            fbInterstitial.setAdListener(new InterstitialAdListener(){

				@Override
				public void onInterstitialDisplayed(Ad ad) {
					pendingAd = false;					
					
				}
				
				@Override
                public void onInterstitialDismissed(Ad ad) {

					if (fbInterstitial != null) {
						fbInterstitial.destroy();
					}
					//Start the next ad
					loadFacebookInterstitial();
                  
                }

                 @Override
                public void onError(Ad ad, AdError error) {
                  
					//Failed to load ad, load the admob
					useFacebookAd=false;
					loadAdmobInterstitial();
                }

                @Override
                public void onAdLoaded(Ad ad) {                             
                    // Ad loaded.   
                	if (fbInterstitial != null && pendingAd) {
    					fbInterstitial.show();
    				}
                }

                @Override
                public void onAdClicked(Ad ad) {                            
                    
                }

            });
            
           
			fbInterstitial.loadAd();
			// If the ad already reports loaded right after loadAd, it is shown without waiting for
			// a counted tap.
			if (fbInterstitial.isAdLoaded())
				fbInterstitial.show();
		}
		
		//Admob Interstitial//
		
		private void loadAdmobInterstitial() {		
			
			Log.e("loadAdmobInterstitial :", "start loading admob");
			// Each call builds a new AdMob interstitial and request; onAdClosed calls this again
			// so a fresh ad is loading for the next request.
			admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
			admobInterstitial.setAdUnitId(getString(R.string.admob_interstial_ad_unit));
			admRequest = new AdRequest.Builder().build();
			admobInterstitial.loadAd(admRequest);
			admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
				
				@Override
				public void onAdLoaded() {	
					
					// As on the Facebook path, a loaded ad is shown only when pendingAd is set;
					// here pendingAd is cleared when the ad closes, not when it is displayed.
					if (admobInterstitial != null && pendingAd) {
						admobInterstitial.show();
					}
				};
				               
                
				@Override
				public void onAdClosed() {	
					pendingAd = false;								
					
					loadAdmobInterstitial();	
				
					super.onAdClosed();
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// A failed AdMob load is only logged; pendingAd stays as it was and no retry
					// starts here.
					Log.e("Ad mob","Ad Failed to Load...");				
				
				}
			});				
	}
		
		private void showAdForAction(String type){
			
			// The type picks the counter key: brush, erase, paint, clear, glowline and line map to
			// ad_gifbrush, ad_giferase, ad_gifpaint, ad_gifclear, ad_gifglowline and ad_gifline.
			// Any other type does nothing. The count read here is the value onClick has just
			// stored.
			if(fbInterstitial!=null){						
				
				if(type.equals("brush"))	{
					
					int adCounter = prefs.getInt("ad_gifbrush", 0);				
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_gifbrush", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}
				}
				else if(type.equals("erase")){
					
					int adCounter = prefs.getInt("ad_giferase", 0);
							
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_giferase", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}			
				}
				else if(type.equals("paint")){
					
					int adCounter = prefs.getInt("ad_gifpaint", 0);
							
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_gifpaint", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}			
				}
				else if(type.equals("clear")){
					
					int adCounter = prefs.getInt("ad_gifclear", 0);
							
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_gifclear", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}			
				}
				else if(type.equals("glowline")){
					
					int adCounter = prefs.getInt("ad_gifglowline", 0);
							
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_gifglowline", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}			
				}
				else if(type.equals("line")){
					
					int adCounter = prefs.getInt("ad_gifline", 0);
							
					if (adCounter % 4 == 0) {					
						// reset counter
						Editor edit = prefs.edit();
						edit.putInt("ad_gifline", 0);
						edit.commit();					
						showInterstitial(useFacebookAd);
					}			
				}				
			}

		}
		
		/**
		    * Shows the interstitial if it is loaded, otherwise marks it as pending
		    * so it is shown once loading completes.
		    */
		   private void showInterstitial(boolean useFacebookAd) {
		       
			   // The parameter hides the field of the same name, and callers pass that field. If
			   // the chosen ad is not loaded yet, pendingAd lets the matching onAdLoaded callback
			   // show it.
			   if(useFacebookAd){			   
		    	if (fbInterstitial.isAdLoaded()) {
		             fbInterstitial.show();
		     	} else {
		     		pendingAd = true;
		     	}   
		   		}
		       else{		    
		    	   if (admobInterstitial.isLoaded()){
		    		   admobInterstitial.show();
		    	   } else {
		    		   pendingAd = true;
		    	   }
		       }
		   }
	
}
