/*
 * Holds an offline result's name, address, point and distance, with no accessors.
 */
package com.ellaza.android.query.bean;

import android.graphics.Point;

/**
 * 离线查询的poi
 */
public class OfflinePoiObject {
	private String name;
	private String address;
	private Point point;
	private int distance;
}
