/*
 * Tests two behaviours of PlayPCM. In the first, PlayPCM's static PlayQueue is swapped for a list
 * that reports one entry the first time it is found empty. This is the empty-under-the-worker case
 * from the test's own comment: the player must keep going and still play song 1001 to its end. Its
 * UI messages are recorded as "what/arg1/arg2" strings, and the bytes written to the AudioTrack
 * are counted. The second test checks on which looper a CommandThread handles requests.
 */
package com.tencent.qplayauto.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayPCMTest {
    private PlayPCM player;

    @After
    public void tearDown() {
        // PlayQueue is static, so it is replaced with a plain queue after each test, and the next
        // test does not inherit the size trick.
        player.ExitPlay();
        PlayPCM.PlayQueue = new ConcurrentLinkedQueue<String>();
    }

    /** The queue is emptied (by ExitPlay or another Play caller) between the worker's size check and its copy. */
    @Test
    public void workerSurvivesAQueueEmptiedUnderItAndPlaysTheNextSong() throws Exception {
        // size() reports 1 the first time the list is found empty, then the true size; one check
        // therefore sees an entry that the following read cannot get.
        PlayPCM.PlayQueue = new LinkedList<String>() {
            boolean emptied;

            @Override
            public int size() {
                if (!emptied && super.size() == 0) {
                    emptied = true;
                    return 1;
                }
                return super.size();
            }
        };
        final int[] written = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
        HandlerThread ui = new HandlerThread("ui");
        ui.start();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
        player = new PlayPCM(new Handler(ui.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is recorded as "what/arg1/arg2" so a single string comparison can
                // check all three fields.
                messages.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2);
            }
        });
        Thread.sleep(300);

        player.Play("1001");

        // The first message must arrive within 5 seconds and be exactly "13/3/0".
        assertEquals("13/3/0", messages.poll(5, TimeUnit.SECONDS));
        String end = null;
        // Messages are read until one starting with "11/" appears; a 10 s gap stops the loop with
        // end still null.
        for (String m = messages.poll(10, TimeUnit.SECONDS); m != null && end == null; m = messages.poll(10, TimeUnit.SECONDS)) {
            if (m.startsWith("11/")) {
                end = m;
            }
        }
        assertNotNull(end);
        // The byte total is 2 s × 22050 frames × 4 bytes = 176400, less 2 × 4096 skipped = 168208.
        assertEquals("11/1/0", end);
        // The whole song (2 s of 22050 Hz 16-bit stereo) but the first two buffers, which PlayPCM skips.
        assertEquals(2 * 22050 * 4 - 2 * 4096, written[0]);
        ui.quit();
    }

    /** A CommandThread made on the main thread handles its requests on its own looper. */
    @Test
    public void commandThreadHandlesRequestsOnItsOwnLooper() {
        player = new PlayPCM(new Handler(Looper.getMainLooper()));
        // CommandThread is an inner class, so it is made through the player instance.
        PlayPCM.CommandThread commands = player.new CommandThread();
        commands.start();
        Looper looper = commands.GetHandler().getLooper();
        // The looper's thread is the CommandThread itself, not the main thread on which it was
        // made.
        assertSame(commands, looper.getThread());
        // Quitting the looper lets the command thread's loop end.
        looper.quit();
    }
}
