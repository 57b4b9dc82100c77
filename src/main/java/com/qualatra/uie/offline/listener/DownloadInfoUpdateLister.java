/*
 * Listener through which an updated DownloadInfo is delivered to its implementer.
 */
package com.qualatra.uie.offline.listener;

import com.qualatra.uie.offline.bean.DownloadInfo;

public interface DownloadInfoUpdateLister {
    void onUpdateDownloadInfo (DownloadInfo info);
}
