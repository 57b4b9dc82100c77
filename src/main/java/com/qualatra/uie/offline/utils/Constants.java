/*
 * Shared constants for the offline download code: storage paths under the external storage root,
 * two data ids, and integer codes grouped as nested classes for download state, download button
 * state, download events and download errors. The groups are separate number spaces, so a value
 * only has meaning within its group; for example 0 is both BtnStatus.INIT and Event.INIT.
 */
package com.qualatra.uie.offline.utils;

import android.os.Environment;

public class Constants {
	/**
	 * Both paths are built once, when the class is first loaded, from the external storage
	 * directory reported at that moment.
	 */
	public static String  DOWNLOADPATH = Environment.getExternalStorageDirectory().toString()+"/WS_Map/app/od/";
	public static String  DOWNLOAD_JOSN_PATH = Environment.getExternalStorageDirectory().toString()+"/WS_Map/app/other/datastore_download.json";

	public static String BASE_DATA_ID="cn.base";
	public static String CMR_DATA_ID="cn.cmr";

	/**
	 * 下载状态
	 */
	public static class Status {
		/**
		 * 状态默认
		 */
		public static final int DEFAULT = -200;
		/**
		 * 状态初始化
		 */
		public static final int INIT = 200;
		/**
		 * 状态加载中
		 */
		public static final int LOADING = 201;
		/**
		 * 状态暂停
		 */
		public static final int PAUSE = 202;
		/**
		 * 状态失败
		 */
		public static final int FAIL = 203;
		/**
		 * 状态完成
		 */
		public static final int COMPLETED = 204;
		/**
		 * 状态开始
		 */
		public static final int START = 205;
		/**
		 * 数据移除
		 */
		public static final int REMOVE = 206;

	}
	
	/**
	 * 下载按钮状态
	 */
	public static class BtnStatus{
		/**
		 * 状态默认
		 */
		public static final int DEFAULT = -300;
		/**
		 * 状态初始化
		 */
		public static final int INIT = 0;
		/**
		 * 状态加载中
		 */
		public static final int LOADING = 1;
		/**
		 * 状态暂停
		 */
		public static final int PAUSE = 2;
		
		/**
		 * BtnStatus has no value 3; the codes jump from PAUSE at 2 to COMPLETED at 4.
		 */
		public static final int COMPLETED = 4;
		
		public static final int UPDATE = 5;
		
		public static final int COMPLETE = 6;
	}
	
	/**
	 * 下载时触发事件
	 */
	public static class Event{
		
		/**
		 * 状态默认
		 */
		public static final int INIT = 0;
		/**
		 * 失败
		 */
		public static final int FAIL = -1;
		
		public static final int CANCLE = 1;
	}
	
	/**
	 * 下载错误信息
	 */
	public static class Error{
		
		/**
		 * Error codes run from 100 to 105, with NONE as the lowest value.
		 */
		public static final int NONE = 100;
		public static final int NET_ERROR = 101;
		public static final int SDCARD_ERROR = 102;
		public static final int VALIDATA_ERROR = 103;
		public static final int APPPATH_ERROR = 104;
		public static final int OTHER_ERROR = 105;
		
	}
	
}
