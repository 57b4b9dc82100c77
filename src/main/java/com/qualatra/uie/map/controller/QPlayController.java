/*
 * Connects a map activity to the native QPlayAutoJNI music library and drives playback from it.
 * init hands DeviceHandler to the library and starts it. From then on the library reports
 * connection status, song and category lists, search results, pictures, errors and play events as
 * Messages, which DeviceHandler dispatches by msg.what. Playback state lives on the MapActivity
 * (PlayIndex, musicPlayData, randomPlayData, RadioQueue, Player, isPlaying), and PlaySong,
 * PlayNext, PlayPre and PlayWaiting read and move it. UI work goes to the MapPresenter when
 * setMapPresenter has supplied one, else to the activity's own views, while handlerMsg debounces
 * remote next/previous commands and runnable ticks the progress bar each second.
 */
package com.qualatra.uie.map.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.qualatra.uie.R;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.FileUtil;
import com.qualatra.uie.tools.log.LogUtils;
import com.tencent.qplayauto.device.PlayPCM;
import com.tencent.qplayauto.device.QPlayAutoJNI;
import com.tencent.qplayauto.device.SongItem;
import com.tencent.qplayauto.device.SongParentItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QPlayController {
    private static final String TAG = "QPlayController";
    /**
     * Null until setMapPresenter is called. Every UI step below tests it and falls back to the
     * activity's own views, dialogs and toasts while it is null, so both paths must be kept in
     * step when one is changed.
     */
    private MapPresenter mapPresenter = null;
    private MapActivity mapActivity;
    /**
     * Acquired by allowMulticast from the constructor and released in Distroy, so one lock is held
     * for the life of the controller.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Song IDs whose album picture still has to be fetched. Case 9 of DeviceHandler fills it and
     * requests the first picture; each picture saved by savePic then requests the next, so the
     * queue drains one reply at a time.
     */
    private ConcurrentLinkedQueue<String> queuePic = new ConcurrentLinkedQueue<String>();
    /**
     * errorSongID and errorTimes track repeated read errors (code "106" with arg1 1) for the same
     * PlaySongID; see the 106 branch in DeviceHandler for how they reach a skip.
     */
    private String errorSongID = "";
    /**
     * ID of the list whose reply is being shown. Set by setParentID and by case 3 with arg1 2 from
     * the reply header, cleared on disconnect, and compared in UpdateListData with the adapter's
     * ID to choose between replacing and appending.
     */
    private String ParentID = "";
    private int errorTimes = 0;
    /**
     * Counts play-finish messages with arg1 0 and arg2 -3. At 5 the player exits and a disconnect
     * is sent; only the disconnect branch of case 4 sets it back to 0.
     */
    private int timeoutErrorTimes = 0;
    /**
     * True while no debounce is pending. The first remote next/previous command starts one and
     * sets it false; handlerMsg sets it true again after playing, so the next burst starts a fresh
     * debounce.
     */
    private boolean isFirstReceive = true;
    /**
     * Interval in ms between debounce ticks on handlerMsg.
     */
    private final int DELAYTIME = 500;
    /**
     * what codes for handlerMsg; both are removed together by removeHandlerMsg so only one
     * debounce runs at a time.
     */
    private final int DEVICE_PLAY_NEXT = 1;
    private final int DEVICE_PLAY_PRE = 2;
    /**
     * PlayIndex as seen at the previous handlerMsg tick; the debounce ends when a tick finds
     * PlayIndex equal to it.
     */
    private int lastPlayIndex = 0;

    /**
     * The multicast lock is taken here, before init, so it is held from construction until
     * Distroy.
     */
    public QPlayController(MapActivity act) {
        mapActivity = act;
        allowMulticast();
    }

    /**
     * Each UI step reads this field when it runs, so setting it later reroutes all following
     * updates to the presenter.
     */
    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    public void init() {
        // The handler is registered before Start so that messages from the library, including the
        // connection result, reach DeviceHandler.
        QPlayAutoJNI.SetHandler(DeviceHandler);
        int iret = QPlayAutoJNI.Start(1, 4,
                mapActivity.getString(R.string.app_name), mapActivity.getString(R.string.app_name)
        );
        // A negative result from Start counts as failure: the library is stopped and a what 4 /
        // arg1 1 message is queued after 1.5 s, taking the same failed-connection path as a
        // refused connect.
        if (iret < 0) {
            QPlayAutoJNI.Stop();
            Message m = new Message();
            m.what = 4;
            m.arg1 = 1;
            DeviceHandler.sendMessageDelayed(m, 1500);
        } else if (mapActivity.isNeedTurn) {
            showProgress("正在连接QQ音乐...");
            DeviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog tested follows the same presenter-or-activity choice as
                    // showProgress, so the watchdog looks at the dialog that was opened.
                    if (mapPresenter != null) {
                        if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                            Message msg = new Message();
                            msg.what = 4;
                            msg.arg1 = 1;
                            DeviceHandler.sendMessage(msg);
                        }
                    } else {
                        if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
                            Message msg = new Message();
                            msg.what = 4;
                            msg.arg1 = 1;
                            DeviceHandler.sendMessage(msg);
                        }
                    }
                }
            }, 30 * 1000);

        }
    }

    /**
     * Lets a caller name the list about to be requested so that UpdateListData can tell a new list
     * from a further page of the current one.
     */
    public void setParentID(String cur) {
        ParentID = cur;
    }

    /**
     * 保存专辑图
     */
    private void savePic(final String currentPICSongID, final Bitmap bmp) {
        // The lookup and the PNG write run on a new thread so they stay off the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The picture is stored under the ID of the first category whose FirstSong (set in
                // case 9) has this song ID; that category ID is the file name isBmpExists checks
                // later. Categories without a FirstSong are skipped.
                for (int i = 0; i < mapActivity.classifyListData.size(); i++) {
                    if (mapActivity.classifyListData.get(i).FirstSong != null && mapActivity.classifyListData.get(i).FirstSong.ID.equals(currentPICSongID)) {
                        saveToSD(bmp, mapActivity.classifyListData.get(i).ID);
                        break;
                    }
                }
                // Requesting the next queued picture only after this one is written advances the
                // chain started in case 9 by one picture per reply.
                if (queuePic.size() > 0) {
                    QPlayAutoJNI.GetSongPicture(queuePic.poll());
                }
            }
        }).start();
    }

    private void saveToSD(Bitmap bmp, String fileName) {
        // Nothing is written unless external storage is mounted. mkdir creates only the last
        // directory level of MUSIC_PIC_PATH.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(FileUtil.MUSIC_PIC_PATH);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(FileUtil.MUSIC_PIC_PATH + fileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos;
            try {
                // An existing file of the same name is overwritten. The quality argument is
                // ignored for PNG, which is lossless. I/O errors are printed and swallowed.
                fos = new FileOutputStream(file);
                if (null != fos) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isBmpExists(String fileName) {
        // Starts true, so while storage is unmounted every picture counts as present and
        // getFirstSongId requests nothing. It is false only when storage is mounted and no file of
        // that name exists.
        boolean b = true;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(FileUtil.MUSIC_PIC_PATH + fileName);
            if(!file.exists()){
                b = false;
            }
        }
        return b;

    }

    /**
     * Besides answering, this brings the activity's task to the front whenever the app process is
     * below foreground importance, so callers both test for and leave the background in one call.
     * When the app's process is not in the running list it returns false and moves nothing.
     */
    public boolean isBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                LogUtils.d(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="
                        + context.getClass().getName());
                // Any importance other than IMPORTANCE_FOREGROUND, for example a visible or
                // service process, counts as background here.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    LogUtils.d(context.getPackageName(), "处于后台" + appProcess.processName);
                    activityManager.moveTaskToFront(mapActivity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                    return true;
                } else {
                    LogUtils.i(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }

    public static Bitmap Bytes2Bitmap(byte[] b) {
        // An empty array gives null. BitmapFactory also returns null for bytes it cannot decode,
        // and case 2 treats both the same as a failed picture.
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        return null;
    }

    /**
     * 开启多播
     */
    public void allowMulticast() {
        // Wi-Fi normally filters incoming multicast packets; holding this lock keeps them
        // delivered to the app until it is released.
        WifiManager wm = (WifiManager) mapActivity.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock("multicast.test");
        multicastLock.acquire();
    }

    private void removeHandlerMsg() {
        // Clears both codes so a new burst in one direction never overlaps a pending tick of the
        // other.
        handlerMsg.removeMessages(DEVICE_PLAY_NEXT);
        handlerMsg.removeMessages(DEVICE_PLAY_PRE);
    }


    /**
     * Handles commands sent from the connected phone, delivered by case 1 as a map whose "request"
     * value names the command. A map without "request" throws inside the try and is only printed;
     * names not listed fall through with no effect.
     */
    private void ParseMobileCommand(HashMap hm) {
        if (hm == null || hm.size() < 1) {
            return;
        }
        try {
            if (hm.get("request").toString().equalsIgnoreCase("DeviceInfos")) {
                int iret = QPlayAutoJNI.SendRegisterPlayState(0);
                LogUtils.d(TAG, "RegisterPlayState:" + iret);
            } else if (hm.get("request").toString().equalsIgnoreCase("Disconnect")) {
            } else if (hm.get("request").toString().equalsIgnoreCase("DevicePlayStop")) {
            } else if (hm.get("request").toString().equalsIgnoreCase("DevicePlayPre")) {
                LogUtils.d("ldp", "接收到移动设备发送的播放上一个命令");
                // A previous command only moves PlayIndex, wrapping from 0 to the last index of
                // musicPlayData; nothing plays yet. The first command of a burst starts a 500 ms
                // debounce on handlerMsg, which plays once the index stops moving. Example: with 5
                // songs at index 2, three quick presses give 1, 0, 4, and song 4 plays after a
                // tick sees 4 twice.
                if (isFirstReceive) {
                    removeHandlerMsg();
                    handlerMsg.sendEmptyMessageDelayed(DEVICE_PLAY_PRE, DELAYTIME);
                    isFirstReceive = false;
                }
                if ((mapActivity.PlayIndex - 1) < 0) {
                    mapActivity.PlayIndex = mapActivity.musicPlayData.size() - 1;
                } else {
                    mapActivity.PlayIndex--;
                }
            } else if (hm.get("request").toString().equalsIgnoreCase("DevicePlayNext")) {
                LogUtils.d("ldp", "接收到移动设备发送的播放下一个命令");
                // Mirror of the previous-song branch: the index wraps to 0 past the last entry of
                // musicPlayData, and the song plays only when the debounce ends.
                if (isFirstReceive) {
                    removeHandlerMsg();
                    handlerMsg.sendEmptyMessageDelayed(DEVICE_PLAY_NEXT, DELAYTIME);
                    isFirstReceive = false;
                }
                if ((mapActivity.PlayIndex + 1) >= mapActivity.musicPlayData.size()) {
                    mapActivity.PlayIndex = 0;
                } else {
                    mapActivity.PlayIndex++;
                }

            } else if (hm.get("request").toString().equalsIgnoreCase("DevicePlayPlay")) {
                LogUtils.d("ldp", "接收到移动设备发送的播放命令");
                // Applied only while isStartedMusic holds, and skipped when GetPlayState already
                // returns 3, the value PlayPause and case 13 treat as playing.
                if(isStartedMusic()){
                    if (mapActivity.Player.GetPlayState() != 3) {
                        playMusic();
                    }
                }

            } else if (hm.get("request").toString().equalsIgnoreCase("DevicePlayPause")) {
                LogUtils.d("ldp", "接收到移动设备发送的暂停命令");
                // Likewise, pause is skipped when GetPlayState returns 2.
                if(isStartedMusic()){
                    if (mapActivity.Player.GetPlayState() != 2) {
                        pauseMusic();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one page of a list reply after case 3 has removed its header element. The first
     * item's Type chooses the path: 1 fills musicListData, rebuilds the play orders and may start
     * playback; any other value appends categories to classifyListData and asks for their first
     * songs so pictures can be fetched. Both branches do the same work through the presenter's
     * views or the activity's own.
     */
    private void UpdateListData(ArrayList Items) {
        if (!Items.isEmpty()) {
            SongItem si = new SongItem((HashMap) Items.get(0));
            if (mapPresenter != null) {
                mapPresenter.musicMainView.setMusicTypeButtonClickable(true);
                if (si.Type == 1) {
                    if ("LOCAL_MUSIC".equals(ParentID)) {
                        mapActivity.isLocalMusic = true;
                    } else {
                        mapActivity.isLocalMusic = false;
                    }

                    // A reply for a list other than the one the adapter shows clears the songs and
                    // resets the adapter. The same ID is treated as a further page and appended.
                    if (!ParentID.equals(mapPresenter.musicMainView.musicListAdapter.getId())) {
                        mapPresenter.musicMainView.setListTitle();
                        mapActivity.musicListData.clear();
                        mapPresenter.musicMainView.resetListAdapter(ParentID);
                    }
                    for (int i = 0; i < Items.size(); i++) {
                        mapActivity.musicListData.add(new SongItem((HashMap) Items.get(i)));
                    }
                    mapPresenter.musicMainView.musicListAdapter.notifyDataSetChanged();
                    // initPlayList copies the whole accumulated musicListData, so PlayIndex
                    // positions cover every page loaded so far.
                    initPlayList();
                    // Playback starts only while the adapter holds at most 48 items. A larger
                    // count is handled as a later page: no autoplay, just the down button,
                    // placeholder and layout updates. Example: a reply making 30 songs plays at
                    // once; one bringing the total to 60 does not.
                    if(mapPresenter.musicMainView.musicListAdapter.getCount()<=48){
                        mapPresenter.musicMainView.musicMainMusicListLv.smoothScrollToPositionFromTop(0, 0);
                        mapActivity.MusicType = si.Type;
                        mapActivity.isSearchMusic = false;
                        // In random mode (playType 1) PlayIndex is set to where the reply's first
                        // song landed in randomPlayData, so playback begins with that song in
                        // shuffled order. If it is not found, PlayIndex keeps its old value. Other
                        // modes start at index 0 of musicPlayData, which is list order.
                        if (mapActivity.playType == 1) {
                            for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
                                if (si.ID.equals(mapActivity.randomPlayData.get(i).ID)) {
                                    mapActivity.PlayIndex = i;
                                    break;
                                }
                            }
                            PlaySong(1, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                            mapPresenter.musicMainView.showMusicPlayer();
                        } else {
                            mapActivity.PlayIndex = 0;
                            PlaySong(1, mapActivity.musicPlayData.get(0));
                            mapPresenter.musicMainView.showMusicPlayer();
                        }
                    }else{
                        mapPresenter.musicMainView.musicListDown.setEnabled(true);
                        mapPresenter.musicMainView.updateMusicListPlaceholdViewByListSize();
                        mapPresenter.musicMainView.resetMusicListLayoutToHU();
                    }
                } else {
                    // Category pages are appended without clearing. getFirstSongId then requests
                    // first songs only for categories with no cached picture file.
                    for (int i = 0; i < Items.size(); i++) {
                        mapActivity.classifyListData.add(new SongParentItem((HashMap) Items.get(i)));
                    }
                    getFirstSongId();
                    mapPresenter.musicMainView.musicClassifyAdapter.notifyDataSetChanged();
                    // More than 8 categories enables the down button; 8 or fewer scrolls the grid
                    // back to the top.
                    if (mapPresenter.musicMainView.musicClassifyAdapter.getCount() > 8) {
                        mapPresenter.musicMainView.musicMainClassifyDown.setEnabled(true);
                    } else if(mapPresenter.musicMainView.musicClassifyAdapter.getCount()<=48){
                        mapPresenter.musicMainView.musicMainMusicClassifyGv.smoothScrollToPositionFromTop(0, 0);
                    }
                    mapPresenter.musicMainView.updateMusicClassifyPlaceholdViewByListSize();
                    mapPresenter.musicMainView.resetMusicMainLayoutToHU();
                }

                // Closes the loading dialog for both songs and categories.
                if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                    mapPresenter.dialogView.dismiss();
                }
            } else {
                // Same steps through the activity's views. This path has no placeholder,
                // down-button or layout updates and selects item 0 instead of scrolling.
                mapActivity.musicMainView.setMusicTypeButtonClickable(true);
                if (si.Type == 1) {
                    if ("LOCAL_MUSIC".equals(ParentID)) {
                        mapActivity.isLocalMusic = true;
                    } else {
                        mapActivity.isLocalMusic = false;
                    }
                    if (!ParentID.equals(mapActivity.musicMainView.musicListAdapter.getId())) {
                        mapActivity.musicMainView.setListTitle();
                        mapActivity.musicListData.clear();
                        mapActivity.musicMainView.resetListAdapter(ParentID);
                    }
                    for (int i = 0; i < Items.size(); i++) {
                        mapActivity.musicListData.add(new SongItem((HashMap) Items.get(i)));
                    }
                    mapActivity.musicMainView.musicListAdapter.notifyDataSetChanged();
                    initPlayList();
                    if(mapActivity.musicMainView.musicListAdapter.getCount()<=48){
                        mapActivity.musicMainView.musicMainMusicClassifyGv.setSelection(0);
                        mapActivity.MusicType = si.Type;
                        mapActivity.isSearchMusic = false;
                        if (mapActivity.playType == 1) {
                            for (int i = 0; i < mapActivity.randomPlayData.size(); i++) {
                                if (si.ID.equals(mapActivity.randomPlayData.get(i).ID)) {
                                    mapActivity.PlayIndex = i;
                                    break;
                                }
                            }
                            PlaySong(1, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                            mapActivity.musicMainView.showMusicPlayer();
                        } else {
                            mapActivity.PlayIndex = 0;
                            PlaySong(1, mapActivity.musicPlayData.get(0));
                            mapActivity.musicMainView.showMusicPlayer();
                        }
                    }
                } else {
                    for (int i = 0; i < Items.size(); i++) {
                        mapActivity.classifyListData.add(new SongParentItem((HashMap) Items.get(i)));
                    }
                    getFirstSongId();
                    mapActivity.musicMainView.musicClassifyAdapter.notifyDataSetChanged();
                    if(mapActivity.musicMainView.musicClassifyAdapter.getCount()<=48){
                        mapActivity.musicMainView.musicMainMusicClassifyGv.setSelection(0);
                    }
                }
                if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
                    mapActivity.mDialog.dismiss();
                }
            }
        } else {
            // An empty reply only shows a toast; lists, flags and playback stay as they were.
            showToast(mapActivity.getString(R.string.null_music));
        }
    }

    /**
     * 初始化播放列表
     */
    private void initPlayList() {
        // Rebuilds both play orders from musicListData: musicPlayData in list order and
        // randomPlayData as a shuffled copy. The shuffle runs n times, each time taking the
        // element at a random index in 0..n-3 and moving it to the end. Example: with 5 songs each
        // step moves index 0, 1 or 2. The size > 2 check keeps nextInt's bound at 1 or more; lists
        // of 1 or 2 songs stay in list order.
        mapActivity.musicPlayData.clear();
        mapActivity.randomPlayData.clear();
        mapActivity.musicPlayData.addAll(mapActivity.musicListData);
        mapActivity.randomPlayData.addAll(mapActivity.musicListData);
        Random rand = new Random();
        if (mapActivity.musicListData.size() > 2) {
            for (int i = 0; i < mapActivity.musicListData.size(); i++) {
                int shuffle_key = rand.nextInt(mapActivity.musicListData.size() - 2);
                SongItem term = mapActivity.randomPlayData.get(shuffle_key);
                mapActivity.randomPlayData.remove(shuffle_key);
                mapActivity.randomPlayData.add(term);
            }
        }
    }

    /**
     * Gathers the categories that have no cached picture and requests all their first songs in one
     * call, passing the first category's Type for the whole batch. The reply arrives as case 9.
     * Nothing is sent when every picture is present, which includes the unmounted-storage case.
     */
    private void getFirstSongId() {
        ArrayList<SongParentItem> arrayList = new ArrayList<>();
        for (SongParentItem songParentItem : mapActivity.classifyListData) {
            if (!isBmpExists(songParentItem.ID)) {
                arrayList.add(songParentItem);
            }
        }
        if (!arrayList.isEmpty()) {
            QPlayAutoJNI.ReadFirstSong(arrayList, mapActivity.classifyListData.get(0).Type);
        }
    }

    private void addSongToRadio(List al) {
        // Appends each song map in order; null or empty input adds nothing. Case 3 clears
        // RadioQueue before calling this, so a new radio list replaces the old one.
        if (al != null && al.size() > 0) {
            for (int i = 0; i < al.size(); i++) {
                mapActivity.RadioQueue.add(new SongItem((HashMap) al.get(i)));
            }
        }
    }

    public void readSongList(String ParentID, int Type) {
        // Always asks for page 0; readNextPageSongList passes an explicit page index for later
        // pages.
        QPlayAutoJNI.ReadSongList(ParentID, Type, 0);
    }

    public void readNextPageSongList(String ParentID, int Type, int pageIndex) {
        QPlayAutoJNI.ReadSongList(ParentID, Type, pageIndex);
    }

    public void searchSong(String key, int pageFlag) {
        // key and pageFlag are passed to the library unchanged; results are turned into
        // searchListData in case 7.
        QPlayAutoJNI.ReadSearchList(key, pageFlag);
    }

    /**
     * Shared start path for list taps, next, previous, retries and radio. The song is recorded as
     * current and shown in the player view, and the loading dialog is closed, before the network
     * check. Offline, a non-local song is stopped with a toast and stays displayed. Otherwise
     * isPlayingLocalMusic is copied from isLocalMusic, and the progress ticker is started only if
     * isPlaying was false.
     */
    public void PlaySong(int Type, final SongItem si) {
        mapActivity.Player.index = 1;
        mapActivity.PlaySongID = si.ID;
        mapActivity.PlaySongItem = si;
        mapActivity.MusicType = Type;
        if (mapPresenter != null) {
            mapPresenter.musicMainView.playMusic(si, Type);
            mapPresenter.musicMainView.resetProgress();
            if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                mapPresenter.dialogView.dismiss();
            }
        } else {
            mapActivity.musicMainView.playMusic(si, Type);
            mapActivity.musicMainView.resetProgress();
            if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
                mapActivity.mDialog.dismiss();
            }
        }
        if (!mapActivity.isOpenNet() && !mapActivity.isLocalMusic) {
            stopMusic();
            showToast(mapActivity.getString(R.string.music_net_error));
        } else {
            if (mapActivity.isLocalMusic) {
                mapActivity.isPlayingLocalMusic = true;
            } else {
                mapActivity.isPlayingLocalMusic = false;
            }
            if (!mapActivity.isPlaying) {
                mapActivity.isPlaying = true;
                handler.postDelayed(runnable, TIME);
            }
            mapActivity.Player.Play(si.ID);
        }
    }

    /**
     * Plays the song at PlayIndex without moving it. handlerMsg calls it after remote commands
     * have already moved the index. For music type 1 it reads randomPlayData in playType 1 and
     * musicPlayData in 2 and 3; type 3 takes the next radio song.
     */
    public void PlayWaiting() {
        if (mapActivity.MusicType == 1) {
            if (mapActivity.musicPlayData.size() > 0) {
                LogUtils.d("ldp", "Current play index:" + mapActivity.PlayIndex
                        + " Song list count:" + mapActivity.musicPlayData.size());
                switch (mapActivity.playType) {
                    case 1:
                        if (mapActivity.randomPlayData.size() <= mapActivity.PlayIndex) {
                            mapActivity.PlayIndex = 0;
                        }
                        PlaySong(mapActivity.MusicType, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                        break;
                    case 2:
                        // In playType 2 the isLoopNextOrPre branch adds a range check resetting
                        // the index to 0 and clears the flag after one use; the other branch plays
                        // the index as it stands.
                        if (mapActivity.isLoopNextOrPre) {
                            if (mapActivity.musicPlayData.size() <= mapActivity.PlayIndex) {
                                mapActivity.PlayIndex = 0;
                            }
                            if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                                PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                                mapActivity.isLoopNextOrPre = false;
                            }
                        } else {
                            if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                                PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                            }
                        }
                        break;
                    case 3:
                        if (mapActivity.musicPlayData.size() <= mapActivity.PlayIndex) {
                            mapActivity.PlayIndex = 0;
                        }
                        if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                            PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                        }
                        break;
                }
            }
        } else if (mapActivity.MusicType == 3) {
            LogUtils.d("ldp", "Play radio rueue size:" + mapActivity.RadioQueue.size());
            // Radio keeps playing from RadioQueue while more than one song remains. At one or none
            // it requests a fresh radio list when online, and that reply (case 3, arg1 3) refills
            // the queue and plays; offline, playback stops with a toast.
            if (mapActivity.RadioQueue.size() > 1) {
                PlaySong(mapActivity.MusicType, mapActivity.RadioQueue.poll());
            } else {
                if (mapActivity.isOpenNet()) {
                    readSongList(mapActivity.PlayRadioID, mapActivity.MusicType);
                } else {
                    stopMusic();
                    showToast(mapActivity.getString(R.string.music_net_error));
                }
            }
        }
    }

    /**
     * Moves one song forward with wrap to 0 and plays, from randomPlayData in playType 1 and
     * musicPlayData in 3. Example: 4 songs at index 3 in playType 3 gives index 0. In playType 2
     * it advances only when isLoopNextOrPre is set; otherwise it replays the current index, so a
     * song ending in that mode plays again. Case 11 calls this after each finish and error.
     */
    public void PlayNext() {
        if (mapActivity.MusicType == 1) {
            if (mapActivity.musicPlayData.size() > 0) {
                LogUtils.d("ldp", "Current play index:" + mapActivity.PlayIndex
                        + " Song list count:" + mapActivity.musicPlayData.size());
                switch (mapActivity.playType) {
                    case 1:
                        mapActivity.PlayIndex++;
                        if (mapActivity.randomPlayData.size() <= mapActivity.PlayIndex) {
                            mapActivity.PlayIndex = 0;
                        }
                        PlaySong(mapActivity.MusicType, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                        break;
                    case 2:
                        if (mapActivity.isLoopNextOrPre) {
                            mapActivity.PlayIndex++;
                            if (mapActivity.musicPlayData.size() <= mapActivity.PlayIndex) {
                                mapActivity.PlayIndex = 0;
                            }
                            if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                                PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                                mapActivity.isLoopNextOrPre = false;
                            }
                        } else {
                            if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                                PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                            }
                        }
                        break;
                    case 3:
                        mapActivity.PlayIndex++;
                        if (mapActivity.musicPlayData.size() <= mapActivity.PlayIndex) {
                            mapActivity.PlayIndex = 0;
                        }
                        if (mapActivity.musicPlayData.get(mapActivity.PlayIndex) != null) {
                            PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                        }
                        break;
                }
            }
        } else if (mapActivity.MusicType == 3) {
            LogUtils.d("ldp", "Play radio rueue size:" + mapActivity.RadioQueue.size());
            // Radio handling is the same as in PlayWaiting: poll while more than one song is
            // queued, otherwise refetch or stop.
            if (mapActivity.RadioQueue.size() > 1) {
                PlaySong(mapActivity.MusicType, mapActivity.RadioQueue.poll());
            } else {
                if (mapActivity.isOpenNet()) {
                    readSongList(mapActivity.PlayRadioID, mapActivity.MusicType);
                } else {
                    stopMusic();
                    showToast(mapActivity.getString(R.string.music_net_error));
                }

            }
        }
    }

    /**
     * Mirror of PlayNext stepping back, wrapping from 0 to the last index. Example: 4 songs at
     * index 0 gives 3. Only music type 1 is handled, so for radio it does nothing.
     */
    public void PlayPre() {
        if (mapActivity.MusicType == 1) {
            if (mapActivity.musicPlayData.size() > 0) {
                LogUtils.d(TAG, "Current play index:" + mapActivity.PlayIndex
                        + " Song list count:" + mapActivity.musicPlayData.size());
                switch (mapActivity.playType) {
                    case 1:
                        mapActivity.PlayIndex--;
                        if (mapActivity.PlayIndex < 0) {
                            mapActivity.PlayIndex = mapActivity.randomPlayData.size() - 1;
                        }
                        PlaySong(mapActivity.MusicType, mapActivity.randomPlayData.get(mapActivity.PlayIndex));
                        break;
                    case 2:
                        if (mapActivity.isLoopNextOrPre) {
                            mapActivity.PlayIndex--;
                            if (mapActivity.PlayIndex < 0) {
                                mapActivity.PlayIndex = mapActivity.musicPlayData.size() - 1;
                            }
                            PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                            mapActivity.isLoopNextOrPre = false;
                        } else {
                            PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                        }
                        break;
                    case 3:
                        mapActivity.PlayIndex--;
                        if (mapActivity.PlayIndex < 0) {
                            mapActivity.PlayIndex = mapActivity.musicPlayData.size() - 1;
                        }
                        PlaySong(mapActivity.MusicType, mapActivity.musicPlayData.get(mapActivity.PlayIndex));
                        break;
                }
            }
        }
    }

    /**
     * Does nothing unless isStartedMusic. State 3 pauses. Otherwise a player for which IsPlay
     * returns true is resumed, restarting the ticker if needed. With neither, a remembered
     * PlaySongItem is started again from the beginning through PlaySong.
     */
    public void PlayPause() {
        if(isStartedMusic()){
            if (mapActivity.Player.GetPlayState() == 3) {
                mapActivity.isPlaying = false;
                mapActivity.Player.Pause();
                if (mapPresenter != null) {
                    mapPresenter.musicMainView.playPause(false);
                } else {
                    mapActivity.musicMainView.playPause(false);
                }
            } else if (mapActivity.Player.IsPlay()) {
                mapActivity.Player.index = 1;
                if (!mapActivity.isPlaying) {
                    mapActivity.isPlaying = true;
                    handler.postDelayed(runnable, TIME);
                }
                mapActivity.Player.Play();
                // Applied after Play() so the resumed stream follows the current isAbandonAudio
                // setting.
                if (mapActivity.isAbandonAudio) {
                    mapActivity.Player.setAbandonAudio();
                } else {
                    mapActivity.Player.resetAudioVolume();
                }
                if (mapPresenter != null) {
                    mapPresenter.musicMainView.playPause(true);
                } else {
                    mapActivity.musicMainView.playPause(true);
                }
            } else if (mapActivity.PlaySongItem != null) {
                PlaySong(mapActivity.MusicType, mapActivity.PlaySongItem);
            }
        }
    }

    /**
     * Resume path used by the remote play command; same steps as PlayPause's resume branch but
     * without a state check, which ParseMobileCommand makes before calling it.
     */
    public void playMusic() {
        if(isStartedMusic()){
            mapActivity.Player.index = 1;
            if (!mapActivity.isPlaying) {
                mapActivity.isPlaying = true;
                handler.postDelayed(runnable, TIME);
            }
            mapActivity.Player.Play();
            if (mapActivity.isAbandonAudio) {
                mapActivity.Player.setAbandonAudio();
            } else {
                mapActivity.Player.resetAudioVolume();
            }
            if (mapPresenter != null) {
                mapPresenter.musicMainView.playPause(true);
            } else {
                mapActivity.musicMainView.playPause(true);
            }
        }
    }

    /**
     * Skips by clicking the on-screen next button, so the button's own handler does the work.
     * Nothing happens when the button view is null or isStartedMusic is false.
     */
    public void playNext() {
        if(isStartedMusic()){
            if (mapPresenter != null) {
                if (mapPresenter.musicMainView.musicPlayNextIv != null) {
                    mapPresenter.musicMainView.musicPlayNextIv.performClick();
                }
            } else {
                if (mapActivity.musicMainView.musicPlayNextIv != null) {
                    mapActivity.musicMainView.musicPlayNextIv.performClick();
                }
            }
        }
    }

    /**
     * Same as playNext with the previous button.
     */
    public void playPre() {
        if(isStartedMusic()){
            if (mapPresenter != null) {
                if (mapPresenter.musicMainView.musicPlayPreIv != null) {
                    mapPresenter.musicMainView.musicPlayPreIv.performClick();
                }
            } else {
                if (mapActivity.musicMainView.musicPlayPreIv != null) {
                    mapActivity.musicMainView.musicPlayPreIv.performClick();
                }
            }
        }
    }

    public void pauseMusic() {
        // Clearing isPlaying also ends the progress ticker at its next run. Unlike playMusic, this
        // does not check isStartedMusic.
        mapActivity.isPlaying = false;
        mapActivity.Player.Pause();
        if (mapPresenter != null) {
            mapPresenter.musicMainView.playPause(false);
        } else {
            mapActivity.musicMainView.playPause(false);
        }
    }

    public void stopMusic() {
        // Used for offline online-songs and failed radio refills. Besides the play/pause button it
        // also sets the playing-state view to stopped.
        mapActivity.isPlaying = false;
        mapActivity.Player.StopPlay();
        if (mapPresenter != null) {
            mapPresenter.musicMainView.playPause(false);
            mapPresenter.musicMainView.playStateChange(false);
        } else {
            mapActivity.musicMainView.playPause(false);
            mapActivity.musicMainView.playStateChange(false);
        }
    }


    public boolean isStartedMusic() {
        // True only when connected and there is a song list or a radio queue. Most playback
        // controls test it first, and the disconnect branch clears all three to make it false.
        return mapActivity.isMusicConnected && (!mapActivity.musicPlayData.isEmpty() || !mapActivity.RadioQueue.isEmpty());
    }

    public void Distroy() {
        // The player is exited and dropped before the library is told to disconnect and stopped.
        multicastLock.release();
        if (mapActivity.Player != null) {
            mapActivity.Player.ExitPlay();
            mapActivity.Player = null;
        }
        QPlayAutoJNI.SendDisconnect();
        QPlayAutoJNI.Stop();
    }

    /**
     * Receives every library callback. A Handler built with no arguments uses the looper of the
     * thread that constructs it, so these cases run there one at a time. Each case reads arg1,
     * arg2 and obj in its own format.
     */
    private Handler DeviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.d(TAG, "msg.what = " + msg.what);
            switch (msg.what) {
                case 4:
                    // Any connection status ends the connecting dialog opened in init.
                    hideProgress();
                    if (msg.arg1 == 0) {
                        mapActivity.isMusicConnected = true;
                        // The new PCM player is given this handler, so its play events arrive here
                        // too.
                        mapActivity.Player = new PlayPCM(DeviceHandler);
                        LogUtils.d(TAG, "与QQ音乐连接成功");
                        // isBackground runs first and brings the task forward even when isNeedTurn
                        // is false; the view switches to music (viewChange 30) only when both
                        // hold.
                        if (isBackground(mapActivity) && mapActivity.isNeedTurn) {
                            if (mapPresenter != null) {
                                mapPresenter.viewChange(30);
                            } else {
                                mapActivity.viewChange(30);
                            }
                        }
                    } else if (msg.arg1 == 1) {
                        // Failed connect: when the app was in the background (isBackground has
                        // just raised it) the reconnect prompt is shown 1.5 s later. The library
                        // is stopped either way.
                        mapActivity.isMusicConnected = false;
                        LogUtils.d(TAG, "与QQ音乐连接失败");
                        if (isBackground(mapActivity)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mapPresenter != null) {
                                        mapPresenter.functionView.showView(5, -1);
                                    } else {
                                        mapActivity.showMusicReconnectDialog();
                                    }
                                }
                            }, 1500);
                        }
                        QPlayAutoJNI.Stop();
                    } else if (msg.arg1 == 2) {
                        // Disconnect: every music flag and counter is reset, the library stopped,
                        // the player exited and all play lists emptied before the views are
                        // updated, so isStartedMusic turns false and the controls stop acting.
                        timeoutErrorTimes = 0;
                        mapActivity.isMusicConnected = false;
                        mapActivity.isNeedTurn = false;
                        mapActivity.isLocalMusic = false;
                        mapActivity.isPlayingLocalMusic = false;
                        mapActivity.isSearchMusic = false;
                        ParentID = "";
                        LogUtils.d(TAG, "与QQ音乐连接中断");
                        QPlayAutoJNI.Stop();
                        mapActivity.isPlaying = false;
                        mapActivity.Player.ExitPlay();
                        mapActivity.Player = null;
                        mapActivity.musicPlayData.clear();
                        mapActivity.randomPlayData.clear();
                        mapActivity.RadioQueue.clear();
                        if (mapPresenter != null) {
                            // The main map and tool icon are reset only when a page state accepted
                            // by isMusicMode is showing.
                            if (isMusicMode()) {
                                mapPresenter.resetMainMap(false);
                                mapPresenter.mainMapView.setToolMusicIcon(false);
                            }
                            mapPresenter.musicMainView.resetListAdapter("");
                            mapPresenter.functionView.showView(4, -1);
                            if (mapPresenter.navingView != null) {
                                mapPresenter.navingView.setNavingBottomMusicGone();
                            }
                        } else {
                            if (isMusicMode()) {
                                mapActivity.resetMainMap();
                                mapActivity.mainMapView.setToolMusicIcon(false);
                            }
                            mapActivity.musicMainView.resetListAdapter("");
                            mapActivity.showMusicDisconnectDialog();
                            if (mapActivity.navingView != null) {
                                mapActivity.navingView.setNavingBottomMusicGone();
                            }
                        }
                    }
                    break;
                case 3:
                    // List reply: obj is a list whose element 0 is the parent or radio ID and
                    // whose remaining elements are song or category maps; element 0 is removed
                    // before use.
                    mapActivity.songItems = (ArrayList) msg.obj;
                    LogUtils.d(TAG, "获取歌曲列表消息");
                    // arg1 2 is a browse list, applied only while isMusicMode holds; a parent ID
                    // of "-1" discards the reply.
                    if (msg.arg1 == 2) {
                        if (isMusicMode()) {
                            ParentID = mapActivity.songItems.get(0).toString();
                            mapActivity.songItems.remove(0);
                            if (!"-1".equals(ParentID)) {
                                UpdateListData(mapActivity.songItems);
                            }
                        }
                    } else if (msg.arg1 == 3) {
                        // arg1 3 refills the radio: the queue is replaced, playback is stopped,
                        // and once the player reports not playing the first radio song is started.
                        mapActivity.isLocalMusic = false;
                        mapActivity.PlayRadioID = mapActivity.songItems.get(0).toString();
                        mapActivity.songItems.remove(0);
                        mapActivity.RadioQueue.clear();
                        addSongToRadio(mapActivity.songItems);

                        if (mapActivity.Player.IsPlay()) {
                            mapActivity.Player.StopPlay();
                        }
                        if (!mapActivity.Player.IsPlay()) {
                            if (mapActivity.RadioQueue.size() > 0) {
                                mapActivity.isSearchMusic = false;
                                PlaySong(3, mapActivity.RadioQueue.poll());
                                if (isMusicMode()) {
                                    if (mapPresenter != null) {
                                        mapPresenter.musicMainView.showMusicPlayer();
                                    } else {
                                        mapActivity.musicMainView.showMusicPlayer();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    // Phone commands; see ParseMobileCommand.
                    ParseMobileCommand((HashMap) msg.obj);
                    break;
                case 5:
                    // Only logged.
                    if (msg.arg1 == 1) {
                        if (msg.obj != null) {
                            LogUtils.d(TAG, "msg.obj = " + msg.obj.toString());
                        }
                    }
                    break;
                case 102:
                    // Only logged.
                    HashMap Result = (HashMap) msg.obj;
                    LogUtils.d(TAG, "Receive Mobile infos:" + Result);
                    break;
                case 6:
                    // Error report: obj is a code string and arg1 says which request failed.
                    // Dialogs are closed and the music-type buttons re-enabled before the code
                    // chooses a toast.
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_ERROR msg.obj = " + msg.obj.toString());
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_ERROR msg.arg1 = " + msg.arg1);
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_ERROR msg.arg2 = " + msg.arg2);
                    if (mapPresenter != null) {
                        if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                            mapPresenter.dialogView.dismiss();
                        }
                        mapPresenter.musicMainView.setMusicTypeButtonClickable(true);
                    } else {
                        if (mapActivity.mDialog != null) {
                            mapActivity.mDialog.dismiss();
                        }
                        mapActivity.musicMainView.setMusicTypeButtonClickable(true);
                    }
                    if ("103".equals(msg.obj)) {
                        showToast(mapActivity.getString(R.string.music_net_error));
                    } else if ("104".equals(msg.obj)) {
                        showToast(mapActivity.getString(R.string.null_music));
                    } else if ("105".equals(msg.obj)) {
                        showToast("歌曲ID不存在");
                    } else if ("106".equals(msg.obj)) {
                        // For code "106" with arg1 1 no toast is shown per error. The first error
                        // for a song records its ID; each later one for the same ID increments
                        // errorTimes. Starting from 0, the eleventh error for one song shows a
                        // toast, moves to the next song and resets the count.
                        if (msg.arg1 == 1) {
                            LogUtils.d("ldp", "Get Song PCM error! SongID = " + errorSongID + " error times = " + errorTimes);
                            if (errorSongID.equals(mapActivity.PlaySongID)) {
                                errorTimes++;
                                if (errorTimes >= 10) {
                                    showToast(mapActivity.getString(R.string.play_error));
                                    PlayNext();
                                    errorTimes = 0;
                                }
                            } else {
                                errorSongID = mapActivity.PlaySongID;
                            }
                        }
                        LogUtils.d("ldp", "读取数据错误");

                    } else if ("107".equals(msg.obj)) {
                        showToast("参数错误");
                    } else if ("108".equals(msg.obj)) {
                        showToast("系统调用错误");
                    } else if ("109".equals(msg.obj)) {
                        showToast(mapActivity.getString(R.string.play_error));
                    } else if ("110".equals(msg.obj)) {
                        showToast("此功能需要登录QQ音乐后才能使用。");
                    } else if ("111".equals(msg.obj)) {
                        showToast("PCM 请求重复");
                    } else if ("-3".equals(msg.obj)) {//超时
                        LogUtils.d("ldp", "请求超时！");
                        if (msg.arg1 == 1) {
                            PlaySong(mapActivity.MusicType, mapActivity.PlaySongItem);
                        } else if (msg.arg1 == 2) {
                            showToast("很抱歉，没有找到相关歌曲。");
                        } else if (msg.arg1 == 3) {
                            showToast("无法获取歌曲列表，请稍后再试。");
                        } else {
                            showToast("请求超时");
                        }
                    }
                    break;
                case 11:
                    // Play finished. arg1 0 is an error end whose arg2 picks the handling; arg1 1
                    // is a normal end or a user stop.
                    LogUtils.d("ldp", "MESSAGE_RECEIVE_PLAY_FINISH msg.arg1 = " + msg.arg1 + " msg.arg2 = " + msg.arg2 + " msg.obj = " + msg.obj.toString());
                    // arg2 2 under arg1 0 and arg2 1 under arg1 1 break without advancing. An
                    // unlisted arg2 under arg1 0 shows a toast and returns, which also skips
                    // super.handleMessage. Every other path, including arg2 0, 1 and -3, falls
                    // through to PlayNext.
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 0) {
                            LogUtils.d("ldp", "获取PCM数据错误");
                            showToast(mapActivity.getString(R.string.play_error));
                        } else if (msg.arg2 == 1) {
                            LogUtils.d("ldp", "获取歌曲信息错误");
                            showToast(mapActivity.getString(R.string.play_error));
                        } else if (msg.arg2 == 2) {
                            LogUtils.d("ldp", "主动调用Stop退出播放");
                            break;
                        } else if (msg.arg2 == -3) {
                            LogUtils.d("ldp", "出现错误，错误码：" + msg.arg2);
                            // At 5 such timeouts since the last disconnect the player exits and a
                            // disconnect is sent; PlayNext still runs after this branch.
                            timeoutErrorTimes++;
                            if (timeoutErrorTimes >= 5) {
                                mapActivity.Player.ExitPlay();
                                QPlayAutoJNI.SendDisconnect();
                            }
                        } else {
                            LogUtils.d("ldp", "出现错误，错误码：" + msg.arg2);
                            showToast("无法获取歌曲数据");
                            return;
                        }
                    } else if (msg.arg1 == 1) {
                        if (msg.arg2 == 0) {
                            LogUtils.d("ldp", "正常播放结束");
                        } else if (msg.arg2 == 1) {
                            LogUtils.d("ldp", "用户停止播放");
                            break;
                        }
                    }
                    PlayNext();
                    break;
                case 12:
                    // Only logged.
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_PLAY_BUFF msg.arg1 = " + msg.arg1);
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_PLAY_BUFF msg.arg2 = " + msg.arg2);
                    LogUtils.d(TAG, "MESSAGE_RECEIVE_PLAY_BUFF msg.obj = " + msg.obj.toString());
                    LogUtils.d(TAG, "正在缓冲数据...");
                    break;
                case 7:
                    // Search results, used only while isMusicMode holds. Element 0 is dropped like
                    // the list header in case 3, and the rest replace searchListData; an empty
                    // result closes the dialog and shows a toast.
                    if (isMusicMode()) {
                        mapActivity.songItems = (ArrayList) msg.obj;
                        mapActivity.songItems.remove(0);
                        LogUtils.d(TAG, "获取歌曲搜索列表消息");
                        if (mapActivity.songItems != null && !mapActivity.songItems.isEmpty()) {
                            mapActivity.searchListData.clear();
                            for (int i = 0; i < mapActivity.songItems.size(); i++) {
                                mapActivity.searchListData.add(new SongItem((HashMap) mapActivity.songItems.get(i)));
                            }
                            if (mapPresenter != null) {
                                if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                                    mapPresenter.dialogView.hideView();
                                }
                                mapPresenter.musicSearchView.resetMusicSearchAdapter();
                            } else {
                                if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
                                    mapActivity.mDialog.dismiss();
                                }
                                mapActivity.musicSearchView.resetMusicSearchAdapter();
                            }
                        } else {
                            if (mapPresenter != null) {
                                if (mapPresenter.dialogView != null && mapPresenter.dialogView.isShowing()) {
                                    mapPresenter.dialogView.dismiss();
                                }
                            } else {
                                if (mapActivity.mDialog != null) {
                                    mapActivity.mDialog.dismiss();
                                }
                            }
                            showToast(mapActivity.getString(R.string.music_search_failed));
                        }
                    }
                    break;
                case 9:
                    // First-song reply to getFirstSongId: obj maps category ID to a song list.
                    // Each category found gets FirstSong from its first song, and that song's ID
                    // is queued; the first queued picture is then requested, and savePic requests
                    // the rest one by one.
                    HashMap<String, Object> SendList = (HashMap<String, Object>) msg.obj;
                    for (int i = 0; i < mapActivity.classifyListData.size(); i++) {
                        if (SendList.containsKey(mapActivity.classifyListData.get(i).ID)) {
                            ArrayList list = (ArrayList) SendList.get(mapActivity.classifyListData.get(i).ID);
                            if (!list.isEmpty()) {
                                mapActivity.classifyListData.get(i).FirstSong = new SongItem((HashMap) list.get(0));
                                queuePic.add(mapActivity.classifyListData.get(i).FirstSong.ID);
                            }
                        }
                    }
                    if (queuePic.size() > 0) {
                        // 获取歌手专辑图
                        QPlayAutoJNI.GetSongPicture(queuePic.poll());
                    }
                    break;
                case 2:
                    // Picture reply with arg1 2: obj holds the song ID and image bytes. A picture
                    // for the playing song becomes PlaySongPic and is shown in the player view;
                    // any other is cached through savePic. A failed decode clears PlaySongPic
                    // whichever song it was for.
                    if (msg.arg1 == 2) {
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                        final String currentPICSongID = (String) hashMap.get("CurrentPICSongID");
                        LogUtils.d(TAG, "专辑图数据 ID = " + currentPICSongID);
                        byte[] b = (byte[]) hashMap.get("PICBitData");
                        Bitmap bmp = Bytes2Bitmap(b);
                        if (bmp == null) {
                            LogUtils.d(TAG, "专辑图数据获取失败");
                            mapActivity.PlaySongPic = null;
                        } else {
                            if (mapPresenter != null) {
                                if (currentPICSongID.equals(mapActivity.PlaySongID)) {
                                    mapActivity.PlaySongPic = bmp;
                                    if (mapPresenter.musicMainView != null) {
                                        mapPresenter.musicMainView.setMusicPic(bmp);
                                    }
                                } else {
                                    savePic(currentPICSongID, bmp);
                                }
                            } else {
                                if (currentPICSongID.equals(mapActivity.PlaySongID)) {
                                    mapActivity.PlaySongPic = bmp;
                                    if (mapActivity.musicMainView != null) {
                                        mapActivity.musicMainView.setMusicPic(bmp);
                                    }
                                } else {
                                    savePic(currentPICSongID, bmp);
                                }
                            }

                        }

                    } else if (msg.arg1 == 3) {
                        // device command payload is decoded but not used further
                        byte[] buf = (byte[]) msg.obj;
                        String str = new String(buf);
                    }
                    break;
                case 13:
                    // Play-state change: arg1 3 shows the playing state, any other value the
                    // stopped state.
                    if (msg.arg1 == 3) {
                        if (mapPresenter == null) {
                            mapActivity.musicMainView.playStateChange(true);
                        } else {
                            mapPresenter.musicMainView.playStateChange(true);
                        }
                    } else {
                        if (mapPresenter == null) {
                            mapActivity.musicMainView.playStateChange(false);
                        } else {
                            mapPresenter.musicMainView.playStateChange(false);
                        }

                    }
                    break;
                case 8:
                    // obj is passed as count text together with arg1.
                    if (mapPresenter == null) {
                        mapActivity.musicMainView.setListCount(String.valueOf(msg.obj), msg.arg1);
                    } else {
                        mapPresenter.musicMainView.setListCount(String.valueOf(msg.obj), msg.arg1);
                    }
                    break;
                default:
                    break;
            }
            // Reached by every case except the early return in case 11.
            super.handleMessage(msg);
        }
    };

    /**
     * Period in ms of the progress ticker, also used as its first delay.
     */
    private int TIME = 1000;
    /**
     * Bound to the constructing thread's looper; runs the progress ticker and the delayed
     * reconnect prompt.
     */
    Handler handler = new Handler();
    /**
     * Reposts itself every TIME ms while isPlaying is true, so clearing isPlaying stops it after
     * at most one more run. The repost comes before the view update, so an exception there is
     * printed and the ticker keeps going.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mapActivity.isPlaying) {
                    handler.postDelayed(this, TIME);
                    if (mapPresenter != null) {
                        mapPresenter.musicMainView.setProgress();
                    } else {
                        mapActivity.musicMainView.setProgress();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Goes to the presenter's toast dialog when one is set, else to the activity's toast.
     */
    private void showToast(String msg) {
        if (mapPresenter != null) {
            mapPresenter.showToastDialog(msg);
        } else {
            mapActivity.showToast(msg);
        }
    }

    /**
     * Opens the connecting dialog that hideProgress and init's watchdog later check.
     */
    private void showProgress(String msg) {
        if (mapPresenter != null) {
            mapPresenter.progressDialog(msg);
        } else {
            mapActivity.progressDialog(msg);
        }
    }

    private void hideProgress() {
        // The presenter's dialog is hidden with hideView; the activity's is dismissed.
        if (mapPresenter != null) {
            if (mapPresenter.dialogView.isShowing()) {
                mapPresenter.dialogView.hideView();
            }
        } else {
            if (mapActivity.mDialog.isShowing()) {
                mapActivity.mDialog.dismiss();
            }
        }
    }

    /**
     * True when the current page state, from the presenter or the activity, is 17, 18, 19 or 20.
     * List, search and map updates in DeviceHandler are applied only then.
     */
    private boolean isMusicMode() {
        boolean result = false;
        if (mapPresenter != null) {
            if (mapPresenter.pageStauts == 17 ||
                    mapPresenter.pageStauts == 18 ||
                    mapPresenter.pageStauts == 19 ||
                    mapPresenter.pageStauts == 20) {
                result = true;
            }
        } else {
            if (mapActivity.pageStauts == 17 ||
                    mapActivity.pageStauts == 18 ||
                    mapActivity.pageStauts == 19 ||
                    mapActivity.pageStauts == 20) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Debounce for remote next/previous. Each tick compares PlayIndex with the value seen at the
     * previous tick. If it is unchanged, no command moved it during the interval, so PlayWaiting
     * plays it and isFirstReceive lets the next command start a new debounce. If it changed, the
     * index is recorded and checked again after DELAYTIME.
     */
    Handler handlerMsg = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DEVICE_PLAY_NEXT) {
                if (lastPlayIndex == mapActivity.PlayIndex) {
                    // In playType 2 the flag sends PlayWaiting through its range-checked branch,
                    // which clears it again.
                    if (mapActivity.playType == 2) {
                        mapActivity.isLoopNextOrPre = true;
                    }
                    PlayWaiting();
                    isFirstReceive = true;
                } else {
                    handlerMsg.sendEmptyMessageDelayed(DEVICE_PLAY_NEXT, DELAYTIME);
                    lastPlayIndex = mapActivity.PlayIndex;
                }

            } else if (msg.what == DEVICE_PLAY_PRE) {
                // Same as the next branch; the separate code only decides which message
                // removeHandlerMsg and the first command leave pending.
                if (lastPlayIndex == mapActivity.PlayIndex) {
                    if (mapActivity.playType == 2) {
                        mapActivity.isLoopNextOrPre = true;
                    }
                    PlayWaiting();
                    isFirstReceive = true;
                } else {
                    handlerMsg.sendEmptyMessageDelayed(DEVICE_PLAY_PRE, DELAYTIME);
                    lastPlayIndex = mapActivity.PlayIndex;
                }
            }
        }
    };
}
