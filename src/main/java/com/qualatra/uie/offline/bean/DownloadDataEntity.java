/*
 * Pairs an offline data entry with a status code that can change, so a list row can follow its
 * download while the entry itself stays fixed.
 */
package com.qualatra.uie.offline.bean;

import com.ellaza.mapdal.NaviDataEntity;

/**
 * 列表中的一条离线数据及其下载状态，状态码见Constants.Status
 */
public class DownloadDataEntity {
	private int status;
	private NaviDataEntity entity;

	public DownloadDataEntity(int status, NaviDataEntity entity) {
		this.status = status;
		this.entity = entity;
	}

	public NaviDataEntity getEntity() {
		return entity;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
