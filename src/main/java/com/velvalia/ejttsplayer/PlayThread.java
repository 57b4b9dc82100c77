/*
 * Runs one playback pass: starts the player's synthesis and playback runnables on two new threads,
 * waits only for playback to finish, then stops the synthesis task.
 */
package com.velvalia.ejttsplayer;

final class PlayThread extends Thread
{
  	private final String tag;
  	private TTSPlayer2 player;
  	
  	public PlayThread(TTSPlayer2 player)
  	{
		this.tag = getClass().getSimpleName();
		this.player = player;
  	}
  	
  	public final void run()
  	{
      String errorMessage = this.tag;
      SynthTask synthTask = this.player.getSynthTask();
      PlayerThread playTask = this.player.getPlayTask();
      Thread playThread = new Thread(playTask);
      Thread synthThread = new Thread(synthTask);
      synthThread.start();
      playThread.start();

      try
      {
        playThread.join();
      } catch (InterruptedException e) {
        errorMessage = this.tag;
        errorMessage = "join play thread exception:" + e.toString();

        e.printStackTrace();
      }
      // Runs after playback ends or the join is interrupted, and sets the synth task's state to 6
      // whether or not synthesis has finished.
      synthTask.stop();

      this.player = null;

      errorMessage = this.tag;
    }
}
