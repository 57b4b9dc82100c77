/*
 * A list view on BaseListView that can stop drag scrolling via setScrollable(false) yet still lets
 * a row be tapped. The switch is read on every event, so turning it off partway through a gesture
 * drops the remaining moves of that gesture.
 */
package com.qualatra.uie.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qualatra.uie.map.view.preseter.BaseListView;

public class ScrollDisabledListView extends BaseListView{

    /**
     * Row under the finger at the last down while scrolling is off; it is -1 (INVALID_POSITION) if
     * the down landed on no row.
     */
    private int mPosition;
    private boolean scrollable = true;

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置是否可以滑动
     * @param scrollable 是否可以滑动
     */
    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean isDispatchTouchEvent=true;
        if (scrollable) {// 如果scroll view可以滑动，将事件分发给父类处理
            isDispatchTouchEvent = super.dispatchTouchEvent(ev);
        } else {
            // getActionMasked already strips the pointer index bits, so this yields plain action
            // codes such as ACTION_DOWN.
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
                    // Example: down on row 2 then up on row 2 reaches the base list and can click;
                    // an up on row 4 or on empty space only clears the pressed look.
                    if (pointToPosition((int) ev.getX(), (int) ev.getY())!= mPosition)
                    {
                        setPressed(false);// 设置pressed状态为false，这样listview中项目view的背景色不会显示。
                        invalidate();
                        return isDispatchTouchEvent;
                    }else{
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
}
