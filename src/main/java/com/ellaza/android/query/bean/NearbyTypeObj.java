/*
 * A tree node for nearby-search categories: id and name, a flag read with isExpandFlag, and child
 * nodes of the same class.
 */
package com.ellaza.android.query.bean;

import java.util.List;

/**
 * 周边搜类型
 */
public class NearbyTypeObj {
	private int id;
	private String name;
	/**
	 * 是否为末级类型
	 */
	private boolean expandFlag;
	/**
	 * 下级类型
	 */
	private List<NearbyTypeObj> childTypeList;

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

	public boolean isExpandFlag() {
		return expandFlag;
	}

	public void setExpandFlag(boolean expandFlag) {
		this.expandFlag = expandFlag;
	}

	public List<NearbyTypeObj> getChildTypeList() {
		return childTypeList;
	}

	/**
	 * Keeps the caller's list reference; the child list is null until set, so code walking the
	 * tree must check for it.
	 */
	public void setChildTypeList(List<NearbyTypeObj> childTypeList) {
		this.childTypeList = childTypeList;
	}
}
