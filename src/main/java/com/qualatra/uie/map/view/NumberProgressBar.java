/*
 * Draws a horizontal bar whose left part grows with progress/max, then the percentage text, then
 * the grey rest of the bar. setMax and setProgress only store the value and ask for a redraw.
 * onDraw works out every position from the current size, and setProgress also tells the listener.
 */
package com.qualatra.uie.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with the percentage written after the reached part.
 */
public class NumberProgressBar extends View {

	private static final int REACHED_COLOR = 0xFF3498DB;
	private static final int UNREACHED_COLOR = 0xFFCCCCCC;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int max = 100;
	private int progress = 0;
	private OnProgressBarListener listener;

	public NumberProgressBar(Context context) {
		super(context);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
		if (listener != null) {
			// The listener is called on every setProgress, even when the value has not changed.
			listener.onProgressChange(progress, max);
		}
	}

	public void setOnProgressBarListener(OnProgressBarListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		paint.setTextSize(h * 0.8f);
		// A max of 0 (no size known yet) draws an empty bar.
		int percent = max > 0 ? Math.min(100, progress * 100 / max) : 0;
		String text = percent + "%";
		float textWidth = paint.measureText(text);
		// The text width is taken out before scaling, so the text still fits after the reached
		// part at 100%. For example, width 300, text width 40 and 50% give reachedEnd (300 - 40) *
		// 50 / 100 = 130.
		float reachedEnd = (w - textWidth) * percent / 100;
		float barTop = h / 2 - h / 10;
		float barBottom = h / 2 + h / 10;
		paint.setColor(REACHED_COLOR);
		canvas.drawRect(0, barTop, reachedEnd, barBottom, paint);
		// This centres the text vertically. Ascent is negative, so subtracting half of descent +
		// ascent puts the baseline below the middle by half the glyph height.
		canvas.drawText(text, reachedEnd, h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
		paint.setColor(UNREACHED_COLOR);
		canvas.drawRect(reachedEnd + textWidth, barTop, w, barBottom, paint);
	}
}
