/*
 * Checks four list and grid views with scrolling switched off. A tap, made of a down and an up at
 * the same point 50 ms apart, must reach the view's touch listener with exactly one ACTION_UP.
 */
package com.qualatra.uie.search.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** A list that does not scroll hands a tap's release to the list once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListTapTest {

    private static int releases(AbsListView list) throws Exception {
        // Reflection is used because AbsListView has no setScrollable; each class passed in must
        // declare a public setScrollable(boolean), or getMethod throws NoSuchMethodException.
        list.getClass().getMethod("setScrollable", boolean.class).invoke(list, false);
        // A one-element array lets the lambda change the count.
        int[] ups = {0};
        list.setOnTouchListener((v, event) -> {
            ups[0] += event.getActionMasked() == MotionEvent.ACTION_UP ? 1 : 0;
            // Returning false leaves each event to the view's own handling; a count of 2 would
            // mean the release was dispatched twice.
            return false;
        });
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        return ups[0];
    }

    @Test
    public void releaseReachesEachListOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1, releases(new PullUpGridView(context)));
        assertEquals(1, releases(new PullUpListView(context)));
        assertEquals(1, releases(new ScrollDisabledExpandableListView(context)));
        assertEquals(1, releases(new ScrollDisabledListView(context)));
    }
}
