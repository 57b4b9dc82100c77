// Stand-in for the map SDK's built-in TTS player (com.ellaza.mapdal.TTSPlayer) behind TTSManager. There is
// no speech engine here: it keeps the volume, focus settings and the text handed to it, and uses the
// AudioManager given to init for the stream volume and audio focus.
package com.ellaza.mapdal;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class TTSPlayer {
    private static AudioManager audioManager;
    private static int streamType = AudioManager.STREAM_MUSIC;
    private static int focusLossStrategy;
    private static boolean requestAudioFocus = true;
    private static int durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    private static final float[] playerVolume = {1f, 1f};
    private static boolean paused;
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    private static final List<String> texts = new ArrayList<String>();

    public static void init(AudioManager manager, int type) {
        audioManager = manager;
        streamType = type;
    }

    public static void cleanup() {
        abandonAllAudioFocus();
        texts.clear();
        audioManager = null;
    }

    public static void setStreamVolume(int volume) {
        if (audioManager != null) {
            audioManager.setStreamVolume(streamType, volume, 0);
        }
    }

    public static int getStreamVolume() {
        return audioManager != null ? audioManager.getStreamVolume(streamType) : 0;
    }

    public static void setPlayerVolume(float leftVolume, float rightVolume) {
        playerVolume[0] = leftVolume;
        playerVolume[1] = rightVolume;
    }

    public static void getPlayerVolume(float[] volumes) {
        volumes[0] = playerVolume[0];
        volumes[1] = playerVolume[1];
    }

    public static void setFocusLossStrategy(int type) {
        focusLossStrategy = type;
    }

    public static void enableRequestAudioFocus(boolean enable) {
        requestAudioFocus = enable;
    }

    public static void setDurationHint(int hint) {
        durationHint = hint;
    }

    public static void abandonAllAudioFocus() {
        if (audioManager != null && focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    public static void setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener) {
        focusListener = listener;
    }

    public static boolean isMediaPlaying() {
        return false;
    }

    public static boolean isTTSPlayingCompeleted() {
        return true;
    }

    public static void pausePlay() {
        paused = true;
    }

    public static void resumePlay() {
        paused = false;
    }

    /** Takes audio focus as set and keeps the text; with no speech engine nothing sounds. */
    public static void playTTSText(String text) {
        if (requestAudioFocus && audioManager != null && focusListener != null) {
            audioManager.requestAudioFocus(focusListener, streamType, durationHint);
        }
        if (!paused) {
            texts.add(text);
        }
    }

    public static void appendContentToTTSText(String text) {
        texts.add(text);
    }

    public static void playSound(String sound) {
    }

    public static int playSoundInBackground(String sound) {
        return 0;
    }

    public static void forceStop() {
        texts.clear();
    }

    public static void notifyAudioThread(boolean isOver) {
    }
}
