/*
 * Every scroll change reposts one delayed task, so the task runs only after the position has
 * stayed still for IDLE_DELAY. It then checks the position and calls at most one callback.
 * isFirstIdle links stops that follow each other, so a run of mid-content stops gives a single
 * onScrollIdle until an end is reached. setFirstIdle lets a caller re-arm or suppress that.
 */
package com.qualatra.uie.map.view.preseter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that reports top, bottom or a first stop in between when scrolling settles, as
 * BaseListView does for lists. With setScrollable(false) it ignores touch scrolling and only moves
 * by scrollTo/smoothScrollBy.
 */
public class BaseScrollView extends ScrollView {

	/** Scrolling counts as settled when the position has not changed for this long. */
	private static final int IDLE_DELAY = 100;

	private OnScrollCallBack onScrollCallBack;
	private boolean scrollable = true;
	/**
	 * Limits onScrollIdle to once between top or bottom events; reaching either end allows it
	 * again.
	 */
	private boolean isFirstIdle = true;

	private final Runnable scrollStopped = new Runnable() {
		@Override
		public void run() {
			onScrollStopped();
		}
	};

	public BaseScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseScrollView(Context context) {
		super(context);
	}

	public void setOnScrollCallBack(OnScrollCallBack onScrollCallBack) {
		this.onScrollCallBack = onScrollCallBack;
	}

	public interface OnScrollCallBack {
		public void onScrollTop();

		public void onScrollBottom();

		public void onScrollIdle();
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setFirstIdle(boolean isFirstIdle) {
		this.isFirstIdle = isFirstIdle;
	}

	public boolean isTop() {
		return getScrollY() <= 0;
	}

	private boolean isBottom() {
		View child = getChildAt(0);
		// A missing child counts as bottom. Otherwise the bottom is reached when the visible end
		// passes the child height plus both paddings. For example, child 1000, paddings 10 and 10,
		// height 400 gives bottom once scrollY reaches 620.
		return child == null || getScrollY() + getHeight() >= child.getHeight() + getPaddingTop() + getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false while not scrollable leaves touches to the children and stops drag
		// scrolling. Calls to scrollTo and smoothScrollBy still raise onScrollChanged and so still
		// produce callbacks.
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollable && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Removing the pending task first means only the latest post survives, so callbacks come
		// once per stop, not once per pixel.
		removeCallbacks(scrollStopped);
		postDelayed(scrollStopped, IDLE_DELAY);
	}

	private void onScrollStopped() {
		// Without a callback the stop is ignored and isFirstIdle is left as it is.
		if (onScrollCallBack == null) {
			return;
		}
		// Top is checked before bottom, so content shorter than the view only ever reports
		// onScrollTop.
		if (isTop()) {
			onScrollCallBack.onScrollTop();
			isFirstIdle = true;
		} else if (isBottom()) {
			onScrollCallBack.onScrollBottom();
			isFirstIdle = true;
		} else if (isFirstIdle) {
			onScrollCallBack.onScrollIdle();
			isFirstIdle = false;
		}
	}
}
