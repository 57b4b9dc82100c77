/*
 * Holds a city's name, adcode and result total, exposing only the name.
 */
package com.ellaza.android.query.bean;

/**
 * 城市分级索引的一项（某城市的结果数）
 */
public class CityDistributionObj {
	private String name;
	private String adcode;
	/**
	 * 结果数
	 */
	private int total;

	public String getName() {
		return name;
	}
}
