/*
 * Plays songs as raw PCM through an AudioTrack, on a worker thread the constructor starts.
 * Play(String) adds ids to a static queue; the worker takes the newest id, reads its format from
 * QPlayAutoJNI, opens a track, then keeps requesting PCM packages into QPlayAutoJNI.PcmQueue and
 * writing them. A song ends on a zero-length packet, StopPlay, an interrupt or a newly queued id.
 * Status goes to the shared UI Handler as messages 6, 11, 12 and 13. CommandThread runs PCM
 * requests and device-info lookups on its own looper.
 */
package com.tencent.qplayauto.device;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualatra.uie.tools.log.LogUtils;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayPCM {
	private final String TAG = "PlayPCM";
	private AudioTrack mAudioTrack;
	/**
	 * The worker skips writing packets while this climbs from 1 to 3, so the first two non-empty
	 * packets this instance receives are dropped; the shown code never lowers it again.
	 */
	public int index = 1;
	/**
	 * True while no song plays; volatile because StopPlay and PlayExit set it while the worker's
	 * inner loop polls it.
	 */
	private volatile boolean StopPlayFlag = true;
	/**
	 * Static, so every instance shares this queue. The worker reads it while Play(id) adds from
	 * other threads; its copy and clear and Play's add hold the queue's lock, so no id is lost.
	 */
	public static Queue<String> PlayQueue = new ConcurrentLinkedQueue<String>();
	/**
	 * Static, so each constructor call replaces it and all instances report to the latest UI
	 * handler.
	 */
	private static Handler MessageHandler = null;
	private boolean PlayExitFlag = false;
	@SuppressLint("NewApi")
	class PlayInfo{
		public String SongID;
		public int Frequency;//采样率
	    public int Bit;
	    public int Channel;
	    public int SongDuration;
	}
	/**
	 * Replaced per song by the worker; a failed lookup puts an empty PlayInfo here, so the getters
	 * never see null.
	 */
	private PlayInfo CurrentPlaySongInfo;
	private Thread PlayThread = null;
	public String getCurrentPlaySongId(){
		return CurrentPlaySongInfo.SongID;
	}
	@SuppressLint("NewApi")
	private void InitPlay(PlayInfo pi){
		LogUtils.d(TAG, "Audio start!!!");
    	int BufSize = AudioTrack.getMinBufferSize(pi.Frequency,  pi.Channel, pi.Bit);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, pi.Frequency,  
        		pi.Channel, pi.Bit, BufSize , AudioTrack.MODE_STREAM);
        mAudioTrack.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener(){
        	@Override
			public void onPeriodicNotification(AudioTrack arg0) {
				LogUtils.d(TAG, "T1");
			}
        	@Override
			public void onMarkerReached(AudioTrack arg0) {
				LogUtils.d(TAG, "T2");
			}
        });
        mAudioTrack.setNotificationMarkerPosition(pi.Frequency/2);
        mAudioTrack.play(); 
	}
	/**
	 * 设置音量
	 * @param volume
	 */
	@SuppressLint("NewApi")
	public void setAudioVolume(float volume){
		if(mAudioTrack != null){
			mAudioTrack.setStereoVolume(volume, volume);
		}
	}
	
	/**
	 * 降低音量
	 */
	public void setAbandonAudio(){
	  	float volume = 0.3f;
	  	setAudioVolume(volume);
	}
	
	/**
	 * 重置音量
	 */
	@SuppressLint("NewApi")
	public void resetAudioVolume(){
    	if(mAudioTrack != null){
            mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
    	}
	}
    public int GetTotalTimes(){
    	return CurrentPlaySongInfo.SongDuration;
    }
    public int GetPlayPosition(){
    	// The zero-frequency check covers the empty PlayInfo and avoids dividing by zero.
    	if(mAudioTrack == null ||
    			CurrentPlaySongInfo.Frequency == 0 ||
    			mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED){
    		return 0;
    	}
    	try{
    		// Frames played divided by frames per second gives whole seconds: 132300 frames at
    		// 44100 Hz gives 3.
    		return mAudioTrack.getPlaybackHeadPosition()/CurrentPlaySongInfo.Frequency;
    	}catch(Exception err){
    		err.printStackTrace();
    	}
		return 0;
    }
    
    public boolean IsPlay(){
    	return !StopPlayFlag;
    }
    public void Pause(){
    	if(mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
    		return;
    	}
    	mAudioTrack.pause();
    }
    public void Play(){
    	if(mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
    		return;
    	}
    	mAudioTrack.play();
    }
    public void Stop(){
    	if(mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
    		return;
    	}
    	mAudioTrack.stop();
    }
    public int GetPlayState(){
    	if(mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED){
    		// -1 marks no usable track, apart from AudioTrack's play-state values.
    		return -1;
    	}
    	return mAudioTrack.getPlayState();
    }
    public void ExitPlay(){
    	// Set first so the worker's outer loop ends; the interrupt then breaks any sleep, and an
    	// interrupted inner-loop sleep ends the song with PlayExit(1,1).
    	PlayExitFlag = true;
    	PlayQueue.clear();
    	StopPlay();
    	if(PlayThread != null){
    		PlayThread.interrupt();
    		PlayThread = null;
    	}
    }
    public void StopPlay(){
    	if(mAudioTrack == null){
    		return;
    	}
		CurrentPlaySongInfo.SongDuration = 0;
    	// The worker's inner loop checks this flag; release() frees the native track, after which
    	// its state reads STATE_UNINITIALIZED, which the other controls test.
    	StopPlayFlag = true;
    	if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
        	mAudioTrack.flush();
        	mAudioTrack.stop();
        }
    	mAudioTrack.release();
    	LogUtils.d(TAG, "Audio stop!!!");
    }

	@SuppressLint("NewApi")
	private boolean RequestData (ConcurrentLinkedQueue<byte[]> BinData){
    	// Asks for more only while fewer than 200 packets are buffered and the count is a multiple
    	// of 30 (0, 30 … 180); at 30 it checks, at 31 it does not.
    	if(BinData.size() < 200 && BinData.size()%30 == 0){
    		Object[] data = BinData.toArray();
        	if(data == null || data.length == 0){
        		return true;
        	}
        	for(int i = 0;i < data.length;i ++){
        		// A zero-length packet is the end marker, so nothing more is requested once it is
        		// buffered.
        		if(((byte[])data[i]).length == 0){
        			return false;
        		}
        	}
        	return true;
    	}else{
    		return false;
    	}
	}
	private void PlayExit(int id,int Error,Object o){
		CurrentPlaySongInfo.SongDuration = 0;
    	StopPlayFlag = true;
    	// -1 makes the next request ask for package 0.
    	QPlayAutoJNI.PCMPackageIndex = -1;
    	// Message 11 carries the caller's id as arg1, the error code as arg2 and the song id as
    	// obj.
    	MessageHandler.obtainMessage(11, id, Error, o).sendToTarget();
	}

    private void GetPCM(String SongID,int PackageIndex){
    	LogUtils.d(TAG,"Send get PCM index:"+PackageIndex);
    	@SuppressWarnings("rawtypes")
		HashMap hm = QPlayAutoJNI.GetPCMData(SongID, PackageIndex);
    	// A null result is retried once; a second null ends playback with codes 0, 0.
    	if(hm == null){
	    	hm = QPlayAutoJNI.GetPCMData(SongID, PackageIndex);
	    	if(hm == null){
	    		LogUtils.d("ldp", "Play song "+SongID+" error: GetPCMData error:"+hm);
	    		PlayExit(0,0,SongID);
	    		return;
	    	}
    	}
     	Object error = hm.get("error");
     	if(error != null){
     		int ErrorNumber = Integer.parseInt(error.toString());
     		// Codes 0 and 111 count as success; any other goes to the UI as message 6 with arg1 1.
     		if(ErrorNumber != 111 && ErrorNumber != 0){
     			LogUtils.d("ldp", "MESSAGE_RECEIVE_ERROR "+error);
     			MessageHandler.obtainMessage(6,1,0,error).sendToTarget();
     		}
     	}
    }
    
    @SuppressWarnings("unchecked")
	private PlayInfo GetSongMediaInfo(String SongID){
    	HashMap hm = QPlayAutoJNI.GetMediaInfo(SongID);
		PlayInfo pi = null;
		// Fewer than two entries or an error key fails the song; the error code is forwarded, else
		// 1, and null is returned.
		if(hm == null || hm.size() < 2 || hm.get("error") != null){
	    	StopPlayFlag = true;
	    	if(hm != null && hm.get("error") != null){
	    		Integer val = Integer.parseInt(hm.get("error").toString());
	    		PlayExit(0,val,SongID);
	    	}else{
	    		PlayExit(0,1,SongID);
	    	}
		}else{
			pi = new PlayInfo();
			QPlayAutoJNI.PrintHashMap(TAG, hm, "GetMediaInfo");
			pi.SongID = SongID;
			pi.Frequency = Integer.parseInt(hm.get("rate").toString());
			pi.Bit = Integer.parseInt(hm.get("bit").toString());
			pi.Channel = Integer.parseInt(hm.get("channel").toString());
			int PCMDataLen = Integer.parseInt(hm.get("pcmdatalength").toString());
			// Computed in long so the product cannot overflow: 44100 Hz, 2 channels, 16 bits gives
			// 176400 bytes/s, and 1764000 PCM bytes gives 10 seconds (integer division truncates).
			long BytesPerSecond = (long)pi.Frequency*pi.Channel*pi.Bit/8;
			if(pi.Frequency <= 0 || pi.Channel <= 0 || pi.Bit <= 0 || BytesPerSecond <= 0){
				StopPlayFlag = true;
				PlayExit(0,1,SongID);
				return null;
			}
			pi.SongDuration = (int)(PCMDataLen/BytesPerSecond);
			// Done after the duration because Bit and Channel are overwritten; any depth but 8
			// becomes 16-bit, and any channel count but 1 becomes stereo.
			if(pi.Bit == 8){
				pi.Bit = AudioFormat.ENCODING_PCM_8BIT;
			}else{
				pi.Bit = AudioFormat.ENCODING_PCM_16BIT;
			}
			if(pi.Channel == 1){
				pi.Channel = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
			}else{
				pi.Channel = AudioFormat.CHANNEL_OUT_STEREO;
			}
		}
		return pi;
    }
    
    public PlayPCM(Handler UIMessageHandler){
    	MessageHandler = UIMessageHandler;
    	CurrentPlaySongInfo = new PlayInfo();
    	// The worker runs from construction; ids queued before it starts are still picked up.
    	StartPaly();
    }

	private void StartPaly(){
		
    	PlayThread = new Thread(new Runnable() { 
    		public void run() { 
    			byte[] BinData = null;  
    			while(PlayExitFlag == false){
    				String[] PlayList = null;
    				if(PlayQueue.size() < 1){
    					try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    					continue;
    				}
    				// Copy and clear under the same lock Play(id) takes; only the last id is
    				// played, so queue [a, b, c] plays c and drops a and b.
    				synchronized (PlayQueue) {
    					PlayList = new String[PlayQueue.size()];
    					PlayQueue.toArray(PlayList);
    					PlayQueue.clear();
    				}
    				if(PlayList == null || PlayList.length < 1){
    					continue;
    				}
    				// Releases the previous song's track before building a new one.
    				StopPlay();
    				String SongID = PlayList[PlayList.length-1].toString();
    				LogUtils.d("ldp", "Start play ID:"+SongID);
    				int lastPlayState = -1;
    				StopPlayFlag = false;
    				QPlayAutoJNI.InitPCMData(SongID);
    				CurrentPlaySongInfo = GetSongMediaInfo(SongID);
    				// GetSongMediaInfo already sent message 11, so continue also skips the end
    				// message below.
    				if(CurrentPlaySongInfo == null){
    					CurrentPlaySongInfo = new PlayInfo();
    					continue;
    				}
    				QPlayAutoJNI.GetSongPicture(SongID);
    				InitPlay(CurrentPlaySongInfo);
    				// A newly queued id ends this song so the outer loop can start it.
    				while(StopPlayFlag == false && PlayQueue.size() <= 0){   					
    					if(RequestData(QPlayAutoJNI.PcmQueue) == true){
	    					LogUtils.d("ldp", "Get Song PCM! PCMPackageIndex = "+(QPlayAutoJNI.PCMPackageIndex+1));
    						// Requests the package after the last one received; after PlayExit's
    						// reset that is package 0.
    						GetPCM(SongID,QPlayAutoJNI.PCMPackageIndex+1);
    					}
						int ps = mAudioTrack.getPlayState();
						if(ps != lastPlayState){
	    					lastPlayState = ps;
		    				MessageHandler.obtainMessage(13,lastPlayState,0).sendToTarget();
						}
						// While paused or stopped, no data is consumed; the loop rechecks every
						// 500 ms.
						if(ps != AudioTrack.PLAYSTATE_PLAYING){
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
			    				LogUtils.d(TAG,"Play Song:"+SongID+" Stop!!!");
			    				PlayExit(1,1,SongID);
								break;
							}
							continue;
						}
						BinData = QPlayAutoJNI.PcmQueue.poll();
						if(BinData == null){
		    				// Message 12 tells the UI data is late; the worker then waits one
		    				// second.
		    				MessageHandler.obtainMessage(12,0,0,SongID).sendToTarget();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
			    				LogUtils.d(TAG,"Play Song:"+SongID+" Stop!!!");
			    				PlayExit(1,1,SongID);
								break;
							}
							continue;
						}
	    				if(BinData.length == 0){
	    					LogUtils.d(TAG,"Play Song:"+SongID+" finish!!!");
	    					PlayExit(1,0,SongID);
	    					break;
	    				}
	    				if(index > 2){
	    					playAudioTrack(BinData, 0, BinData.length);
	    				}
	    				else{
	    					index++;
	    				}
    				}
    				// Sent after every inner-loop exit, so a song that ended via PlayExit also
    				// yields this second message 11 with arg2 2.
    				MessageHandler.obtainMessage(11,0,2,SongID).sendToTarget();
    				LogUtils.d(TAG, "Play song:"+SongID+" end!!!");
    			}
    		} 
    	});
    	PlayThread.start();
	}
	/**
	 * Message 101 fetches package arg1 of the song id in obj; 102 forwards the device-info map to
	 * the UI as message 102.
	 */
	public class CommandThread extends Thread{ 
		
	    private Handler handler;
	    
	    /**
	     * Waits, once the thread is started, until run() has made the handler on its looper; null
	     * before start().
	     */
	    public synchronized Handler GetHandler(){
	    	while(handler == null && isAlive()){
	    		try {
	    			wait();
	    		} catch (InterruptedException e) {
	    			break;
	    		}
	    	}
	    	return handler;
	    }
	    public void run() {
	        Looper.prepare();  
	        // The handler is built after Looper.prepare() so it binds to this thread's looper;
	        // notifyAll wakes GetHandler callers waiting on this lock.
	        synchronized(this){
	        	handler = new Handler() {
	        		@Override
	        		public void handleMessage(Message msg) {
	        			switch(msg.what){
	        			case 101:
	        				GetPCM(msg.obj.toString(),msg.arg1);
	        				break;
	        			case 102:
	        				HashMap Result = QPlayAutoJNI.GetMobileDeviceInfos();
	        				MessageHandler.obtainMessage(102,Result).sendToTarget();
	        				break;
	        			default:
	        				break;
	        			}
	        		}
	        	};
	        	notifyAll();
	        }
	        Looper.loop();  
	    } 
	}     

	/**
	* 写入PCM数据
	* @param  data
	* @param  offsetInBytes
	* @param  sizeInBytes
	*/
	@SuppressLint("NewApi")
	public void playAudioTrack(byte[] data, int offsetInBytes, int sizeInBytes) {
		// Null and empty arrays are skipped; a streaming write blocks until the track accepts the
		// data, which paces the worker to playback speed.
		if(data == null || data.length == 0){
			return;
		}
	    mAudioTrack.write(data, offsetInBytes, sizeInBytes);
	}
	public void Play(String SongID){
		// The worker picks the id up within about 100 ms.
		synchronized (PlayQueue) {
			PlayQueue.add(SongID);
		}
	}
}
