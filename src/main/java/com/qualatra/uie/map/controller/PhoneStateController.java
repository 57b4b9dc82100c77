/*
 * Keeps MapActivity.isPhoneCalling in step with the call state: true while ringing or off-hook,
 * false when idle. Each event is then passed on to PhoneStateListener.
 */
package com.qualatra.uie.map.controller;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qualatra.uie.map.ui.MapActivity;

public class PhoneStateController extends PhoneStateListener {

	private MapActivity mapActivity;

	public PhoneStateController(MapActivity mapActivity){
		
		this.mapActivity=mapActivity;
		
	}
	
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// A state outside these three leaves the flag as it was.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:// 电话空闲时
			mapActivity.isPhoneCalling = false;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:// 电话通话时
			mapActivity.isPhoneCalling = true;
			break;
		case TelephonyManager.CALL_STATE_RINGING:// 来电时
			mapActivity.isPhoneCalling = true;
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}

	
}
