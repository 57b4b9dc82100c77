/*
 * Turns text into speech with a native TTS engine and sends it, or prepared audio resources, over
 * an RTP audio stream manager while other audio is ducked. play hands text to a background thread.
 * playLogic gathers the engine's output chunks into one array, and sendAudioBytes wraps the
 * sending in a pending Runnable. That Runnable runs on a single-thread executor only after a
 * ducking request succeeds. RTPListener watches each session's end and stops ducking when the
 * finished session is still the current one. startManager must have run before any pending job
 * executes, because the jobs use mManager directly.
 */
package com.qualatra.uie.map.controller;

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
import uie.multiaccess.media.UMARTPAudioStreamManager;

/**
 * Owns the engine handle, the chunks of the last synthesis and the current RTP session id. The
 * session id is shared between executor threads and listener threads under SESSION_LOCK.
 */
public class TTSController1{
	private static final String TAG = TTSController1.class.getSimpleName();
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	public TTSPlayer mTtsPlayer = null;
	private SharedPreferences mSharedData;
	private LongInt longInt;
	/**
	 * Running byte count of the current synthesis, used to size the merged buffer, so it must be
	 * reset before each synthesis, as playLogic does.
	 */
	private long total=0;
	private ArrayList<ByteArrayWrapper> byteList;
	/**
	 * Last status code from the engine; each engine call checked here treats 0 as success.
	 */
	private int ret;
    private UMAProjectorService.AudioDuckingResponseListener mDuckingListener;
    private boolean mRetryDucking;
    /**
     * Id of the RTP session currently sending, or 0 when there is none; interruptAudio does
     * nothing while it is 0.
     */
    private int mCurrentSession = 0;
    /**
     * When true, an interrupted session counts as followed by more audio, so RTPListener leaves
     * ducking active instead of stopping it.
     */
    private boolean mFollowedByAnotherAudio;
    /**
     * Runs pending audio jobs one at a time, so jobs submitted here never stream concurrently.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private UMAProjectorService mService;
    public UMARTPAudioStreamManager mManager;
    /**
     * Send job waiting for the ducking result: submitted and cleared on success, dropped on
     * failure. A newer sendAudioBytes or sendAudio call replaces a job still waiting.
     */
    private Runnable mPendingAudio;
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static final Object SESSION_LOCK = new Object();
    private MediaPlayer mediaPlayer = null;
    /**
     * Polling step in seconds for customInterruptAudio, also added once to the estimate as slack.
     */
    private float playTime=0.2f;

	public TTSController1(MapActivity activity) {
		this.mapActivity = activity;
		init();
	}
	
	public TTSController1(MapActivity activity, MapPresenter mapPresenter) {
		this.mapActivity = activity;
		this.mapPresenter = mapPresenter;
		init();
	}
	
	/**
	 * 开启语音合成播放音频调度管理器
	 */
	public void startManager()
	{
		// Without an activity no manager is created, and later send jobs would find mManager null.
		if (null != mapActivity)
		{
			mManager = UMARTPAudioStreamManager.createInstance(mapActivity);
			mManager.start();
			LogUtils.v(TAG, "UIE COME startManager mManager START after");
		}
	}
	/**
	 * 关闭语音合成播放音频调度管理器
	 */
	public void stopManager()
	{
		if (null != mManager)
		{
			mManager.stop();
			// Clearing the reference lets startManager create a fresh instance on its next call.
			mManager = null;
		}
	}
	
	public void setUMAService(UMAProjectorService service) {
        mService = service;
	}

	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

    /**
     * Runs when ducking is granted. If music is connected, it marks focus as taken and lowers a
     * playing player to 0.1 volume, then releases the queued send job to the executor.
     */
    private void onAudioDuckingSuccess() {
        if (mapActivity.isMusicConnected) {
            LogUtils.d(TAG,"获取音频焦点");
            mapActivity.isAbandonAudio = true;
            if (mapActivity.isPlaying) {
                mapActivity.Player.resetAudioVolume();
                mapActivity.Player.setAudioVolume(0.1f);
            }
        }
        // The job is null when it was already submitted or dropped, so a repeated success callback
        // does not send twice.
        if (mPendingAudio != null) {
        	LogUtils.v(TAG, "UIE COME mPendingAudio submit");
        	mExecutor.submit(mPendingAudio);
            mPendingAudio = null;
        }
    }

    private void onAudioDuckingFail() {
        mPendingAudio = null;
    }

    /**
     * Undoes onAudioDuckingSuccess and is also called on local player completion and from
     * customInterruptAudio. The follow-up flag is cleared only when naviController exists. Volume
     * is restored only if this controller had lowered it (isAbandonAudio).
     */
    private void onUnAudioDuckingSuccess() {
        if (mapActivity.naviController != null) {
            LogUtils.d(TAG,"isplayText = false");
            mapActivity.naviController.isplayText = false;
            mFollowedByAnotherAudio = false;
        }
        if (mapActivity.isMusicConnected && mapActivity.isAbandonAudio) {
            LogUtils.d(TAG,"释放音频焦点");
            mapActivity.isAbandonAudio = false;
            if (mapActivity.isPlaying && (mapActivity.Player != null)) {
                mapActivity.Player.resetAudioVolume();
            }
        }
    }

    private AudioManager audioManager;
    /**
     * Builds the shared ducking listener and the local player on the calling thread, then starts
     * engine setup on a new thread, so the engine handle may not exist yet when init returns.
     */
    private void init() {
    	audioManager = (AudioManager) mapActivity.getSystemService(mapActivity.AUDIO_SERVICE);
    	//声音焦点监听
    	LogUtils.v(TAG, "UIE COME mDuckingListener init");
    	mDuckingListener = new UMAProjectorService.AudioDuckingResponseListener() {
            @Override
            public void duckingResult(DuckingResult result) {
            	LogUtils.v(TAG, "Got Audio Ducking request result: " + result);
                if (result == DuckingResult.SUCCESS) {
                    onAudioDuckingSuccess();
                } else {
                	LogUtils.v(TAG, "UIE COME duckingResult ELSE");
                    onAudioDuckingFail();
                }
            }

            @Override
            public void unduckingResult(DuckingResult result) {
            	LogUtils.v(TAG, "Got Audio UnDucking request result: " + result);
                if (result == DuckingResult.SUCCESS) {
                    onUnAudioDuckingSuccess();
                }
            }
        };
    	
    	initPlayer();
    	LogUtils.v(TAG, "UIE COME init before");
		// Engine setup copies a data file and loads it, so it runs off the calling thread.
		new Thread(new Runnable() {
			public void run() {
				initTTS();
			}
		}).start();
		LogUtils.v(TAG, "UIE COME init end");
	}

    private void initPlayer(){
    	mTtsPlayer = new TTSPlayer(mapActivity);
    	String[] speakerCNList = mapActivity.getResources().getStringArray(R.array.Speaker_CNLib_Values);
		String[] speakerENList = mapActivity.getResources().getStringArray(R.array.Speaker_ENLib_Values);
		String[] speakerDMList = mapActivity.getResources().getStringArray(R.array.Speaker_DMLib_Values);
		String strKey = mapActivity.getResources().getString(R.string.key_speaker_id);
		mSharedData = PreferenceManager.getDefaultSharedPreferences(mapActivity);
		// The stored speaker id is a string preference parsed as an index into all three speaker
		// arrays. The default "0" picks each array's first entry, and a non-numeric value throws
		// NumberFormatException.
		int voclibIndex = Integer.parseInt(mSharedData.getString(strKey, "0"));//播报人
		//本地语音库路径
		String cnlib = "/data/data/"+mapActivity.getPackageName()+"/lib"+"/lib"+speakerCNList[voclibIndex]+".so";
		LogUtils.v(TAG, "ttsdev cnlib==" + cnlib);
		String enlib = "/data/data/"+mapActivity.getPackageName()+"/lib"+"/lib"+speakerENList[voclibIndex]+".so";
		LogUtils.v(TAG, "ttsdev enlib==" + enlib);
		String dmlib = null;
		// An entry holding the literal text "null" means that speaker has no third library, so
		// dmlib stays null for init.
		if (!speakerDMList[voclibIndex].equals("null")) {
			dmlib = "/data/data/"+mapActivity.getPackageName()+"/lib"+"/lib"+speakerDMList[voclibIndex]+".so";
			LogUtils.v(TAG, "ttsdev dmlib==" + dmlib);
		}
		LogUtils.i(TAG, "ttsdev update data libraries : cn:" + cnlib + " en:" + enlib + " dm(nav)" + dmlib);
		int initResult = mTtsPlayer.init(cnlib, enlib, dmlib);
		LogUtils.v(TAG, "ttsdev initResult==" + initResult);
		mTtsPlayer.setProgressListener(new TTSPlayerProgressListener() {
			public void onProgressChange(int start,int end){
				
			}
		});
		
		// Completion of local playback restores volume and flags the same way a successful
		// undocking does.
		mTtsPlayer.setCompleteListener(new TTSPlayerCompleteListener(){
			@Override
			public void onComplete() {
				onUnAudioDuckingSuccess();
			}
			
		});
		mTtsPlayer.setErrorListener(new TTSPlayerErrorListener(){
			public void onError(int code){
				LogUtils.v(TAG, "UIE COME onError code==" + code);
			}
		});
		
	    mTtsPlayer.setParam(0, 32767);
	}
	
	private void initTTS(){
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filename = sdcard + File.separator + "mapViewDemo"+ File.separator
				+ "CNPackage.dat";
		// Copies the packaged data file from assets to external storage, then opens the engine on
		// that path; the engine handle is written into longInt.nValue.
		FileUtil.copyAssetsToSdcard(mapActivity, "CNPackage.dat", filename, false);
		longInt = new LongInt();
		ret = TTSEngine.jtTTSInit(filename, "", "",longInt);
		// Failure is only logged; the parameter calls below still run with whatever value longInt
		// holds.
		if (ret == 0)
	    {
			LogUtils.v(TAG, "UIE COME TTS 初始化成功");
	    }
	    else
	    {
	    	LogUtils.v(TAG, "UIE COME TTS 初始化失败="+ret);
	    }
		
		TTSEngine.jtTTSSetParam((long)longInt.nValue, 3, 65001);
		TTSEngine.jtTTSSetParam((long)longInt.nValue, 9, 1);
		TTSEngine.jtTTSSetParam((long)longInt.nValue, 7, 14);
	}
	
	/**
	 * Returns at once. Each call starts its own thread, and concurrent calls work on the same
	 * total and byteList fields.
	 */
	public void play(final String text) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				playLogic(text);
			}
		}).start();
	}
	
	
	/**
	 * Requires initTTS to have finished, since longInt is created there.
	 */
	private void playLogic(final String text){
		LogUtils.v(TAG, "ttsdev playLogic text==" + text);
		LogUtils.v(TAG, "ttsdev playLogic longInt.nValue==" + (long)longInt.nValue);
		total=0;
		byteList =new ArrayList<ByteArrayWrapper>();
		try
		{
			//合成音频流回调方法
			ret = TTSEngine.jtTTSSetOutputVoiceCB((long)longInt.nValue,new ITTSOutputVoiceProc() {
				@Override
				public int callBackProc(long iOutputFormat, ByteBuffer pVoiceData,
						long iVoiceSize) {
					LogUtils.v(TAG, "UIE COME callBackProc pVoiceData==" + pVoiceData.arrBytes.length);
					int len=pVoiceData.arrBytes.length;
					total += len;    
					ByteArrayWrapper wrapper=new ByteArrayWrapper();
					wrapper.buffer=pVoiceData.arrBytes;
					wrapper.len=len;
					byteList.add(wrapper);
					return 0;
				}
	        
	        });
		}catch(Exception e)
		{
			LogUtils.v(TAG, "ttsdev jtTTSSetOutputVoiceCB E==" + e);
		}
		LogUtils.v(TAG, "ttsdev playLogic 11111");
	    if (ret == 0)
	    {
	    	LogUtils.v(TAG, "ttsdev jtTTSSetOutputVoiceCB成功");
	    }
	    else
	    {
	    	LogUtils.v(TAG, "ttsdev jtTTSSetOutputVoiceCB失败="+ret);
	    }
		//设置合成要阅读的文本接口
		ret = TTSEngine.jtTTSSetInputTextCB((long)longInt.nValue, new ITTSInputTextProc() {
			public int nCount = 0;
			@Override
			public int callBackProc(ByteBuffer pText, LongInt piSize) {
				LogUtils.v(TAG, "ttsdev jtTTSSetInputTextCB callBackProc pText.toString==" + pText.toString());
				LogUtils.d(TAG,pText.toString());
				pText.arrBytes = text.getBytes();
				try {
					byte[] srcData = text.getBytes("UTF-8");
					// Example: text "ab" is 2 UTF-8 bytes, copied on the first call with piSize
					// set to 2; the second call sets piSize to 0.
					if (nCount < 1) {
						System.arraycopy((Object) srcData, 0,
								(Object) pText.arrBytes, 0, (int) srcData.length);
						piSize.nValue = srcData.length;
					} else {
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
		if (ret == 0)
	    {
	    	LogUtils.v(TAG, "UIE COME jtTTSSetInputTextCB成功");
	    }
	    else
	    {
	    	LogUtils.v(TAG, "UIE COME jtTTSSetInputTextCB失败：" + ret);
	    }
	    //合成并播放
	    ret= TTSEngine.jtTTSSynthesize((long)longInt.nValue);
	    LogUtils.v(TAG, "UIE COME playLogic");
	    if (ret==0) 
	    {
	    	// Joins the chunks in arrival order. For example, chunks of 640 and 320 bytes give a
	    	// 960-byte array with the second chunk starting at offset 640.
	    	byte[] bigData=new byte[(int)total];
		    	int offset=0;
		    	for (ByteArrayWrapper wrapper : byteList) {
		    		System.arraycopy(wrapper.buffer, 0, bigData, offset, wrapper.len);
		    		offset += wrapper.len;
		    	}
		    	// Reset so the coming session is not treated as one with follow-up audio.
		    	mFollowedByAnotherAudio = false;
		    	sendAudioBytes(bigData);
		    	LogUtils.v(TAG, "UIE COME 合成成功");
	    }else {
	    	LogUtils.v(TAG, "UIE COME 合成失败");
	    }
	}
	/**
	 * Blocks the executor thread for roughly the estimated playback time, then ends the session.
	 * Example: 16000 bytes gives 2.0, plus 0.2 makes 2.2. Each pass sleeps 200 ms and subtracts
	 * 0.2, so after about ten sleeps (roughly 2 s) the remainder drops below 0.2 and the session
	 * is interrupted. Float rounding can shift the count by one step.
	 */
	private void customInterruptAudio(long datasize) {
        // Estimate the playback time from the data size and interrupt the
        // session once it seems close enough to the end
        float total = datasize / 8000.0f;
        total += playTime;
        LogUtils.v("TTSController", " zzyyy==>> onPlayTTSText playingVoiceTimes start " + total);
        while (total >= playTime) {
            try
            {
                Thread.sleep((int)(playTime*1000));
            } catch (Exception e)
            {
            }
        	total -= playTime;
        	if (total < playTime) {
                //interrupt it
                LogUtils.v("TTSController", " zzyyy==>> onPlayTTSText playingVoiceTimes interruptAudio ");
                // Passing true sets the follow-up flag before the interrupt, so RTPListener may
                // leave ducking on. The next line restores volume and flags locally; it clears the
                // flag again when naviController exists.
                interruptAudio(true);
                // and release audio ducking, so other audio will be able to play
                onUnAudioDuckingSuccess();
                break;
        	}
        }
		}
	/**
	 * Queues the send as mPendingAudio and asks for ducking; the job runs only from a ducking
	 * success callback. in must be non-empty, since its first byte is read.
	 */
	private void sendAudioBytes(final byte[] in) {
    	LogUtils.v(TAG, "UIE COME sendAudioBytes in.length===" + in.length);
		mPendingAudio = new Runnable() {
            @Override
            public void run() {
            	LogUtils.v(TAG, "UIE COME mPendingAudio run");
                // Starting the session and storing its id under the lock keeps this step from
                // interleaving with RTPListener's check-and-reset of mCurrentSession.
                synchronized (SESSION_LOCK) {
                	int session = mManager.rtpStartSession(new RTPListener());
                    mCurrentSession = session;
                }
                // prepend 2000 copies of the first byte to the audio data
                byte b = in[0];
                byte[] c = new byte[in.length + 2000];
				for (int i = 0; i < 2000; ++i)
				{
					c[i] = b;
				}
				System.arraycopy(in, 0, c, 2000, in.length);
                try {
                	if (in.length <= Integer.MAX_VALUE) {
                    // File length is suitable for int datatype
                		java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(c);
                    	// The whole buffer goes in one call with the end flag false. The timed
                    	// wait follows, and the finally block then sends the closing call with end
                    	// true, even after a send exception.
                    	mManager.rtpSend(mCurrentSession, data, 0, false);
                    	customInterruptAudio(in.length);
                	} else {
                		LogUtils.v(TAG, "UIE COME File to big to send in one chunk");
                	}

                } catch (UMARTPAudioSenderException e) {
                    LogUtils.e(TAG, e);
                } finally {
                	LogUtils.v(TAG, "UIE COME Sent a total of "+in.length+" bytes");
                    try {
                        mManager.rtpSend(mCurrentSession, null, 0, true);
                    } catch (UMARTPAudioSenderException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // With an activity, the shared listener handles the result; otherwise a one-off listener
        // on the service retries once.
        if (mapActivity != null ) {
			mapActivity.startAudioDucking(mDuckingListener);
		} else {
			mService.startAudioDucking(new UMAProjectorService.AudioDuckingResponseListener() {
                @Override
                public void duckingResult(DuckingResult result) {
                	LogUtils.v(TAG, "UIE COME duckingResult 22222 result===" + result);
                    if (result == DuckingResult.SUCCESS) {
                        if (mPendingAudio != null) {
                        	mExecutor.submit(mPendingAudio);
                            mPendingAudio = null;
                        }
                        mRetryDucking = false;
                    } else {
                       LogUtils.d(TAG, "UIE COME DuckingStart failed mRetryDucking==" + mRetryDucking);
                        // Only one retry is made. The first failure sets mRetryDucking and posts
                        // the whole call again on the main thread, which rebuilds mPendingAudio. A
                        // second consecutive failure drops the job and resets the flag.
                        if (mRetryDucking) {
                            mPendingAudio = null;
                            mRetryDucking = false;
                        } else {
                            mRetryDucking = true;
                    		Handler handler = new Handler(Looper.getMainLooper());
                    		handler.post(new Runnable() {                          
                                @Override  
                                public void run() {
                                	sendAudioBytes(in);
                                }  
                              }); 
                        }
                    }
                }
                @Override
                public void unduckingResult(DuckingResult result) {
                }
            });
		}
    }

    /**
     * mode picks the source: 1 is a raw resource by name (path is a String), 2 a resource id
     * (Integer), 3 an asset name (String), and 4 a fixed URI that ignores path. Any other mode
     * starts a session and sends nothing. A path of the wrong type throws ClassCastException on
     * the executor thread.
     */
    public void sendAudio(final Object path, final int mode) {
    	mPendingAudio = new Runnable() {
            @Override
            public void run() {
                synchronized (SESSION_LOCK) {
                	int sessionId = mManager.rtpStartSession(new RTPListener());
                    mCurrentSession = sessionId;
                }

                switch (mode) {
                    case 1:
						try {
							mManager.rtpSendRawResource(mCurrentSession, (String) path, 0);
						} catch (UMARTPAudioSenderException e) {
							LogUtils.v(TAG, "Sending resource by name failed"+e);
						}
						break;
					case 2:
						try {
							mManager.rtpSendRawResource(mCurrentSession, (Integer) path, 0);
						} catch (UMARTPAudioSenderException e1) {
							LogUtils.e(TAG, e1);
						}
						break;
					case 3:
                       try {
						mManager.rtpSendAsset(mCurrentSession, (String) path, 0);
					} catch (UMARTPAudioSenderException e1) {
						LogUtils.e(TAG, e1);
					}
						break;
					case 4:
							try {
							mManager.rtpSendURI(mCurrentSession, "http://other.web.rg03.sycdn.kuwo.cn/1ae4a96fc67afa216f115fe1ee677950/577358e7/resource/a1/69/36/2144606509.aac", 0);
						} catch (UMARTPAudioSenderException e) {
							LogUtils.e(TAG, e);
						}
						break;
					
				}          
            }
        };   
        // Uses the same ducking and single-retry flow as sendAudioBytes, retrying with the same
        // path and mode.
        if (mapActivity != null ) {
			mapActivity.startAudioDucking(mDuckingListener);
		} else {
			mService.startAudioDucking(new UMAProjectorService.AudioDuckingResponseListener() {
                @Override
                public void duckingResult(DuckingResult result) {
                    if (result == DuckingResult.SUCCESS) {
                        if (mPendingAudio != null) {
                            mExecutor.submit(mPendingAudio);
                            mPendingAudio = null;
                        }
                        mRetryDucking = false;
                    } else {
                        LogUtils.d(TAG, "DuckingStart failed. Retry? " + (!mRetryDucking));
                        if (mRetryDucking) {
                            mPendingAudio = null;
                            mRetryDucking = false;
                        } else {
                            mRetryDucking = true;
                    		Handler handler = new Handler(Looper.getMainLooper());
                    		handler.post(new Runnable() {                          
                                @Override
                                public void run() {
                                	sendAudio(path, mode);
                                }  
                              }); 
                        }
                    }
                }

                @Override
                public void unduckingResult(DuckingResult result) {
                }
            });
		}
    } 
	
	/**
	 * Plays a raw resource locally, outside the RTP path and without any ducking request; each
	 * call replaces the mediaPlayer field.
	 */
	public void playAudioTrack(int rawID){
		mediaPlayer=MediaPlayer.create(mapActivity, rawID);
		mediaPlayer.start();
	}
    
    /**
     * Acts only on states at or after DATA_TRANSFER_END in enum order. The work runs on a fresh
     * thread, so the 200 ms wait does not block the status callback.
     */
    private class RTPListener implements UMARTPAudioStreamManager.UMARTPAudioSenderStatusListener {
        @Override
        public void statusUpdate(final int sessionId, final UMARTPAudioStreamManager.UMARTPAudioSenderState state) {        
            LogUtils.v(TAG, "UIE COME RTP Session " + sessionId + " status: " + state);
            if (state.compareTo(UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_END) >= 0) {
                final int _session = sessionId;
                final UMARTPAudioStreamManager.UMARTPAudioSenderState _state = state;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An interruption announced as followed by more audio only clears the flag
                        // and keeps ducking on. Other interruptions skip the wait and go straight
                        // to the session check.
                        if (_state.compareTo(UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_INTERRUPTED) == 0) {
                            if (mFollowedByAnotherAudio) {
                                mFollowedByAnotherAudio = false;
                                return;
                            }
                        } else {
                            //lastly we take 200msec to verify that there is no further audio to come
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                LogUtils.e(TAG, ex);
                            }
                        }

                        synchronized (SESSION_LOCK) {
                            // Only a session that is still current stops ducking. If a newer
                            // session started meanwhile, its id differs and ducking stays on for
                            // it.
                            if (_session == mCurrentSession) {
                                LogUtils.v(TAG, "UIE COME stopAudioDucking== "+mCurrentSession);
                                mCurrentSession = 0;
                                mFollowedByAnotherAudio = false;
                                if (mapActivity != null) {
                                	mapActivity.stopAudioDucking(mDuckingListener);
								} else {
									mService.stopAudioDucking(mDuckingListener);
								}
                            }
                        }
                    }
                });
                t.start();
            }
        }
    }

    /**
     * Sets the follow-up flag before interrupting, so the listener thread sees it when the
     * interrupted state arrives. Does nothing when no session is current.
     */
    public void interruptAudio(boolean followedByMoreAudio) {
        if (mCurrentSession != 0) {
            mFollowedByAnotherAudio = followedByMoreAudio;
            mManager.rtpInterruptSession(mCurrentSession);
        }
    }

	/**
	 * Requests transient focus on the music stream with a listener that ignores focus changes; the
	 * result is only logged.
	 */
	public void getAudioFocus() {
		int result = audioManager.requestAudioFocus(afChangeListener, 
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request transient focus.
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
			LogUtils.v(TAG, "UIE COME requestAudioFocus OK");
		} else if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			LogUtils.v(TAG, "UIE COME requestAudioFocus failed");
		} else {
			LogUtils.v(TAG, "UIE COME requestAudioFocus other = " + result);
		}
	}
	
	AudioManager.OnAudioFocusChangeListener afChangeListener=new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

    /**
     * Holds one output chunk and its length; as filled in playLogic, len always equals the
     * buffer's length.
     */
    private class ByteArrayWrapper{
    	public byte[] buffer;
    	public int len;
    }
	
}
