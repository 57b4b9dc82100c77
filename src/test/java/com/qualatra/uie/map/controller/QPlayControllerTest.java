/*
 * Drives QPlayController end to end on a started activity: it connects, reads a ranking list,
 * searches, then plays the song it found. Replies reach the activity's lists through the main
 * looper, so every request is followed by idling the looper before the lists are checked. Playback
 * is proven in two ways. Bytes must reach an AudioTrack, and the play button must switch to the
 * pause drawable once PlayPCM reports that it is playing.
 */
package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QPlayControllerTest {

    /** Connect, list, search and play one song through PlayPCM; its play state reaches MusicMainView. */
    @Test
    public void connectsListsSearchesAndPlaysASong() throws Exception {
        MapActivity activity = StartApp.start();
        activity.qPlayController.init();
        // Idling runs the callbacks that init posts; isMusicConnected is checked only after them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isMusicConnected);

        activity.pageStauts = 17; // a music page, where list and search replies are applied
        activity.classifyListData.clear();
        // The ranking list is expected to hold exactly two entries, the first named "新歌榜".
        activity.qPlayController.readSongList("RANK", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新歌榜", activity.classifyListData.get(0).Name);
        assertEquals(2, activity.classifyListData.size());

        activity.qPlayController.searchSong("夜路", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.searchListData.size());
        assertEquals("1002", activity.searchListData.get(0).ID);

        final int[] written = new int[1];
        // Every byte written to any AudioTrack is added into a one-slot array, because the lambda
        // cannot assign a local variable.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
        activity.qPlayController.PlaySong(1, activity.searchListData.get(0));
        ImageView playPause = ReflectionHelpers.getField(activity.musicMainView, "musicPlayPauseIv");
        activity.musicMainView.playStateChange(false); // so that only PlayPCM's report can set it again
        long end = System.currentTimeMillis() + 10000;
        // The wait sleeps on the wall clock and does not idle the looper, so the bytes come from
        // outside the main looper. After ten seconds the loop gives up and the assertion below
        // fails instead of hanging.
        while (written[0] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(written[0] > 0);
        // This idle delivers PlayPCM's posted state report to MusicMainView before the drawable is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // PlayPCM's play state (message 13, PLAYSTATE_PLAYING) reaches MusicMainView.playStateChange(true).
        assertEquals(R.drawable.btn_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals("夜路", ((TextView) activity.findViewById(R.id.music_play_music_name_tv)).getText().toString());
        activity.qPlayController.Distroy();
    }
}
