package com.qualatra.uie.map.view.preseter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseScrollViewTest {

    private final StringBuilder events = new StringBuilder();

    /** Like BaseListView: top and bottom each time, a stop in between only once until an end. */
    @Test
    public void reportsTopBottomAndTheFirstStopInBetween() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseScrollView scrollView = new BaseScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(1000);
        scrollView.addView(content);
        activity.setContentView(scrollView, new FrameLayout.LayoutParams(100, 200));
        ShadowLooper.idleMainLooper();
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

        scrollTo(scrollView, 300);
        scrollTo(scrollView, 400);
        assertFalse(scrollView.isTop());
        scrollTo(scrollView, 800);
        scrollTo(scrollView, 500);
        scrollTo(scrollView, 0);
        assertEquals("idle bottom idle top ", events.toString());
    }

    private static void scrollTo(BaseScrollView scrollView, int y) {
        scrollView.scrollTo(0, y);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
