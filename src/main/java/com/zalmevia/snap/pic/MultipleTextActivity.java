/*
 * Shows a picture and lets the user lay full-width text strips over it, drag them up and down,
 * pinch to resize their text, recolor their background and text, and add stickers from asset
 * folders onto a drawing view. The picture container is then rendered to a JPEG, or handed to the
 * drawing screen. Strips are kept in textViews, keyed by view id, and textStack orders their ids
 * with the most recently touched first. selectedId names the strip that the sliders, the scale
 * gesture and the text editor act on. The picture comes from AppState.sharedBitmap, or in edit
 * mode from the intent URI through LoadImageTask. Facebook interstitials, with an AdMob fallback,
 * appear on every fourth use of certain buttons, counted in shared preferences.
 */
package com.zalmevia.snap.pic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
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
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.zalmevia.snap.pic.CustomUI.SlidingIconsTabLayout;
import com.zalmevia.snap.pic.CustomUI.ToolTip;
import com.zalmevia.snap.pic.patterns.EmojiPagerAdapter;
import com.zalmevia.snap.pic.patterns.FolderImageAdapter;
import com.zalmevia.snap.pic.classes.AppState;
import com.zalmevia.snap.pic.classes.BitmapStore;
import com.zalmevia.snap.pic.classes.DrawingViewTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity is its own click, long-click and touch listener. onClick handles the toolbar
 * buttons by comparing view ids, while onLongClick and onTouch are attached to each text strip
 * that createTextStrip builds.
 */
public class MultipleTextActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private final String TAG = "TextActivity";
    private ImageView pictureView;
    private ImageButton saveButton, shareButton, editButton, textButton, stickerButton;
    private ImageButton stripBgButton, stripTxtButton, removeStripButton;
    /**
     * These are static, so they are reachable through the class without an instance; initViews
     * reassigns them on every creation.
     */
    public static ImageButton trashButton, clearButton;
    private Uri imageUri;
    private LinearLayout bottomLine;
    /**
     * Static because SmileyFragment, a static nested class with no reference to this activity,
     * adds stickers to it directly.
     */
    public static DrawingViewTouch drawingView;
    /**
     * editPicture is the full-size picture being edited, recycled and cleared on leaving through
     * back. editedBitmap holds the last render made by passBitmapToDraw.
     */
    public static Bitmap editPicture, editedBitmap;
    private RelativeLayout stripsLayout;
    EditText textEdit;
    /**
     * Maps each strip's generated view id to its TextView. Entries are added by the text button
     * and removed by removeStripButton.
     */
    HashMap<Integer, TextView> textViews = new HashMap<>();
    /**
     * Strip ids as decimal strings, most recently selected first. Strings make remove(Object)
     * match by value; with boxed integers, remove(int) would remove by position instead.
     */
    LinkedList<String> textStack = new LinkedList<>();
    /**
     * 0 means no strip is selected. Handlers check for it before looking the id up in textViews.
     */
    int selectedId = 0;
    /**
     * Height of the last committed strip's text bounds plus its vertical padding, used as a margin
     * in the drag limits. It stays 0 until the first edit is confirmed.
     */
    private int stripHeight;
    private Bitmap stripBgIcon, stripTxtIcon;
    private ColorSeekBar stripBgSlider, stripTxtSlider;
    private int bgColorValue, textColorValue;
    private int defaultBgColor = 0x90000000;
    /**
     * imageTopY and containerTop are screen positions recorded on the first layout; containerTop
     * is overwritten with childRel.getTop() on every drag move. dragOffsetY is the gap between the
     * finger and the strip's top margin at touch-down.
     */
    private int imageTopY, containerTop, screenHeight, dragOffsetY;

    /**
     * Static so that SmileyFragment can animate the sticker panel closed after a pick.
     */
    private static Animation scaleAnim, bottomToTopAnim, topToBottomAnim;
    private static LinearLayout stickerLayout;
    private String savedPath;
    RelativeLayout childRel;
    /**
     * Fed from onTouchEvent; its listener resizes the selected strip's text.
     */
    private ScaleGestureDetector scaleDetector;
    public static View colorLayout;

    /**
     * Chooses which color slider a long press reveals: false for background, true for text. The
     * two strip color buttons set it.
     */
    private boolean isStripTextMode = false;

    private InterstitialAd fbInterstitial;
    private AdRequest admobAdRequest;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;

    private com.facebook.ads.AdView fbBanner;
    private SharedPreferences prefs;
    /**
     * Cleared after the first Facebook interstitial error; from then on showInterstitial uses
     * AdMob for the rest of this instance.
     */
    private boolean facebookAdEnabled = true;

    /**
     * Built in initViews, before any strip can exist, because createTextStrip attaches this same
     * instance to every strip.
     */
    private ClickDoubleTapListener stripClickListener;

    /**
     * Set when an ad is due but not yet loaded, so the network's onAdLoaded callback shows it as
     * soon as it arrives. Cleared when an ad is dismissed or closed.
     */
    private boolean interstitialPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        // Needs only the content view set above, for the banner container, so it can run before
        // initViews.
        loadFacebookInterstitial();
        initViews();

        // Must follow initViews, since it writes into pictureView.
        loadPicture();

        setupPager();

        // Runs last because it binds handlers to the views that initViews found.
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the sticker button back each time the activity returns to the foreground.
        if (stickerButton != null)
            stickerButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // removeStripButton has its own listener, so it never arrives here.
        if (v.getId() == saveButton.getId()) {
            v.startAnimation(scaleAnim);
            // saveImage leaves savedPath null when the render or write fails; the dialog is shown
            // in either case and checks the path itself.
            saveImage();
            showSaveDialog();
        } else if (v.getId() == shareButton.getId()) {
            v.startAnimation(scaleAnim);
            saveImage();
            // Sharing goes ahead only when the save above actually produced a file.
            if (savedPath != null) {
                startActivity(new Intent(this, SaveShareActivity.class).putExtra("share", true).putExtra("path", savedPath).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Oops! Image could not be saved", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == editButton.getId()) {//Edit
            v.startAnimation(scaleAnim);
            // The render is stored in AppState.sharedBitmap before DrawActivity starts, and this
            // activity then finishes.
            passBitmapToDraw();
            Intent intent = new Intent(getApplicationContext(), DrawActivity.class);
            startActivity(intent);
            finish();
        } else if (v.getId() == textButton.getId()) {
            v.startAnimation(scaleAnim);
            // Each counter is incremented and committed before maybeShowAd reads it. For example,
            // a stored 3 becomes 4, and 4 % 4 == 0 resets it to 0 and shows an ad; from 0, the
            // first press stores 1 and shows nothing.
            int count = prefs.getInt("ad_text", 0) + 1;
            prefs.edit().putInt("ad_text", count).commit();

            maybeShowAd("text");

            // matches("") is true only for an empty string, so this asks whether the trimmed
            // editor text is non-blank. A new strip is made when none exist or the editor still
            // holds text from the last edit. If the editor is blank, the strip already selected is
            // reused.
            if (textStack.size() == 0 || !textEdit.getText().toString().trim().matches("")) {
                TextView tempText = createTextStrip();
                // Kept hidden while the editor covers it; confirming the edit or pressing back
                // shows it with the typed text.
                tempText.setVisibility(View.GONE);

                textViews.put(tempText.getId(), tempText);
                selectedId = tempText.getId();
                Log.e("tetxview added- id", "" + selectedId);
                // The new strip goes to the head, where removeStripButton looks for it.
                textStack.addFirst(Integer.toString(selectedId));
            }

            // Context.getColor(int) exists from API 23; older versions use the deprecated
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                textEdit.setBackgroundColor(getColor(R.color.color_strip_default));
            else
                textEdit.setBackgroundColor(getResources().getColor(R.color.color_strip_default));
            textEdit.setTextColor(Color.WHITE);
            textEdit.setText("");
            textEdit.setVisibility(View.VISIBLE);
            textEdit.requestFocus();
            showKeyboard(textEdit);

        } else if (v.getId() == stickerButton.getId()) {
            v.startAnimation(scaleAnim);

            int count = prefs.getInt("ad_sticker", 0) + 1;
            prefs.edit().putInt("ad_sticker", count).commit();

            maybeShowAd("sticker");

            // Toggles the sticker panel, sliding it in or out.
            if (stickerLayout.getVisibility() == View.VISIBLE) {
                stickerLayout.startAnimation(topToBottomAnim);
                stickerLayout.setVisibility(View.GONE);
            } else {
                stickerLayout.startAnimation(bottomToTopAnim);
                stickerLayout.setVisibility(View.VISIBLE);
            }

        } else if (v.getId() == stripBgButton.getId()) {
            int count = prefs.getInt("ad_stripbg", 0) + 1;
            prefs.edit().putInt("ad_stripbg", count).commit();

            maybeShowAd("stripbg");

            // Background mode: only the background slider shows, and the background button takes
            // the highlight color.
            isStripTextMode = false;
            stripBgSlider.setVisibility(View.VISIBLE);
            stripTxtSlider.setVisibility(View.INVISIBLE);
            stripTxtButton.setBackgroundColor(Color.BLACK);
            stripBgButton.setBackgroundColor(getResources().getColor(R.color.color_black));
        } else if (v.getId() == stripTxtButton.getId()) {
            int count = prefs.getInt("ad_striptxt", 0) + 1;
            prefs.edit().putInt("ad_striptxt", count).commit();

            maybeShowAd("striptxt");

            isStripTextMode = true;
            stripBgSlider.setVisibility(View.INVISIBLE);
            stripTxtSlider.setVisibility(View.VISIBLE);
            stripTxtButton.setBackgroundColor(getResources().getColor(R.color.color_black));
            stripBgButton.setBackgroundColor(Color.BLACK);
        } else if (v.getId() == clearButton.getId()) {
            // Resets the selected strip and the editor to the default strip background and white
            // text; with nothing selected, only the editor's text color changes.
            if (selectedId != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textViews.get(selectedId).setBackgroundColor(getColor(R.color.color_strip_default));
                    textEdit.setBackgroundColor(getColor(R.color.color_strip_default));
                } else {
                    textViews.get(selectedId).setBackgroundColor(getResources().getColor(R.color.color_strip_default));
                    textEdit.setBackgroundColor(getResources().getColor(R.color.color_strip_default));
                }
                textViews.get(selectedId).setTextColor(Color.WHITE);
            }
            textEdit.setTextColor(Color.WHITE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press selects the strip, moves its id to the head of textStack, reveals the color
        // controls, and tints both color buttons with the strip's current colors.
        selectedId = v.getId();
        textStack.remove(Integer.toString(selectedId));
        textStack.addFirst(Integer.toString(selectedId));

        clearButton.setVisibility(View.VISIBLE);
        colorLayout.setVisibility(View.VISIBLE);
        stripBgButton.setVisibility(View.VISIBLE);
        stripTxtButton.setVisibility(View.VISIBLE);
        stripBgSlider.setVisibility(View.VISIBLE);

        // Every strip background is set through setBackgroundColor, which gives a ColorDrawable,
        // so this cast holds for strips.
        int bgColor = ((ColorDrawable) textViews.get(selectedId).getBackground()).getColor();
        int textColor = textViews.get(selectedId).getCurrentTextColor();

        // This local is compared against the resource color. A strip that still has the default
        // background or white text gets a primary-tinted button instead of its own color.
        int defaultBgColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            defaultBgColor = getColor(R.color.color_strip_default);
        else
            defaultBgColor = getResources().getColor(R.color.color_strip_default);

        if (bgColor == defaultBgColor)
            stripBgButton.setImageBitmap(tintBitmap(stripBgIcon, getResources().getColor(R.color.color_primary)));
        else
            stripBgButton.setImageBitmap(tintBitmap(stripBgIcon, bgColor));

        if (textColor == Color.WHITE)
            stripTxtButton.setImageBitmap(tintBitmap(stripTxtIcon, getResources().getColor(R.color.color_primary)));
        else
            stripTxtButton.setImageBitmap(tintBitmap(stripTxtIcon, textColor));

        // Keeps whichever mode, background or text, was chosen last.
        if (!isStripTextMode) {
            stripBgSlider.setVisibility(View.VISIBLE);
            stripTxtSlider.setVisibility(View.INVISIBLE);
            stripTxtButton.setBackgroundColor(Color.BLACK);
            stripBgButton.setBackgroundColor(getResources().getColor(R.color.color_black));
        } else {
            stripBgSlider.setVisibility(View.INVISIBLE);
            stripTxtSlider.setVisibility(View.VISIBLE);
            stripTxtButton.setBackgroundColor(getResources().getColor(R.color.color_black));
            stripBgButton.setBackgroundColor(Color.BLACK);
        }
        // Returning true consumes the long click, so the strip's click listener does not also fire
        // for the same press.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every touch that reaches the activity goes to the scale detector, and the event is
        // reported as handled.
        scaleDetector.onTouchEvent(motionEvent);
        return true;
    }


    @Override
    public void onBackPressed() {
        // An open editor is committed into the selected strip first. This branch does not return,
        // so when the sticker panel is hidden the same press also leaves the activity.
        if (textEdit.getVisibility() == View.VISIBLE) {
            hideKeyboard(textEdit);

            String txtTag = textEdit.getText().toString();
            if (selectedId != 0 && textViews.containsKey(selectedId)) {
                textViews.get(selectedId).setText(txtTag);
                textViews.get(selectedId).setVisibility(View.VISIBLE);
            }
            textEdit.setVisibility(View.GONE);
        }
        // With the sticker panel open, back only closes the panel.
        if (stickerLayout.getVisibility() == View.VISIBLE) {
            stickerLayout.startAnimation(topToBottomAnim);
            stickerLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            // CLEAR_TOP reuses an existing HomeActivity in the task and drops the activities above
            // it.
            startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            if (editPicture != null) {
                // The bitmap is static and would outlive this activity, so it is freed and cleared
                // here.
                editPicture.recycle();
                editPicture = null;
            }
        }

    }

    private void initViews() {
        // Preferences live in a private file named after the package; they hold the ad counters
        // and the one-time tooltip flag.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        drawingView = (DrawingViewTouch) findViewById(R.id.drawingStickers);
        drawingView.setDrawMode(true, false);
        // Full screen height in pixels, used for the lower drag limit in onTouch.
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        childRel = (RelativeLayout) findViewById(R.id.child_rel);
        stripsLayout = (RelativeLayout) findViewById(R.id.lytStrips);

        stickerLayout = (LinearLayout) findViewById(R.id.layout_sticker);
        bottomLine = (LinearLayout) findViewById(R.id.bottomLine);

        saveButton = (ImageButton) findViewById(R.id.mSave);
        shareButton = (ImageButton) findViewById(R.id.mShare);
        editButton = (ImageButton) findViewById(R.id.mEdit);
        textButton = (ImageButton) findViewById(R.id.mText);

        stickerButton = (ImageButton) findViewById(R.id.sticker_btn);

        stripBgButton = (ImageButton) findViewById(R.id.btnStripBGColor);
        stripTxtButton = (ImageButton) findViewById(R.id.btnStripTxtColor);
        removeStripButton = (ImageButton) findViewById(R.id.btnRemoveStrip);

        trashButton = (ImageButton) findViewById(R.id.trash_btn);

        pictureView = (ImageView) findViewById(R.id.pictuer_img);
        textEdit = (EditText) findViewById(R.id.edtTag);

        clearButton = (ImageButton) findViewById(R.id.clear_btn);
        colorLayout = findViewById(R.id.lytColor);

        stripBgSlider = (ColorSeekBar) findViewById(R.id.colorSliderStrip);
        // Both sliders stay hidden until a long press on a strip reveals one.
        stripBgSlider.setVisibility(View.GONE);
        stripTxtSlider = (ColorSeekBar) findViewById(R.id.colorSliderText);
        stripTxtSlider.setVisibility(View.GONE);

        // The icons are decoded once; tintBitmap makes a colored copy each time a button color
        // changes.
        stripBgIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stripbg);
        stripTxtIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_striptext);

        stripBgButton.setImageBitmap(tintBitmap(stripBgIcon, getResources().getColor(R.color.color_primary)));
        stripTxtButton.setImageBitmap(tintBitmap(stripTxtIcon, getResources().getColor(R.color.color_primary)));
        stripBgButton.setVisibility(View.GONE);
        stripTxtButton.setVisibility(View.GONE);

        // The listener is StripScaleListener, which scales the selected strip's text size.
        scaleDetector = new ScaleGestureDetector(this, new StripScaleListener());
        scaleAnim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        bottomToTopAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        topToBottomAnim = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);

        // Touching the sticker view raises it above the strips for the gesture, and lifting the
        // finger puts the strip layout back on top. Returning false lets the drawing view's own
        // touch handling still run.
        drawingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                int actionCode = action & MotionEvent.ACTION_MASK;
                switch (actionCode) {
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

        // Single clicks do nothing. A double click opens the editor over the strip, filled with
        // the strip's text and colors.
        stripClickListener = new ClickDoubleTapListener() {

            @Override
            public void onSingleClick(View view) {
            }

            @Override
            public void onDoubleClick(View view) {
                textEdit.setVisibility(View.VISIBLE);
                selectedId = view.getId();
                if (selectedId != 0 && textViews.containsKey(selectedId)) {
                    // The strip is hidden so that only the editor, styled like the strip, shows in
                    // its place.
                    textViews.get(selectedId).setVisibility(View.GONE);
                    textEdit.setText(textViews.get(selectedId).getText());
                }
                textStack.remove(Integer.toString(selectedId));
                textStack.addFirst(Integer.toString(selectedId));

                // Copying the strip's colors keeps the editor looking like the strip it replaces
                // while the user types.
                TextView tempTxt = (TextView) childRel.findViewById(selectedId);
                int bgColor = ((ColorDrawable) tempTxt.getBackground()).getColor();
                int textColor = tempTxt.getCurrentTextColor();
                textEdit.setBackgroundColor(bgColor);
                textEdit.setTextColor(textColor);

                textEdit.requestFocus();
                showKeyboard(textEdit);
            }
        };
    }


    private Bitmap tintBitmap(Bitmap sourceBitmap, int color) {
        // The copy is one pixel narrower and one pixel shorter than the source, since width - 1
        // and height - 1 are passed as the size.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap,0, 0, sourceBitmap.getWidth()- 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each channel by the color's channel / 255, then adds the
        // second argument as a color. An add of 1 touches only blue: a white pixel with color
        // (200, 0, 0) becomes (200, 0, 1).
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        paint.setAlpha(255);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }

    private void loadPicture() {

        Bundle localBundle = getIntent().getExtras();
        // Only the presence of the EditMode extra matters; its value is never read.
        if (localBundle != null && localBundle.get("EditMode") != null) {
            imageUri = getIntent().getData();
            new LoadImageTask().execute(imageUri);
        }
        try {
            // This runs even in edit mode. The task's result arrives later on the UI thread and
            // replaces this picture when it decodes.
            Bitmap picture = AppState.sharedBitmap;
            if (picture != null && !picture.isRecycled()) {
                editPicture = picture;
                pictureView.setImageBitmap(BitmapStore.fitBitmap(picture, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
            }
        } catch (Exception e) {
            Log.e("catch", "error" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setListeners() {
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Hidden until a long press on a strip shows it.
        clearButton.setVisibility(View.GONE);
        stickerButton.setOnClickListener(this);
        stripBgButton.setOnClickListener(this);
        stripTxtButton.setOnClickListener(this);

        textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME Done action or an Enter key commits the editor text to the
                // selected strip, measures the strip, and shows the tooltip the first time.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(textEdit);

                    String txtTag = textEdit.getText().toString();
                    if (selectedId != 0) {
                        textViews.get(selectedId).setText(txtTag);
                        textViews.get(selectedId).setVisibility(View.VISIBLE);
                    }
                    // The remove button appears only with two or more strips, and its handler also
                    // needs more than one id, so one strip always remains.
                    if (textViews.size() > 1) {
                        removeStripButton.setVisibility(View.VISIBLE);
                    }
                    textEdit.setVisibility(View.GONE);


                    Rect bounds = new Rect();

                    if (selectedId != 0 && textViews.containsKey(selectedId)) {
                        // getTextBounds gives the tight bounds of the glyphs drawn as one line.
                        // With 40 px bounds and 12 px padding above and below, stripHeight becomes
                        // 64.
                        textViews.get(selectedId).getPaint().getTextBounds(textViews.get(selectedId).getText().toString(), 0, textViews.get(selectedId).getText().toString().length(), bounds);
                        stripHeight = (bounds.height() + textViews.get(selectedId).getPaddingTop() + textViews.get(selectedId).getPaddingBottom());
                    }

                    // The tooltip shows once per install, and the flag is committed as soon as it
                    // appears.
                    if (!prefs.getBoolean("prefs_text_tooltip", false)) {
                        ToolTip tipWindow = new ToolTip(MultipleTextActivity.this);
                        tipWindow.setMessage(getString(R.string.txt_press_text));
                        tipWindow.showAt(textEdit);
                        prefs.edit().putBoolean("prefs_text_tooltip", true).commit();
                    }
                }
                // Returning false lets the editor's default handling of the action still run.
                return false;
            }
        });

        stripBgSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarValue, int alphaBarValue, int color) {
                // Each slider change recolors the selected strip, the open editor and the matching
                // button icon. The text slider below does the same for text color.
                bgColorValue = colorBarValue;
                if (selectedId != 0) {
                    textViews.get(selectedId).setBackgroundColor(color);
                }
                textEdit.setBackgroundColor(color);
                stripBgButton.setImageBitmap(tintBitmap(stripBgIcon, color));
            }
        });

        stripTxtSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarValue, int alphaBarValue, int color) {
                textColorValue = colorBarValue;
                if (selectedId != 0) {
                    textViews.get(selectedId).setTextColor(color);
                }
                textEdit.setTextColor(color);
                stripTxtButton.setImageBitmap(tintBitmap(stripTxtIcon, color));
            }
        });

        // The listener removes itself on its first call, so the positions are recorded from the
        // first completed layout only.
        childRel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The API 16 method replaces the older misspelled one that earlier versions
                // provide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    childRel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    childRel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // getLocationOnScreen fills x at index 0 and y at index 1; only y is kept.
                int[] locations = new int[2];
                pictureView.getLocationOnScreen(locations);
                imageTopY = locations[1];

                locations = new int[2];
                childRel.getLocationOnScreen(locations);
                containerTop = locations[1];

            }
        });

        // Removes the strip at the head of textStack, which is the one most recently touched,
        // selected or created.
        removeStripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One strip is always kept, so a lone strip cannot be removed.
                if (textStack.size() > 1) {
                    int id = Integer.parseInt(textStack.getFirst());
                    stripsLayout.removeView(textViews.get(id));

                    textViews.remove(id);
                    textStack.removeFirst();
                    // Nothing is selected after a removal, so the sliders and the pinch gesture
                    // leave every strip alone until another one is touched.
                    selectedId = 0;

                    if (textViews.size() == 1)
                        removeStripButton.setVisibility(View.GONE);
                }

            }
        });
    }

    private TextView createTextStrip() {
        try {
            // The strip spans the full width of the strips layout and takes the height of its
            // text.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final TextView txtView = new TextView(this);
            // View.generateViewId exists from API 17. Older versions draw ids from
            // BitmapStore.generateViewId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                txtView.setId(View.generateViewId());
            }else {
                txtView.setId(BitmapStore.generateViewId());
            }

            // Centered text, equal padding on all sides, the default strip background and medium
            // white text are the defaults that clearButton restores.
            txtView.setGravity(Gravity.CENTER);
            txtView.setPadding((int) getResources().getDimension(R.dimen.txt_padding),
                    (int) getResources().getDimension(R.dimen.txt_padding),
                    (int) getResources().getDimension(R.dimen.txt_padding),
                    (int) getResources().getDimension(R.dimen.txt_padding));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                txtView.setBackgroundColor(getColor(R.color.color_strip_default));
            else
                txtView.setBackgroundColor(getResources().getColor(R.color.color_strip_default));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                txtView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
            else
                txtView.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);

            txtView.setTextColor(Color.WHITE);

            txtView.setLayoutParams(params);

            // All three handlers are needed: touch drags, long press opens colors, and the click
            // listener detects the double click that edits.
            txtView.setOnTouchListener(this);
            txtView.setOnLongClickListener(this);
            txtView.setOnClickListener(stripClickListener);

            // The view must be in the layout before its layout params are read back and adjusted
            // below.
            stripsLayout.addView(txtView);

            // lParams.height is WRAP_CONTENT, which is -2, so the margin is half the layout height
            // plus 2. An 800 px layout gives a topMargin of 402, and every new strip starts at
            // that same spot.
            int height = stripsLayout.getHeight() / 2;
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) txtView.getLayoutParams();
            lParams.topMargin = height - lParams.height;

            txtView.setLayoutParams(lParams);
            txtView.requestLayout();

            return txtView;
        } catch (Exception e) {
            Log.e(TAG, "Error in createAndAddTextStrip");
            e.printStackTrace();
            return null;
        }
    }

    private void setLayoutHeights() {

        // The decision uses the full-size picture, but any scaling is applied to the bitmap that
        // pictureView currently shows.
        int bmpHeight = editPicture.getHeight();
        int bmpWidth = editPicture.getWidth();
        Log.e("Size Bitmap", "H-" + bmpHeight + ",W-" + bmpWidth);
        Log.e("setLayoutHeights", "Invoked setLayoutHeights");

        // Pictures that are landscape, or wider than the screen, are scaled to the view's width.
        // Portrait pictures that fit keep their own size.
        if (bmpWidth > bmpHeight || bmpWidth > getResources().getDisplayMetrics().widthPixels) {
            // pictureView was just given a bitmap by displayBitmap, so its drawable is a
            // BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) pictureView.getDrawable()).getBitmap();
            float scalingFactor = computeScaleFactor(bitmap);
            Log.e("Image scale factor", "" + scalingFactor);
            bitmap = scaleBitmap(bitmap, scalingFactor);
            Log.e("Size new Bitmap", "H-" + bitmap.getHeight() + ",W-" + bitmap.getWidth());

            if (bitmap != null && !bitmap.isRecycled())
                pictureView.setImageBitmap(bitmap);

            bmpHeight = bitmap.getHeight();
            bmpWidth = bitmap.getWidth();
        }

        // The picture view and childRel get exactly the bitmap's size, so a render of childRel
        // covers the picture and nothing more.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
        params.width = bmpWidth;
        params.height = bmpHeight;

        pictureView.setLayoutParams(params);
        pictureView.requestLayout();
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) childRel.getLayoutParams();
        params1.width = bmpWidth;
        params1.height = bmpHeight;

        childRel.setLayoutParams(params1);
        childRel.requestLayout();

        Log.e("Size Image", "H-" + pictureView.getLayoutParams().height + ",W-" + pictureView.getLayoutParams().width);
        Log.e("layout ", "height " + childRel.getLayoutParams().height);
    }

    private float computeScaleFactor(Bitmap bm) {
        // Usable width is the display width minus the picture view's horizontal margins.
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
        int leftMargin = layoutParams.leftMargin;
        int rightMargin = layoutParams.rightMargin;
        int imageViewWidth = displayWidth - (leftMargin + rightMargin);
        // For example, a 1080 px display with no margins and a 2000 px wide bitmap gives 0.54.
        return (float) imageViewWidth / bm.getWidth();
    }

    private Bitmap scaleBitmap(Bitmap bm, float scalingFactor) {
        // Casting truncates: 1500 × 0.54 = 810.0 becomes 810, and 2000 × 0.54 becomes 1080.
        int newHeight = (int) (bm.getHeight() * scalingFactor);
        int newWidth = (int) (bm.getWidth() * scalingFactor);
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    private void setupPager() {
        // Each page of the pager holds a grid of stickers, which the tab strip switches between.
        final EmojiPagerAdapter mAdapter = new EmojiPagerAdapter(getSupportFragmentManager(), this);

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        SlidingIconsTabLayout mTabStrip = (SlidingIconsTabLayout) findViewById(R.id.tabs);
        mTabStrip.setDistributeEvenly(true);
        // The indicator uses the primary color on every tab.
        mTabStrip.setCustomTabColorizer(new SlidingIconsTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.color_primary);
            }

            @Override
            public int getDividerColor(int position) {
                // No tab dividers show.
                return Color.TRANSPARENT;
            }
        });
        mTabStrip.setViewPager(mPager);
    }

    /**
     * Renders the picture with its text strips and stickers and saves it as a JPEG
     */
    protected void saveImage() {
        // Reset first, so any failure below leaves null for the callers to check.
        savedPath = null;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.show();
        // The sticker view is raised within its parent, and the editing controls and sticker panel
        // are hidden before the container is rendered.
        drawingView.bringToFront();
        colorLayout.setVisibility(View.GONE);
        bottomLine.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        colorLayout.setVisibility(View.GONE);
        stickerLayout.setVisibility(View.GONE);
        // The render comes from childRel's drawing cache, which holds the picture, the strips and
        // the stickers laid over them.
        childRel.setDrawingCacheEnabled(true);
        childRel.buildDrawingCache(true);
        // The cache is copied before caching is turned off on the next line, which discards the
        // cache bitmap. A view too large for the drawing cache has none.
        Bitmap bmp = childRel.getDrawingCache() == null ? null : Bitmap.createBitmap(childRel.getDrawingCache());
        childRel.setDrawingCacheEnabled(false); // clear drawing cache.
        if (bmp != null && !bmp.isRecycled()) {
            Canvas canvas = new Canvas(bmp);

            // The folder sits at the root of external storage, named by a string resource. mkdir
            // creates only that single level.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.folder_name);
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The file is named after the current time in milliseconds.
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.folder_name) + File.separator + System.currentTimeMillis() + ".jpg");

            try (FileOutputStream out = new FileOutputStream(f)) {
                canvas.drawBitmap(bmp, 0, 0, null);
                // JPEG at quality 100, the highest setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                // insertImage adds a separate copy of the file to the media store and returns its
                // URL, or null.
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(), getString(R.string.app_name));
                Log.e("path after save---", "" + url);

                // From KitKat a single-file scan broadcast is sent; earlier versions announce the
                // whole storage as mounted, which makes the scanner walk it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    // Technique for rescanning the file
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                else
                    // Earlier than Kitkat
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));

                // Set only after the write and the media registration finish; an IOException
                // leaves it null.
                savedPath = f.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the bottom bar comes back; the other controls hidden above stay hidden until the
        // user reopens them.
        progressDialog.dismiss();
        bottomLine.setVisibility(View.VISIBLE);
    }


    /**
     * Renders the picture with its text strips and stickers and hands it over for drawing
     */
    protected void passBitmapToDraw() {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.show();
            drawingView.bringToFront();
            bottomLine.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            colorLayout.setVisibility(View.GONE);

            childRel.setDrawingCacheEnabled(true);
            childRel.buildDrawingCache(true);
            // The cache is copied before caching is turned off on the next line, since turning it
            // off discards the cache bitmap.
            Bitmap bmp = Bitmap.createBitmap(childRel.getDrawingCache());
            childRel.setDrawingCacheEnabled(false); // clear drawing cache.


            if (bmp != null && !bmp.isRecycled()) {
                progressDialog.dismiss();
                editedBitmap = bmp;
                // Stored in AppState.sharedBitmap, the same field loadPicture reads when an
                // activity starts.
                AppState.sharedBitmap = editedBitmap;
            }

            bottomLine.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.e(TAG, "Error in setListener");
            e.printStackTrace();
        }
    }

    /**
     * doInBackground works out where the image is: a media store path, a bitmap decoded from a
     * file descriptor, or the URI's own path. displayBitmap runs on the UI thread, decodes any
     * path, applies the EXIF rotation, shows the result and resizes the layout. The task passes
     * its results through its fields, not its return value.
     */
    private class LoadImageTask extends AsyncTask<Uri, Void, String> {
        private String filePath = null;
        private Bitmap decodedBitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Uri... params) {
            // A null result means the provider has no DATA column value for this URI.
            filePath = getRealPathFromUri(params[0]);

            // Without a path, the content is opened as a read-only file descriptor and decoded
            // directly.
            if (filePath == null) {
                try {
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(params[0], "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    decodedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);

                    // When that decode fails, the URI's path component is kept for displayBitmap
                    // to try as a file.
                    if (decodedBitmap == null)
                        filePath = params[0].getPath();

                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The String result is always null; filePath and decodedBitmap carry the outcome.
            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // Called on the UI thread, so displayBitmap may touch views.
            displayBitmap(s);
        }

        protected void displayBitmap(String s) {

            // When a path is known, decoding happens here on the UI thread and replaces any
            // descriptor result.
            if (filePath != null)
                decodedBitmap = BitmapFactory.decodeFile(filePath);

            if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                // rotateIfNeeded returns null when the EXIF data can't be read, for example when
                // filePath is null because the image came only through a descriptor; the unrotated
                // bitmap is used then.
                editPicture = rotateIfNeeded(filePath, decodedBitmap);
                if (editPicture == null) {
                    editPicture = decodedBitmap;
                }
                pictureView.setImageBitmap(editPicture);
                // Must follow setImageBitmap, because setLayoutHeights reads pictureView's
                // drawable.
                setLayoutHeights();
            }
            super.onPostExecute(s);
        }
    }

    private Bitmap rotateIfNeeded(String filePath, Bitmap bitmap) {
        Bitmap rotatedBitmap = null;
        try {
            ExifInterface ei = new ExifInterface(filePath);
            // A missing orientation tag counts as ORIENTATION_NORMAL.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only ORIENTATION_ROTATE_90 rotates. For example, a 4000×3000 bitmap becomes
            // 3000×4000; every other value returns the input bitmap unchanged.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                rotatedBitmap = bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here means an exception was caught before anything was assigned.
        return rotatedBitmap;
    }


    public String getRealPathFromUri(Uri contentUri) {
        // Asks the provider for the file-system path column of the image.
        final String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;
        // Returns null both when the provider gives no cursor and when the cursor has no rows; the
        // cursor is closed whenever it was opened.
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
            return result;
        }
        return null;
    }

    private void showSaveDialog() {
        // The dialog previews the saved picture, loads a banner, and offers to discard the file or
        // move on to the share screen.
        final Dialog showDialog = new Dialog(MultipleTextActivity.this);
        showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showDialog.setContentView(R.layout.dialog_save_alert);
        showDialog.show();

        // code for dialog layout size ==>
        RelativeLayout dLayout = (RelativeLayout) showDialog.findViewById(R.id.layout_save_alert);
        // The dialog takes 90% of the screen width: 1080 px gives 972.
        dLayout.getLayoutParams().width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        dLayout.requestLayout();

        ImageView img = (ImageView) showDialog.findViewById(R.id.img_save_alert);
        // The preview shares pictureView's drawable, so it shows the picture without the strips or
        // stickers.
        img.setImageDrawable(pictureView.getDrawable());

        /**
         * Implementing AdMob Banner
         */
        try {
            AdView admob_banner_view_bottom = (AdView) showDialog.findViewById(R.id.main_adView_bottom);
            AdRequest banner_adRequest = new AdRequest.Builder().build();
            admob_banner_view_bottom.loadAd(banner_adRequest);
        } catch (Exception e) {
            Log.e("Ad mob exception ::", e.getMessage());
        }

        // No deletes the file just written, forgets its path, and stays in the editor.
        showDialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new File(savedPath).delete();
                savedPath = null;
                showDialog.dismiss();
            }
        });

        // Yes opens SaveShareActivity in view mode when a file exists, otherwise shows a toast;
        // either way this activity finishes.
        showDialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (savedPath != null) {
                    startActivity(new Intent(MultipleTextActivity.this, SaveShareActivity.class).putExtra("share", false).putExtra("path", savedPath).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    Toast unsavedToast = Toast.makeText(getApplicationContext(), "Oops! Image could not be saved", Toast.LENGTH_SHORT);
                    unsavedToast.show();
                }
                showDialog.dismiss();
                finish();
            }
        });

        showDialog.setCancelable(true);
        showDialog.show();
    }

    private void hideKeyboard(EditText editText) {
        // Hiding uses the editor's window token, so it works whatever view currently has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                editText.getWindowToken(), 0);
    }

    private void showKeyboard(EditText editText) {
        // The remove button is hidden while typing; confirming an edit with two or more strips
        // brings it back.
        removeStripButton.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw Y is in screen coordinates, so the drag keeps working while the strip itself moves
        // under the finger.
        final int Y = (int) motionEvent.getRawY();
        selectedId = view.getId();
        textStack.remove(Integer.toString(selectedId));
        textStack.addFirst(Integer.toString(selectedId));

        // Every touch on a strip selects it and moves its id to the head of textStack before the
        // action is examined.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Stores how far the finger sits below the strip's top margin. A raw Y of 500 over
                // a topMargin of 402 stores 98.
                dragOffsetY = Y - lParams.topMargin;

                // Starting a drag closes any open color controls.
                if (colorLayout.getVisibility() == View.VISIBLE)
                    colorLayout.setVisibility(View.GONE);
                if (clearButton.getVisibility() == View.VISIBLE)
                    clearButton.setVisibility(View.GONE);

                break;
            // The strip moves only while the finger is strictly between the two limits, and keeps
            // the offset recorded at touch-down.
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Refreshed on every move, which replaces the value that the layout listener
                // recorded.
                containerTop = childRel.getTop();

                // For example, containerTop 200, stripHeight 64, a 900 px container and a 1920 px
                // screen give limits of 264 and 1164. The bottom cap of 1920 - 150 = 1770 does not
                // apply, and a finger at 600 with offset 98 sets topMargin to 502.
                int limitTop = containerTop + stripHeight;
                if (containerTop < 100) limitTop = 100;
                int limitBottom = containerTop + childRel.getHeight() + stripHeight;
                if (limitBottom > screenHeight - 150) limitBottom = screenHeight - 150;
                Log.e("OnTouch", "Current Y:" + Y + ", limitTop:" + limitTop + ", limitBottom:" + limitBottom);

                if (Y > limitTop && Y < limitBottom)
                        layoutParams.topMargin = Y - dragOffsetY;
                view.setLayoutParams(layoutParams);

                break;
        }
        childRel.invalidate();
        // Returning false lets the strip's own touch handling run too, which is where its click
        // and long-click detection happen.
        return false;
    }


    /**
     * Scales the selected strip's text by each gesture step's factor, so the steps compound. For
     * example, 48 px × 1.1 gives 52.8 px.
     */
    public class StripScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (selectedId != 0 && textViews.containsKey(selectedId)) {
                float currentSize = textViews.get(selectedId).getTextSize();
                float scaleFactor = detector.getScaleFactor();
                float newSize = currentSize * scaleFactor;
                // getTextSize is in pixels, so the size is set back in pixels; the default
                // scaled-pixel unit would apply the display density again.
                textViews.get(selectedId).setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            }

            // Returning true marks the step as handled, so the detector's next factor is measured
            // from this step, which keeps the multiplication correct.
            return true;
        }

    }

    /**
     * Creates and loads a fresh Facebook interstitial. Its listener reloads after each dismissal,
     * switches to AdMob on error, and shows the ad on load when one is pending.
     */
    private void loadFacebookInterstitial() {

        // Reloads after a dismissal keep the banner that is already there.
        if (fbBanner == null)
            loadFacebookBanner();

        // The banner and the interstitial use the same placement id from AppState.
        fbInterstitial = new InterstitialAd(this, AppState.facebookPlacementId);


        // The listener holds the current fbInterstitial, and each dismissal replaces that field
        // with a new ad.
        fbInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Cleared before reloading, so the next load does not show an ad at once.
                interstitialPending = false;
                if (fbInterstitial != null) {
                    fbInterstitial.destroy();
                }
                loadFacebookInterstitial();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // facebookAdEnabled is cleared before the AdMob ad is created. Both happen on the
                // main thread, so showInterstitial never sees false while admobInterstitial is
                // still unset.
                facebookAdEnabled = false;
                loadAdmobInterstitial();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Shows the ad only if one was requested while it was loading.
                if (fbInterstitial != null && interstitialPending) {
                    fbInterstitial.show();
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }
        });
        // Loading finishes asynchronously; onAdLoaded handles any request made in the meantime.
        fbInterstitial.loadAd();
        if (fbInterstitial.isAdLoaded())
            fbInterstitial.show();
    }

    private void loadAdmobInterstitial() {
        Log.e("loadAdmobInterstitial :", "start loading admob");

        // Each call creates a new AdMob interstitial, and onAdClosed calls back here, so a fresh
        // ad is loaded after every close.
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);

        admobInterstitial.setAdUnitId(getString(R.string.admob_interstial_ad_unit));

        admobAdRequest = new AdRequest.Builder().build();
        admobInterstitial.loadAd(admobAdRequest);

        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("Ad mob", "Ad loading...");
                // As with Facebook, a load shows the ad only when one is pending.
                if (admobInterstitial != null && interstitialPending) {
                    admobInterstitial.show();
                }
            }

            @Override
            public void onAdClosed() {
                // Clearing the pending flag before reloading keeps the new ad from showing on
                // load.
                interstitialPending = false;
                loadAdmobInterstitial();
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("Ad mob", "Ad Failed to Load...");
            }
        });
    }

    private void loadFacebookBanner() {
        final RelativeLayout nativeAdContainer = (RelativeLayout) findViewById(R.id.layout_ad_text);

        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // Tablets get the 90 px banner height; other devices get 50 px.
        fbBanner = new com.facebook.ads.AdView(this, AppState.facebookPlacementId,
                isTablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);

        nativeAdContainer.addView(fbBanner);

        fbBanner.loadAd();

        fbBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // On a Facebook banner error, the banner is taken out of its container and the
                // AdMob banner in the layout is shown instead.
                nativeAdContainer.removeView(fbBanner);
                loadAdmobBanner();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {

            }
        });
    }

    private void loadAdmobBanner() {
        try {
            // Any exception here, including one from a missing view, is caught and logged.
            AdView admob_banner_view_bottom = (AdView) findViewById(R.id.main_adView_bottom);
            AdRequest banner_adRequest = new AdRequest.Builder().build();
            admob_banner_view_bottom.loadAd(banner_adRequest);
            admob_banner_view_bottom.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("Ad mob exception ::", e.getMessage());
        }
    }

    /**
     * Reads the counter that onClick has just incremented for this feature. On every fourth use it
     * resets the counter and requests an interstitial from the network currently in use. The four
     * counters are independent, and nothing happens before the Facebook interstitial exists.
     */
    private void maybeShowAd(String adFor) {
        if (fbInterstitial != null) {
            if (adFor.equals("text")) {
                int count = prefs.getInt("ad_text", 0);
                // For example, a count of 8 is a multiple of 4 and shows an ad; counts of 5, 6 and
                // 7 do not.
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("ad_text", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (adFor.equals("sticker")) {
                int count = prefs.getInt("ad_sticker", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("ad_sticker", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (adFor.equals("stripbg")) {
                int count = prefs.getInt("ad_stripbg", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("ad_stripbg", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            } else if (adFor.equals("striptxt")) {
                int count = prefs.getInt("ad_striptxt", 0);
                if (count % 4 == 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("ad_striptxt", 0);
                    edit.commit();
                    showInterstitial(facebookAdEnabled);
                }
            }
        }
    }

    /**
     * A loaded ad shows at once. Otherwise the pending flag is set, and the chosen network's
     * onAdLoaded shows the ad when it arrives.
     */
    private void showInterstitial(boolean isFacebook) {
        if (isFacebook) {
            if (fbInterstitial.isAdLoaded()) {
                fbInterstitial.show();
            } else {
                interstitialPending = true;
            }
        } else {
            if (admobInterstitial.isLoaded()) {
                admobInterstitial.show();
            } else {
                interstitialPending = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // fbBanner is assigned in onCreate, so it is set here, and destroying it frees the ad
        // view's resources.
        fbBanner.destroy();
        fbBanner = null;
        super.onDestroy();
    }


    /**
     * One page of stickers: a grid of the image files in the asset folder named by content.
     * Tapping one queues it on the shared drawingView and closes the panel. Being a static class,
     * it reaches the activity only through its static fields.
     */
    public static class SmileyFragment extends android.support.v4.app.Fragment {
        private String content = "???";
        private String folder;
        private List<String> fileNames = new ArrayList<>();
        private FolderImageAdapter gridAdapter;

        /**
         * The framework rebuilds fragments with the no-argument constructor, so content set here
         * survives recreation only through onSaveInstanceState.
         */
        public static SmileyFragment newInstance(String content) {
            SmileyFragment fragment = new SmileyFragment();

            fragment.content = content;

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A restored fragment takes its folder name back from the saved state.
            if ((savedInstanceState != null) && savedInstanceState.containsKey("TestFragment:Content")) {
                content = savedInstanceState.getString("TestFragment:Content");
            }
        }

        /**
         * AssetManager.list gives the entry names directly inside the folder, without the folder
         * prefix.
         */
        private List<String> listAssets(Context context, String name) throws IOException {

            AssetManager assetManager = context.getAssets();
            String[] files = assetManager.list(name);
            return Arrays.asList(files);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_smiley_fragment, container, false);

            folder = content;
            try {
                // If listing fails, the grid keeps the empty list from the field's initializer.
                fileNames = listAssets(getActivity(), folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            GridView mGrid = (GridView) view.findViewById(R.id.smileyGrid);
            gridAdapter = new FolderImageAdapter(getActivity(), fileNames, folder);

            mGrid.setAdapter(gridAdapter);
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Entry names are relative, so the folder is prefixed again to open the asset.
                    // try-with-resources closes the stream after decoding.
                    try (InputStream sticker = getActivity().getAssets().open(folder + "/" + gridAdapter.getItem(position))) {
                        Drawable drawable = Drawable.createFromStream(sticker, null);
                        // The drawable is queued in drawingView.pendingDrawables, then
                        // addPendingSticker and invalidate are called so the view redraws.
                        drawingView.pendingDrawables.add(drawable);
                        drawingView.addPendingSticker(getActivity());
                        drawingView.invalidate();
                        stickerLayout.startAnimation(topToBottomAnim);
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
     * Click listener that tells a single click from a double click (two clicks within 400 ms)
     */
    public abstract class ClickDoubleTapListener implements View.OnClickListener {
        /**
         * Starts at 0, so the first click is always single, because the current time is far more
         * than 400 ms past it.
         */
        long lastClickTime = 0;

        @Override
        public void onClick(View view) {
            long clickTime = System.currentTimeMillis();
            // Clicks at 1000 ms and then 1300 ms are 300 ms apart, which is under 400, so the
            // second is a double click. The first click of a pair has already fired onSingleClick.
            if (clickTime - lastClickTime < 400) {
                onDoubleClick(view);
            } else {
                onSingleClick(view);
            }
            // Updated on every click, so a third quick click also counts as a double click
            // measured from the second.
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);
    }
}
