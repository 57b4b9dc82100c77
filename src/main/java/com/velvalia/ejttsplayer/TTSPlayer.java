/*
 * Holds one TTSPlayer2 for its whole life. init hands it the library names before play needs them.
 * Parameters and listeners are passed straight on and not stored here.
 */
package com.velvalia.ejttsplayer;

import android.content.Context;

/**
 * Public face of the player for the app: the work is done by a TTSPlayer2 over an AudioTrackPlayer,
 * whose API is package-private; this class passes the calls on to it.
 */
public class TTSPlayer
{
  private final TTSPlayer2 player = new TTSPlayer2(new AudioTrackPlayer());

  /** Output goes to the speaker; the context lets play stop a Bluetooth SCO link left on. */
  public TTSPlayer(Context context) {
    this.player.setPlayerRouteFlag(context, TTSPlayer2.PLAYER_FLAG_SPEAKER);
  }

  /**
   * The library paths are checked when play opens the engine session, so this always returns the
   * success code; a missing main library is reported then through the error listener.
   */
  public int init(String cnLibName, String enLibName, String dmLibName) {
    this.player.setLibNames(cnLibName, enLibName, dmLibName);
    // Only the main library name goes to init; setLibNames stores all three first.
    this.player.init(cnLibName);
    return TtsSessions.noError();
  }

  public void setParam(int param, long value) {
    // Values are passed on unchecked as putParam.
    this.player.putParam(param, value);
  }

  public void play(int streamType, String text) {
    // The last two arguments are always null and 0, so callers of this class can never supply
    // them.
    this.player.play(streamType, text, null, 0L);
  }

  public void setProgressListener(TTSPlayerProgressListener listener) {
    this.player.setProgressListener(listener);
  }

  public void setCompleteListener(TTSPlayerCompleteListener listener) {
    this.player.setCompleteListener(listener);
  }

  public void setErrorListener(TTSPlayerErrorListener listener) {
    this.player.setErrorListener(listener);
  }
}
