/*
 * Static bridge between a native speech engine and Android audio playback. init starts TTSPlayer,
 * builds a main-thread Handler and registers mInternalEventHandler with the engine. The engine's
 * callbacks then speak text or play sounds, either through the app's TTSPlayerListener when one is
 * set or through TTSPlayer. When the engine posts through sendMessageToMainThread, the Handler
 * installs any pending listener and then calls nativeCallback on the main thread. Calls that check
 * mInited do nothing or return defaults before init and after cleanup, while volume, pause and
 * focus-strategy calls forward to TTSPlayer without that check.
 */
package com.ellaza.mapdal;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

public final class TTSManager {
	public static class FocusLossStrategy {
		/**
		 * 在获取焦点失败的情况下, 不停止播放, 但降低本次播放的TTS语音音量
		 */
		public static final int weakerVoice = 1;
		
		/**
		 * 在获取焦点失败的情况下, 停止播放TTS语音
		 */
		public static final int stopVoice   = 0;
	}
	/**
	 * ErrorType of TTS
	 */
	public class ErrorType {
		public static final int none       = 0;
		public static final int fileError  = 1;
		public static final int isPlaying  = 2;
		public static final int initError  = 3;
		public static final int otherError = 4;
	}

	private static final String TAG = "[TTSManger]";
	private static final int TTS_SUCCESS = 0;

	/**
	 * Listener that every engine callback consults; while it is null, TTSPlayer does the playback
	 * itself.
	 */
	private static TTSPlayerListener mPlayerListener = null;

	/**
	 * Listener parked by setListener while a playback is unfinished, and installed by the Handler
	 * before its next nativeCallback.
	 */
	private static TTSPlayerListener mAttemptPlayerListener = null;

	private static TTSRoleDescription mTtsRoleDescription = null;

	private static boolean mInited = false;

	/**
	 * Built in init with the no-argument Handler constructor, which binds it to the calling
	 * thread's Looper; that is why init must run on the main thread.
	 */
	private static Handler mHandler = null;

	/**
	 * Pauses in milliseconds, as passed to Thread.sleep, taken before and after each spoken text;
	 * zero or less skips the pause.
	 */
	private static long mDelayedDurationBeforePlayTTS = 0;
	private static long mDelayedDurationAfterPlayTTS = 0;

	/**
	 * 音量
	 * @param volume
	 */
	public static void setVolume(int volume){
		TTSPlayer.setStreamVolume(volume);
	}
	public static int getVolume(){
		return TTSPlayer.getStreamVolume();
	}
	
	/**
	 * 设置获取音频焦点失败的策略: 停止播放、不停止播放，降低本次播放的TTS语音音量
	 * @param type 0，表示停止播放TTS语音；1表示不停止播放，但降低本次播放TTS语音音量
	 */
	public static void setFocusLossStrategy(int type) {
		TTSPlayer.setFocusLossStrategy(type);
	}
	
	/**
	 * 设置音量
	 * @param volume
	 */
	public static void setStreamVolume(int volume) {
		TTSPlayer.setStreamVolume(volume);
	}

	/**
	 * 获取音量
	 * @return
	 */
	public static int getStreamVolume() {
		return TTSPlayer.getStreamVolume();
	}

	/**
	 * 设置播放的左右声道的音量,0为静音,1为最大
	 * @param leftVolume
	 * @param rightVolume
	 */
	public static void setPlayerVolume(float leftVolume, float rightVolume) {
		TTSPlayer.setPlayerVolume(leftVolume, rightVolume);
	}
	/**
	 * 获取播放器的左右声道的音量
	 * @param volumes
	 */
	public static void getPlayerVolume(float[] volumes) {
		TTSPlayer.getPlayerVolume(volumes);
	}

	public static boolean isMediaPlaying() {
		return TTSPlayer.isMediaPlaying();
	}

	public static void pausePlay() {
		TTSPlayer.pausePlay();
	}

	public static void resumePlay() {
		TTSPlayer.resumePlay();
	}

	/**
	 * 初始化播放器，引擎和开发者调的时候自己传参AudioManger和StreamType, 注意此
	 * 函数需要在主线程里调用。
	 * <p>此函数请开发者不要直接调用。</p>
	 * @param audioManager Audio管理器
	 * @param streamType Audio类型
	 */
	protected static void init(AudioManager audioManager, int streamType) {
		if (!mInited) {
			TTSPlayer.init(audioManager, streamType);
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The pending listener is promoted before nativeCallback, so the engine's next
					// callbacks already reach it.
					if (mAttemptPlayerListener != null) {
						mPlayerListener = mAttemptPlayerListener;
						mAttemptPlayerListener = null;
					}
					nativeCallback();
				}
			};

			// Default role with a null file name, the same state resetRole restores by passing
			// null to the native side.
			mTtsRoleDescription = new TTSRoleDescription(1, "默认", null, 0);

			nativeInit(mInternalEventHandler);
			mInited = true;
		}
	}

	/**
	 * 设置TTS回调监听器接口
	 * <p>此函数在主线程调用.</p>
	 * @param listener TTSPlayerListener
	 *            由用户实现其下面4个方法:
	 * <pre>
	 * (1)onPlayTTSText: 播放语音文本
	 * (2)onPlaySound: 播放系统语音, 会阻塞语音播报
	 * (3)onPlaySoundInBackground: 播放系统语音; 此函数必须保证为立即返回的, engine会调用TTSPlayer.isMediaPlaying
	 *                             以确保是否此系统语音播报已经结束, 进而才会回调(3)开始下一个任务的处理;
	 * (4)onForceStop:  Be Force to stop
	 * <pre>
	 * */
	public static void setListener(TTSPlayerListener listener) {
		NativeEnv.enforceMainThread();
		// While a playback is unfinished, the new listener only waits in mAttemptPlayerListener,
		// so the current task keeps the listener that started it.
		if (TTSPlayer.isTTSPlayingCompeleted()) {
			mPlayerListener = listener;
		} else {
			mAttemptPlayerListener = listener;
		}
	}

	/**
	 * 设置系统播报监听器
	 * @param listener OnAudioFocusChangeListener
	 */
	public static void setOnAudioFocusChangeListener(
			AudioManager.OnAudioFocusChangeListener listener) {
		TTSPlayer.setOnAudioFocusChangeListener(listener);
	}

	/**
	 * 此函数由引擎内部调用。
	 * <p>此函数请开发者不要直接调用。</p>
	 * */
	private static void sendMessageToMainThread() {
		// Posts an empty message with what set to 0; nothing is posted before init or after
		// cleanup.
		if (mInited && mHandler != null)
			mHandler.sendEmptyMessage(0);
	}

	/**
	 * 此函数由引擎内部调用。
	 * */
	private static void notifyAudioThread(boolean isOver) {
		if (mInited) {
			// Only TTSPlayer's own playback is signalled; when an app listener is set, nothing is
			// done.
			if (mPlayerListener == null) {
				TTSPlayer.notifyAudioThread(isOver);
			}
		}
	}

	/**
	 * 反初始化
	 * */
	protected static void cleanup() {
		if (mInited) {
			// The flag is cleared first, so later calls return their defaults instead of reaching
			// the engine being torn down; mHandler is kept, but sendMessageToMainThread stops
			// posting.
			mInited = false;
			nativeCleanup();
			TTSPlayer.cleanup();
		}
	}

	/**
	 * 枚举TTS的语音角色
	 * @return 角色的描述信息数组
	 */
	public static TTSRoleDescription[] enumTTSRoles() {
		// Returns an empty array, not null, before init.
		return mInited ? nativeEnumTTSRoles() : new TTSRoleDescription[0];
	}

	/**
	 * 获取当前的TTS语音角色
	 * @return TTSRoleDescription
	 */
	public static TTSRoleDescription getRole() {
		return mInited ? mTtsRoleDescription : null;
	}

	/**
	 * 设置用户所要设定的TTS语音角色
	 * @param description
	 */
	public static void setRole(TTSRoleDescription description) {
		if (mInited) {
			// The native role changes before the Java copy; description must be non-null because
			// getFileName is called on it.
			nativeSetTTSRoleByFileName(description.getFileName());
			synchronized (mTtsRoleDescription) {
				mTtsRoleDescription = description;
			}
		}
	}

	/**
	 * 设置语音角色为默认语音角色
	 */
	public static void resetRole() {
		if (mInited) {
			nativeSetTTSRoleByFileName(null);
			synchronized (mTtsRoleDescription) {
				mTtsRoleDescription = new TTSRoleDescription(1, "默认", null, 0);
			}
		}
	}

	/**
	 * 是否强制停止语音播放
	 * @return 如果当前语音任务已被强制停止, 则返回true
	 */
	public static boolean isForceStop() {
		return mInited ? nativeIsForceStop() : false;
	}

	/**
	 * 设置播放一条语音文件前的延时时长
	 */
	public static void setDelayedDurationBeforePlayTTS(long duration) {
		mDelayedDurationBeforePlayTTS = duration;
	}

	/**
	 * 设置播放一条语音文件后的延时时长
	 */
	public static void setDelayedDurationAfterPlayTTS(long duration) {
		mDelayedDurationAfterPlayTTS = duration;
	}

	/**
	 * 是否使用音频焦点
	 * @param enable 使用音频焦点为true, 否则不使用为false
	 */
	public static void enableRequestAudioFocus(boolean enable) {
		if (mInited) {
			TTSPlayer.enableRequestAudioFocus(enable);
		}
	}

	/**
	 * 设置请求音频焦点的方式，是短暂的/独占式的获得音频焦点
	 * @param durationHint 请求方式：短暂={@link android.media.AudioManager#AUDIOFOCUS_GAIN_TRANSIENT}方式；
	 *                     独占式={@link android.media.AudioManager#AUDIOFOCUS_GAIN}方式
	 */
	public static void setDurationHint(int durationHint) {
		if (mInited) {
			TTSPlayer.setDurationHint(durationHint);
		}
	}

	/**
	 * 丢弃所有获取的音频焦点
	 */
	public static void forceAbandonAudioFocus() {
		if (mInited) {
			TTSPlayer.abandonAllAudioFocus();
		}
	}
	
	/**
	 * 将指定内容追加到引擎即将播报的内容后，用于临时增加指定的TTS内容
	 * @param tts 文本内容
	 */
	public static void appendContentToTTSText(String tts) {
		if (mInited) {
			TTSPlayer.appendContentToTTSText(tts);
		}
	}

	private static InternalEventHandler mInternalEventHandler = new InternalEventHandler() {
		public void onPlayTTSText(String tts) {
			// Sleeps on whatever thread the engine calls from; an interrupt just ends the pause
			// early and is ignored.
			if (mDelayedDurationBeforePlayTTS > 0) {
				try {
					Thread.sleep(mDelayedDurationBeforePlayTTS);
				} catch (InterruptedException e) {
				}
			}
			// Checked after the first pause, so a stop during that pause skips this text, its
			// text-change notification and the second pause.
			if (!isForceStop()) {
				// The text listener hears every text before it is played, whichever player speaks
				// it.
				if (mTextChangeListener != null) {
					mTextChangeListener.onTTSTextChange(tts);
				}
				if (mPlayerListener != null) {
					mPlayerListener.onPlayTTSText(tts);
				} else {
					TTSPlayer.playTTSText(tts);
				}
				if (mDelayedDurationAfterPlayTTS > 0) {
					try {
						Thread.sleep(mDelayedDurationAfterPlayTTS);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		public void onPlaySound(String sound) {
			if (!isForceStop()) {
				if (mPlayerListener != null) {
					mPlayerListener.onPlaySound(sound);
				} else {
					TTSPlayer.playSound(sound);
				}
			}
		}

		public int onPlaySoundInBackground(String sound) {
			if (isForceStop()) {
				// A force stop returns 0 without playing; otherwise the result comes unchanged
				// from the listener or from TTSPlayer.
				return 0;
			} else if (mPlayerListener != null) {
				return mPlayerListener.onPlaySoundInBackground(sound);
			} else {
				return TTSPlayer.playSoundInBackground(sound);
			}
		}

		public void onForceStop() {
			// Forwarded whether or not isForceStop is set.
			if (mPlayerListener != null) {
				mPlayerListener.onForceStop();
			} else {
				TTSPlayer.forceStop();
			}
		}
	};

	/**
	 * Callbacks the native engine invokes; the signatures match TTSPlayerListener, so each call
	 * passes straight through.
	 */
	private interface InternalEventHandler {
		public void onPlayTTSText(String tts);

		public void onPlaySound(String sound);

		public int onPlaySoundInBackground(String sound);

		public void onForceStop();

	}

	/**
	 * TTS回调监听
	 */
	public interface TTSPlayerListener {
		
		public void onPlayTTSText(String tts);

		public void onPlaySound(String sound);

		public int onPlaySoundInBackground(String sound);

		public void onForceStop();

	}
	
	/**
	 * 当播放的TTS文本信息变改变之后回调的监听接口
	 */
	public interface TTSTextChangeListener {
		
		/**
		 * 当播放的文本信息变改变之后回调的监听方法
		 * @param tts TTS文本信息
		 */
		public void onTTSTextChange(String tts);
		
	}
	/**
	 * Receives each text just before playback; when null, no notification is sent.
	 */
	private static TTSTextChangeListener mTextChangeListener = null;
	
	/**
	 * 设置文本信息变化监听
	 * @param listener
	 */
	public static void setTTSTextChangeListener(TTSTextChangeListener listener) {
		// Ignored before init, so the listener must be set after init.
		if (mInited) {
			mTextChangeListener = listener;
		}
	}

	private static native boolean nativeIsForceStop();

	/**
	 * 初始化引擎中的语音模块, 并注册内部事件处理器
	 */
	private static native void nativeInit(InternalEventHandler internalEventHandler);

	private static native void nativeCallback();

	private static native void nativeCleanup();

	private static native void nativeSetInternalListener(InternalEventHandler internalEventHandler);

	private static native void nativePlayTTSText(String tts);

	private static native TTSRoleDescription[] nativeEnumTTSRoles();

	private static native void nativeSetTTSRoleByFileName(String fileName);
}
