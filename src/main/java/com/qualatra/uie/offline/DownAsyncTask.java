/*
 * Downloads one file of a map data entry on an executor thread and reports its state as
 * DownloadInfo objects. The task resumes at the offset DownUtils gives for the URL and writes into
 * Constants.DOWNLOADPATH plus the file name from that URL. Between reads, the loop checks its own
 * stop and remove flags and the manager's allPause, so a pause or removal takes effect at the next
 * read. Status messages go through a Handler tied to the creating thread's looper, which hands
 * them to the callback on that thread. When the task ends, onPostExecute takes its URL out of the
 * manager's task map.
 */
package com.qualatra.uie.offline;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ellaza.mapdal.NaviDataEntity;
import com.qualatra.uie.offline.bean.DownloadInfo;
import com.qualatra.uie.offline.listener.DownAsyncTaskInfoCallback;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.offline.utils.DownUtils;
import com.qualatra.uie.tools.log.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownAsyncTask extends
        AsyncTask<NaviDataEntity.NaviDataDownload, Integer, String> {

    static final String TAG = "DownAsyncTask";
    private long mCurrentPositon; // 当前进度

    private long mLength; // 文件大小

    private String dataId;


    private NaviDataEntity.NaviDataDownload bean;

    private DownAsyncTaskInfoCallback mCallBack;

    /**
     * dataId is copied into every DownloadInfo so receivers can tell which parent entity a
     * download belongs to.
     */
    public DownAsyncTask(String dataId, NaviDataEntity.NaviDataDownload bean, DownAsyncTaskInfoCallback callBack) {
        this.dataId = dataId;
        this.bean = bean;
        this.mCallBack = callBack;
    }

    public void setDownAsyncTaskInfoCallback(DownAsyncTaskInfoCallback callBack) {
        this.mCallBack = callBack;
    }

    /**
     * stop() and remove() set these from other threads; finish is set only by the worker when the
     * stream ends.
     */
    private boolean stop = false;
    private boolean remove = false;
    private boolean finish = false;




    /**
     * Built on the looper of the thread that makes the task, so the callback runs on that thread
     * and not on the download thread.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mCallBack != null && msg != null && msg.obj instanceof DownloadInfo) {
                DownloadInfo info = (DownloadInfo) msg.obj;
                mCallBack.updateDownloadInfo(info);
            }
        }
    };

    /**
     * interval starts at 0, so the first read reports. After that it runs 1, 2 … 100, so reports
     * come at reads 1, 101, 201 and so on, which is at most about 10 MB apart with the 100 KB
     * buffer.
     */
    private int interval = 0;
    private int step = 100;

    /**
     * The varargs argument is never read; the download always uses the entry passed to the
     * constructor.
     */
    @Override
    protected String doInBackground(NaviDataEntity.NaviDataDownload... naviDataDownloads) {
        Log.d(TAG, "doInBackground()");
        // The resume offset comes from DownUtils, and the same offset is used both for the HTTP
        // Range header and for the file seek. A server that ignores the Range answers 200 with the
        // whole file, which is then written from the start.
        mCurrentPositon = DownUtils.getCurrentProgress(bean.url);
        // Total size comes from the entry's metadata, not from the server's Content-Length.
        mLength = bean.size;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        String fileName = DownUtils.getFileName(bean.url);
        String path = Constants.DOWNLOADPATH + fileName;
        Log.d("ldp", "path = " + path);
        File file = new File(path);
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                // File.delete only removes an empty directory; after that the RandomAccessFile
                // below creates a regular file at the path.
                if (file.isDirectory()) {
                    file.delete();
                    Log.d(TAG, "delete dir");
                }
            }
            URL url = new URL(bean.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setAllowUserInteraction(true);
            connection.setRequestMethod("GET");
            // Only a read timeout is set, so connecting waits for the platform default.
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "NetFox");
            // For example, an offset of 2048 sends "bytes=2048-", which asks for everything from
            // byte 2048 to the end.
            String range = "bytes=" + mCurrentPositon + "-";
            connection.setRequestProperty("Range", range);
            // HttpURLConnection throws here on an error status, such as 416 when the offset is
            // past the end, and that is handled as a failure by the IOException catch.
            inputStream = connection.getInputStream();
            if (mCurrentPositon > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mCurrentPositon = 0;
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.seek(mCurrentPositon);
            byte[] buffer = new byte[1024 * 100];
            while (true) {
                // Checked before every read, so a pause or removal waits at most for the current
                // read to return.
                if (stop || remove || OfflineDataManager.getInstance().isAllPause()) {
                    break;
                }
                try {
                    int n = inputStream.read(buffer);
                    System.out.println(n);
                    if (n != -1) {
                        randomAccessFile.write(buffer, 0, n);
                        mCurrentPositon += n;
                        Log.d(TAG, "loading:" + mCurrentPositon);
                        // 每隔 step 次读取通知一次进度
                        if (interval % step == 0) {
                            // Reset to 1, not 0, so the next report comes after 100 more reads.
                            interval = 1;
                            Message msg = Message.obtain();
                            msg.obj = new DownloadInfo(dataId, bean, mLength, mCurrentPositon, Constants.Status.LOADING);
                            mHandler.sendMessage(msg);
                        } else {
                            interval ++;
                        }
                    } else {
                        Log.d("DownAsyncTask", "download finished!");
                        finish = true;
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    LogUtils.d("ldp", "SocketTimeoutException");
                    Message msg = Message.obtain();
                    msg.obj = new DownloadInfo(dataId, bean, mLength, 0, Constants.Status.FAIL);
                    mHandler.sendMessage(msg);
                }
            }
            // The order of these checks sets the precedence of the final code: a pause (202) wins
            // over remove (206), which wins over finish (204). After an IOException, code 203 is
            // sent from the catch block.
            if (stop ||  OfflineDataManager.getInstance().isAllPause()) {
                Message msg = Message.obtain();
                msg.obj = new DownloadInfo(dataId, bean, mLength, mCurrentPositon, Constants.Status.PAUSE);
                mHandler.sendMessage(msg);
            } else if (remove) {
                Message msg = Message.obtain();
                msg.obj = new DownloadInfo(dataId, bean, mLength, 0, Constants.Status.REMOVE);
                mHandler.sendMessage(msg);
            }else if (finish) {
                Message msg = Message.obtain();
                msg.obj = new DownloadInfo(dataId, bean, mLength, mCurrentPositon, Constants.Status.COMPLETED);
                mHandler.sendMessage(msg);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Progress is reported as 0 with FAIL, so receivers do not get the byte count written
            // so far.
            Message msg = Message.obtain();
            msg.obj = new DownloadInfo(dataId, bean, mLength, 0, Constants.Status.FAIL);
            mHandler.sendMessage(msg);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // onPostExecute gets this URL but reads bean.url directly.
        return bean.url;
    }


    //暂停
    public void stop() {
        Log.d(TAG, "stop");
        // Only raises the flag. The worker sees it before its next read and then posts PAUSE with
        // the current offset.
        stop = true;
    }

    //删除
    public void remove() {
        Log.d(TAG, "remove");
        // Only ends the loop. Deleting the partial file is left to the caller, as
        // OfflineDataManager.remove does.
        remove = true;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the main thread once doInBackground returns, whatever the outcome, so a later
        // start can make a new task for the same URL.
        OfflineDataManager.getInstance().removeTask(bean.url);
    }
}
