/*
 * Holds one suggestion entry: name, district and address text plus three numeric or boolean
 * markers, each with a plain getter and setter.
 */
package com.ellaza.android.query.bean;

/**
 * 联想提示的一项
 */
public class SuggestPoi {
	private String name;
	/**
	 * 所在行政区
	 */
	private String district;
	private String address;
	/**
	 * 来源的数据类型，见KeyWordQueryResponse的dataType
	 */
	private int dateType;
	/**
	 * 是否来自关键词检索
	 */
	private boolean formKeyword;
	/**
	 * 提示类型，1为纠错
	 */
	private int suggestType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The accessors keep the dateType and formKeyword spellings, so callers must use those names.
	 */
	public int getDateType() {
		return dateType;
	}

	public void setDateType(int dateType) {
		this.dateType = dateType;
	}

	public boolean isFormKeyword() {
		return formKeyword;
	}

	public void setFormKeyword(boolean formKeyword) {
		this.formKeyword = formKeyword;
	}

	/**
	 * Defaults to 0 until set, which is not the correction value 1.
	 */
	public int getSuggestType() {
		return suggestType;
	}

	public void setSuggestType(int suggestType) {
		this.suggestType = suggestType;
	}
}
