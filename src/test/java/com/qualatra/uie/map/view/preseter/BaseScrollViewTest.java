/*
 * Tests the scroll callbacks of BaseScrollView and BaseListView in a plain Robolectric activity.
 * Each test lays out a scrolling view and attaches a callback that appends "top ", "bottom " or
 * "idle " to the shared events buffer. It then drives scrolls and compares the whole buffer with
 * the expected sequence.
 */
package com.qualatra.uie.map.view.preseter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseScrollViewTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer.
     */
    private final StringBuilder events = new StringBuilder();

    /** Like BaseListView: top and bottom each time, a stop in between only once until an end. */
    @Test
    public void reportsTopBottomAndTheFirstStopInBetween() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseScrollView scrollView = new BaseScrollView(activity);
        View content = new View(activity);
        // 1000 pixels of content inside a 200-pixel-high view gives a maximum scroll of 800, the
        // bottom reached below.
        content.setMinimumHeight(1000);
        scrollView.addView(content);
        activity.setContentView(scrollView, new FrameLayout.LayoutParams(100, 200));
        ShadowLooper.idleMainLooper();
        // The callback is attached only after the first layout, so events come only from the
        // scrolls that follow.
        scrollView.setOnScrollCallBack(new BaseScrollView.OnScrollCallBack() {
            @Override
            public void onScrollTop() {
                events.append("top ");
            }

            @Override
            public void onScrollBottom() {
                events.append("bottom ");
            }

            @Override
            public void onScrollIdle() {
                events.append("idle ");
            }
        });

        // Trace: 300 reports idle; 400 reports nothing, as a stop in between is reported only
        // once; 800 reports bottom; 500 reports idle again, since an end was reached; 0 reports
        // top.
        scrollTo(scrollView, 300);
        scrollTo(scrollView, 400);
        assertFalse(scrollView.isTop());
        scrollTo(scrollView, 800);
        scrollTo(scrollView, 500);
        scrollTo(scrollView, 0);
        assertEquals("idle bottom idle top ", events.toString());
    }

    /** A list below another view, as on the head unit's pages, reports its bottom when a scroll there ends. */
    @Test
    public void listBelowAnotherViewReportsItsBottom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        // The 50-pixel view above shifts the list down the page; the test checks that this offset
        // still lets the bottom be reported.
        page.addView(new View(activity), new LinearLayout.LayoutParams(100, 50));
        BaseListView list = new BaseListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, java.util.Collections.nCopies(30, "row")));
        page.addView(list, new LinearLayout.LayoutParams(100, 200));
        activity.setContentView(page);
        ShadowLooper.idleMainLooper();
        list.setOnScrollCallBack(new BaseListView.OnScrollCallBack() {
            @Override
            public void onScrollTop() {
                events.append("top ");
            }

            @Override
            public void onScrollBottom() {
                events.append("bottom ");
            }

            @Override
            public void onScrollIdle() {
                events.append("idle ");
            }
        });

        // Selecting the last of the 30 rows brings the list to its end. The idle state is then
        // passed straight to onScrollStateChanged as the end of a scroll, and bottom must be the
        // only event.
        list.setSelection(29);
        ShadowLooper.idleMainLooper();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("bottom ", events.toString());
    }

    private static void scrollTo(BaseScrollView scrollView, int y) {
        scrollView.scrollTo(0, y);
        // Advances the main looper's clock by 200 ms, so anything the view posted with a delay of
        // up to that runs before the next scroll.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
