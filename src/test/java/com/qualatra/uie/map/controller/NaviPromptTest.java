package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** A navigation prompt on the phone: NaviController, TTSController's player, the engine, an AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class NaviPromptTest {

    @Test
    public void navigationPromptIsSpokenIntoAnAudioTrackAndCompletes() throws Exception {
        MapActivity activity = StartApp.start();
        // The voice library where TTSController tells its player to find it (speaker id 0).
        String name = activity.getResources().getStringArray(R.array.Speaker_CNLib_Values)[0];
        File lib = new File("/data/data/" + activity.getPackageName() + "/lib/lib" + name + ".so");
        List<File> made = new ArrayList<>();
        for (File dir = lib.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            made.add(dir);
        }
        lib.getParentFile().mkdirs();
        try {
            try (FileOutputStream out = new FileOutputStream(lib)) {
                out.write(1);
            }
            AtomicInteger written = new AtomicInteger();
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));

            // As the navigation engine hands a prompt to its TTS listener.
            activity.naviController.onPlayTTSText("前方路口右转");
            assertTrue(activity.naviController.isplayText);

            // The completion listener (TTSController.onUnAudioDuckingSuccess) clears isplayText.
            long end = System.currentTimeMillis() + 10000;
            while (activity.naviController.isplayText && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertFalse(activity.naviController.isplayText);
            // 16 lead bytes, then 6 characters of 60 ms at 16 kHz, 16 bits.
            assertEquals(16 + 6 * 960 * 2, written.get());
        } finally {
            lib.delete();
            for (File dir : made) {
                dir.delete();
            }
        }
    }
}
