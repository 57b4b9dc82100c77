/*
 * Draws a pill-shaped track coloured by the opened state, with a white round thumb at the right
 * end when opened and at the left end when closed. A click reaches onClick, which flips the state
 * itself only when there is no listener. The drawn state changes only through setOpened.
 */
package com.qualatra.uie.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Toggle switch. A tap reports toggleToOn/toggleToOff to the listener, which applies the setting
 * and shows the result with setOpened; without a listener the tap switches it directly.
 */
public class SwitchView extends View implements View.OnClickListener {

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFBBBBBB;
	private static final int COLOR_THUMB = 0xFFFFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean opened = false;
	private OnStateChangedListener listener;

	public SwitchView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public interface OnStateChangedListener {
		void toggleToOn(SwitchView view);

		void toggleToOff(SwitchView view);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		// With a listener the view does not change state here, so if the listener never calls
		// setOpened the switch keeps showing its old state.
		if (listener == null) {
			setOpened(!opened);
		} else if (opened) {
			listener.toggleToOff(this);
		} else {
			listener.toggleToOn(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Half the height is both the corner radius and the thumb's offset from the end, so the
		// track ends are semicircles centred on the thumb.
		float r = h / 2;
		paint.setColor(opened ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(COLOR_THUMB);
		// The thumb radius is 80% of r, which leaves a rim of track colour around it.
		canvas.drawCircle(opened ? w - r : r, r, r * 0.8f, paint);
	}
}
