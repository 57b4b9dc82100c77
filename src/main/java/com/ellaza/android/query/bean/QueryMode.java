/*
 * The four orders in which online and offline lookups can be combined.
 */
package com.ellaza.android.query.bean;

/**
 * 查询的方式<br>
 * 是优先查询联网还是离线
 * 
 */
public enum QueryMode {

	Online, Offline, OnlineOffline, OfflineOnline;

	public void next(int index) {
	}
}
