/*
 * A process-wide manager for offline map data. init sets the download directory and either reports
 * that data is ready or loads the entity list through NaviDataEntityHelper. start, pause and
 * remove control one DownAsyncTask per download URL, held in sMap, which a task leaves by way of
 * removeTask when it ends. Task status flows back through updateDownloadInfo to the single
 * registered callback. Running tasks read allPause between reads, so pauseAll stops them all
 * without reaching each one.
 */
package com.qualatra.uie.offline;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;
import com.qualatra.uie.offline.bean.DownloadInfo;
import com.qualatra.uie.offline.listener.DownAsyncTaskInfoCallback;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.offline.utils.DownUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OfflineDataManager implements DownAsyncTaskInfoCallback {
    public static final String TAG = "OfflineDataManager";
    public static OfflineDataManager getInstance() {
        if (instance == null) {
            synchronized (OfflineDataManager.class) {
                if (instance == null) {
                    instance = new OfflineDataManager();
                }
            }
        }
        return instance;
    }

    private static volatile OfflineDataManager instance = null;

    private Context mContext;

    private List<OfflineDataManagerListener> listeners = new ArrayList<>();

    private boolean isInit = false;

    public OfflineDataManager() {
    }

    private DownAsyncTaskInfoCallback mCallBack;

    public OfflineDataManager init(Context context, OfflineDataManagerListener listener, String downloadPath) {
        this.mContext = context;
        // Each call appends, so calling init again with the same listener makes it receive each
        // event once per append.
        listeners.add(listener);
        if (TextUtils.isEmpty(downloadPath)) {
            // Only this listener is told about the empty path, and Constants.DOWNLOADPATH keeps
            // its earlier value.
            listener.onOfflineDataEvent(Constants.Event.FAIL, Constants.Error.APPPATH_ERROR, null);
        } else {
            // File paths are built by joining strings, so the value needs a trailing separator:
            // "dir/" and "a.bin" give "dir/a.bin", but "dir" would give "dira.bin".
            Constants.DOWNLOADPATH = downloadPath;
            File fileDir = new File(Constants.DOWNLOADPATH);
            fileDir.mkdirs();
            getInitData(isInit);
        }
        return instance;
    }

    private void getInitData(boolean isInit) {
        // When already initialized, listeners get code 0 with null data and no refresh is started;
        // the cached list is still held by NaviDataEntityHelper.
        if (isInit) {
            noticeListeners(0, Constants.Error.NONE, null);
        } else {
            String state = Environment.getExternalStorageState();
            // The data list is only loaded when external storage is mounted; otherwise listeners
            // get SDCARD_ERROR.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                NaviDataEntityHelper naviDataManager = NaviDataEntityHelper.getInstance();
                naviDataManager.initNaviData(mContext, listeners);
            } else {
                noticeListeners(Constants.Event.FAIL, Constants.Error.SDCARD_ERROR, null);
            }
        }
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    /**
     * A cached pool gives each running task its own thread, so all started downloads run at the
     * same time.
     */
    private ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Keyed by download URL. pause leaves entries in place; pauseAll, remove and each task's
     * onPostExecute take them out.
     */
    private volatile Map<String, DownAsyncTask> sMap = new ConcurrentHashMap<>();

    public synchronized void start(NaviDataEntity bean) {
        DownAsyncTask downAsyncTask;
        if (bean != null) {
            for (int i = 0; i < bean.downloads.length; i++) {
                final String downloadURL = bean.downloads[i].url;
                // A paused task stays in the map until its onPostExecute runs, so starting again
                // before then skips that URL.
                if (!containTask(downloadURL)) {
                    downAsyncTask = new DownAsyncTask(bean.dataId, bean.downloads[i], this);
                    sMap.put(downloadURL, downAsyncTask);
                    // Cleared before executing, or the new task's loop would see a pause still in
                    // place and stop right away.
                    allPause = false;
                    downAsyncTask.executeOnExecutor(FULL_TASK_EXECUTOR);

                    if (mCallBack != null) {
                        // START is sent from the calling thread with zero sizes, separately from
                        // the task's own Handler messages.
                        mCallBack.updateDownloadInfo(new DownloadInfo(bean.dataId, bean.downloads[i], 0, 0, Constants.Status.START));
                    }
                }
            }
        }
    }

    /**
     * 单个暂停
     */
    public synchronized void pause(NaviDataEntity bean) {
        for (int i = 0; i < bean.downloads.length; i++) {
            final String downloadURL = bean.downloads[i].url;
            if (sMap.containsKey(downloadURL)) {
                // Only sets the task's flag; the task later posts its own PAUSE with the real
                // offset, after this one with zeros.
                sMap.get(downloadURL).stop();
                if (mCallBack != null) {
                    mCallBack.updateDownloadInfo(new DownloadInfo(bean.dataId, bean.downloads[i], 0, 0, Constants.Status.PAUSE));
                }
            }
        }
    }

    public synchronized void pauseAll() {
        // The map is cleared so start can make new tasks at once, while the old tasks see allPause
        // before their next read and post PAUSE.
        allPause = true;
        sMap.clear();
    }

    private volatile boolean allPause = false;

    public boolean isAllPause() {
        return allPause;
    }

    /**
     * 删除本地文件
     */
    public void deleteLocalFile(NaviDataEntity entity) {
        // Deletes files only; running tasks and the NaviDataManager record are left alone.
        for (int i = 0; i < entity.downloads.length; i++) {
            final String downloadURL = entity.downloads[i].url;
            String fileName = DownUtils.getFileName(downloadURL);
            String path = Constants.DOWNLOADPATH + fileName;
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, path + "file is deleted!!");
                }
            }
        }
    }

    /**
     * 删除下载任务及本地文件
     */
    public void remove(NaviDataEntity entity) {
        for (int i = 0; i < entity.downloads.length; i++) {
            final String downloadURL = entity.downloads[i].url;
            String fileName = DownUtils.getFileName(downloadURL);
            String path = Constants.DOWNLOADPATH + fileName;
            String url = entity.downloads[i].url;
            // A running task is flagged and dropped from the map. With no task running, INIT is
            // posted directly, since no task will post REMOVE.
            if (sMap.containsKey(url)) {
                sMap.get(url).remove();
                sMap.remove(url);
            } else {
                if (mCallBack != null) {
                    mCallBack.updateDownloadInfo(new DownloadInfo(entity.dataId, entity.downloads[i], 0, 0, Constants.Status.INIT));
                }
            }
            File file = new File(path);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, "file is deleted!!");
                }
            }
        }
        // Asks the data store to drop its local record for the entity after the files are deleted.
        NaviDataManager.getInstance().deleteLocalData(entity);
    }



    @Override
    public void updateDownloadInfo(DownloadInfo downloadInfo) {
        // Status sent while no callback is registered is dropped, not queued.
        if (mCallBack != null) {
            mCallBack.updateDownloadInfo(downloadInfo);
        }
    }

    public void registerDownAsyncTaskInfoCallback(DownAsyncTaskInfoCallback callback) {
        // Holds one callback only, so registering another one replaces the first.
        this.mCallBack = callback;
    }

    public void unregisterDownAsyncTaskInfoCallback() {
        mCallBack = null;
    }


    public boolean containTask(String url) {
        return sMap.containsKey(url);
    }

    public void removeTask(String url) {
        sMap.remove(url);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        listeners = null;
        // Tasks are only flagged to stop; their entries leave the map as each one finishes.
        if (!sMap.isEmpty()) {
            for (DownAsyncTask task : sMap.values()) {
                task.stop();
            }
        }
        NaviDataEntityHelper.getInstance().onDestroy();
        // Reset so that the next init loads the data list again instead of reporting ready.
        isInit = false;
    }

    public interface OfflineDataManagerListener {
        /**
         * @param offlineCode offlineCode
         * @param message     错误描述
         */
        void onOfflineDataEvent(int offlineCode, int message, Object data);
    }

    private void noticeListeners(int offlineCode, int message, Object data) {
        // Iterates the list that is also shared with NaviDataEntityHelper.
        for (OfflineDataManagerListener listener : listeners) {
            listener.onOfflineDataEvent(offlineCode, message, data);
        }
    }


}
