package com.rtugeek.android.colorseekbar;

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
 * Stand-in for the ColorSeekBar library (not served): a horizontal colour bar; a touch along it
 * picks the colour under the finger and reports it with its position (0..100) and a fully opaque
 * alpha position.
 */
public class ColorSeekBar extends View {
	private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.WHITE};
	private static final int MAX_POSITION = 100;
	private static final int OPAQUE_ALPHA_POSITION = 255;
	private final Paint barPaint = new Paint();
	private OnColorChangeListener listener;

	public interface OnColorChangeListener {
		void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
	}

	/**
	 * Unlike the library, this stub ignores the library's layout attributes, such as colour seeds
	 * and maximum position, and draws no thumb.
	 */
	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		barPaint.setShader(new LinearGradient(0, 0, w, 0, COLORS, null, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(event.getX(), getWidth()));
		int position = getWidth() == 0 ? 0 : Math.round(x * MAX_POSITION / getWidth());
		if (listener != null)
			listener.onColorChangeListener(position, OPAQUE_ALPHA_POSITION, colorAt(position));
		return true;
	}

	private int colorAt(int position) {
		float scaled = position * (COLORS.length - 1) / (float) MAX_POSITION;
		int i = Math.min((int) scaled, COLORS.length - 2);
		float t = scaled - i;
		int from = COLORS[i], to = COLORS[i + 1];
		return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
				Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
				Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
	}
}
