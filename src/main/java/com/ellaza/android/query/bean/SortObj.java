/*
 * Pairs a sort option's name with its value, with no accessors.
 */
package com.ellaza.android.query.bean;

/**
 * 专题查询的排序项
 */
public class SortObj {
	private String name;
	private String value;
}
