/*
 * Checks that a Bluetooth connection-state broadcast for a hands-free device, sent while a song
 * plays, reaches the receiver the activity registers and pauses playback. The playing state is
 * built by hand: the connected flag, one song in the play list, isPlaying set, and a PlayPCM whose
 * private audio track is a real AudioTrack that has already started. The test then sends the
 * broadcast and drains the main looper. Finally it checks both the activity's flag and the track's
 * own play state.
 */
package com.qualatra.uie.map.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.qualatra.uie.StartApp;
import com.qualatra.uie.map.ui.MapActivity;
import com.tencent.qplayauto.device.PlayPCM;
import com.tencent.qplayauto.device.SongItem;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastReceiverTest {

    @Test
    public void aHeadsetDisconnectingWhilePlayingPausesThroughTheRegisteredReceiver() {
        MapActivity activity = StartApp.start();
        // music connected and a song playing, as QPlayController leaves it
        activity.isMusicConnected = true;
        // One song goes into musicPlayData so that a play list exists when the pause is handled.
        HashMap<String, String> song = new HashMap<>();
        song.put("id", "1");
        song.put("name", "Song");
        song.put("artist", "Artist");
        song.put("album", "Album");
        song.put("type", "2");
        activity.musicPlayData.add(new SongItem(song));
        activity.isPlaying = true;
        activity.Player = new PlayPCM(new Handler(Looper.getMainLooper()));
        // The track is started here, so a paused state afterwards can only come from the
        // receiver's pause and not from a track that never played.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        track.play();
        // mAudioTrack is private to PlayPCM, so reflection puts the started track where
        // GetPlayState reads it.
        ReflectionHelpers.setField(activity.Player, "mAudioTrack", track);
        try {
            BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
            // 1032: audio/video, hands-free
            shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ClassParameter.from(int.class, 1032)));
            // State 0 is BluetoothAdapter.STATE_DISCONNECTED and the previous state 2 is
            // STATE_CONNECTED, so the broadcast reports a drop from connected to disconnected.
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 2)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
            // The broadcast is delivered through the main looper. Without idling it, the receiver
            // would not have run before the assertions.
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(activity.isPlaying);
            assertEquals(AudioTrack.PLAYSTATE_PAUSED, activity.Player.GetPlayState());
        } finally {
            // ExitPlay sits in finally, so it runs even when an assertion fails.
            activity.Player.ExitPlay();
        }
    }
}
