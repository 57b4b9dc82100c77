/*
 * Callback that hands an updated DownloadInfo to whoever implements it.
 */
package com.qualatra.uie.offline.listener;

import com.qualatra.uie.offline.bean.DownloadInfo;

//更新下载信息
public interface DownAsyncTaskInfoCallback {
    void updateDownloadInfo(DownloadInfo downFileBean);
}
