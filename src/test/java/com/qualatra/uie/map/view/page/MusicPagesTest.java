/*
 * Drives the music pages of MapActivity on the phone screen against a music app that exists only
 * in the package manager's shadow. connect() starts the app, confirms the connect dialog and
 * pushes the app into the background, so the connection report arrives as it would after switching
 * to the music app. Playback is observed through an AudioTrack listener that adds up the PCM bytes
 * written into the shared counter. awaitPlaying then waits until the wanted song id is current and
 * some bytes have arrived. Each test resets the counter before a tap so that the bytes come from
 * the newly chosen song.
 */
package com.qualatra.uie.map.view.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatra.uie.R;
import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicPagesTest {
    /**
     * Total of the PCM bytes written to any AudioTrack since the last reset to 0; a one-element
     * array so the listener lambda in connect() can change it.
     */
    private final int[] written = new int[1];

    /** Music: connect through the dialog, the rank classify and list pages, a search, and play. */
    @Test
    public void connectsListsSearchesAndPlaysOnThePhoneScreen() throws Exception {
        MapActivity activity = connect();
        assertTrue(activity.isMusicConnected);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_main_ll).getVisibility());
        AdapterView<?> classify = activity.findViewById(R.id.music_main_music_classify_gv);
        // Two rank lists are expected, the first of them named 新歌榜.
        assertEquals(2, classify.getCount());
        assertEquals("新歌榜", activity.classifyListData.get(0).Name);

        screen(activity, "music-classify");
        // Tapping the first rank list plays its first song, 1001; the counter is still 0 from the
        // start, so no reset is needed here.
        classify.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        awaitPlaying(activity, "1001");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_player_ll).getVisibility());
        assertEquals("海边的风", text(activity, R.id.music_play_music_name_tv));

        activity.findViewById(R.id.music_return_list_iv).performClick();
        AdapterView<?> list = activity.findViewById(R.id.music_main_music_list_lv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_main_music_list_ll).getVisibility());
        assertEquals("新歌榜", text(activity, R.id.music_main_return_classify_tv));
        // Going back from the player shows the list page of the rank list just played, titled 新歌榜,
        // with 2 songs.
        assertEquals(2, list.getCount());
        screen(activity, "music-list");
        // Reset so that bytes already written for song 1001 cannot satisfy the wait for 1002.
        written[0] = 0;
        list.performItemClick(null, 1, 1);
        awaitPlaying(activity, "1002");
        assertEquals("夜路", text(activity, R.id.music_play_music_name_tv));

        activity.findViewById(R.id.music_play_return_main_iv).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.music_player_ll).getVisibility());
        activity.findViewById(R.id.music_main_search_tv).performClick();
        // The search tap switches the page state to 20.
        assertEquals(20, activity.pageStauts);
        ((EditText) activity.findViewById(R.id.music_search_main_keyword_et)).setText("morning");
        activity.findViewById(R.id.music_search_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> results = activity.findViewById(R.id.music_search_result_lv);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The search result's name is checked in the adapter's data, since the rows themselves are
        // never inspected.
        assertEquals("Morning Road", activity.musicSearchView.musicSearchResultAdapter.getSearchListData().get(0).Name);
        screen(activity, "music-search");

        written[0] = 0;
        results.performItemClick(null, 0, 0);
        awaitPlaying(activity, "1003");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Road", text(activity, R.id.music_play_music_name_tv));
        // While a song plays, the play button shows the pause drawable; the second test checks the
        // reverse after a pause.
        assertEquals(R.drawable.btn_pause, shadowOf(((ImageView) activity.findViewById(
                R.id.music_play_play_iv)).getDrawable()).getCreatedFromResId());
        screen(activity, "music-player");
        // Every test here ends by calling Distroy on the qPlay controller.
        activity.qPlayController.Distroy();
    }

    /** The tapped song plays under its own title until it is paused, and next plays the next one. */
    @Test
    public void aTappedSongPlaysUnderItsTitleUntilPausedAndNextPlaysTheNextOne() throws Exception {
        MapActivity activity = connect();
        ((AdapterView<?>) activity.findViewById(R.id.music_main_music_classify_gv)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        awaitPlaying(activity, "1003"); // 热歌榜: 1003 Morning Road, 1001 海边的风 (2 s each)
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.music_return_list_iv).performClick();
        written[0] = 0;
        ((AdapterView<?>) activity.findViewById(R.id.music_main_music_list_lv)).performItemClick(null, 1, 1);
        awaitPlaying(activity, "1001");
        Thread.sleep(1200); // listening to the song for a while
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.2 s of a 2 s song, song 1001 is still current, so the player has not moved on by
        // itself.
        assertEquals("1001", activity.Player.getCurrentPlaySongId());
        assertEquals("海边的风", text(activity, R.id.music_play_music_name_tv));

        // A tap on the play button while playing pauses the song.
        activity.findViewById(R.id.music_play_play_iv).performClick();
        Thread.sleep(600); // PlayPCM looks at a paused track every 500 ms
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon_play_big, shadowOf(((ImageView) activity.findViewById(
                R.id.music_play_play_iv)).getDrawable()).getCreatedFromResId());

        written[0] = 0;
        // 1001 is the last of the two songs in 热歌榜, so next goes back to 1003, the first.
        activity.findViewById(R.id.music_play_next_iv).performClick();
        awaitPlaying(activity, "1003");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Road", text(activity, R.id.music_play_music_name_tv));
        activity.qPlayController.Distroy();
    }

    /** A search result that is no song (a folder) leaves no loading dialog over the search page. */
    @Test
    public void aTappedSearchResultThatIsNoSongLeavesNoLoadingDialog() throws Exception {
        MapActivity activity = connect();
        activity.findViewById(R.id.music_main_search_tv).performClick();
        ((EditText) activity.findViewById(R.id.music_search_main_keyword_et)).setText("morning");
        activity.findViewById(R.id.music_search_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first result's Type is set to 2 before the tap, making it an entry that is not a
        // song.
        activity.musicSearchView.musicSearchResultAdapter.getSearchListData().get(0).Type = 2;
        ((AdapterView<?>) activity.findViewById(R.id.music_search_result_lv)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog has to be down after the tap, even though no song starts.
        assertFalse(activity.mDialog.isShowing());
        activity.qPlayController.Distroy();
    }

    /** Starts the app and connects to the music app through the phone's dialog. */
    private MapActivity connect() {
        MapActivity activity = StartApp.start();
        installMusicApp(activity);
        // Every chunk written to any AudioTrack adds its length to the shared counter that
        // awaitPlaying reads.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);

        // The music button on the phone's toolbar puts up the connect dialog, and its confirm
        // launches the music app.
        activity.findViewById(R.id.tools_music_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.music_connect_dialog_confirm).performClick();
        // The confirm has to start an activity in the music app's package.
        assertEquals("com.tencent.qqmusic", shadowOf(activity).getNextStartedActivity().getPackage());
        // The music app comes to the front, so this app is in the background when the connection is reported.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        // IMPORTANCE_CACHED makes the app's only listed process a background one, as it would be
        // once the music app is in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Idling the main looper processes the connection report, so isMusicConnected and the
        // music page are set on return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Public and static so MapConnectionHeadUnitTest can install the same app, including again
     * after it removes the package.
     */
    public static void installMusicApp(MapActivity activity) {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.tencent.qqmusic";
        // The PackageInfo alone only makes the package known; the launcher entry below also lets a
        // MAIN/LAUNCHER query for the package find an activity.
        shadowOf(activity.getPackageManager()).installPackage(app);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.packageName;
        launcher.activityInfo.name = app.packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), launcher);
    }

    /** Waits until PlayPCM plays the song and its PCM reaches the AudioTrack. */
    private void awaitPlaying(MapActivity activity, String songId) throws InterruptedException {
        // Waits at most 10 seconds, in 50 ms sleeps, for both conditions together: the wanted song
        // is current and at least one byte has been written. The asserts after the loop report
        // which of them still failed on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!(written[0] > 0 && songId.equals(activity.Player.getCurrentPlaySongId()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(songId, activity.Player.getCurrentPlaySongId());
        assertTrue(written[0] > 0);
    }

    private static void screen(MapActivity activity, String name) throws java.io.IOException {
        // Idling first draws pending layout and posted messages into the saved screen.
        shadowOf(Looper.getMainLooper()).idle();
        StartApp.saveScreen(activity, name);
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
