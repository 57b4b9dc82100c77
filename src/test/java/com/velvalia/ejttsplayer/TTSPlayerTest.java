/*
 * Exercises TTSPlayer through init, its listeners and play. One test gives it a small library file
 * and expects audio bytes, progress ranges and completion. The other gives a path that does not
 * exist and expects the error listener to be called. Completion and errors arrive off the test
 * thread, so latches with timeouts carry them back.
 */
package com.velvalia.ejttsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TTSPlayerTest {

    @Test
    public void playSpeaksTheTextIntoAnAudioTrackAndCompletes() throws Exception {
        // A three-byte file at this path is enough for init to return 0 below; deleteOnExit
        // removes it when the JVM ends.
        File lib = File.createTempFile("libcn", ".so");
        lib.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(lib)) {
            out.write(new byte[] {1, 2, 3});
        }
        AtomicInteger written = new AtomicInteger();
        // Adds up every byte the player writes to an AudioTrack; AtomicInteger is used because the
        // writes come from another thread.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        List<String> progress = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);

        TTSPlayer player = new TTSPlayer(RuntimeEnvironment.getApplication());
        assertEquals(0, player.init(lib.getPath(), null, null));
        player.setProgressListener((begin, end) -> progress.add(begin + "-" + end));
        player.setCompleteListener(done::countDown);
        // The text is 10 characters long, and the first piece ends at 7, just after the comma. 60
        // ms at 16 kHz is 960 samples, or 1920 bytes at 16 bits, so the expected total is 16 + 10
        // * 1920 = 19216.
        player.play(AudioManager.STREAM_MUSIC, "前方路口右转，请注意");

        // Fails if completion is not reported within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Character ranges of the two pieces the engine spoke, in order.
        assertEquals("[0-7, 7-10]", progress.toString());
        // 16 lead bytes, then 10 characters of 60 ms at 16 kHz, 16 bits (the default wav format).
        assertEquals(16 + 10 * 960 * 2, written.get());
    }

    @Test
    public void missingMainLibraryIsReportedAsError() throws Exception {
        CountDownLatch error = new CountDownLatch(1);
        AtomicInteger code = new AtomicInteger();
        TTSPlayer player = new TTSPlayer(RuntimeEnvironment.getApplication());
        // The init result is not checked here; the missing library shows up during play, as code 5
        // on the listener set after init.
        player.init("/nonexistent/libcn.so", null, null);
        player.setErrorListener(c -> {
            code.set(c);
            error.countDown();
        });
        player.play(AudioManager.STREAM_MUSIC, "你好");

        assertTrue(error.await(1, TimeUnit.SECONDS));
        assertEquals(5, code.get());
    }
}
