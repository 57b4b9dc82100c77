/*
 * Holds a district's name, adcode and centre point text; only name is readable.
 */
package com.ellaza.android.query.bean;

/**
 * 当前行政区
 */
public class DistrictObj {
	private String name;
	private String adcode;
	private String centerPoint;

	public String getName() {
		return name;
	}
}
