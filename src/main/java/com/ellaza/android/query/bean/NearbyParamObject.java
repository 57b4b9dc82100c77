/*
 * Plain holder for nearby-search parameters: a center string and a range. Both are stored as
 * given, with no validation.
 */
package com.ellaza.android.query.bean;

/**
 * 周边传递参数
 * 
 */
public class NearbyParamObject {// 周边传递的参数

	// "center": <point>中心点<double><double>,

	// "range": 范围，单位为米

	/**
	 * 中心点<lon><lat>
	 */
	private String center;

	/**
	 * 范围
	 */
	private float range;

	public String getCenter() {
		return center;
	}

	public void setCenter(String center) {
		this.center = center;
	}

	public float getRange() {
		return range;
	}

	public void setRange(float range) {
		this.range = range;
	}

}
