/*
 * Runs the drawing screen for the picture in AppState.sharedBitmap: onCreate finds the views,
 * fills the pattern list from the "Patterns" asset folder, hands the picture to DrawingViewTouch
 * and sizes the canvas to it. onClick opens the brush, line, eraser and color panels, and panel
 * and touch listeners set color, size, eraser, glow and pattern mode on the drawing view. Save and
 * share write the view's drawing cache as a JPEG before opening SaveShareActivity. Tool presses
 * bump counters in SharedPreferences, and every fourth press of a tool asks for a Facebook
 * interstitial, or an AdMob one once Facebook has reported an error.
 */
package com.zalmevia.snap.pic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.zalmevia.snap.pic.CustomUI.CircleImageView;
import com.zalmevia.snap.pic.CustomUI.GradientView;
import com.zalmevia.snap.pic.CustomUI.HorizontalListView;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;
import com.zalmevia.snap.pic.patterns.PatternAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Drawing screen for AppState.sharedBitmap. It switches between brush, eraser and pattern-color
 * modes, saves or shares the result, and counts tool presses in SharedPreferences to space out
 * interstitial ads.
 */
public class DrawActivity extends AppCompatActivity implements OnClickListener{

	//drawing view
	private DrawingViewTouch drawingView;
    private RelativeLayout canvasLayout;
    /**
     * Private preferences file named after the package, holding the per-tool press counters
     * ("ad_brush", "ad_erase", "ad_paint", "ad_clear", "ad_line", "ad_glowline") that onClick
     * increments and showAdForAction reads and resets.
     */
    private SharedPreferences preferences;

	//custom stroke sizes
	private float smallSize = 0,mediumSize=0,largeSize=0,largeXSize=0,smallXSize=0,
            eraserSmallSize=0,eraserMediumSize=0,eraserLargeSize=0,eraserLargeXSize=0,eraserSmallXSize=0;
	
	//paint colors panel
	private View paintColorsPanel;
    /**
     * Free color picker inside the paint colors panel; its listener works like paintClicked but
     * with an int color instead of a swatch tag.
     */
    private GradientView colorGradient;
	private LinearLayout paintColorsRow;
	//currently selected paint color
    private CircleImageView selectedColorView;
    // pattern color
    public static int selectedPatternIndex = -1;

    //buttons
	private LinearLayout drawButton,eraseButton,saveButton,shareButton,colorButton,lineLayout,brushLayout,eraserLayout;
	private ImageButton clearButton,brushButton1,brushButton2,brushButton3,brushButton4,brushButton5;
	private ImageButton eraseButton1,eraseButton2,eraseButton3,eraseButton4,eraseButton5,brushLineButton,glowLineButton;
	//animation
	private Animation clickAnimation;
	
	private LinearLayout selectedPatternView;
	/**
	 * Position in paletteColors for the next stroke in pattern mode; the touch listener advances
	 * it on each ACTION_UP and pattern selection resets it to 0.
	 */
	private int colorIndex = 0;
	/**
	 * Stays null until a pattern is selected; paintEnabled is only set true after this is
	 * assigned, so the touch listener never reads it while null.
	 */
	private int[] paletteColors = null;
	/**
	 * paintEnabled turns on pattern mode, where each stroke takes its color from paletteColors;
	 * glowEnabled keeps the chosen line type so every later setDrawMode call passes the same glow
	 * setting.
	 */
	private boolean paintEnabled, glowEnabled;
    private HorizontalListView patternList;
    private PatternAdapter patternAdapter;

    /**
     * Replaced by a new instance each time an ad is dismissed; it is non-null after onCreate,
     * which showAdForAction relies on.
     */
    private InterstitialAd facebookInterstitial;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    private AdRequest admobRequest;
    /**
     * Set when an ad was requested but was not ready yet. The load callbacks check it to show the
     * ad late, and the shown and closed callbacks clear it.
     */
    private boolean interstitialPending;
	/**
	 * Chooses the ad network in showInterstitial; it is only ever set false, in the Facebook
	 * onError callback, which also creates the AdMob interstitial, so admobInterstitial is
	 * assigned whenever this is false.
	 */
	private boolean facebookAdEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw);
        // Preferences are opened before any click can happen, because every tool press reads and
        // writes its counter here.
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        loadFacebookInterstitial();
		// initViews must run before initPatterns and before the picture is set, since it assigns
		// patternList, drawingView and canvasLayout that those steps use.
		initViews();
        initPatterns();
		// A missing or recycled picture is skipped, which leaves the drawing view at its layout
		// size.
		Bitmap picture = AppState.sharedBitmap;
		if(picture!=null && !picture.isRecycled()) {
			drawingView.setPicture(picture);
			resizeCanvas(picture);
		}
	}

	//user clicked paint
	public void paintClicked(View view){
        // Picking a solid color always drops pattern selection, even when the tapped swatch is
        // already selected; the list is then refreshed after the index change.
        selectedPatternIndex = -1;
        if(patternAdapter != null)
            patternAdapter.notifyDataSetChanged();
		// Expects a CircleImageView whose tag's string form is handed to setColor; the rest only
		// runs for a swatch other than the selected one, so tapping the current swatch leaves
		// pattern mode and the open panel as they are.
		if(view!= selectedColorView){
            paintEnabled = false;
            drawingView.setDrawMode(false, glowEnabled);
			CircleImageView imgView = (CircleImageView)view;
			String color = view.getTag().toString();
			drawingView.setColor(color);
			imgView.setBorderColor(getResources().getColor(R.color.color_btn_pressed));
			selectedColorView.setBorderColor(getResources().getColor(android.R.color.transparent));
			selectedColorView = (CircleImageView)view;
            // Restores the last brush size chosen from the brush panel, so a smaller eraser size
            // does not carry over into painting.
            drawingView.setBrushSize(drawingView.getLastBrushSize());
			paintColorsPanel.setVisibility(View.GONE);
			colorButton.setBackgroundResource(android.R.color.transparent);
		}
	}
	
	
	
	/**
	 * Finds every view, reads stroke sizes from integer resources and sets up the gradient and
	 * touch listeners; brush and eraser size buttons get their listeners later, in onClick.
	 */
	private void initViews(){

		drawingView  = (DrawingViewTouch)findViewById(R.id.drawing);
        canvasLayout = (RelativeLayout)findViewById(R.id.mLayout);

		//brush/eraser sizes
		smallSize = getResources().getInteger(R.integer.small_size);
		mediumSize = getResources().getInteger(R.integer.medium_size);
		largeSize = getResources().getInteger(R.integer.large_size);
		largeXSize = getResources().getInteger(R.integer.largex_size);

        smallXSize = getResources().getInteger(R.integer.smallx_size);

		eraserSmallSize = getResources().getInteger(R.integer.esmall_size);
		eraserMediumSize = getResources().getInteger(R.integer.emedium_size);
		eraserLargeSize = getResources().getInteger(R.integer.elarge_size);
        eraserLargeXSize = getResources().getInteger(R.integer.elargex_size);
        eraserSmallXSize = getResources().getInteger(R.integer.esmallx_size);
		//paint colors panel
		paintColorsPanel = findViewById(R.id.paint_colors);
        colorGradient = (GradientView)findViewById(R.id.colorGradient);
		paintColorsRow = (LinearLayout)paintColorsPanel.findViewById(R.id.paint_colors1);
        patternList = (HorizontalListView)paintColorsPanel.findViewById(R.id.lstViewPatterns);
        // The first swatch in the row starts out selected; paintClicked dereferences
        // selectedColorView, so it must be set here.
        selectedColorView = (CircleImageView)paintColorsRow.getChildAt(0);
        selectedColorView.setBorderColor(getResources().getColor(R.color.color_btn_pressed));
        // Drawing starts with the small brush size until a brush button is pressed.
        drawingView.setBrushSize(smallSize);
        drawButton = (LinearLayout)findViewById(R.id.draw_btn);
		drawButton.setOnClickListener(this);
		eraseButton = (LinearLayout)findViewById(R.id.erase_btn);
		eraseButton.setOnClickListener(this);
		saveButton = (LinearLayout)findViewById(R.id.save_btn);
		saveButton.setOnClickListener(this);
		shareButton = (LinearLayout)findViewById(R.id.share_btn);
		shareButton.setOnClickListener(this);
		colorButton = (LinearLayout)findViewById(R.id.color_btn);
		colorButton.setOnClickListener(this);
		clearButton = (ImageButton)findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(this);

		brushLayout = (LinearLayout)findViewById(R.id.brushLayout);
		eraserLayout = (LinearLayout)findViewById(R.id.eraserLayout);

		brushButton1 = (ImageButton)brushLayout.findViewById(R.id.brush1);
		brushButton2 = (ImageButton)brushLayout.findViewById(R.id.brush2);
		brushButton3 = (ImageButton)brushLayout.findViewById(R.id.brush3);
		brushButton4 = (ImageButton)brushLayout.findViewById(R.id.brush4);
		brushButton5 = (ImageButton)brushLayout.findViewById(R.id.brush5);

		eraseButton1 = (ImageButton)eraserLayout.findViewById(R.id.erase1);
		eraseButton2 = (ImageButton)eraserLayout.findViewById(R.id.erase2);
		eraseButton3 = (ImageButton)eraserLayout.findViewById(R.id.erase3);
		eraseButton4 = (ImageButton)eraserLayout.findViewById(R.id.erase4);
		eraseButton5 = (ImageButton)eraserLayout.findViewById(R.id.erase5);

		lineLayout = (LinearLayout)findViewById(R.id.lineLayout);
		brushLineButton = (ImageButton)lineLayout.findViewById(R.id.brush_line);
		glowLineButton = (ImageButton)lineLayout.findViewById(R.id.glow_line);
		brushLineButton.setOnClickListener(this);
		glowLineButton.setOnClickListener(this);
		
		// All three pop-up panels start hidden; onClick makes one visible at a time.
		paintColorsPanel.setVisibility(View.GONE);
		brushLayout.setVisibility(View.GONE);
		eraserLayout.setVisibility(View.GONE);
		
		clickAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);

        // A gradient pick leaves pattern mode, clears the pattern selection and restores the last
        // brush size, matching what a swatch tap does.
        colorGradient.setOnColorChangedListener(new GradientView.ColorChangeListener() {
            @Override
            public void onColorChanged(GradientView view, int color) {
                paintEnabled = false;
                drawingView.setDrawMode(false, glowEnabled);
                drawingView.setColor(color);
                drawingView.setBrushSize(drawingView.getLastBrushSize());
                selectedPatternIndex = -1;
                if(patternAdapter != null)
                    patternAdapter.notifyDataSetChanged();
            }
        });

		//pattern color touch listener
		drawingView.setOnTouchListener(new OnTouchListener() {
				 
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

                //hide the color panel when drawing starts
                if (paintColorsPanel.getVisibility() == View.VISIBLE) {
                    paintColorsPanel.setVisibility(View.GONE);

                    //reset the color button background
                    colorButton.setBackgroundResource(android.R.color.transparent);
                }

                // Nothing below runs outside pattern mode, so plain drawing is left entirely to
                // the drawing view.
                if (paintEnabled) {
                    int action = event.getAction();
                    int actionCode = action & MotionEvent.ACTION_MASK;

                    switch (actionCode) {
                        //ACTION_DOWN - when the user touches the screen
                        case MotionEvent.ACTION_DOWN:
                            // On ACTION_DOWN the stroke's color is set before the drawing view
                            // sees the event, so the whole stroke uses one palette color.
                            int color = paletteColors[colorIndex];
                            drawingView.setPaintColor(color);
                            drawingView.setColor(paletteColors[colorIndex]);
                            drawingView.setDrawMode(false, glowEnabled);
                            drawingView.setBrushSize(drawingView.getLastBrushSize());
                            break;
                        //ACTION_UP - move on to the next pattern color
                        case MotionEvent.ACTION_UP :
                            // The index cycles 0, 1, 2, 3, then back to 0: at 2 it becomes 3, and
                            // at 3 the test fails and it resets, so four consecutive strokes use
                            // four palette entries.
                            if (colorIndex <= 2)
                                colorIndex++;
                            else
                                colorIndex = 0;

            }
        }
		        // Returning false leaves the event unconsumed, so the drawing view's own touch
		        // handling still runs and draws the stroke.
		        return false;
		    }
		});

	}

    /**
     * Fills the horizontal pattern list from asset file names and fixes its height to one item's
     * measured height, so the list shows a single row.
     */
    private void initPatterns(){
        try {
            // On an IOException the adapter is never created, but the item listener below is still
            // attached, and the null checks on patternAdapter elsewhere cover that case.
            String[] files = getAssets().list("Patterns");
            List<String> patternNames = Arrays.asList(files);
            patternAdapter = new PatternAdapter(DrawActivity.this, patternNames, "image");
            patternList.setAdapter(patternAdapter);
            // The first item is measured with unspecified specs to learn its natural height, which
            // then becomes the list height.
            View childView = patternAdapter.getView(0, null, patternList);
            childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int listHeight = childView.getMeasuredHeight();
            patternList.getLayoutParams().height = listHeight;
        } catch (IOException e) {
            e.printStackTrace();
        }

        patternList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPatternIndex = position;
                // A new pattern always starts from its first color.
                colorIndex = 0;
                if(selectedPatternView!=null) {
                    selectedPatternView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                LinearLayout imgView = (LinearLayout) view;
                imgView.setBackgroundColor(getResources().getColor(R.color.white));
                selectedPatternView = imgView;
                // The palette for this pattern comes from the adapter; the touch listener picks
                // entries 0 to 3 from it in turn.
                paletteColors = patternAdapter.getPatternColors(position);
                paintEnabled = true;
                drawingView.setDrawMode(false, glowEnabled);
                drawingView.setBrushSize(drawingView.getLastBrushSize());
                paintColorsPanel.setVisibility(View.GONE);
                colorButton.setBackgroundResource(android.R.color.transparent);
                patternAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Makes the drawing view and its container exactly the bitmap's pixel size, so a 1080 by 1440
     * bitmap gives both views 1080 by 1440 px; it depends on initViews having assigned both views.
     */
    private void resizeCanvas(Bitmap pickedImage){
        int bmpHeight = pickedImage.getHeight();
        int bmpWidth = pickedImage.getWidth();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drawingView.getLayoutParams();
            params.width = bmpWidth;
            params.height = bmpHeight;
            drawingView.setLayoutParams(params);
            drawingView.requestLayout();

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) canvasLayout.getLayoutParams();
            params1.width = bmpWidth;
            params1.height = bmpHeight;
            canvasLayout.setLayoutParams(params1);
            canvasLayout.requestLayout();

    }

	/**
	 * Dispatches on the clicked view's id; the tool buttons first bump their press counter, then
	 * let showAdForAction decide about an ad, then change which panel is visible and which tool
	 * button is highlighted.
	 */
	public void onClick(View view){
	
		if(view.getId()==R.id.draw_btn){
			view.startAnimation(clickAnimation);
            // The counter is written before showAdForAction reads it, so the fourth press gives a
            // stored 4, which passes the modulo test there and is reset to 0.
            int count = preferences.getInt("ad_brush",0);
            count += 1;
            preferences.edit().putInt("ad_brush", count).commit();
            showAdForAction("brush");
			//brush
			paintColorsPanel.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.GONE);
			lineLayout.setVisibility(View.VISIBLE);
			drawButton.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);
			// Pressing brush opens the line type choice (brush or glow) and closes the size panel;
			// the size panel opens only after a line type is chosen.
			if(brushLayout.getVisibility() == View.VISIBLE) {
				brushLayout.setVisibility(View.GONE);
			}

		}
		else if(view.getId()==R.id.erase_btn){
			view.startAnimation(clickAnimation);
            int count = preferences.getInt("ad_erase",0);
            count += 1;
            preferences.edit().putInt("ad_erase", count).commit();
            showAdForAction("erase");
			//switch to erase - choose size
			paintColorsPanel.setVisibility(View.GONE);
			brushLayout.setVisibility(View.GONE);
			lineLayout.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.VISIBLE);
			eraseButton.setBackgroundResource(R.color.color_btn_pressed);
			drawButton.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);
			
			// The eraser size listeners are set again on each erase press. Button 1 to 5 map to
			// extra large, large, medium, small and extra small.
			eraseButton1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					paintEnabled = false;
					drawingView.setDrawMode(true, glowEnabled);
					// Eraser sizes are not stored with setLastBrushSize, so the next color or
					// pattern pick returns to the last brush size instead.
					drawingView.setBrushSize(eraserLargeXSize);
					eraserLayout.setVisibility(View.GONE);
					
				}
			});
			
			eraseButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    paintEnabled = false;
					drawingView.setDrawMode(true, glowEnabled);
					drawingView.setBrushSize(eraserLargeSize);
					eraserLayout.setVisibility(View.GONE);
					
				}
			});
			
			eraseButton3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    paintEnabled = false;
					drawingView.setDrawMode(true, glowEnabled);
					drawingView.setBrushSize(eraserMediumSize);
					eraserLayout.setVisibility(View.GONE);
					
				}
			});
			eraseButton4.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    paintEnabled = false;
					drawingView.setDrawMode(true, glowEnabled);
					drawingView.setBrushSize(eraserSmallSize);
					eraserLayout.setVisibility(View.GONE);
					
				}
			});
			
			eraseButton5.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    paintEnabled = false;
					drawingView.setDrawMode(true, glowEnabled);
					drawingView.setBrushSize(eraserSmallXSize);
					eraserLayout.setVisibility(View.GONE);
					
				}
			});
		}
		else if(view.getId()==R.id.save_btn){
			view.startAnimation(clickAnimation);
			paintColorsPanel.setVisibility(View.GONE);
			brushLayout.setVisibility(View.GONE);
			lineLayout.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.GONE);
			colorButton.setBackgroundResource(android.R.color.transparent);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			drawButton.setBackgroundResource(android.R.color.transparent);
			//save drawing
			showSaveDialog();
		}
		else if(view.getId()==R.id.share_btn){
			view.startAnimation(clickAnimation);
			paintColorsPanel.setVisibility(View.GONE);
			brushLayout.setVisibility(View.GONE);
			lineLayout.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.GONE);
			colorButton.setBackgroundResource(android.R.color.transparent);
			eraseButton.setBackgroundResource(android.R.color.transparent);
            drawButton.setBackgroundResource(android.R.color.transparent);
			//save drawing
			saveDrawing();
			// saveDrawing runs synchronously and leaves savedPath null on any failure, so this
			// check covers every case where no file was written.
			if (savedPath != null)
				startActivity(new Intent(DrawActivity.this, SaveShareActivity.class).putExtra("share", true).putExtra("path", savedPath).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			else
				Toast.makeText(getApplicationContext(), "Oops! Image could not be saved", Toast.LENGTH_SHORT).show();
		}
		else if(view.getId()==R.id.color_btn){
			view.startAnimation(clickAnimation);
            int count = preferences.getInt("ad_paint",0);
            count += 1;
            preferences.edit().putInt("ad_paint", count).commit();
            showAdForAction("paint");
			//show color palette
			brushLayout.setVisibility(View.GONE);
			lineLayout.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.GONE);
            paintColorsPanel.setVisibility(View.VISIBLE);
			colorButton.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			drawButton.setBackgroundResource(android.R.color.transparent);
			
		}
		else if(view.getId()==R.id.clear_btn){
			view.startAnimation(clickAnimation);
            int count = preferences.getInt("ad_clear",0);
            count += 1;
            preferences.edit().putInt("ad_clear", count).commit();
            showAdForAction("clear");
			//new picture
			drawingView.clearDrawing();
		}
		else if(view.getId()==brushLineButton.getId() || view.getId()==glowLineButton.getId()){
			//line button
			paintColorsPanel.setVisibility(View.GONE);
			eraserLayout.setVisibility(View.GONE);
			brushLayout.setVisibility(View.VISIBLE);
			lineLayout.setVisibility(View.GONE);
			drawButton.setBackgroundResource(R.color.color_btn_pressed);
			eraseButton.setBackgroundResource(android.R.color.transparent);
			colorButton.setBackgroundResource(android.R.color.transparent);
			// glowEnabled is reset first so that choosing the plain line always turns glow off.
			glowEnabled = false;
			if(view.getId()==glowLineButton.getId()){
				//line draw type is glow
				glowEnabled = true;
                int count = preferences.getInt("ad_glowline",0);
                count += 1;
                preferences.edit().putInt("ad_glowline", count).commit();
                showAdForAction("glowline");
			}
			else{
                int count = preferences.getInt("ad_line",0);
                count += 1;
                preferences.edit().putInt("ad_line", count).commit();
                showAdForAction("line");
			}
			
			drawingView.setDrawMode(false, glowEnabled);
			
			// Brush size buttons 1 to 5 map to large, extra large, medium, small and extra small.
			// Each also records the size with setLastBrushSize, which color and pattern changes
			// read back.
			brushButton1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					drawingView.setBrushSize(largeSize);
					drawingView.setLastBrushSize(largeSize);
					brushLayout.setVisibility(View.GONE);
					drawButton.setBackgroundResource(android.R.color.transparent);
				}
			});
			brushButton2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					drawingView.setBrushSize(largeXSize);
					drawingView.setLastBrushSize(largeXSize);
					brushLayout.setVisibility(View.GONE);
					drawButton.setBackgroundResource(android.R.color.transparent);
				}
			});
			brushButton3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					drawingView.setBrushSize(mediumSize);
					drawingView.setLastBrushSize(mediumSize);
					brushLayout.setVisibility(View.GONE);
					drawButton.setBackgroundResource(android.R.color.transparent);
				}
			});
			brushButton4.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					drawingView.setBrushSize(smallSize);
					drawingView.setLastBrushSize(smallSize);
					brushLayout.setVisibility(View.GONE);
					drawButton.setBackgroundResource(android.R.color.transparent);
				}
			});
			brushButton5.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					drawingView.setBrushSize(smallXSize);
					drawingView.setLastBrushSize(smallXSize);
					brushLayout.setVisibility(View.GONE);
					drawButton.setBackgroundResource(android.R.color.transparent);
				}

            });
		}
	}

    @Override
    public void onBackPressed() {
        // The first back press only closes an open color panel; otherwise the activity finishes
        // and HomeActivity is started with CLEAR_TOP.
        if(paintColorsPanel.getVisibility()==View.VISIBLE) {
            //color panel hides on back pressed
            paintColorsPanel.setVisibility(View.GONE);
            colorButton.setBackgroundResource(android.R.color.transparent);
        }
        else {
            super.onBackPressed();
            //go back to the home screen on back press
            startActivity(new Intent(DrawActivity.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

	//show the save dialog
	@SuppressWarnings("deprecation")
	private void showSaveDialog() {
		// show dialog asking if user wishes to save the image
		final Dialog showDialog = new Dialog(this);
		showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog.setContentView(R.layout.dialog_save_alert);
		// The dialog is shown before its views are looked up and sized, and setCancelable below
		// lets back or an outside tap dismiss it without saving.
		showDialog.show();

        RelativeLayout dLayout = (RelativeLayout)showDialog.findViewById(R.id.layout_save_alert);
        // The dialog layout is widened to 90% of the screen width, so a 1080 px wide display gives
        // 972 px.
        dLayout.getLayoutParams().width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
        dLayout.requestLayout();

        //current picture as preview image
        ImageView img = (ImageView)showDialog.findViewById(R.id.img_save_alert);
        // The preview shows the picture from AppState, not the strokes drawn over it.
        if(AppState.sharedBitmap != null && !AppState.sharedBitmap.isRecycled()){
            img.setImageBitmap(AppState.sharedBitmap);
        }


        // Any failure while loading the banner is logged and the dialog stays usable.
        try{

            AdView admob_banner_view_bottom = (AdView)showDialog.findViewById(R.id.main_adView_bottom);
            AdRequest banner_adRequest = new AdRequest.Builder().build();
            admob_banner_view_bottom.loadAd(banner_adRequest);

        } catch (Exception exception){
            Log.e("Ad mob exception ::",exception.getMessage());
        }

		//check for button click and select: "yes" or "no"
        showDialog.findViewById(R.id.btnNo)
				.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// save not confirmed - dismiss save dialog
						showDialog.dismiss();
					}
                });
		
		showDialog.findViewById(R.id.btnYes)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Save image

                        saveDrawing();
                        // savedPath stays null unless the save wrote its file, and that is the
                        // case the toast reports.
                        if(savedPath != null){
                            startActivity(new Intent(DrawActivity.this, SaveShareActivity.class)
                                    .putExtra("share", false).putExtra("path", savedPath).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } else {
                            Toast unsavedToast = Toast.makeText(getApplicationContext(),
                                    "Oops! Image could not be saved",
                                    Toast.LENGTH_SHORT);
                            unsavedToast.show();
                        }


                        // Releases the drawing cache that saveDrawing turned on and off, then
                        // closes the dialog whether or not the save worked.
                        DrawActivity.this.drawingView.destroyDrawingCache();
                        showDialog.dismiss();

					}
				});
		showDialog.setCancelable(true);
		showDialog.show();

	}
	
	/**
	 * Path of the last JPEG written by saveDrawing, or null when the most recent save failed.
	 */
	private String savedPath;
	
	/**
	 * Copies the drawing view's cache into a new bitmap, writes it as a JPEG at quality 100 to a
	 * folder on external storage named by folder_name, then registers it with the MediaStore and
	 * the media scanner.
	 */
	protected void saveDrawing(){

		// Cleared first so that any return without a finished write leaves null, which is what
		// both callers test.
		savedPath = null;
		//save drawing
		drawingView.setDrawingCacheEnabled(true);
		// attempt to save the drawing; a view too large for the drawing cache has none
		Bitmap bmp = drawingView.getDrawingCache() == null ? null : Bitmap.createBitmap(drawingView.getDrawingCache());

        // The cache is turned off only after the copy is made, since turning it off can release
        // the cached bitmap.
        drawingView.setDrawingCacheEnabled(false);
		if(bmp!=null && !bmp.isRecycled()) {
			Canvas canvas = new Canvas(bmp);

			// mkdir creates only the last folder level, directly under the external storage root.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+File.separator+ getString(R.string.folder_name);
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
			}

			// The file name is the current time in milliseconds, so each save gets its own file.
			File outputFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator+ getString(R.string.folder_name)+File.separator +System.currentTimeMillis() + ".jpg");
			try (FileOutputStream out = new FileOutputStream(outputFile)) {
				canvas.drawBitmap(bmp, 0, 0, null);
				bmp.compress(CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

				// Adds the written file to the MediaStore and logs the returned string; this call
				// sits inside the try, so an IOException here also leaves savedPath null.
				String path1 = MediaStore.Images.Media.insertImage(
						getContentResolver(), outputFile.getAbsolutePath(),
						outputFile.getName(), getString(R.string.app_name));

				Log.e("path after save---", "" + path1);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// API 19 and above: scan only the saved file
					Intent intent1 = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile));
					sendBroadcast(intent1);
				} else {
					// below API 19: rescan the whole external storage
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}

				// Set only after compress, MediaStore insert and broadcast all return without an
				// IOException.
				savedPath = outputFile.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Creates a Facebook interstitial and starts loading it. Its callbacks show a pending ad once
     * loaded, switch to AdMob after an error, and create a fresh instance after each dismissal.
     */
    private void loadFacebookInterstitial(){
        facebookInterstitial = null;
        facebookInterstitial = new InterstitialAd(this, AppState.facebookPlacementId);
        facebookInterstitial.setAdListener(new InterstitialAdListener(){

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // From here on showInterstitial uses AdMob for this activity, since nothing in
                // this class sets the flag back to true.
                facebookAdEnabled = false;
                loadAdmobInterstitial();
            }
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Shows the ad late only if a press already asked for one while it was loading.
                if (facebookInterstitial != null && interstitialPending) {
                    // Show the ad
                    facebookInterstitial.show();
                }
            }
            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                interstitialPending = false;
            }
            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // The dismissed instance is destroyed and a fresh one is created and loaded for
                // the next request.
                if(facebookInterstitial != null){
                    facebookInterstitial.destroy();
                }
                loadFacebookInterstitial();
            }
        });
        // Loading completes through onAdLoaded or onError; the check after it shows the ad at once
        // only if it already reports loaded.
        facebookInterstitial.loadAd();
        if (facebookInterstitial.isAdLoaded())
            facebookInterstitial.show();
	}

    /**
     * Creates and loads a new AdMob interstitial; its callbacks show a pending ad once loaded and
     * start a new load after each close.
     */
    private void loadAdmobInterstitial(){
        Log.e("loadAdmobInterstitial :","start loading admob");
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(DrawActivity.this);
        admobInterstitial.setAdUnitId(getString(R.string.admob_interstial_ad_unit));

        admobRequest = new AdRequest.Builder().build();
        // The listener is attached right after loadAd, and its onAdLoaded shows the ad if a
        // request arrived while loading.
        admobInterstitial.loadAd(admobRequest);

        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode){
                //an error occurred during loading
                Log.e("Ad mob","Ad Failed to Load...");
            }

            @Override
            public void onAdLoaded(){
                // ad loaded successfully
                if(admobInterstitial != null && interstitialPending){
                    //show the ad if one was requested while loading
                    admobInterstitial.show();
                }
            }

            @Override
            public void onAdClosed(){
                // ad is closed
                interstitialPending = false;
                // A closed ad triggers a fresh instance and load, so a later request can find an
                // ad ready.
                loadAdmobInterstitial();
                super.onAdClosed();
            }

        });
    }



    /**
     * Reads the press counter for the given tool type; when it is a multiple of 4 it resets the
     * counter to 0 and asks for an interstitial. An unknown type does nothing.
     */
    private void showAdForAction(String type) {
        //ads only shown once the facebook interstitial exists
        if(facebookInterstitial != null) {
            if (type.equals("brush")) {
                int count = preferences.getInt("ad_brush", 0);
                // A stored value of 0 also passes this test, but onClick always increments before
                // calling, so in practice the ad comes on presses 4, 8 and so on, with the counter
                // back at 0 after each one.
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_brush", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (type.equals("erase")) {
                int count = preferences.getInt("ad_erase", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_erase", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (type.equals("paint")) {
                int count = preferences.getInt("ad_paint", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_paint", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (type.equals("clear")) {
                int count = preferences.getInt("ad_clear", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_clear", 0);
                    edit.commit();
                    // The clear button always uses the Facebook ad here, whatever
                    // facebookAdEnabled says, and marks it pending when it is not yet loaded.
                    if (facebookInterstitial.isAdLoaded()) {
                        // Show the ad
                        facebookInterstitial.show();
                    } else {
                        interstitialPending = true;
                    }
                }
            } else if (type.equals("glowline")) {
                int count = preferences.getInt("ad_glowline", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_glowline", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (type.equals("line")) {
                int count = preferences.getInt("ad_line", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("ad_line", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            }
        }
    }

    /**
     * Shows the chosen network's ad if it is loaded; otherwise it sets interstitialPending so that
     * network's onAdLoaded shows it once loading finishes.
     */
    private void showInterstitial(boolean isFBAd) {
        if (isFBAd) {
            if (facebookInterstitial.isAdLoaded()) {
                // Show the ad
                facebookInterstitial.show();
            } else {
                interstitialPending = true;
            }
        } else {
            // Only reached when facebookAdEnabled is false, which happens only after onError has
            // created admobInterstitial.
            if (admobInterstitial.isLoaded()) {
                admobInterstitial.show();
            } else {
                interstitialPending = true;
            }
        }
    }

}
