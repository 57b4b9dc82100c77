/*
 * Makes an ExpandableListView report its own scrolling to an OnScrollCallBack: whether a scroll
 * stopped at the top, at the bottom or in between, plus a one-time bottom report after a collapse
 * or expand. onScroll recomputes the top and bottom flags on each scroll frame, and
 * onScrollStateChanged reads them once scrolling goes idle. Setting another OnScrollListener after
 * setOnScrollCallBack disconnects the callbacks.
 */
package com.qualatra.uie.map.view.preseter;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

public class BaseExpandListView extends ExpandableListView implements AbsListView.OnScrollListener{

	private OnScrollCallBack onScrollCallBack;
	private boolean isTop = false;
	private boolean isBottom = false;
	
	private boolean isCollapseOrExpand = false;
	
	@TargetApi(21)
	public BaseExpandListView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BaseExpandListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseExpandListView(Context context) {
		super(context);
	}
	
	/**
	 * Set true just before collapsing or expanding a group; the next onScroll reports isBottom
	 * once through onScrollCollapseOrExpand and clears it.
	 */
	public void isCollapseOrExpand(boolean b){
		this.isCollapseOrExpand = b;
	}
	
	/**
	 * Installs this view as its own scroll listener, so no callbacks arrive before this call.
	 */
	public void setOnScrollCallBack(OnScrollCallBack onScrollCallBack){
		this.onScrollCallBack=onScrollCallBack;
		setOnScrollListener(this);
	}
	
	public interface OnScrollCallBack{
		public void onScrollTop();
		
		public void onScrollBottom();
		
		public void onScrollIdle();
		
		public void onScrollCollapseOrExpand(boolean isBottom);
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
        // Reports only on reaching idle, and top wins over bottom, so each stop gives exactly one
        // of the three callbacks.
        if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
        	if(isTop){
        		setScrollTop();
        	}else if(isBottom){
        		setScrollBottom();
        	}else {
				setScrollIdle();
			}
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reset on every frame so the flags describe only the current position.
		isTop=false;
		isBottom=false;
		// Top means the first item is visible with its top edge at or below the list's top. Bottom
		// is tested only when that fails, so a short list showing all items, say 3 of 3, counts as
		// top and never as bottom. Bottom needs the last item visible and the last child's bottom
		// flush with the list height.
		if((visibleItemCount >0) && (firstVisibleItem == 0)){
			int top = view.getChildAt(0).getTop();
			if(top >= 0){
				isTop = true;
			}
		}else if((totalItemCount > 0) && ((view.getLastVisiblePosition()) ==  totalItemCount - 1)
				&&(view.getHeight() == view.getChildAt(view.getChildCount() - 1).getBottom())
				){
			 isBottom = true;
		}
		
		if(isCollapseOrExpand){//收起或展开后报告一次isBottom
			setScrollCollapseOrExpand(isBottom);
			isCollapseOrExpand = false;
		}
	}
	
	
	private void setScrollCollapseOrExpand(boolean isBottom){
		if(onScrollCallBack!=null){
			onScrollCallBack.onScrollCollapseOrExpand(isBottom);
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
