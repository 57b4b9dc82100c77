package com.ellaza.android.query.bean;

/**
 * 美食、停车、加油专题的poi
 */
public class CaterTopicPoi extends PoiObj {
	/**
	 * 人均价格
	 */
	private String price;
}
