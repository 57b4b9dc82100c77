package com.ellaza.android.query.bean;

/**
 * 车载远程服务专题的poi
 */
public class CarTopicPoi extends PoiObj {
	/**
	 * 品牌
	 */
	private String brand;
}
