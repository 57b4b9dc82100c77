package com.ellaza.android.query.bean;

/**
 * 普通查询的poi
 */
public class CommonPoi extends PoiObj {
	/**
	 * 品牌
	 */
	private String brand;
}
