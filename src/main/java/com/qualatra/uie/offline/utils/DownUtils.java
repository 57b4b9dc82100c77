/*
 * Helpers for downloads: the size of an already downloaded file, found by the URL's last segment
 * under the download folder, and byte counts formatted as K or M.
 */
package com.qualatra.uie.offline.utils;

import java.io.File;
import java.text.DecimalFormat;

public class DownUtils {

	/**
	 * 获得下载过的进度
	 * @param url
	 * @return
	 */
	public static long getCurrentProgress(String url) {
		File downFile;
		long currFlie = 0l;
		String filePath = getFileName(url);
		downFile = new File(Constants.DOWNLOADPATH + filePath);
		// A missing file yields 0.
		if (downFile.exists())
			currFlie = downFile.length();
		return currFlie;
	}

	/**
	 * 文件单位转化
	 * @param size
	 * @return
	 */
	public static String downSizeFormat(long size) {
		String sizeDouble=null;
		double kSize = size / 1024.0;
		// The switch to M happens at 1000 K, not 1024 K: 1,024,000 bytes is 1000 K, so dSize 0.977
		// prints as 1M; 512,000 bytes prints as 500K.
		if (kSize >= 1000) {
			double dSize = size / 1024.0 / 1024.0;
			sizeDouble = new DecimalFormat("###,###M").format(dSize);
		} else {
			sizeDouble = new DecimalFormat("###K").format(kSize);
		}
		return sizeDouble;
	}

	public static String getFileName(String url) {
		// Text after the last slash; "a/b/" gives "b" because split drops trailing empty parts.
		String str[] = url.split("/");
		return str[str.length-1];
	}
}
