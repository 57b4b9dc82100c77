/*
 * Wraps one lazily created CountDownTimer whose onFinish picks an action by the current type. Type
 * 0 runs closeDialog. The activity and presenter references are only stored.
 */
package com.qualatra.uie.tools;

import android.os.CountDownTimer;

import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

public class TimeTaskUtil {
    private CountDownTimer timer = null;
    
    /**
     * These are the default total duration and tick interval in milliseconds, 10 s and 1 s.
     */
    private long maxTimer=10000;
    private long preTimer=1000;
    private MapActivity mapActivity;
    private MapPresenter mapPresenter;
    private int type=0;
    public static final int TIMER_TYPE_MUSIC_DISCONNETION = 0;//音乐断开关闭计时器任务
    public TimeTaskUtil(MapActivity activity){
    	this.mapActivity = activity;
    }
    public void setMapPresent(MapPresenter mapPresenter){
    	this.mapPresenter = mapPresenter;
    	
    }
    
    /**
     * The timer is built only once, so new durations take effect only if this is called before the
     * first startDownTimer.
     */
    public void setTypeAndTime(int type,long maxtimer,long pretimer){
    	this.type=type;
    	this.maxTimer=maxtimer;
    	this.preTimer=pretimer;
    }
    
    public void setType(int type){
    	this.type=type;
    }
	public void startDownTimer(){
		  if (timer == null) {
			  timer = new CountDownTimer(maxTimer, preTimer) {
		            @Override
		            public void onTick(long millisUntilFinished) {

		            }

		            @Override
		            public void onFinish() {
		            	
		            	// The type is read when the countdown finishes, so a setType call made
		            	// during the countdown still changes the action.
		            	switch (type) {
						// Its finish calls closeDialog.
						case TIMER_TYPE_MUSIC_DISCONNETION:
							closeDialog();
							break;

						default:
							break;
						}
		            }
		        };
		    }
		    // Cancelling before start restarts a running countdown from the full maxTimer instead
		    // of letting it continue.
		    timer.cancel();
		    timer.start();
	}
	 /**
	  * The timer instance is kept, so a later startDownTimer reuses it with its original
	  * durations.
	  */
	 public void cancel() {
	        if (timer!=null){
	            timer.cancel();
	        }
	    }
	 public void closeDialog(){
	 }
}
