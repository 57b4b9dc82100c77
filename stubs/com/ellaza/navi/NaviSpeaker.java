// Stand-in for the navigation engine's speech queue (com.ellaza.navi.NaviSpeaker): each text is spoken in turn on
// the engine's speech thread through the handler TTSManager keeps for the native engine (reached as JNI reaches
// it), which gives it to the app's TTS listener or else to the SDK's built-in player; stop ends what is spoken.
package com.ellaza.navi;

import com.ellaza.mapdal.TTSManager;
import com.ellaza.mapdal.TTSPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NaviSpeaker {
    private static final ExecutorService speechThread = Executors.newSingleThreadExecutor();

    public static void enqueue(final String text) {
        speechThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Field field = TTSManager.class.getDeclaredField("mInternalEventHandler");
                    field.setAccessible(true);
                    Object handler = field.get(null);
                    Method play = handler.getClass().getMethod("onPlayTTSText", String.class);
                    play.setAccessible(true);
                    play.invoke(handler, text);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static void stop() {
        TTSPlayer.forceStop();
    }
}
