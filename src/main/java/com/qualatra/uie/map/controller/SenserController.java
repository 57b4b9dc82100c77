/*
 * Reads the device orientation sensor and uses its azimuth to rotate the car icon on the map view
 * and to set a compass label. init must run before registerSensor, because it fetches the
 * SensorManager. registerSensor attaches the listener to the first orientation sensor at the
 * fastest rate. Each event goes to setDegree, which drops changes under 2 degrees before calling
 * updateDegree.
 */
package com.qualatra.uie.map.controller;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;

import java.util.List;

public class SenserController {
    private static final String TAG = SenserController.class.getName();
	private MapActivity mapActivity;
	private MapPresenter mapPresenter;
	/**
	 * The last accepted azimuth; it starts at 0, so a first reading within 2 degrees of 0 is
	 * dropped.
	 */
	private float decDegree = 0;
	// 代表是正北0度，正东90度，正南180度，正西270度，东北刚好是45度,
	// 正南到东偏南10度可以用190度来表示,正南到西偏南10度数用170度来表示
	// 正北到东偏北10度用10度来表示
	// 正北到西偏北10度用350度来表示
	private String message = "正北 0°";

	private SensorManager mSensorManager;
	/**
	 * Lets unRegisterSensor unregister only once; it stays false if no orientation sensor exists
	 * or registerListener fails.
	 */
	private boolean mRegisteredSensor;
	
	public void setMapPresenter(MapPresenter mapPresenter) {
		this.mapPresenter = mapPresenter;
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// Only the x value (azimuth) is used.
			if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				// x degree
				float x = event.values[SensorManager.DATA_X];
				// y degree
				float y = event.values[SensorManager.DATA_Y];
				// z degree
				float z = event.values[SensorManager.DATA_Z];
				
				setDegree(x);
				
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {
		}
	};		

	public SenserController(MapActivity mapActivity) {
		this.mapActivity = mapActivity;
	}
	
	public void init() {
		mRegisteredSensor = false;
		// 获取系统服务（SENSOR_SERVICE）返回一个SensorManager 对象
		mSensorManager =  (SensorManager) mapActivity.getSystemService(mapActivity.SENSOR_SERVICE);		
	}
	
	public void registerSensor() {
		List<Sensor> orientationSensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);// 获得系统中所有的方向传感器
		// With an empty list nothing is registered, and the flag stays false.
		if(orientationSensors.size() > 0) {
			// 获得Sensor对象
			Sensor sensor = orientationSensors.get(0);
			// 注册服务，第三个参数决定系统更新感应数据的速度
			mRegisteredSensor = mSensorManager.registerListener(sensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	public void unRegisterSensor() {
		if(mRegisteredSensor) {
			mSensorManager.unregisterListener(sensorEventListener);
			mRegisteredSensor = false;
		}
	}
	
	public void updateDegree(float degree) {
		// If the presenter is set but its page status is 11, control falls to the activity branch.
		// Rotation is skipped while the car is locked. The angle is mirrored, so 90 becomes 270.
		if (mapPresenter != null && mapPresenter.mMapView != null && mapPresenter.pageStauts != 11) {
		    if (!mapPresenter.mMapView.carIsLocked()) {
		        mapPresenter.mMapView.setCarOrientAngle(360.0f - degree);
		    }
		} else if (mapActivity.mMapView != null && mapActivity.pageStauts != 11) {
		    if (!mapActivity.mMapView.carIsLocked()) {
		        mapActivity.mMapView.setCarOrientAngle(360.0f - degree);
		    }
		}
	}
	
	public void setDegree(float x) {	

		// For example, with decDegree 100, a reading of 101.5 is ignored and a reading of 102 is
		// accepted.
		if(Math.abs(decDegree - x) >= 2) {
			decDegree = x;
			String degree = String.valueOf(decDegree);
			// Readings in the gaps between bands, such as 67 or 112.5, keep the previous label.
			if(decDegree > 338 && decDegree < 382) {
				message="正北 " + degree +"°";
			}
			if(decDegree > 68 && decDegree < 112) {
				message="正东 " + degree +"°";
			}
			if(decDegree > 158 && decDegree < 202) {
				message="正南 " + degree +"°";
			}
			if(decDegree > 248 && decDegree < 292) {
				message="正西 " + degree +"°";
			}
			if(decDegree > 23 && decDegree < 67) {
				message="东北 " + degree +"°";
			}
			if(decDegree > 113 && decDegree < 157) {
				message="东南 " + degree +"°";
			}
			if(decDegree > 203 && decDegree < 247) {
				message="西南 " + degree +"°";
			}
			if(decDegree > 293 && decDegree < 337) {
				message="西北 " + degree +"°";
			}
			
			
			updateDegree(decDegree);
		}
	}
}
