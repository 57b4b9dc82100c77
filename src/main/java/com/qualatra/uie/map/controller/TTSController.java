/*
 * Turns text into speech and streams it over an RTP audio session while other audio is ducked. The
 * constructors call init, which builds a local TTSPlayer and queues engine setup on a
 * single-thread executor; play queues synthesis on that same executor, and playLogic gathers the
 * engine's output chunks, joins them and hands them to sendAudioBytes. sendAudioBytes stores the
 * send as mPendingAudio and requests ducking; submitPendingAudio then queues it on the executor
 * and tells the activity that audio is ducked. Unducking or the player finishing resets the
 * activity's music flags and mDuckingSuccess. setUMAService creates mManager, so it must run
 * before any synthesized audio reaches sendAudioBytes.
 */
package com.qualatra.uie.map.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.FileUtil;
import com.qualatra.uie.tools.log.LogUtils;
import com.velvalia.ejtts.ByteBuffer;
import com.velvalia.ejtts.ITTSInputTextProc;
import com.velvalia.ejtts.ITTSOutputVoiceProc;
import com.velvalia.ejtts.LongInt;
import com.velvalia.ejtts.TTSEngine;
import com.velvalia.ejttsplayer.TTSPlayer;
import com.velvalia.ejttsplayer.TTSPlayerCompleteListener;
import com.velvalia.ejttsplayer.TTSPlayerErrorListener;
import com.velvalia.ejttsplayer.TTSPlayerProgressListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.media.UMARTPAudioSenderException;
import uie.multiaccess.media.UMARTPAudioSessionManager;

public class TTSController {

	public TTSPlayer mTtsPlayer = null;

	/**
	 * Engine handle filled by jtTTSInit on the executor thread; its nValue is passed to every
	 * TTSEngine call.
	 */
	private LongInt longInt;

	/**
	 * Status of the latest engine call, overwritten step by step inside playLogic.
	 */
	private int ret;
	private Runnable playLogicRunnable;
	/**
	 * Chunks and their summed length from one synthesis; playLogic resets both before each run,
	 * and total sizes the joined buffer.
	 */
	private ArrayList<ByteArrayWrapper> byteList;
	private long total = 0;

	/**
	 * Engine init, each synthesis and each RTP send run in submission order on this one thread, so
	 * they never overlap.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private MapActivity mapActivity;
	public UMARTPAudioSessionManager mManager;
	private AudioManager audioManager;

	private static final String TAG = TTSController.class.getSimpleName();
	/**
	 * Written from UI-thread and listener callbacks and read by interruptAudio, hence volatile.
	 */
	private volatile boolean mDuckingSuccess = false;


	public boolean isDuckingSuccess() {
		return mDuckingSuccess;
	}

	public void setDuckingSuccess(boolean duckingSuccess) {
		this.mDuckingSuccess = duckingSuccess;
	}

	/**
	 * One chunk delivered by the output callback; len is always set to the chunk array's full
	 * length.
	 */
	private class ByteArrayWrapper {
		public byte[] buffer;
		public int len;
	}

	private UMAProjectorService mService;

	private MapPresenter mapPresenter;
	public TTSController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
		init();
	}

	public TTSController(MapActivity mapActivity, MapPresenter mapPresenter){
		this.mapActivity = mapActivity;
		this.mapPresenter = mapPresenter;
		init();
	}

	public void setUMAService(UMAProjectorService service) {
		this.mService = service;
		this.mManager = new UMARTPAudioSessionManager(mapActivity, service);
	}

	public void setMapPresenter(MapPresenter mapPresenter){
		this.mapPresenter = mapPresenter;
	}

	/**
	 * Runs on the UI thread via submitPendingAudio; marks audio as ducked and, only when music is
	 * connected, flags the activity and, if it is playing, resets volume and abandons its audio.
	 */
	private void onAudioDuckingSuccess()
	{
		mDuckingSuccess = true;
		LogUtils.d(TAG," tts  onAudioDuckingSuccess ");
		if(mapActivity.isMusicConnected)
		{
			LogUtils.d(TAG,"获取音频焦点");
			mapActivity.isAbandonAudio = true;
			if(mapActivity.isPlaying)
			{
				mapActivity.Player.resetAudioVolume();
				mapActivity.Player.setAbandonAudio();
			}
		}
	}
	private void onAudioDuckingFail()
	{
		mPendingAudio = null;
	}
	
	/**
	 * Reached from player completion and the unducking result; isAbandonAudio is cleared only if
	 * it was set, and clearing mDuckingSuccess makes interruptAudio a no-op until the next duck.
	 */
	private void onUnAudioDuckingSuccess()
	{
		if(mapActivity.isMusicConnected && mapActivity.isAbandonAudio)
		{
			LogUtils.d(TAG,"释放音频焦点");
			mapActivity.isAbandonAudio = false;
			if(mapActivity.isPlaying && mapActivity.Player != null)
			{
				mapActivity.Player.resetAudioVolume();
			}
		}
		if (mapActivity.naviController != null)
		{
			LogUtils.d(TAG,"isplayText = false");
			mapActivity.naviController.isplayText = false;
		}
		
		mDuckingSuccess = false;
	}

	private void init() {
		audioManager = (AudioManager) mapActivity
				.getSystemService(Context.AUDIO_SERVICE);
		initPlayer();
		
		// 异步初始化TTS引擎
		LogUtils.v(TAG,"UIE COME init before");
		// Engine init runs first on the single-thread executor, so a play queued later always runs
		// after longInt is assigned.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				initTTS();
			}
		});
		LogUtils.v(TAG,"UIE COME init end");
	}

	/**
	 * The speaker id is stored as a string preference (default "0") and used as the same index
	 * into all three library arrays; for id "1" each path becomes "/data/data/<package>/lib/lib"
	 * plus element 1 plus ".so". A DM entry of "null" passes null instead of a path, and a
	 * non-numeric id makes parseInt throw.
	 */
	private void initPlayer() {
		mTtsPlayer = new TTSPlayer(mapActivity);
		String speakerCnlibs[] = mapActivity.getResources().getStringArray(
				R.array.Speaker_CNLib_Values);
		String speakerEnlibs[] = mapActivity.getResources().getStringArray(
				R.array.Speaker_ENLib_Values);
		String speakerDmlibs[] = mapActivity.getResources().getStringArray(
				R.array.Speaker_DMLib_Values);
		String key = mapActivity.getResources().getString(R.string.key_speaker_id);

		mSharedData = PreferenceManager.getDefaultSharedPreferences(mapActivity);
		int speackerId = Integer.parseInt(mSharedData.getString(key, "0"));
		String cnlibPath = "/data/data/" + mapActivity.getPackageName() + "/lib/lib"
				+ speakerCnlibs[speackerId] + ".so";
		LogUtils.v(TAG,"ttsdbg cnlib==" + cnlibPath);
		String enlibPath = "/data/data/" + mapActivity.getPackageName() + "/lib/lib"
				+ speakerEnlibs[speackerId] + ".so";
		LogUtils.v(TAG,"ttsdbg enlib==" + enlibPath);
		String dmlibPath = null;
		if (!speakerDmlibs[speackerId].equals("null")) {
			dmlibPath = "/data/data/" + mapActivity.getPackageName() + "/lib/lib"
					+ speakerDmlibs[speackerId] + ".so";
			LogUtils.v(TAG,"ttsdbg dmlib==" + dmlibPath);
		}

		LogUtils.i(TAG, "ttsdbg update data libraries : cn:" + cnlibPath + " en:"
				+ enlibPath + " dm(nav)" + dmlibPath);

		int initResult = mTtsPlayer.init(cnlibPath, enlibPath, dmlibPath);
		LogUtils.v(TAG,"ttsdbg initResult==" + initResult);

		mTtsPlayer.setProgressListener(new TTSPlayerProgressListener() {

			@Override
			public void onProgressChange(int begin, int end) {
			}
		});

		// Playback completion ends the ducked state the same way an unducking result does.
		mTtsPlayer.setCompleteListener(new TTSPlayerCompleteListener() {

			@Override
			public void onComplete() {
				LogUtils.v(TAG, "UIE COME mTtsPlayer code== onComplete ");
				onUnAudioDuckingSuccess();
			}
		});

		mTtsPlayer.setErrorListener(new TTSPlayerErrorListener() {

			@Override
			public void onError(int code) {
				LogUtils.v(TAG,"UIE COME onError code==" + code);
			}
		});

		mTtsPlayer.setParam(0, 32767L);
	}

	/**
	 * Copies the CNPackage.dat asset to mapViewDemo on external storage and initializes the engine
	 * from that path; the three params are applied whatever ret is.
	 */
	private void initTTS() {
		String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String mSzInitParam = sdCardPath + File.separator + "mapViewDemo"
				+ File.separator + "CNPackage.dat";
		String fileName = "CNPackage.dat";
		FileUtil.copyAssetsToSdcard(mapActivity, fileName, mSzInitParam, false);

		longInt = new LongInt();
		ret = TTSEngine.jtTTSInit(mSzInitParam, "", "", longInt);
		if (ret == 0) {
			LogUtils.v(TAG,"UIE COME TTS 初始化成功");
		} else {
			LogUtils.v(TAG,"UIE COME TTS 初始化失败=" + ret);
		}

		TTSEngine.jtTTSSetParam(longInt.nValue, 3, 65001);

		TTSEngine.jtTTSSetParam(longInt.nValue, 9, 1);

		TTSEngine.jtTTSSetParam(longInt.nValue, 7, 14);
	}

	/**
	 * Returns at once; texts are synthesized in call order behind engine init. Nulling the field
	 * afterwards leaves the queued task intact because the executor holds its own reference.
	 */
	public void play(final String text) {

		playLogicRunnable = new Runnable() {
			@Override
			public void run() {
				playLogic(text);
			}
		};
		mExecutor.submit(playLogicRunnable);
		playLogicRunnable = null;
	}

	/**
	 * Runs on the executor: registers fresh output and input callbacks, synthesizes, then joins
	 * the chunks and sends them only if synthesis returned 0.
	 */
	private void playLogic(String text) {
		LogUtils.v(TAG,"ttsdbg playLogic text==" + text);
		LogUtils.v(TAG,"ttsdbg playLogic longInt.nValue==" + longInt.nValue);

		total = 0;
		byteList = new ArrayList<>();
		try {
			ret = TTSEngine.jtTTSSetOutputVoiceCB(longInt.nValue,
					new ITTSOutputVoiceProc() {
						@Override
						public int callBackProc(long iOutputFormat,
								ByteBuffer pVoiceData, long iVoiceSize) {
							LogUtils.v(TAG,"UIE COME callBackProc pVoiceData=="
									+ pVoiceData.arrBytes.length);

							int len = pVoiceData.arrBytes.length;

							total += len;
							ByteArrayWrapper wrap = new ByteArrayWrapper();
							wrap.buffer = pVoiceData.arrBytes;
							wrap.len = len;

							byteList.add(wrap);

							return 0;
						}
					});
		} catch (Exception e) {
			LogUtils.v(TAG,"ttsdbg jtTTSSetOutputVoiceCB E==" + e);
		}

		LogUtils.v(TAG,"ttsdbg playLogic 11111");

		if (ret == 0) {
			LogUtils.v(TAG,"ttsdbg jtTTSSetOutputVoiceCB成功");
		} else {
			LogUtils.v(TAG,"ttsdbg jtTTSSetOutputVoiceCB失败=" + ret);
		}

		ret = TTSEngine.jtTTSSetInputTextCB(longInt.nValue,
				new ITTSInputTextProc() {
					public int nCount = 0;
					@Override
					public int callBackProc(ByteBuffer pText, LongInt piSize) {
						LogUtils.v(TAG,"ttsdbg jtTTSSetInputTextCB callBackProc pText.toString=="
										+ pText.toString());

						LogUtils.d(TAG,pText.toString());
						pText.arrBytes = text.getBytes();

						try {
							byte[] bytes = text.getBytes("UTF-8");
							if (nCount < 1)
							{
								System.arraycopy(bytes, 0, pText.arrBytes, 0, bytes.length);
								piSize.nValue = bytes.length;
							}
							else
							{
								piSize.nValue = 0;
							}
							nCount++;
						} catch (UnsupportedEncodingException e) {
							LogUtils.e(TAG, e);
						}

						return 0;
					}
				});

		LogUtils.v(TAG, "UIE COME playLogic");

		if (ret == 0) {
			LogUtils.v(TAG, "UIE COME jtTTSSetInputTextCB成功");
		} else {
			LogUtils.v(TAG, "UIE COME jtTTSSetInputTextCB失败：" + ret);
		}

		// Blocks while the engine pulls text through the input callback and pushes audio through
		// the output callback.
		ret = TTSEngine.jtTTSSynthesize(longInt.nValue);

		LogUtils.v(TAG, "UIE COME playLogic");

		if (ret == 0) {

			// Chunks are copied back to back; for chunks of 3200 and 1600 bytes, total is 4800 and
			// they land at offsets 0 and 3200.
			byte[] bigBuf = new byte[(int) total];
			int curModify = 0;
			for (ByteArrayWrapper byteArr : byteList) {
				System.arraycopy(byteArr.buffer, 0, bigBuf, curModify, byteArr.len);
				curModify += byteArr.len;
			}


			sendAudioBytes(bigBuf);

			LogUtils.v(TAG, "UIE COME 合成成功");

		} else {

			LogUtils.v(TAG, "UIE COME 合成失败");
		}
	}

	private MediaPlayer mediaPlayer = null;
	private SharedPreferences mSharedData;
	private Runnable mPendingAudio;
	private boolean mRetryDucking;
	private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

	private void sendAudioBytes(final byte[] in) {

		// Built now but run only after ducking succeeds or the manager asks for pending audio;
		// each call replaces any earlier pending send.
		mPendingAudio = new Runnable() {
			@Override
			public void run() {

				mManager.newSession();

				// 在音频前填充2000个首字节
				Byte toRepeat = in[0];
				int count = 2000;
				// The padded buffer is 2000 bytes longer, with the audio starting at offset 2000;
				// a 4800-byte input gives 6800 bytes.
				byte[] c = new byte[in.length + count];
				for (int idx = 0; idx < count; ++idx) {
					c[idx] = toRepeat;
				}

				System.arraycopy(in, 0, c, count, in.length);

				try {
					if (in.length <= Integer.MAX_VALUE) {
						java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(c);
						// The whole padded buffer goes in one rtpSend on a new session; a sender
						// exception is only logged.
						mManager.rtpSend(data, 0, true);
					} else {
						LogUtils.v(TAG,
								"UIE COME File to big to send in one chunk");
					}
				} catch (UMARTPAudioSenderException e) {
					LogUtils.e(TAG,e);
				}
			}
		};

        // Either a SUCCESS ducking result or the manager's pending-audio handler can release the
        // stored send.
        mManager.requestAudioDucking(new UMAProjectorService.AudioDuckingResponseListener() {
            @Override
            public void duckingResult(DuckingResult duckingResult) {
                if (duckingResult == DuckingResult.SUCCESS) {

                    submitPendingAudio();

                } else {

                    // The first failure sets mRetryDucking and reposts sendAudioBytes on the main
                    // looper, rebuilding the send and asking again; a second failure drops the
                    // audio and clears the flag.
                    if (mRetryDucking) {

                        mPendingAudio = null;

                        mRetryDucking = false;

                    } else {

                        // 重试一次
                        mRetryDucking = true;

                        mRetryHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendAudioBytes(in);
                            }
                        });
                    }

                }
            }

            @Override
            public void unduckingResult(DuckingResult duckingResult) {
                onUnAudioDuckingSuccess();
            }
        }, new UMARTPAudioSessionManager.PendingAudioHandler() {
            @Override
            public void playPendingAudio() {
                submitPendingAudio();
            }
        });
	}

	/**
	 * Nulling mPendingAudio after queueing means that if both release paths fire, the audio is
	 * sent once; the retry flag is cleared so the next failure gets its own retry.
	 */
	private void submitPendingAudio() {

		mapActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onAudioDuckingSuccess();
			}
		});

		if (mPendingAudio != null) {

			mExecutor.submit(mPendingAudio);

			// 及时置空
			mPendingAudio = null;
		}

		mRetryDucking = false;
	}

	/**
	 * Stops the current session only while ducking is in effect and a manager exists.
	 */
	public void interruptAudio() {
		if(mManager != null && mDuckingSuccess)
		{
			mManager.stopCurrentSession();
		}
	}

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * Requests transient focus on the music stream; the outcome is only logged and the listener
	 * ignores focus changes.
	 */
	public void getAudioFocus() {
		int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result)
		{
			LogUtils.v(TAG,"UIE COME requestAudioFocus OK");

		}else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
		{
			LogUtils.v(TAG,"UIE COME requestAudioFocus failed");
		}else
		{
			LogUtils.v(TAG,"UIE COME requestAudioFocus other = "+result);
		}

	}

}
