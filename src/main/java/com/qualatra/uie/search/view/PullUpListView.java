/*
 * A ListView with the same scroll reporting as the grid version: onScroll marks the top and the
 * exact bottom, and on rest the PullUpListViewCallBack hears only the bottom, or in presenter mode
 * the top, the bottom or one middle idle. It can also carry a footer, inflated by default from
 * listview_loadbar. With setScrollable(false) it ignores drag moves while still passing taps
 * through. A callback must be set before the first rest.
 */
package com.qualatra.uie.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.qualatra.uie.R;

public class PullUpListView extends ListView implements AbsListView.OnScrollListener {
	private int mPosition;//按下时的位置
	private boolean scrollable = true;//是否可以滑动
	/**
	 * Footer used by initBottomView; set it with setFooterView before that call, otherwise the
	 * default layout is inflated.
	 */
	private View footerView = null;
	private boolean isTop = false;
	private boolean isLastRow = false;
	private boolean isPresenter;
	private PullUpListViewCallBack pullUpListViewCallBack;
	private Context context;
	private boolean isFirstIdle= true;
	public PullUpListView(Context context) {
		super(context);
		this.context =context;
		initListView();
	}

	public PullUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context =context;
		initListView();
	}

	public void setScrollable(boolean scrollable){
		this.scrollable = scrollable;
	}

	public void isPresenter(boolean isPresenter){
		this.isPresenter = isPresenter;
	}

	public void setFooterView(View view){
		this.footerView=view;
	}

	private void initListView() {
		setOnScrollListener(this);
		// Stops the divider from being drawn before footer views such as the load bar.
		setFooterDividersEnabled(false);
	}
	/**
	 * 初始化底部布局
	 */
	public void initBottomView () {
		if(footerView == null) {
			footerView = LayoutInflater.from(context).inflate(R.layout.listview_loadbar, null);
		}
		addFooterView(footerView);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
		if(i == SCROLL_STATE_IDLE) {
			if(!isPresenter) {
				// Once added, the footer counts in getCount, so in plain mode the footer row
				// becoming visible is what counts as reaching the bottom.
				if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
					pullUpListViewCallBack.scrollBottomState();
				}
			}else {
				// Order matters: bottom is tested before top, and only the middle case clears
				// isFirstIdle, so a middle rest after an edge report fires scrollStateIdle once
				// more.
				if (isLastRow) {
					pullUpListViewCallBack.scrollBottomState();
					isFirstIdle = true;
				} else if (isTop) {
					pullUpListViewCallBack.scrollTopState();
					isFirstIdle = true;
				} else {
					if (isFirstIdle) {
						pullUpListViewCallBack.scrollStateIdle();
						isFirstIdle = false;
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		isTop = false;
		isLastRow = false;

		//判断是否滚动到顶部
		if(visibleItemCount > 0){
			// Top means position 0 is first and its top edge is at or below the list's top, so a
			// partly scrolled first row is not treated as top.
			if(firstVisibleItem == 0 && absListView.getChildAt (0).getTop ()>=0){
				isTop = true;
			}
		}

		if((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount > 0)){
			//判断是否滚动到底部
			if (absListView.getHeight()  == absListView.getChildAt (absListView.getChildCount () - 1).getBottom()) {
				isLastRow = true;
			}

		}
	}

	public void setPullUpListViewCallBack (PullUpListViewCallBack pullUpListViewCallBack){
		this.pullUpListViewCallBack = pullUpListViewCallBack;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean isDispatchTouchEvent=true;
		if (scrollable) {// 如果scroll view可以滑动，将事件分发给父类处理
			isDispatchTouchEvent = super.dispatchTouchEvent(ev);
		} else {
			int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:// case1：手指按下，记录按下的位置。
					// 交给父类处理触摸时间
					mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
					isDispatchTouchEvent= super.dispatchTouchEvent(ev);
					break;

				case MotionEvent.ACTION_MOVE:// case2：手指滑动，不交给父类处理，直接返回true。
					break;// 跳出switch方法块。

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:// case3：抬起或取消事件。如果不在按下时的项目上，直接返回true；否则交给父类处理。
					// Example: pressed on item 3 and released on item 5, the pressed state is
					// cleared, true is returned and item 3 gets no click; released on item 3, the
					// list handles the event itself.
					if (pointToPosition((int) ev.getX(), (int) ev.getY())!= mPosition)
					{
						setPressed(false);// 设置pressed状态为false，这样listview中项目view的背景色不会显示。
						invalidate();
						return isDispatchTouchEvent;
					}else{
						// 交给父类处理触摸事件。
						isDispatchTouchEvent= super.dispatchTouchEvent(ev);
					}
					break;
				default:
					// 默认情况下，交给父类处理触摸事件。
					isDispatchTouchEvent= super.dispatchTouchEvent(ev);
					break;
			}
		}
		return isDispatchTouchEvent;
	}


 public interface PullUpListViewCallBack{
		void scrollTopState() ;
		void scrollStateIdle();
	 	void scrollBottomState() ;
	}
}
