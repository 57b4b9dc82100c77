/*
 * Describes a city by id, name, initial letter, centre point and a special-administration flag;
 * cityList nests further PoiCityObj entries of the same shape.
 */
package com.ellaza.android.query.bean;

import android.graphics.Point;
import java.util.List;

/**
 * 城市
 */
public class PoiCityObj {
	private int id;
	private String name;
	/**
	 * 首字母
	 */
	private String initial;
	/**
	 * 中心点
	 */
	private Point point;
	/**
	 * 是否为直辖市或特别行政区
	 */
	private boolean specialAdmin;
	/**
	 * 全国城市列表
	 */
	private List<PoiCityObj> cityList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public Point getPoint() {
		return point;
	}

	/**
	 * Stores the Point reference itself, so later changes to that Point show through this city.
	 */
	public void setPoint(Point point) {
		this.point = point;
	}

	public boolean isSpecialAdmin() {
		return specialAdmin;
	}

	public void setSpecialAdmin(boolean specialAdmin) {
		this.specialAdmin = specialAdmin;
	}

	public List<PoiCityObj> getCityList() {
		return cityList;
	}

	/**
	 * Stored as given without a copy; it stays null until set.
	 */
	public void setCityList(List<PoiCityObj> cityList) {
		this.cityList = cityList;
	}
}
