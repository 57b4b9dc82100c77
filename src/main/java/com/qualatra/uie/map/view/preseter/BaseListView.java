/*
 * Makes a ListView report its own scrolling to an OnScrollCallBack when a scroll stops at the top,
 * at the bottom or in between. onScroll recomputes the top and bottom flags on each frame and
 * onScrollStateChanged reads them on idle. The in-between callback fires only once after each time
 * top or bottom was reported.
 */
package com.qualatra.uie.map.view.preseter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class BaseListView extends ListView implements AbsListView.OnScrollListener{

	private OnScrollCallBack onScrollCallBack;
	private boolean isTop = false;
	private boolean isBottom = false;
	/**
	 * True at start and after each top or bottom report, false after an idle report. For example,
	 * two stops mid-list in a row give onScrollIdle only on the first.
	 */
	private boolean isFirstIdle = true;
	
	public BaseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseListView(Context context) {
		super(context);
	}
	
	public void setOnScrollCallBack(OnScrollCallBack onScrollCallBack){
		this.onScrollCallBack=onScrollCallBack;
		setOnScrollListener(this);
	}
	
	public interface OnScrollCallBack{
		public void onScrollTop();
		
		public void onScrollBottom();
		
		public void onScrollIdle();
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
        if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
        	// Top wins when both flags are set.
        	if(isTop){
        		setScrollTop();
        		isFirstIdle = true;
        	}else if(isBottom){
        		setScrollBottom();
        		isFirstIdle = true;
        	}else if (isFirstIdle) {
				setScrollIdle();
				isFirstIdle = false;
			}
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		isTop=false;
		isBottom=false;
		if((visibleItemCount >0) && (firstVisibleItem == 0)){
			int top = view.getChildAt(0).getTop();
			if(top >= 0){
				isTop = true;
			}
		}
		// Bottom means the last item is visible (for example first 15 + visible 5 == total 20) and
		// the last child's bottom equals the list height. Unlike the expandable list this test
		// does not depend on top, so a fully visible short list sets both flags.
		if((firstVisibleItem + visibleItemCount) == totalItemCount && (totalItemCount > 0) ){
			if(view.getHeight() == view.getChildAt(view.getChildCount() - 1).getBottom()){
				 isBottom = true;
			}
		}
	}
	
	private void setScrollTop(){
		if(onScrollCallBack!=null){
			onScrollCallBack.onScrollTop();
		}
	}
	private void setScrollBottom(){
		if(onScrollCallBack!=null){
			onScrollCallBack.onScrollBottom();
		}
	}
	private void setScrollIdle(){
		if(onScrollCallBack!=null){
			onScrollCallBack.onScrollIdle();
		}
	}
	
}
