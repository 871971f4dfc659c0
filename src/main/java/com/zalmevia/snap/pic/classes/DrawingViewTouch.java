/*
 * A drawing surface that paints, in order, a background picture, an offscreen bitmap of finished
 * strokes, the stroke in progress and a stack of draggable stickers. Down, move and up events
 * extend the free-hand path and are then handed to a MultiTouchController, which calls back
 * through findStickerAt, fillTransform, bringToFront and applyTransform to move or scale the
 * topmost sticker under the finger. Dragging the last sticker into the top band of the view
 * removes it, with the host activity's static trash button shown as feedback. addPendingSticker
 * loads the shake animation that feedback plays, and the offscreen canvas only exists once
 * onSizeChanged has run.
 */
package com.zalmevia.snap.pic.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalmevia.snap.pic.GifTextActivity;
import com.zalmevia.snap.pic.MultipleTextActivity;
import com.zalmevia.snap.pic.R;

import java.util.ArrayList;

public class DrawingViewTouch extends View implements MultiTouchController.TouchListener<DrawingViewTouch.Sticker>{
	/**
	 * Loaded in addPendingSticker and played on the trash button while the last sticker is dragged
	 * near the finger.
	 */
	private Animation shakeAnimation;
	/**
	 * Stroke in progress: drawn live by onDraw, committed into drawCanvas on ACTION_UP, then
	 * reset.
	 */
	private Path path;
	private Paint paint;
	private  Paint bitmapPaint;
	private Canvas drawCanvas;
	private Bitmap offscreenBitmap;
	private Bitmap pictureBitmap;
	
	/**
	 * brushSize is in pixels and also serves as the erase circle radius and the glow radius;
	 * lastBrushSize is only stored and returned for callers.
	 */
	private float brushSize, lastBrushSize;
	/**
	 * List order is draw order: the last entry is topmost, hit-tested first, and the one the trash
	 * gesture removes.
	 */
	public ArrayList<Sticker> stickers = new ArrayList<Sticker>();
	/**
	 * Only the last entry becomes a sticker per addPendingSticker call; the trash gesture also
	 * pops the last entry.
	 */
	public ArrayList<Drawable> pendingDrawables = new ArrayList<Drawable>();
	private MultiTouchController<Sticker> multiTouchController = new MultiTouchController<DrawingViewTouch.Sticker>(this);
    /**
     * Mirror the centre of whichever sticker last had a transform accepted.
     */
    float focusX;
    float focusY;
    private MultiTouchController.TouchPoint touchPoint = new MultiTouchController.TouchPoint();
    // bit 1: rotation allowed, bit 2: independent x/y scaling
    private int transformFlags = 1;
    
    /**
     * Set back to true on every ACTION_UP and false after a removal, so one drag removes at most
     * one sticker even though ACTION_MOVE fires many times.
     */
    private boolean canRemoveLast = true;
	
	private int paintColor = Color.WHITE;
	private boolean eraseMode = false;
	private boolean glowMode = false;
	/**
	 * Tested with instanceof to pick which activity's static views to show or hide.
	 */
	private Context hostContext;
	
	public int getPaintColor() {
		return paintColor;
	}

	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	public DrawingViewTouch(Context context) {
		this(context, null);
	}


	public DrawingViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		hostContext = context;
		initPaint();
	}

	/**
	 * Unlike the other two constructors, this one also turns on and builds the drawing cache.
	 */
	public DrawingViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		hostContext = context;
		initPaint();
		setDrawingCacheEnabled(true);
		buildDrawingCache();
	}
	
	
	/**
	 * With no pending drawables every sticker is cleared; otherwise only the last pending drawable
	 * is wrapped and appended on top (three pending gives index 2). All stickers are then reloaded
	 * so each one computes its bounds.
	 */
	public void addPendingSticker(Context context) {	
		shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shakeanim);
		Resources res = context.getResources();
		final int pendingCount = pendingDrawables.size();
		if(pendingCount == 0) {
			stickers.clear();
		}else {
			stickers.add(new Sticker(pendingDrawables.get(pendingCount-1), res));
		}
		
		refreshStickers(context);
	}
	
	/**
	 * Existing stickers keep their centre and scale and only pick up the current screen size; a
	 * sticker reloaded for the first time gets its initial placement.
	 */
	public void refreshStickers(Context context){
		Resources res = context.getResources();
		int count = stickers.size();
		for(int i=0; i<count; i++){
			stickers.get(i).reload(res);
		}
	}

	
	public void setPicture(Bitmap bitmap) {
		pictureBitmap = bitmap;
	}
	
	/**
	 * Erase mode only swaps in the CLEAR transfer mode and leaves the style alone, since erasing
	 * stamps filled circles. Drawing mode restores stroke style, colour and width; glow adds a
	 * shadow centred on the stroke with radius equal to the brush size, and radius 0 removes it.
	 */
	public void setDrawMode(boolean erase, boolean glow) {
		eraseMode = erase;
		glowMode = glow;
		if (eraseMode == true) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			invalidate();
		}else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(paintColor);
            paint.setStrokeWidth(brushSize);
            paint.setXfermode(null);
            if (glowMode == true) {
				paint.setShadowLayer(brushSize, 0, 0, paintColor);
			}else {
				paint.setShadowLayer(0, 0, 0, paintColor);
			}
		}
	}
	
	/**
	 * The initial width comes straight from the small_size integer resource as pixels, without the
	 * dp conversion setBrushSize applies; round joins and caps keep line ends smooth.
	 */
	private void initPaint() {
        path = new Path();
        
        paint = new Paint();
        paint.setColor(paintColor);
        paint.setAntiAlias(true);
        brushSize = getResources().getInteger(R.integer.small_size);
        lastBrushSize = brushSize;
        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND); 
		
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}
	
	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse. invalidate
	 * only schedules a redraw, so calling it first still shows the new colour.
	 */
	public void setColor(String newColor) {
		invalidate();
		paintColor = Color.parseColor(newColor);
		paint.setColor(paintColor);
		if (glowMode == true) {
			paint.setShadowLayer(brushSize, 0, 0, paintColor);
			paint.setXfermode(null);
		}else {
			paint.setShadowLayer(0, 0, 0, paintColor);
		}
	}
	
	/**
	 * Stores the colour and refreshes the shadow; the stroke paint itself takes the colour the
	 * next time setDrawMode runs in drawing mode.
	 */
	public void setColor(int newColor) {
		invalidate();
		paintColor = newColor;
		if (glowMode == true) {
			paint.setShadowLayer(brushSize, 0, 0, paintColor);
			paint.setXfermode(null);
		}else {
			paint.setShadowLayer(0, 0, 0, paintColor);
		}
	}
	
	/**
	 * Converts dp to pixels for the current density, e.g. 10 at density 2.0 gives a 20px stroke.
	 */
	public void setBrushSize(float newSize) {
		float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
			    newSize, getResources().getDisplayMetrics());
		brushSize = pixelAmount;
		paint.setStrokeWidth(brushSize);
	}
	
	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}
	
	public float getLastBrushSize() {
		return lastBrushSize;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
			drawCanvas = new Canvas(offscreenBitmap);
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (pictureBitmap != null && !pictureBitmap.isRecycled()) {
            canvas.drawBitmap(pictureBitmap, 0, 0, bitmapPaint);
        }
        if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
            canvas.drawBitmap(offscreenBitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(path, paint);
        for(int i=0,count=stickers.size(); i<count; i++){
        	stickers.get(i).draw(canvas);
        }
        
        if (hostContext instanceof MultipleTextActivity) {
        	if (MultipleTextActivity.colorLayout.getVisibility() == View.VISIBLE) {
            	MultipleTextActivity.colorLayout.setVisibility(View.GONE);
    		}
            if (MultipleTextActivity.clearButton.getVisibility() == View.VISIBLE) {
            	MultipleTextActivity.clearButton.setVisibility(View.GONE);
    		}
		}else if(hostContext instanceof GifTextActivity){
			if (GifTextActivity.colorLayout.getVisibility() == View.VISIBLE) {
				GifTextActivity.colorLayout.setVisibility(View.GONE);
    		}
            if (GifTextActivity.clearButton.getVisibility() == View.VISIBLE) {
            	GifTextActivity.clearButton.setVisibility(View.GONE);
    		}
		}
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Masking strips the pointer index. Only DOWN, MOVE and UP continue; every other action,
    	// including secondary pointers and CANCEL, returns false here without reaching the
    	// multi-touch controller.
    	final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
    	final float touchX = event.getX();
		final float touchY = event.getY();
		boolean handled = false;
    	final int pointerCount = event.getPointerCount();
		
		
        switch (actionCode) {
    	case MotionEvent.ACTION_DOWN:
            path.moveTo(touchX, touchY);
            break;
    	case MotionEvent.ACTION_UP:
    		// Commits the finished stroke to the offscreen bitmap so it survives the path reset.
    		drawCanvas.drawPath(path, paint);
            path.reset();
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (eraseMode == false) {
    			path.lineTo(touchX, touchY);
			}else {
				// Each move stamps a filled circle of radius brushSize with the CLEAR mode; the
				// style stays FILL until setDrawMode switches back to drawing.
				paint.setStyle(Paint.Style.FILL);
				drawCanvas.drawCircle(touchX, touchY, brushSize, paint);
			}
    		break;
		default:
			return handled;
		}

        invalidate();
        
        int x = (int) event.getX();
        int y = (int) event.getY();
        
        // Second pass over the same event handles the trash gesture for the topmost sticker.
        switch (actionCode) {
		case MotionEvent.ACTION_UP:
			canRemoveLast = true;
			if(hostContext instanceof MultipleTextActivity){
				MultipleTextActivity.trashButton.setVisibility(View.GONE);
			}else if (GifTextActivity.trashButton != null) {
				GifTextActivity.trashButton.setVisibility(View.GONE);	
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (stickers != null && stickers.size() > 0) {	
				// A hit means the touch lies within 80px of the sticker centre on both axes.
				// Example: centre (300, 90) and touch (350, 60) is a hit, and since 60 <= 100 the
				// sticker is removed.
				Sticker img = stickers.get(stickers.size() - 1);
				int imgX = (int) img.centerX;
				int imgY = (int) img.centerY;
				if (x == imgX || (x > imgX - 80 && x < imgX + 80)) {
					if (y == imgY || (y > imgY - 80 &&  y < imgY + 80)) {
						if(hostContext instanceof MultipleTextActivity){
							if (MultipleTextActivity.trashButton != null) {
								MultipleTextActivity.trashButton.setVisibility(View.VISIBLE);
								MultipleTextActivity.trashButton.startAnimation(shakeAnimation);							
								}
						}else if(hostContext instanceof GifTextActivity){
							if (GifTextActivity.trashButton != null) {
								GifTextActivity.trashButton.setVisibility(View.VISIBLE);
								GifTextActivity.trashButton.startAnimation(shakeAnimation);								
								}
						}
						
						// The top 100 pixels of the view act as the drop zone for removal.
						if (y <= 100) {
							if(pendingDrawables != null && pendingDrawables.size() > 0){
								if (canRemoveLast) {
									pendingDrawables.remove(pendingDrawables.size() - 1);
								}
							}
							if (stickers.size() > 0) {
								if (canRemoveLast) {
									stickers.remove(stickers.size() - 1);								
									canRemoveLast = false;
								}
							}
						}
					}else {
						if(hostContext instanceof MultipleTextActivity){
							MultipleTextActivity.trashButton.setVisibility(View.GONE);
						}else if (GifTextActivity.trashButton != null) {
							GifTextActivity.trashButton.setVisibility(View.GONE);						
						}
					}
				}else {
					if(hostContext instanceof MultipleTextActivity){
						MultipleTextActivity.trashButton.setVisibility(View.GONE);
					}else if (GifTextActivity.trashButton != null) {
						GifTextActivity.trashButton.setVisibility(View.GONE);						
					}
				}
			}
			break;
		default:
			break;
		}
        
        invalidate();
    	// The controller's result becomes this method's return value for the three handled
    	// actions.
    	handled = multiTouchController.onTouchEvent(event);

    	return handled;
    	
    }
    
    
    
    /**
     * The draggable image
     */
    public class Sticker {
        private int screenLong;
        private int screenShort;
        
        private float centerX;
        private float centerY;
        private float scaleX;
        private float scaleY;
        
        private float minX;
        private float maxX;
        private float minY;
        private float maxY;
        
        private float angle = 0.0f;
        
        private Drawable sourceDrawable;
        private Drawable displayDrawable;

        private int bitmapWidth, bitmapHeight;
        private boolean firstLayout;

        /**
         * Bounds stay at zero until reload runs, so a new sticker cannot be hit or drawn in place
         * before refreshStickers.
         */
        public Sticker(Drawable drawable, Resources res){
            this.sourceDrawable = drawable;
            this.firstLayout = true;
            computeScreenSize(res);
        }
        
        /**
         * screenLong takes the horizontal extent and screenShort the vertical one for the current
         * orientation, e.g. portrait 1080x1920 gives 1080 and 1920; setTransform uses them as the
         * x and y limits.
         */
        private void computeScreenSize(Resources res) {
            DisplayMetrics dm = res.getDisplayMetrics();
            screenLong = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
            screenShort = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                            Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
        }
        
        /**
         * The drawable is cast to BitmapDrawable, so any other drawable type throws
         * ClassCastException. First layout centres the sticker at (screenLong/2, screenLong/2) at
         * scale 0.85, e.g. (540, 540) for width 1080. If setTransform rejects the result, the
         * previous bounds stay.
         */
        public void reload(Resources res){
        	computeScreenSize(res);
        	displayDrawable = sourceDrawable;
            Bitmap tmp = ((BitmapDrawable) displayDrawable).getBitmap();
            bitmapWidth = tmp.getWidth();
            bitmapHeight = tmp.getHeight();
            float centerX, centerY, scaleX, scaleY;
            
            if(firstLayout){
            	float s = 0.85f;
            	centerX = screenLong/2;
            	centerY = centerX;
            	scaleX = scaleY = s;
            	firstLayout = false;
            }else{
            	centerX = this.centerX;
            	centerY = this.centerY;
            	scaleX = this.scaleX;
            	scaleY = this.scaleY;
            	
            }
            setTransform(centerX, centerY, scaleX, scaleY, angle);
        }
        
        /**
         * The independent-scale bit chooses per-axis scales over the single uniform scale.
         */
        public boolean applyTransform(MultiTouchController.ObjectPositionScale newImgPosAndScale) {
            return setTransform(newImgPosAndScale.getX(), newImgPosAndScale.getY(),
                    (transformFlags & 2) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
                    (transformFlags & 2) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
        }

        /**
         * Half extents use integer division of the bitmap size before scaling. On rejection no
         * field changes and false is returned.
         */
        private boolean setTransform(float centerX, float centerY, float scaleX, float scaleY, float angle) {
            boolean ok = true;

            // The transform is rejected if the sticker would keep less than 70px on screen
            float w = (bitmapWidth / 2) * scaleX;
            float h = (bitmapHeight / 2) * scaleY;
            
            float newMinX = centerX - w;
            float newMinY = centerY - h;
            float newMaxX = centerX + w;
            float newMaxY = centerY + h;
            
            // Example: a 400x200 bitmap at 0.85 centred on (540, 540) spans 370..710 by 455..625,
            // which is accepted on a 1080x1920 screen.
            if((newMinX > screenLong-70)||(newMaxX<70)||(newMinY>screenShort-70)||(newMaxY<70)){
                ok = false;
            }else{
            	focusX = centerX;
            	this.centerX = centerX;
            	focusY = centerY;
            	this.centerY = centerY;
            	this.scaleX = scaleX;
            	this.scaleY = scaleY;
            	this.angle = angle;
            	minX = newMinX;
            	minY = newMinY;
            	maxX = newMaxX;
            	maxY = newMaxY;
            }
            
            return ok;
        }

        /**
         * Axis-aligned box test on the stored bounds; the angle is not considered.
         */
        public boolean containsPoint(float touchX, float touchY) {
            return touchX>=minX && touchX<=maxX && touchY>=minY && touchY<=maxY;
        }

        /**
         * save/restore keeps the translate and rotate from carrying over to the next sticker.
         */
        public void draw(Canvas canvas) {
            canvas.save();
            float rx = (maxX+minX) / 2;
            float ry = (maxY+minY) / 2;
            displayDrawable.setBounds((int)minX, (int)minY, (int)maxX, (int)maxY);
            canvas.translate(rx, ry);
            canvas.rotate(angle * 0 / (float) Math.PI);
            canvas.translate(-rx, -ry);
            displayDrawable.draw(canvas);
            canvas.restore();
        }

        public float getCenterX() {
            return centerX;
        }
        
        public float getCenterY() {
            return centerY;
        }
        
        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }
    
    @Override
    public void fillTransform(Sticker img, MultiTouchController.ObjectPositionScale objPosAndScaleOut){
    	objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), (transformFlags & 2) == 0,
                (img.getScaleX() + img.getScaleY()) / 2.0f,
                (transformFlags & 2) != 0, img.getScaleX(), img.getScaleY(),
                (transformFlags & 1) != 0, img.getAngle());
    }
    
    @Override
    public boolean applyTransform(Sticker img, MultiTouchController.ObjectPositionScale newImgPosAndScale, MultiTouchController.TouchPoint touchPoint){
        this.touchPoint.set(touchPoint);
        boolean ok = img.applyTransform(newImgPosAndScale);
        if(ok)invalidate();
        return ok;
    }

    /**
     * Called when the image is picked
     */
    @Override
    public void bringToFront(Sticker img, MultiTouchController.TouchPoint touchPoint){
        this.touchPoint.set(touchPoint);
        if(img!=null){ // bring to front
            stickers.remove(img);
            stickers.add(img);
        }
        invalidate();
    }

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
    
	/**
	 * Clears only the offscreen strokes; the background picture and stickers stay.
	 */
	public void clearDrawing(){
        drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);        
        invalidate();
    }

    @Override
    public Sticker findStickerAt(MultiTouchController.TouchPoint pt) {
        float touchX = pt.getX();
        float touchY = pt.getY();

        int n = stickers.size();
        Sticker sticker;
        for (int i = n - 1; i >= 0; i--) { // Iterate backwards
            sticker = stickers.get(i);
            if(sticker.containsPoint(touchX, touchY))
                return sticker;
        }
        return null;
    }
}
