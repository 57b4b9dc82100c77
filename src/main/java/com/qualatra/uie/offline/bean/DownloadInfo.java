/*
 * Immutable record of one download event: the data id, its download record, byte counts and a
 * status code. total and current are stored but have no getters, so only the id, record and status
 * can be read.
 */
package com.qualatra.uie.offline.bean;

import com.ellaza.mapdal.NaviDataEntity;

/**
 * 一次下载进度或状态变化，状态码见Constants.Status
 */
public class DownloadInfo {
	private String dataId;
	private NaviDataEntity.NaviDataDownload bean;
	private long total;
	private long current;
	private int status;

	public DownloadInfo(String dataId, NaviDataEntity.NaviDataDownload bean, long total, long current, int status) {
		this.dataId = dataId;
		this.bean = bean;
		this.total = total;
		this.current = current;
		this.status = status;
	}

	public String getDataId() {
		return dataId;
	}

	public NaviDataEntity.NaviDataDownload getBean() {
		return bean;
	}

	public int getStatus() {
		return status;
	}
}
