/*
 * Groups a province's name and result total with the city entries inside it.
 */
package com.ellaza.android.query.bean;

import java.util.List;

/**
 * 省级分级索引的一项
 */
public class ProvinceDistributionObj {
	private String name;
	/**
	 * 结果数
	 */
	private int total;
	/**
	 * 省内各城市
	 */
	private List<CityDistributionObj> cities;
}
