/*
 * Carries one synthesis session from setup to teardown. TTSPlayer2.play sets buffer, speaker and
 * text, calls start, then synthesize to open a session into handle and applyWavFormat to read its
 * format; run, on a thread PlayThread starts, feeds the text to TtsSessions.synth through a sink
 * bound to the buffer and closes the session. state goes 0, 2 on start, 6 on stop or success, 7 on
 * error.
 */
package com.velvalia.ejttsplayer;

import com.velvalia.ejtts.LongInt;
import com.velvalia.ejtts.TTSEngine;

final class SynthTask
  implements Runnable
{
  private final String tag;
  private RingBuffer input;
  private String text;
  private String speaker;
  private int errorCode;
  /**
   * Created once per task and never replaced; sessionStart fills it and run and sessionStop reuse
   * it.
   */
  private SessionHandle handle;
  private int state;
  private SynthCallbackSink synthRequest;
  
  public final void setInput(RingBuffer input1)
  {
    synchronized (this)
    {
      input = input1;
    }
  }
  
  public SynthTask()
  {
    this.tag = getClass().getSimpleName();
    handle = new SessionHandle();
    this.state = 0;
  }

  public SynthTask(byte unused)
  {
    this();
  }

  public final int getErrorCode()
    {
      return this.errorCode;
    }

  protected final int synthesize(TTSPlayer2 player)
  {
    return TtsSessions.sessionStart(this.speaker, this.handle, player.getParams(), player.getLibNames(), player.getCurrentText());
  }

  protected final SessionHandle getHandle()
    {
      return this.handle;
    }

  public final void setSpeaker(String speaker1)
  {
    this.speaker = speaker1;
  }
  public final int getState() { return this.state; }

  /**
   * Synchronized so another thread can detach the sink while run is in progress; clearing
   * synthRequest makes a repeat call only set state to 6.
   */
  public final synchronized void stop()
    {
      if (this.synthRequest != null) {
        this.synthRequest.setDone(false);
        this.synthRequest.detach();
        this.synthRequest = null;
      }
      this.state = 6;
    }

  /**
   * Runs after every session stop, so a second run would build its sink on a null buffer and
   * synthesize null text.
   */
  private void reset()
  {
		this.input = null;
		this.text = null;
		this.speaker = null;
  }

  public final void setText(String text1) {
	this.text = text1;
  }

  public final void start() {
    this.state = 2;
  }

  public final void run()
  {
    String errorMessage = this.tag;

    SynthCallbackSink sink = new SynthCallbackSink(this.input);
    // Stored before synth starts so stop on another thread can reach this sink.
    this.synthRequest = sink;
    sink.setDone(true);
    TtsSessions.synth(this.handle, this.text, this.speaker, sink);

    String tag = this.tag;
    new StringBuilder().append("HciCloudTts.hciTtsSynth = ").append(0).toString();

    sink.setDone(false);
    sink.detach();

    // A nonzero sink status is kept for getErrorCode and sets state 7; both branches close the
    // session and reset.
    int synthProcessErrorCode = sink.getStatus();
    if (synthProcessErrorCode != 0)
    {
      this.errorCode = synthProcessErrorCode;
      this.state = 7;
      tag = this.tag;
      errorMessage = "synth thread error! synthProcessErrorCode = " + synthProcessErrorCode;

      TtsSessions.sessionStop(this.handle);
      reset();
    }
    else
    {
      TtsSessions.sessionStop(this.handle);
      this.state = 6;
      reset();
      tag = this.tag; }
  }

  /**
   * Reads engine parameter 7 for the session and maps it to bits per sample and sample rate,
   * keeping 16 bits at 16000 Hz when the call fails or the value has no case; for example 5 gives
   * 8 bits at 11025 Hz.
   */
  protected final void applyWavFormat(long handle, TTSPlayer2 player)
    {
      int format = 16;
      int sampleRate = 16000;

      LongInt nWavFormat = new LongInt();

      int nRetCode = TTSEngine.jtTTSGetParam(handle, 7, nWavFormat);
      String errorMessage = this.tag;
      errorMessage = "get wav format:" + nWavFormat.nValue;

      if (nRetCode == 0) {
        switch ((int)nWavFormat.nValue) {
        case 5:
          format = 8;
          sampleRate = 11025;
          break;
        // Sets only the rate, so the result is 16 bits at 11025 Hz.
        case 6:
          sampleRate = 11025;
          break;
        case 0:
          format = 16;
          sampleRate = 16000;
          break;
        case 3:
          format = 8;
          sampleRate = 16000;
          break;
        case 1:
        case 13:
        case 14:
          format = 8;
          sampleRate = 8000;
          break;
        case 2:
          format = 16;
          sampleRate = 8000;
          break;
        case 4:
          format = 16;
          sampleRate = 16000;
          break;
        case 9:
          format = 8;
          sampleRate = 44100;
          break;
        case 10:
          format = 16;
          sampleRate = 44100;
          break;
        case 7:
          format = 8;
          sampleRate = 22050;
          break;
        case 8:
          format = 16;
          sampleRate = 22050;
          break;
        case 11:
          format = 4;
          sampleRate = 6000;
          break;
        case 12:
          format = 4;
          sampleRate = 8000;
        }

      }

      if (player != null) {
        player.setSampleRate(sampleRate);
        player.setBitsPerSample(format);
      }
    }
	}
