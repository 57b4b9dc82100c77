/*
 * Holds a suggested city's simpleName and adcode; only simpleName is readable.
 */
package com.ellaza.android.query.bean;

/**
 * 建议城市
 */
public class SimpleCityObj {
	/**
	 * 简称
	 */
	private String simpleName;
	private String adcode;

	public String getSimpleName() {
		return simpleName;
	}
}
