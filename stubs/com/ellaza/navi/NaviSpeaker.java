// Stand-in for the navigation engine's speech output (com.ellaza.navi.NaviSpeaker): it hands text to the
// SDK's TTS player; stop ends what is being spoken.
package com.ellaza.navi;

import com.ellaza.mapdal.TTSPlayer;

public class NaviSpeaker {
    public static void enqueue(String text) {
        TTSPlayer.playTTSText(text);
    }

    public static void stop() {
        TTSPlayer.forceStop();
    }
}
