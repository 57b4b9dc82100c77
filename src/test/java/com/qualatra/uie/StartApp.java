/*
 * Shared helpers start MapActivity under Robolectric and write rendered screens to PNG files, and
 * one smoke test uses them. start() runs the activity through its lifecycle and then moves the
 * paused main looper's clock so delayed start-up messages run. await() alternates real sleeps with
 * looper idles for work that finishes on other threads. saveScreen() draws a laid-out view tree
 * into a bitmap. Other test classes call these static helpers, so start() comes before await() or
 * saveScreen() on the same activity.
 */
package com.qualatra.uie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.qualatra.uie.map.ui.MapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host: Robolectric builds MapActivity through the manifest's UIEApplication, the main
 * looper runs the delayed init() (message 10) and the map-loaded message, and the phone screen is saved as
 * target/screens/phone.png. Run it with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts MapActivity as a phone would and lets its delayed start-up run. */
    public static MapActivity start() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Robolectric's paused main looper runs nothing posted with a delay until its clock moves,
        // so two seconds are advanced here.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return activity;
    }

    /** Runs the main looper until the condition holds (the engines answer from their own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds of wall time. A condition that already
        // holds returns without sleeping.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checking once more after the loop turns a timeout into an assertion failure instead of a
        // silent return.
        assertTrue(condition.call());
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File saveScreen(MapActivity activity, String name) throws IOException {
        return saveScreen(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's root view (the head unit's presenter too) into target/screens/NAME.png. */
    public static File saveScreen(View root, String name) throws IOException {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, so under Maven the files land in
        // target/screens. mkdirs does nothing when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startsAndShowsThePhoneScreen() throws IOException {
        MapActivity activity = start();
        assertNotNull(activity.mMapView);
        assertNotNull(activity.mRenderer);
        // A non-empty file shows that the PNG was written, not that the map drew anything.
        assertTrue(saveScreen(activity, "phone").length() > 0);
    }
}
