/*
 * An expandable list, built on BaseExpandListView, whose dragging can be switched off with
 * setScrollable while taps on rows keep working. When dragging is off, dispatchTouchEvent passes
 * down events on, swallows every move, and passes up or cancel on only if the finger is still over
 * the row it went down on.
 */
package com.qualatra.uie.search.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qualatra.uie.map.view.preseter.BaseExpandListView;

public class ScrollDisabledExpandableListView extends BaseExpandListView {

    /**
     * Flat position from pointToPosition at the last ACTION_DOWN; it is only read while scrolling
     * is off.
     */
    private int mPosition;
    private boolean scrollable = true;



    public ScrollDisabledExpandableListView(Context context) {
        super(context);
    }

    public ScrollDisabledExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument constructor is marked for API 21, the level that added the defStyleRes
     * form of view constructors.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollDisabledExpandableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean isDispatchTouchEvent=true;
        if (scrollable) {// 如果scroll view可以滑动，将事件分发给父类处理
            isDispatchTouchEvent = super.dispatchTouchEvent(event);
        } else {
            int action = event.getActionMasked() & MotionEvent.ACTION_MASK;
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:// case1：手指按下，记录按下的位置。
                    // 交给父类处理触摸时间
                    mPosition = pointToPosition((int) event.getX(), (int) event.getY());
                    isDispatchTouchEvent= super.dispatchTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:// case2：手指滑动，不交给父类处理，直接返回true。
                    break;// 跳出switch方法块。

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:// case3：抬起或取消事件。如果不在按下时的项目上，直接返回true；否则交给父类处理。
                    // Group and child rows share one flat position space here, so moving from a
                    // group header onto its first child counts as leaving the row.
                    if (pointToPosition((int) event.getX(), (int) event.getY())!= mPosition)
                    {
                        setPressed(false);// 设置pressed状态为false，这样listview中项目view的背景色不会显示。
                        invalidate();
                        return isDispatchTouchEvent;
                    }else{
                        // 交给父类处理触摸事件。
                        isDispatchTouchEvent= super.dispatchTouchEvent(event);
                    }
                    break;
                // Other actions, such as downs and ups of extra pointers, reach the base view
                // unchanged.
                default:
                    // 默认情况下，交给父类处理触摸事件。
                    isDispatchTouchEvent= super.dispatchTouchEvent(event);
                    break;
            }
        }
        // With scrolling on, the result is whatever the base view returns.
        return isDispatchTouchEvent;
    }
}
