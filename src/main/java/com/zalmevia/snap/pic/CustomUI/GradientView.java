package com.zalmevia.snap.pic.CustomUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: hues run left to right, white at the top fading to the pure hue in the middle
 * and to black at the bottom. Touching or dragging picks the colour under the finger.
 */
public class GradientView extends View {

    /** Told the colour picked by each touch. */
    public interface ColorChangeListener {
        void onColorChanged(GradientView view, int color);
    }

    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorChangeListener listener;
    private float markX = -1, markY;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.GRAY);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1, 1});
        huePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, 0x00FFFFFF, 0x00000000, Color.BLACK},
                new float[]{0, 0.5f, 0.5f, 1}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        if (markX >= 0)
            canvas.drawCircle(markX, markY, markPaint.getStrokeWidth() * 4, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0)
            return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        markX = Math.max(0, Math.min(getWidth(), event.getX()));
        markY = Math.max(0, Math.min(getHeight(), event.getY()));
        invalidate();
        // The same colour the gradients draw at this point: saturation rises over the top half,
        // brightness falls over the bottom half.
        float t = markY / getHeight();
        float hue = Math.min(359.9f, 360 * markX / getWidth());
        int color = Color.HSVToColor(new float[]{hue, Math.min(1, 2 * t), Math.min(1, 2 - 2 * t)});
        if (listener != null)
            listener.onColorChanged(this, color);
        return true;
    }
}
