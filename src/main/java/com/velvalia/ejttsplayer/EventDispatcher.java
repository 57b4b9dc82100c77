/*
 * Forwards player events to the listener fields of the TTSPlayer2 given at construction, reading
 * each listener at call time and skipping it when null; a message whose what code has no case here
 * is dropped.
 */
package com.velvalia.ejttsplayer;

class EventDispatcher
{
  final TTSPlayer2 player;

  EventDispatcher(TTSPlayer2 p)
  {
    this.player = p;
  }

  public void dispatchComplete(EventMessage msg)
  {
    switch (msg.getWhat()) {
    case 5:
      if (this.player.completeListener != null)
        this.player.completeListener.onComplete();
      break;
    }
  }

  public void dispatchProgress(int nCurrPos, int scriptEndPos)
  {
    if (this.player.progressListener != null)
      this.player.progressListener.onProgressChange(nCurrPos, scriptEndPos);
  }

  public void dispatchError(EventMessage msg, int errorCode)
  {
    switch (msg.getWhat()) {
    case 7:
      if (this.player.errorListener != null)
        this.player.errorListener.onError(errorCode);
      break;
    // A start failure reaches the listener only when errorCode is 1, and then as error 5; any
    // other code is dropped.
    case 6:
      if ((this.player.errorListener != null) && (errorCode == 1))
        this.player.errorListener.onError(5);
      break;
    }
  }
}
