/*
 * Drives the offline map data download page: it binds its widgets inside the supplied layout,
 * loads the offline city list through OfflineDataManager, and keeps three lists owned by
 * MapActivity in step with the adapters that show them. downloadCityList holds every city,
 * downloadList holds the entries in progress or paused, and completeList holds the entries whose
 * local data already exists. initView must run before showView or any list method, because the
 * management adapters and buttons are created there. Data arrives through onOfflineDataEvent,
 * which fills the lists. Progress arrives through updateDownloadInfo, which forwards each change
 * to whichever adapters exist.
 */
package com.qualatra.uie.map.view.page;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;
import com.qualatra.uie.R;
import com.qualatra.uie.dao.Download;
import com.qualatra.uie.map.ui.DownloadCityListAdapter;
import com.qualatra.uie.map.ui.DownloadManagementListAdapter;
import com.qualatra.uie.map.ui.DownloadedManagementListAdapter;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.offline.OfflineDataManager;
import com.qualatra.uie.offline.bean.DownloadDataEntity;
import com.qualatra.uie.offline.bean.DownloadInfo;
import com.qualatra.uie.offline.listener.DownAsyncTaskInfoCallback;
import com.qualatra.uie.offline.utils.Constants;
import com.qualatra.uie.search.view.ListViewForScrollView;
import com.qualatra.uie.tools.ButtonUtils;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载
 */

public class DownloadView implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, OfflineDataManager.OfflineDataManagerListener,
        DownAsyncTaskInfoCallback {
    //下载管理
    public RadioButton downloadManagementRb;
    private ListView cityListLv;
    private ListViewForScrollView downloadManagementLv, downloadedManagementLv;
    private RadioButton cityListRb;
    /**
     * Stays null until the first successful list event builds it, so updateDownloadInfo checks it
     * for null before use.
     */
    private DownloadCityListAdapter downloadAdapter;
    private DownloadManagementListAdapter downloadManagementListAdapter;
    private DownloadedManagementListAdapter downloadedManagementListAdapter;
    private LinearLayout downloadManagementLl, cityListLl;
    private ScrollView downloadManagementSv;
    private ImageView downloadManagementUpIv, downloadManagementDownIv, cityListUpIv, cityListDownIv;
    private LinearLayout backLl;
    private LinearLayout updateAllLl,
            downloadAllLl, pauseAllLl;
    private ImageView updateAllIv,
            downloadAllIv, pauseAllIv;
    private TextView updateAllTv,
            downloadAllTv, pauseAllTv;
    private RadioGroup tabRg;
    private TextView downloadManagementTv, downloadedManagementTv;
    private LinearLayout mainView;
    private MapActivity mapActivity;
    /**
     * Guards initView so the widgets are looked up and the listeners attached only once. The
     * constructor resets it to false, and setInited lets a caller force a fresh bind.
     */
    private boolean isInited = false;

    public DownloadView(MapActivity instance, LinearLayout main) {
        mapActivity = instance;
        mainView = main;
        setInited(false);
    }

    public void setInited(boolean isInited) {
        this.isInited = isInited;
    }

    /**
     * 页面控件初始化
     */
    public void initView() {
        // A null layout or an earlier run makes this a no-op, so repeat calls leave the existing
        // adapters and listeners in place.
        if (mainView != null && !isInited) {
            setInited(true);
            backLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_back_ll);
            tabRg = (RadioGroup) mainView.findViewById(R.id.download_view_tab_rg);
            downloadManagementRb = (RadioButton) mainView
                    .findViewById(R.id.download_view_download_management_rb);
            cityListRb = (RadioButton) mainView
                    .findViewById(R.id.download_view_city_list_rb);
            cityListLv = (ListView) mainView
                    .findViewById(R.id.download_view_city_list_lv);
            downloadManagementLv = (ListViewForScrollView) mainView
                    .findViewById(R.id.download_view_download_management_lv);
            cityListLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_city_list_ll);
            downloadManagementLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_download_management_ll);
            downloadManagementSv = (ScrollView) mainView
                    .findViewById(R.id.download_view_download_management_sv);
            downloadManagementTv = (TextView) mainView
                    .findViewById(R.id.download_view_download_management_tv);
            downloadedManagementTv = (TextView) mainView
                    .findViewById(R.id.download_view_downloaded_management_tv);
            downloadedManagementLv = (ListViewForScrollView) mainView
                    .findViewById(R.id.download_view_downloaded_management_lv);
            updateAllLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_update_all_ll);
            downloadAllLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_download_all_ll);
            pauseAllLl = (LinearLayout) mainView
                    .findViewById(R.id.download_view_pause_all_ll);
            updateAllIv = (ImageView) mainView
                    .findViewById(R.id.download_view_update_all_iv);
            downloadAllIv = (ImageView) mainView
                    .findViewById(R.id.download_view_download_all_iv);
            pauseAllIv = (ImageView) mainView
                    .findViewById(R.id.download_view_pause_all_iv);
            updateAllTv = (TextView) mainView
                    .findViewById(R.id.download_view_update_all_tv);
            downloadAllTv = (TextView) mainView
                    .findViewById(R.id.download_view_download_all_tv);
            pauseAllTv = (TextView) mainView
                    .findViewById(R.id.download_view_pause_all_tv);
            // Both management adapters wrap the activity's own list objects, not copies. Later
            // code changes those lists in place and then calls notifyDataSetChanged, and never
            // swaps in a new list.
            downloadManagementListAdapter = new DownloadManagementListAdapter(mapActivity, mapActivity.downloadList, downloadManagementLv);
            downloadManagementLv.setAdapter(downloadManagementListAdapter);
            downloadedManagementListAdapter = new DownloadedManagementListAdapter(mapActivity, mapActivity.completeList);
            downloadedManagementLv.setAdapter(downloadedManagementListAdapter);
            backLl.setOnClickListener(this);
            tabRg.setOnCheckedChangeListener(this);
            updateAllLl.setOnClickListener(this);
            downloadAllLl.setOnClickListener(this);
            pauseAllLl.setOnClickListener(this);
        }
    }

    /**
     * 展示下载视图
     */
    public void showView() {
        mainView.setVisibility(View.VISIBLE);
        // The progress dialog opened here is closed at the top of onOfflineDataEvent, so it stays
        // up until OfflineDataManager reports an event.
        mapActivity.progressSearchDialog(mapActivity.getString(R.string.loading_offline_data_list));
        OfflineDataManager.getInstance().init(mapActivity, this, Constants.DOWNLOADPATH);

        // unregisterDownAsyncTaskInfoCallback takes no argument, so it clears whatever callback is
        // current before this view registers itself. Calling showView again therefore leaves one
        // registration, not two.
        OfflineDataManager.getInstance().unregisterDownAsyncTaskInfoCallback();
        OfflineDataManager.getInstance().registerDownAsyncTaskInfoCallback(this);
    }

    /**
     * 隐藏下载视图
     */
    public void hideView() {
        mainView.setVisibility(View.GONE);
    }

    /**
     * 按钮点击事件监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case has no break and falls through into the next one, so both back ids reach
            // the same viewChange call.
            case R.id.download_view_back_ll: {
            }
            case R.id.download_view_back_ll_pre: {
                mapActivity.viewChange(28);
            }
            break;
            case R.id.download_view_update_all_ll:
            case R.id.download_view_update_all_ll_pre:
                // Each completed entry whose status is 5 gets its local file deleted, is added to
                // the download list, and has its download started again. The matches are gathered
                // first and removed after the loop, because removing from completeList during the
                // for-each would throw ConcurrentModificationException.
                List<DownloadDataEntity> removeList = new ArrayList<DownloadDataEntity>();
                for (DownloadDataEntity entity : mapActivity.completeList) {
                    if (entity.getStatus() == 5) {
                        OfflineDataManager.getInstance().deleteLocalFile(entity.getEntity());
                        addDownloadList(entity);
                        removeList.add(entity);
                        OfflineDataManager.getInstance().start(entity.getEntity());
                    }
                }
                for (DownloadDataEntity entity : removeList) {
                    mapActivity.completeList.remove(entity);
                }
                downloadedManagementListAdapter.notifyDataSetChanged();
                break;
            case R.id.download_view_download_all_ll:
            case R.id.download_view_download_all_ll_pre:
                // The fast double-click guard stops a quick second tap from starting the same
                // downloads twice.
                if (!ButtonUtils.isFastDoubleClick()) {
                    for (DownloadDataEntity entity : mapActivity.downloadList) {
                        // Entries already in INIT or LOADING are skipped. Every other entry is
                        // started and marked INIT locally, so a second pass will not restart it.
                        if (entity.getStatus() != Constants.Status.INIT && entity.getStatus() != Constants.Status.LOADING) {
                            OfflineDataManager.getInstance().start(entity.getEntity());
                            entity.setStatus(Constants.Status.INIT);
                        }
                    }
                    downloadManagementListAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.download_view_pause_all_ll:
            case R.id.download_view_pause_all_ll_pre:
                if (!ButtonUtils.isFastDoubleClick()) {
                    // The manager is paused first. Then each local entry is marked PAUSE so the
                    // adapter shows the new state without waiting for callbacks.
                    OfflineDataManager.getInstance().pauseAll();
                    for (DownloadDataEntity entity : mapActivity.downloadList) {
                        entity.setStatus(Constants.Status.PAUSE);
                    }
                    downloadManagementListAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.download_view_download_management_up_iv: {
                // Scrolls the management scroll view by a fixed 356 pixels, up here and down in
                // the next case.
                downloadManagementSv.smoothScrollBy(0, -356);
            }
            break;
            case R.id.download_view_download_management_down_iv: {
                downloadManagementSv.smoothScrollBy(0, 356);
            }
            break;
            case R.id.download_view_city_list_up_iv: {
                // Moves back five rows and stops at 0. With row 12 first visible it scrolls to row
                // 7; with row 3 first visible it scrolls to row 0.
                cityListLv.smoothScrollToPositionFromTop(
                        cityListLv.getFirstVisiblePosition() - 5 >= 0 ? cityListLv.getFirstVisiblePosition() - 5 : 0, 0);
            }
            break;
            case R.id.download_view_city_list_down_iv: {
                // Brings the last visible row to the top, which pages forward by about one screen.
                cityListLv.smoothScrollToPositionFromTop(cityListLv.getLastVisiblePosition(), 0);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 不同页面的切换
     */
    @Override
    public void onCheckedChanged(RadioGroup arg0, int check) {
        // Shows exactly one of the two panels, and both ids of each tab map to the same panel.
        switch (check) {
            case R.id.download_view_download_management_rb:
            case R.id.download_view_download_management_rb_pre: {
                downloadManagementLl.setVisibility(View.VISIBLE);
                cityListLl.setVisibility(View.GONE);
            }
            break;
            case R.id.download_view_city_list_rb:
            case R.id.download_view_city_list_rb_pre:
                downloadManagementLl.setVisibility(View.GONE);
                cityListLl.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 返回下载页面点击返回键到地图页面视图
     */
    public void onBackPressed() {
        mapActivity.viewChange(28);
    }

    /**
     * 获取离线列表
     */
    @Override
    public void onOfflineDataEvent(int type, int error, Object object) {
        // Every event closes the loading dialog from showView, whether it is a success, a cancel
        // or a failure.
        if (mapActivity.mDialog != null && mapActivity.mDialog.isShowing()) {
            mapActivity.mDialog.dismiss();
        }
        switch (type) {
            case Constants.Event.CANCLE:
                LogUtils.d("ldp", "refresh cancel");
                break;
            // Event type 0 carries the full entity list. Both downloadCityList and completeList
            // are cleared and rebuilt, so a repeated event replaces entries and does not duplicate
            // them.
            case 0: {
                if (object != null) {
                    OfflineDataManager.getInstance().setInit(true);
                    List<NaviDataEntity> list = (List<NaviDataEntity>) object;
                    mapActivity.downloadCityList.clear();
                    mapActivity.completeList.clear();
                    for (NaviDataEntity entity : list) {
                        int status = getDefaultStatus(entity);
                        mapActivity.downloadCityList.add(new DownloadDataEntity(status, entity));
                        // Entries whose status is 4 or 5 also go into completeList as a separate
                        // DownloadDataEntity object. Changing the status of the city-list item
                        // therefore does not change the completed item.
                        if (status == 4 || status == 5) {
                            mapActivity.completeList.add(new DownloadDataEntity(status, entity));
                        }
                    }
                    downloadedManagementListAdapter.notifyDataSetChanged();
                    // A new city adapter is built on each successful event, and this is where
                    // downloadAdapter first stops being null.
                    downloadAdapter = new DownloadCityListAdapter(mapActivity, mapActivity.downloadCityList, cityListLv);
                    cityListLv.setAdapter(downloadAdapter);
                    // Stored download ids rebuild downloadList. If no ids come back, the current
                    // downloadList is kept as it is. An id whose entity still has an update is
                    // restored as PAUSE. An id whose entity has none is deleted from storage. An
                    // id with no matching entity is skipped and stays stored.
                    List<Download> downloads = mapActivity.favoriteController.readDownloadId();
                    if (downloads != null) {
                        mapActivity.downloadList.clear();
                        for (Download download : downloads) {
                            NaviDataEntity entity = NaviDataManager.getInstance().getEntityByDataId(download.getId());
                            if (entity != null) {
                                if (entity.hasUpdate) {
                                    DownloadDataEntity item = new DownloadDataEntity(Constants.Status.PAUSE,
                                            entity);
                                    mapActivity.downloadList.add(item);
                                } else {
                                    mapActivity.favoriteController.deleteDownload(entity.dataId);
                                }
                            }
                        }
                        downloadManagementListAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case Constants.Event.FAIL: {
                String msg = "";
                // An unknown error code leaves the suffix empty, so the toast shows only the base
                // message.
                switch (error) {
                    case Constants.Error.NET_ERROR:
                        msg = ",\u5931\u8d25\u539f\u56e0\uff1a\u7f51\u7edc\u5f02\u5e38";
                        break;
                    case Constants.Error.SDCARD_ERROR:
                        msg = ",\u5931\u8d25\u539f\u56e0\uff1a\u6ca1\u6709\u68c0\u6d4b\u5230SD\u5361";
                        break;
                    case Constants.Error.VALIDATA_ERROR:
                        msg = ",\u5931\u8d25\u539f\u56e0\uff1a\u6570\u636e\u6821\u9a8c\u5931\u8d25";
                        break;
                    case Constants.Error.APPPATH_ERROR:
                        msg = ",\u5931\u8d25\u539f\u56e0\uff1a\u4e0b\u8f7d\u8def\u5f84\u9519\u8bef";
                        break;
                    case Constants.Error.OTHER_ERROR:
                        msg = ",\u5931\u8d25\u539f\u56e0\uff1a\u5176\u5b83\u5f02\u5e38";
                        break;
                    default:
                        break;
                }
                LogUtils.d("ldp", "refresh faile");
                mapActivity.showToast("\u79bb\u7ebf\u6570\u636e\u5217\u8868\u83b7\u53d6\u5931\u8d25" + msg);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Traced cases, starting from the default of 2: with hasUpdate and local data, version 3 and
     * newVersion 4 give 5, while equal versions with a stored id stay 2. With hasUpdate and no
     * local data, the result is 0 when the id is not stored and 2 when it is. With no update,
     * version 3 and newVersion 3 give 4.
     */
    private int getDefaultStatus(NaviDataEntity entity) {
        int status = 2;
        if (entity.hasUpdate) {
            if (entity.hasLocalData) {
                // When the versions differ, or the id is not stored, the result is 5 or 4
                // depending on which version is lower.
                if (entity.version != entity.newVersion || !mapActivity.favoriteController.isDownloadIdExist(entity.dataId)) {
                    status = entity.version < entity.newVersion ? 5
                            : 4;
                }
            } else {
                if (!mapActivity.favoriteController.isDownloadIdExist(entity.dataId)) {
                    status = 0;
                }
            }
        } else {
            status = entity.version < entity.newVersion ? 5
                    : 4;
        }
        return status;
    }

    /**
     * 重置正在下载更新列表的标头内容
     *
     * @param flag:下载管理列表
     */
    public void resetListHeader(boolean flag, boolean isShow) {
        // flag chooses the header: true targets the in-progress list header, false targets the
        // completed list header. isShow then sets that header to VISIBLE or GONE.
        if (flag) {
            if (isShow) {
                downloadManagementTv.setVisibility(View.VISIBLE);
            } else {
                downloadManagementTv.setVisibility(View.GONE);
            }
        } else {
            if (isShow) {
                downloadedManagementTv.setVisibility(View.VISIBLE);
            } else {
                downloadedManagementTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 更新数据变化状态和进度
     */
    @Override
    public void updateDownloadInfo(DownloadInfo info) {
        // The log line starts from the bean's tempPath and gets a suffix for each status. It is
        // logged once at the end, whatever the status.
        String msgStr = info.getBean().tempPath;
        switch (info.getStatus()) {
            case Constants.Status.START: {//开始
                msgStr += ":has started!";
                if (downloadAdapter != null) {
                    downloadAdapter.updateView(info);
                }
                if (downloadManagementListAdapter != null) {
                    downloadManagementListAdapter.updateView(info);
                }

            }
            break;
            // LOADING goes only to the management adapter, and REMOVE below goes only to the city
            // adapter. START, COMPLETED and PAUSE go to both.
            case Constants.Status.LOADING: {//加载中
                msgStr += ":loading!";
                if (downloadManagementListAdapter != null) {
                    downloadManagementListAdapter.updateView(info);
                }
            }
            break;
            case Constants.Status.COMPLETED: {//完成
                msgStr += ":has completed!";
                if (downloadAdapter != null) {
                    downloadAdapter.updateView(info);
                }
                if (downloadManagementListAdapter != null) {
                    downloadManagementListAdapter.updateView(info);
                }
            }
            break;
            case Constants.Status.PAUSE: {//暂停
                msgStr += ":has paused!";
                if (downloadAdapter != null) {
                    downloadAdapter.updateView(info);
                }
                if (downloadManagementListAdapter != null) {
                    downloadManagementListAdapter.updateView(info);
                }
            }
            break;
            case Constants.Status.REMOVE: {//删除
                msgStr += ":has removed!";
                if (downloadAdapter != null) {
                    downloadAdapter.updateView(info);
                }
            }
            break;
            case Constants.Status.FAIL: {//失败
                msgStr += ":has failed!";
                // The warning toast and the pause are only triggered while some entry in
                // downloadList is not paused. performClick runs the same pause-all branch of
                // onClick, including its double-click guard.
                if (isExistDownloading()) {
                    Toast.makeText(mapActivity, "\u5f53\u524d\u7f51\u7edc\u73af\u5883\u8f83\u5dee\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u73af\u5883\uff01", Toast.LENGTH_SHORT).show();
                    pauseAllLl.performClick();
                }
            }
            break;
            default:
                break;
        }
        LogUtils.d("ldp", msgStr);
    }

    /**
     * 添加到下载管理列表中
     */
    public void addDownloadList(DownloadDataEntity entity) {
        // A new wrapper with DEFAULT status is added instead of the passed object, so the caller's
        // status is left unchanged. The dataId is also written to storage so that
        // onOfflineDataEvent can restore the entry later.
        DownloadDataEntity item = new DownloadDataEntity(Constants.Status.DEFAULT, entity.getEntity());
        mapActivity.downloadList.add(item);
        downloadManagementListAdapter.notifyDataSetChanged();
        mapActivity.favoriteController.insertDownloadId(entity.getEntity().dataId);
    }

    /**
     * 移除下载管理列表中元素
     */
    public void removeDownloadList(DownloadDataEntity entity) {
        // Only the first entry with a matching dataId is removed. The break ends the for-each
        // right after the removal, before the iterator can detect the change.
        for (DownloadDataEntity downloadDataEntity : mapActivity.downloadList) {
            if (downloadDataEntity.getEntity().dataId.equals(entity.getEntity().dataId)) {
                mapActivity.downloadList.remove(downloadDataEntity);
                break;
            }
        }
        downloadManagementListAdapter.notifyDataSetChanged();
        mapActivity.favoriteController.deleteDownload(entity.getEntity().dataId);
        // After the stored id is dropped, the entity's data is applied through NaviDataManager.
        // The completion dialog opens only when no entry in downloadList is still outside PAUSE,
        // and an empty list counts as finished.
        NaviDataManager.getInstance().applyData(entity.getEntity());
        if (!isExistDownloading()) {
            mapActivity.showDownloadCompleteDialog();
        }
    }

    /**
     * 添加到完成列表中
     */
    public void addCompleteList(DownloadDataEntity entity) {
        // The passed object is added as it is, with no duplicate check, so adding the same dataId
        // twice shows it twice.
        mapActivity.completeList.add(entity);
        downloadedManagementListAdapter.notifyDataSetChanged();
    }

    /**
     * 移除完成列表中元素
     */
    public void removeCompleteList(DownloadDataEntity entity) {
        // Matches by dataId, not by object identity, because the completed list holds its own
        // wrapper objects.
        for (DownloadDataEntity downloadDataEntity : mapActivity.completeList) {
            if (downloadDataEntity.getEntity().dataId.equals(entity.getEntity().dataId)) {
                mapActivity.completeList.remove(downloadDataEntity);
                break;
            }
        }
        downloadedManagementListAdapter.notifyDataSetChanged();
    }


    /**
     * @param flag:是否可更新（false：不可更新）
     */
    public void checkExistUpdate(boolean flag) {
        // Turns the update-all button on or off by setting its icon, text colour and enabled state
        // together.
        if (flag) {
            updateAllIv.setImageResource(R.drawable.icon_setup_update_sel);
            updateAllTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
            updateAllLl.setEnabled(true);
        } else {
            updateAllIv.setImageResource(R.drawable.icon_setup_update_nor);
            updateAllTv.setTextColor(mapActivity.getResources().getColor(R.color.dark_gray));
            updateAllLl.setEnabled(false);
        }
    }

    /**
     * @param flag:是否可暂停（false：不可暂停）
     */
    public void checkExistDownloading(boolean flag) {
        // Controls the pause-all button in the same way. While it is disabled, taps on it do not
        // reach onClick.
        if (flag) {
            pauseAllIv.setImageResource(R.drawable.icon_setup_stop_sel);
            pauseAllTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
            pauseAllLl.setEnabled(true);
        } else {
            pauseAllIv.setImageResource(R.drawable.icon_setup_stop_nor);
            pauseAllTv.setTextColor(mapActivity.getResources().getColor(R.color.dark_gray));
            pauseAllLl.setEnabled(false);
        }
    }

    /**
     * @param flag:是否可下载（false：不可下载）
     */
    public void checkExistPause(boolean flag) {
        // Despite its name, this method toggles the download-all button, not a pause control.
        if (flag) {
            downloadAllIv.setImageResource(R.drawable.icon_setup_download_sel);
            downloadAllTv.setTextColor(mapActivity.getResources().getColor(R.color.white));
            downloadAllLl.setEnabled(true);
        } else {
            downloadAllIv.setImageResource(R.drawable.icon_setup_download_nor);
            downloadAllTv.setTextColor(mapActivity.getResources().getColor(R.color.dark_gray));
            downloadAllLl.setEnabled(false);
        }
    }

    /**
     * Counts any status other than PAUSE as downloading, including INIT and DEFAULT. An empty list
     * returns false.
     */
    public boolean isExistDownloading() {
        for (DownloadDataEntity entity : mapActivity.downloadList) {
            if (entity.getStatus() != Constants.Status.PAUSE) {
                return true;
            }
        }
        return false;
    }

}
