/*
 * Plain data holder for one search result, extended by the topic-specific result classes, with a
 * getter and setter for each field and no checks. Coordinates are kept as text, while distance and
 * hit are ints, so an unset number reads as 0.
 */
package com.ellaza.android.query.bean;

import com.ellaza.poiquery.SideInfo;

/**
 * 检索结果的poi（在线json与离线结果共用）
 */
public class PoiObj {
	/**
	 * poi编号
	 */
	private String nid;
	private String name;
	/**
	 * 类型名称
	 */
	private String typeName;
	/**
	 * 类型编号
	 */
	private String typeCode;
	/**
	 * 距离，单位为米
	 */
	private int distance;
	private String phone;
	private String address;
	/**
	 * 显示坐标 <lon>,<lat>
	 */
	private String location;
	/**
	 * 导航坐标 <lon>,<lat>
	 */
	private String naviLocation;
	private String city;
	/**
	 * 详情
	 */
	private String discription;
	/**
	 * 更多信息的地址
	 */
	private String url;
	/**
	 * 评价数
	 */
	private int hit;
	/**
	 * 方向
	 */
	private String direct;
	/**
	 * 沿途搜索时在路线的哪一侧
	 */
	private SideInfo sideInfo;

	/**
	 * nid is a String, so an id keeps any leading zeros or letters.
	 */
	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Defaults to 0, so an unset distance cannot be told apart from a result at zero metres.
	 */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returned as stored; nothing here checks the lon,lat form, so a null or malformed value
	 * reaches the caller unchanged.
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNaviLocation() {
		return naviLocation;
	}

	public void setNaviLocation(String naviLocation) {
		this.naviLocation = naviLocation;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDiscription() {
		return discription;
	}

	public void setDiscription(String discription) {
		this.discription = discription;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * hit also defaults to 0 until set.
	 */
	public int getHit() {
		return hit;
	}

	public void setHit(int hit) {
		this.hit = hit;
	}

	public String getDirect() {
		return direct;
	}

	public void setDirect(String direct) {
		this.direct = direct;
	}

	/**
	 * Null unless set, as for every object field here.
	 */
	public SideInfo getSideInfo() {
		return sideInfo;
	}

	public void setSideInfo(SideInfo sideInfo) {
		this.sideInfo = sideInfo;
	}
}
