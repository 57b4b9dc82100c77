/*
 * Drives text-to-speech playback through states 0 (not initialized), 1 (idle), 2 (playing) and 3
 * (paused). play opens a session with a fresh SynthTask and RingBuffer, sets up the PlayerThread
 * given at construction from the session's audio format and starts a PlayThread running both;
 * stopPlayback and release tear this down. play, pause, resume, stopPlayback and release throw
 * IllegalStateException in state 0, so init must come first.
 */
package com.velvalia.ejttsplayer;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;

class TTSPlayer2
{
  public static final int PLAYER_FLAG_SPEAKER = 0;
  public static final int PLAYER_FLAG_BLUETOOTH_HEADSET = 1;
  /**
   * Shared by all players: init adds one and release removes one, so the first init calls
   * TtsSessions.noError and the release that takes it from 1 to 0 calls getSuccessCode.
   */
  private static int instanceCount = 0;

  private final String tag = getClass()
				    .getSimpleName();
  private Context context = null;
  private int routeFlag = PLAYER_FLAG_SPEAKER;
  /**
   * Passed by reference to sessionStart on each play; entries added with putParam stay for every
   * later play, a repeated key replacing the old value.
   */
  private HashMap<Integer, Long> params = new HashMap();

  private LibNames libNames = new LibNames();
  private String text;
  private RingBuffer synthBuffer = null;
  private SynthTask synthTask = null;
  private PlayerThread playTask = null;

  private PlayThread playThread = null;
  private int sampleRate;
  private int bitsPerSample;
  private int state;
  private EventDispatcher dispatcher = new EventDispatcher(this);

  /**
   * Package-private so EventDispatcher reads them directly; a null listener means its event is
   * dropped.
   */
  TTSPlayerCompleteListener completeListener;
  TTSPlayerProgressListener progressListener;
  TTSPlayerErrorListener errorListener;

  /**
   * Any flag other than the two constants throws before anything changes; the context kept here
   * lets play reach AudioManager, and without one play skips all Bluetooth routing.
   */
  public void setPlayerRouteFlag(Context context,
				 int flag)
    {
      if ((flag != PLAYER_FLAG_BLUETOOTH_HEADSET) && (flag != PLAYER_FLAG_SPEAKER)) {
        throw new IllegalArgumentException(
					   "error route flag:" + flag);
      }
      this.context = context;
      this.playTask.setMode(flag);
      this.routeFlag = flag;

      String tag = this.tag;
      String message = "set player flag: " + flag;
    }

  protected TTSPlayer2(PlayerThread task) {
    this.playTask = task;
    this.params.clear();

    this.state = 0; }

  protected final int getState() {
    return this.state;
  }

  /**
   * Sets state 1 without checking the current state, so a second init counts this player twice in
   * instanceCount.
   */
  protected final void init(String path)
  {
	this.text = null;

    if (this.instanceCount == 0) {
      TtsSessions.noError();
    }

    this.state = 1;
    this.instanceCount += 1;
  }

  protected final void setCompleteListener(TTSPlayerCompleteListener listener) {
    this.completeListener = listener;
  }

  protected final void setProgressListener(TTSPlayerProgressListener listener) {
    this.progressListener = listener;
  }

  protected final void setErrorListener(TTSPlayerErrorListener listener) {
    this.errorListener = listener;
  }

  protected final void setLibNames(String cnLibName, String enLibName, String dmLibName)
    {
      this.libNames.setCnLibName(cnLibName);
      this.libNames.setEnLibName(enLibName);
      this.libNames.setDmLibName(dmLibName);
    }

  protected final LibNames getLibNames() {
    return this.libNames;
  }

  protected final String getCurrentText() {
    return null;
  }

  protected final int putParam(int param, long value) {
    this.params.put(new Integer(param), new Long(value));
    return 0;
  }

  protected final HashMap<Integer, Long> getParams() {
    return this.params;
  }

  protected final void setSampleRate(int rate) {
    this.sampleRate = rate;
  }

  protected final void setBitsPerSample(int format) {
    this.bitsPerSample = format;
  }

  /**
   * Stops active playback first and returns to state 0, dropping the synth task and buffer while
   * the PlayerThread stays for a later init and play.
   */
  protected final void release(long fHandle) {
    if (this.state == 0) {
      throw new IllegalStateException("player not init!");
    }

    if (isActive()) {
      stopPlayback();
    }

    if (this.instanceCount == 1) {
      TtsSessions.getSuccessCode();
    }

    this.state = 0;
    this.instanceCount -= 1;

    this.synthTask = null;
    this.synthBuffer = null;
  }

  /**
   * From state 3 this only resumes; otherwise it replaces any active playback with a new one for
   * text, ending in state 2 on success or back in state 1 if the session cannot start.
   */
  protected final void play(int streamType, String text, String taskType, long fHandle)
  {
    String errorMessage = this.tag;

    if (this.state == 0) {
      throw new IllegalStateException("player not init!");
    }

    if (this.state == 3) {
      resume();
    } else {
      if ((this.state != 1) && (isActive())) {
        stopPlayback();
      }

      if (this.context != null) {
        AudioManager audioManager = (AudioManager)this.context.getSystemService("audio");

        // The Bluetooth flag starts SCO; with the speaker flag an SCO link that is on gets
        // stopped.
        if (this.routeFlag == PLAYER_FLAG_BLUETOOTH_HEADSET)
        {
          audioManager.startBluetoothSco();

          errorMessage = this.tag;
        }
        else if (audioManager.isBluetoothScoOn())
        {
          audioManager.stopBluetoothSco();
        }
      }
      else {
        errorMessage = this.tag;
      }

      this.synthBuffer = null;
      this.synthBuffer = new RingBuffer();
      this.synthBuffer.allocate(65536);
      this.synthBuffer.clear();
      if (this.synthTask != null) {
        this.synthTask = null;
      }

      this.synthTask = new SynthTask((byte) 0);
      this.synthTask.setInput(this.synthBuffer);
      this.synthTask.setSpeaker(null);
      this.synthTask.setText(text);
      this.synthTask.start();

      // Opens the session from params, libNames and the current text; a nonzero code means no
      // threads start.
      int synthStartCode = this.synthTask.synthesize(this);
      if (synthStartCode != 0) {
    	this.state = 1;
        // Sent as message 6, which EventDispatcher passes on only for code 1, as error 5.
        notifyError(new EventMessage(6), synthStartCode);
      } else {
        SessionHandle shd = this.synthTask.getHandle();
        if (shd == null) {
          this.state = 1;
        } else {
          long nHandle = shd.getValue();
          // The wav format must be read from the new session before init, since init takes the
          // rate and bit depth it sets.
          this.synthTask.applyWavFormat(nHandle, this);
          this.playTask.streamType = streamType;
          this.playTask.init(this, this.sampleRate, this.bitsPerSample);

          if (this.playThread != null) {
            this.playThread = null;
          }

          // State becomes 2 only after the thread starts; the thread reads synthTask and playTask
          // back from this player.
          this.playThread = new PlayThread(this);
          this.playThread.start();
          this.state = 2;
        }
      }
    }
  }

  protected final void pause() {
    String errorMessage = this.tag;

    if (this.state == 0) {
      throw new IllegalStateException("player not init!");
    }
    // Allowed only while playing; it changes only state and sends message 1, which EventDispatcher
    // passes to no listener.
    if (this.state != 2)
    {
      throw new IllegalStateException("player not playing!");
    }
    this.state = 3;

    notifyEvent(new EventMessage(1));
  }

  protected final void resume() {
    String errorMessage = this.tag;

    if (this.state == 0) {
      throw new IllegalStateException("player not init!");
    }
    // Mirrors pause: only state 3 is accepted, and message 2 likewise reaches no listener.
    if (this.state != 3)
    {
      throw new IllegalStateException("player not pause!");
    }
    this.state = 2;

    notifyEvent(new EventMessage(2));
  }

  protected final boolean isActive() {
    return (this.state == 3) || (this.state == 2);
  }

  /**
   * Signals the buffer, stops the play loop and synth task, then waits for PlayThread, which stops
   * the synth task again after its own join; state is left as it was for callers to set.
   */
  protected final void stopPlayback() {
    String errorMessage = this.tag;

    if (this.state == 0) {
      throw new IllegalStateException("player not init!");
    }

    if (!isActive())
    {
      throw new IllegalStateException("player not playing or pause!");
    }

    this.synthBuffer.signalReader();

    this.playTask.stopLoop();

    this.synthTask.stop();

    try {
      this.playThread.join();
      this.playThread = null;
    } catch (InterruptedException exp) {
      exp.printStackTrace();
    }

    this.synthBuffer = null;
    this.synthTask = null;
  }

  protected final RingBuffer getSynthBuffer() {
    return this.synthBuffer;
  }
  protected final SynthTask getSynthTask() {
    return this.synthTask;
  }
  protected final PlayerThread getPlayTask() { return this.playTask; }

  protected final void setState(int playerState)
  {
    this.state = playerState;
  }

  protected final void notifyEvent(EventMessage msg) {
    if (this.dispatcher != null)
      this.dispatcher.dispatchComplete(msg);
  }

  protected final void notifyProgress(EventMessage msg, int nCurrPos, int scriptEndPos)
  {
    if (this.dispatcher != null)
      this.dispatcher.dispatchProgress(nCurrPos, scriptEndPos);
  }

  protected final void notifyError(EventMessage msg, int errorCode)
  {
    if (this.dispatcher != null)
      this.dispatcher.dispatchError(msg, errorCode);
  }
}
