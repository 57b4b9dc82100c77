/*
 * A GridView that listens to its own scrolling, notes in onScroll whether it sits at the very top
 * or exactly at the bottom, and reports when scrolling comes to rest through a
 * PullUpListViewCallBack. isPresenter picks the mode: false reports only the bottom, true reports
 * top, bottom or a single middle idle. setScrollable(false) keeps taps working but drops move
 * events, so the grid cannot be dragged. The callback must be set before scrolling first comes to
 * rest, because it is called without a null check.
 */
package com.qualatra.uie.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

public class PullUpGridView extends GridView implements AbsListView.OnScrollListener {
    /**
     * Adapter position under the finger at ACTION_DOWN; pointToPosition gives INVALID_POSITION
     * when no item is there.
     */
    private int mPosition;//按下时的位置
    private boolean scrollable = true;//是否可以滑动
    private boolean isTop = false;
    private boolean isLastRow = false;
    private boolean isPresenter;
    private PullUpListViewCallBack pullUpListViewCallBack;
    private Context context;
    /**
     * Lets scrollStateIdle fire only once per stay away from the edges; it is set back to true
     * each time top or bottom is reported.
     */
    private boolean isFirstIdle= true;
    public PullUpGridView(Context context) {
        super(context);
        this.context=context;
        initListView();
    }

    public PullUpGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initListView();
    }

    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }
    public void isPresenter(boolean isPresenter){
        this.isPresenter = isPresenter;
    }

    private void initListView() {
        // The grid is its own scroll listener; AbsListView keeps a single OnScrollListener, so a
        // later setOnScrollListener call by a caller would replace this one.
        setOnScrollListener(this);
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        if(i == SCROLL_STATE_IDLE) {
            if(!isPresenter) {
                // In plain mode the last item only needs to be visible, even partly, for the
                // bottom to be reported, and the report repeats on every rest there.
                if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    pullUpListViewCallBack.scrollBottomState();
                }
            }else {
                // Bottom is checked first, so it wins when both flags are set.
                if (isLastRow) {
                    pullUpListViewCallBack.scrollBottomState();
                    isFirstIdle = true;
                } else if (isTop) {
                    pullUpListViewCallBack.scrollTopState();
                    isFirstIdle = true;
                } else {
                    // Example: a rest mid-grid calls scrollStateIdle; a second rest mid-grid calls
                    // nothing; reaching the top calls scrollTopState and rearms the flag, so the
                    // next mid-grid rest calls scrollStateIdle again.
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
        // Both flags are recomputed from scratch on every scroll callback, so they describe only
        // the latest position.
        isTop = false;
        isLastRow = false;

        //判断是否滚动到顶部
        if(visibleItemCount > 0){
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
                    // Releases over the same item, including the case where both down and up
                    // return INVALID_POSITION, go on to the grid so taps still click.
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
