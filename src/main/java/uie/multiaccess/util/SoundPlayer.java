package uie.multiaccess.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays one audio resource on its own worker thread; callers only enqueue commands, so MediaPlayer
 * calls all happen on that thread.
 */
public class SoundPlayer implements Runnable {
	private MediaPlayer player;

	private Thread playerThread;

	private ConcurrentLinkedQueue<Command> commands;

	public SoundPlayer(Context ctx, int resId) throws IOException {
		player = MediaPlayer.create(ctx, resId);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		commands = new ConcurrentLinkedQueue<SoundPlayer.Command>();

		// The thread starts in the constructor and runs until CMD_QUIT is taken from the queue.
		// It runs a separate instance that shares the player and queue, so this one can be collected.
		playerThread = new Thread(new SoundPlayer(player, commands));
		playerThread.start();
	}

	private SoundPlayer(MediaPlayer player, ConcurrentLinkedQueue<Command> commands) {
		this.player = player;
		this.commands = commands;
	}

	public void finalize() throws Throwable {
		// The instance run by the worker thread owns neither the thread nor the player.
		if (playerThread == null) {
			super.finalize();
			return;
		}
		// CMD_QUIT goes after any commands already queued, so join waits until those have run.
		enqueue(Command.CMD_QUIT);
		playerThread.join();

		super.finalize();
		if (player != null)
			player.release();
	}

	public void play() {
		enqueue(Command.CMD_PLAY);
	}

	/**
	 * The command is added before notifyAll; a worker that finds the queue non-empty never waits,
	 * so no wakeup is lost.
	 */
	private void enqueue(Command cmd) {
		commands.add(cmd);
		synchronized (commands) {
			commands.notifyAll();
		}
	}

	public void run() {

		boolean playing = true;
		Command cmd = null;
		while (playing) {
			synchronized (commands) {
				try {
					// Rechecking in a loop covers spurious wakeups.
					while (commands.isEmpty()) {
						commands.wait();
					}
				} catch (InterruptedException e) {
					// An interrupt leaves the loop without taking further commands.
					break;
				}
			}
			cmd = commands.poll();
			// A null from poll is skipped and the loop waits again.
			if (cmd == null) {
				continue;
			}

			switch (cmd) {
			case CMD_PLAY:
				startPlayback();
				break;
			case CMD_PAUSE:
				togglePause();
				break;
			case CMD_STOP:
				stopPlayback();
				break;
			case CMD_QUIT:
				playing = false;
				break;
			}
		}
	}

	public void startPlayback() {
		if (!player.isPlaying()) {
			player.start();
		}
	}

	private void togglePause() {
		if (player.isPlaying())
			player.pause();
		else
			player.start();
	}

	private void stopPlayback() {
		if (player.isPlaying())
			player.stop();
	}

	private enum Command {
		CMD_PLAY, CMD_PAUSE, CMD_STOP, CMD_QUIT
	}
}
