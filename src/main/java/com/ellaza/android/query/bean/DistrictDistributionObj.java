/*
 * Holds a district's name, adcode and result total, exposing only the name.
 */
package com.ellaza.android.query.bean;

/**
 * 区县分级索引的一项（某区县的结果数）
 */
public class DistrictDistributionObj {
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
