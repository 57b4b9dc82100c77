/*
 * Runs a point-of-interest keyword search, trying an online search when the network is usable and
 * falling back to an offline query when the first online page fails. poiSearch chooses the path,
 * and doOnlineSearch or doOfflineSearch builds a new searcher carrying mType, keyword and, offline
 * only, classIDs. The searchers' listener callbacks post results or error text to the handler,
 * which then refreshes the result list or resets the page bar and shows a toast. isOnlineSrch
 * records which searcher is current, so paging and page-state queries go to it, and a 30-second
 * timer bounds each online request. Every UI call goes to MapPresenter when one is set, otherwise
 * to MapActivity.
 */
package com.qualatra.uie.map.controller;

import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellaza.mapdal.NaviCoreUtil;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;
import com.qualatra.uie.base.map.MapConfig;
import com.qualatra.uie.base.map.NIMapView;
import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.map.ui.MapPresenter;
import com.qualatra.uie.tools.AppInfo.AppInfoUtil;
import com.qualatra.uie.tools.log.LogUtils;

import java.util.ArrayList;

/**
 * 描述：
 *
 * 混合搜索控制器，
 * 有网络时先进行在线搜索，在线搜索失败时转为离线搜索。
 */
public class MixtureSearchController {
    public static final String TAG = "MixtureSearchController";
    /**
     * When true, showDebugToast displays search progress, and an offline failure only closes the
     * dialog instead of posting a failure message.
     */
    public static boolean isDebugToast = false;

    private MapActivity mapActivity;

    private MapPresenter mapPresenter;

    /**
     * Copied only into the offline query; the online searcher never receives it.
     */
    public int[] classIDs;

    private OnLinePoiSearch onLinePoiSearch;

    private OffLinePOiQuery offLinePOiQuery;

    /**
     * Set true when an online search starts and false on offline search or fallback; nextPage,
     * prePage, isShowPagingBar, isNextPage and isPrePage route by it.
     */
    private boolean isOnlineSrch = true;

    /**
     * Reset at the start of each search and set by cancelSearch, cancelAllSearch and the timeout;
     * while set, online success only closes the dialog and failures are posted as LOAD_CANCEL.
     */
    private boolean isCancelSrch = false;

    /**
     * Read from MapConfig.online once, when the controller is created; isNetOpened requires both
     * this and the activity's network state.
     */
    private boolean online = MapConfig.online;

    /**
     * mType and keyword are copied into each new searcher when it is built, so they must be set
     * before poiSearch is called.
     */
    public int mType = 1;

    public String keyword = "";

    public static final int MAX_PAGE_SIZE = 10;

    private CountDownTimer timer;

    private static final int LOADING_DATA = 100;

    private static final int LOAD_COMPLETE = 101;

    private static final int LOAD_FAIL = 102;

    private static final int LOAD_CANCEL = 103;

    public static final String ERRORCODE_EXIT = "网络不畅，请稍后重试。";

    /**
     * Built without a Looper argument, so messages run on the looper of the thread that created
     * the controller; all UI updates from search callbacks pass through here.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case LOAD_COMPLETE:
                    if (null != msg.obj) {
                        refereshResult((ArrayList<PoiFavoriteInfo>) msg.obj);
                    }
                    closeDialog();
                    break;
                case LOAD_CANCEL:
                case LOAD_FAIL://加载失败
                    // Cancel and failure are treated alike: presenter dialogs are hidden rather
                    // than dismissed, the page bar is reset, and any error text is toasted.
                    closeDialog(false);
                    resetPageBarStatus();
                    if (null != msg.obj) {
                        String errStr = String.valueOf(msg.obj);
                        showToast(errStr);
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    public void setIsOnlineSrch(boolean isOnlineSrch) {
        this.isOnlineSrch = isOnlineSrch;
    }

    public MixtureSearchController(MapActivity mapActivity, MapPresenter mapPresenter) {
        this.mapActivity = mapActivity;
        this.mapPresenter = mapPresenter;
    }

    public void setMapPresenter(MapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    /**
     *  默认城市
     * @param isPresenter
     */
    public void poiSearch(boolean isPresenter) {
        poiSearch(isPresenter, null);
    }

    /**
     * 默认城市
     * @param isPresenter isPresenter false 时不使用 MapPresenter
     * @param centerPoint
     */
    public void poiSearch(boolean isPresenter, Point centerPoint) {
        poiSearch(isPresenter, centerPoint, null, -1);
    }

    /**
     *
     * @param isPresenter  false 时不使用 MapPresenter
     * @param centerPoint  中心点
     * @param cityName  城市名称
     * @param cityCode  城市ID
     */
    public void poiSearch(boolean isPresenter, Point centerPoint, String cityName, int cityCode) {
        // Passing false clears mapPresenter until setMapPresenter is called again, so every later
        // UI call from this controller goes to MapActivity.
        if (!isPresenter) {
            mapPresenter = null;
        }
        // Without network the online searcher is skipped entirely, and the offline query is
        // started with no online error text.
        if (!isNetOpened()) {
            closeDialog();
            initSearch(true);
            setIsOnlineSrch(false);
            isCancelSrch = false;
            doOfflineSearch(centerPoint, cityName, cityCode, false, null);
        } else {
            initSearch(true);
            doSearch(-1, centerPoint, cityName, cityCode);
        }
    }

    private void doSearch(int dateType, Point centerPoint, String cityName, int cityCode) {
        isCancelSrch = false;
        doOnlineSearch(dateType, centerPoint, cityName, cityCode);
    }

    private void initSearch(boolean isFirst) {
        if (mapPresenter != null) {
            mapPresenter.searchPre();
        } else {
            mapActivity.searchPre();
        }
    }

    private void showDebugToast(String msg) {
        if (isDebugToast) {
            if (mapPresenter != null) {
                mapPresenter.showToastDialog(msg);
            } else {
                mapActivity.showToast(msg);
            }
        }
    }

    private void doOnlineSearch(final int dateType, final Point centerPoint, final String cityName, final int cityCode) {
        setIsOnlineSrch(true);
        // A new searcher replaces the previous one on every search, so paging state from an
        // earlier search is discarded.
        onLinePoiSearch = new OnLinePoiSearch(mapActivity);
        onLinePoiSearch.init();
        onLinePoiSearch.mType = mType;
        onLinePoiSearch.keyword = keyword;
        onLinePoiSearch.setOnLineSrchListener(new OnLinePoiSearch.OnLineSrchListener() {
            @Override
            public void onSuccess(ArrayList<PoiFavoriteInfo> result) {
                showDebugToast("online success ");
                cancelOnlineSrchDownTimer();
                if (!isCancelSrch) {
                    handlerSendSuccess(result);
                } else {
                    closeDialog();
                }
            }

            @Override
            public void onFailed(String msg) {
                showDebugToast("online faile " + msg);
                cancelOnlineSrchDownTimer();
                // A shown paging bar means a later page failed, so the error stays online and a
                // no-result message is swapped for the next-page wording; on the first page the
                // search falls back offline and passes along the online error.
                if (onLinePoiSearch.isShowPagingBar()) {
                    String errMsg = msg;
                    if (null != msg && msg.equals(mapActivity.getString(R.string.search_fail_no_result))) {
                        errMsg = mapActivity.getString(R.string.search_fail_no_result_nextpage);
                    }
                    handlerSendFailMsg(errMsg);
                } else {
                    setIsOnlineSrch(false);
                    doOfflineSearch(centerPoint, cityName, cityCode, true, msg);
                }
            }

            @Override
            public void onCancel() {
                cancelOnlineSrchDownTimer();
            }

            // Service failures are reported directly, with no offline fallback.
            @Override
            public void onServiceFailed(String msg) {
                showDebugToast("online service fail " + msg);
                handlerSendFailMsg(msg);
            }
        });
        // The timer is started before the request is issued, so a callback that arrives quickly
        // still finds a timer to cancel.
        startOnlineSrchDownTimer();
        onLinePoiSearch.doSearch(centerPoint, cityName);
    }

    private void doOfflineSearch(Point centerPoint, String cityName, final int cityCode, final boolean isFromOnline, String onlineErrTxt) {
        offLinePOiQuery = new OffLinePOiQuery(mapActivity);
        offLinePOiQuery.init();
        offLinePOiQuery.mType = mType;
        offLinePOiQuery.keyword = keyword;
        offLinePOiQuery.classIDs = classIDs;
        offLinePOiQuery.setOffLineSrchListener(new OffLinePOiQuery.OffLineSrchListener() {
            @Override
            public void onSuccess(ArrayList<PoiFavoriteInfo> result) {
                // Offline results are posted whether or not a cancel was requested.
                handlerSendSuccess(result);
                if (isFromOnline && !offLinePOiQuery.isPrePage()) {
                }
            }

            @Override
            public void onFailed(String msg) {
                if (isDebugToast) {
                    showDebugToast("offline faile " + msg);
                    closeDialog();
                } else {
                    handlerSendFailMsg(msg);
                }
            }

            @Override
            public void onCancel() {
                closeDialog();
            }
        });
        offLinePOiQuery.setOnlineErrText(onlineErrTxt);
        offLinePOiQuery.doSearch(centerPoint, cityName, cityCode);
    }

    /**
     * markIndex is reset to 0 even when the result is null or empty; in that case mItems and the
     * view keep their previous contents.
     */
    private void refereshResult(ArrayList<PoiFavoriteInfo> result) {
        mapActivity.markIndex = 0;
        if (result != null && result.size() != 0) {
            mapActivity.mItems.clear();
            mapActivity.mItems.addAll(result);
            if (mapPresenter != null) {
                mapPresenter.viewChange(2);
                if (null != mapPresenter.searchResultListView) {
                    mapPresenter.searchResultListView.refereshResult(result);
                }
            } else {
                mapActivity.viewChange(2);
                if (null != mapActivity.searchResultListView) {
                    mapActivity.searchResultListView.refereshResult(result);
                }
            }
        }
    }

    /**
     * Only an online search is cancelled; an offline query in progress runs on.
     */
    public void cancelSearch() {
        if (isOnlineSrch) {
            isCancelSrch = true;
            if (null != onLinePoiSearch) {
                onLinePoiSearch.cancelSearch();
            }
        }
    }

    public void cancelAllSearch() {
        if (isOnlineSrch) {
            isCancelSrch = true;
            if (null != onLinePoiSearch) {
                onLinePoiSearch.cancelSearch();
            }
        }
    }

    private void handlerSendSuccess(ArrayList<PoiFavoriteInfo> result) {
        Message msg = handler.obtainMessage();
        msg.obj = result;
        msg.what = LOAD_COMPLETE;
        handler.sendMessage(msg);
    }

    private void handlerSendFailMsg(String msg) {

        Message message = new Message();
        message.obj = msg;
        // The message type follows isCancelSrch, so failures reported after a cancel or a timeout
        // arrive as LOAD_CANCEL.
        if (isCancelSrch) {
            message.what = LOAD_CANCEL;
        } else {
            message.what = LOAD_FAIL;
        }
        if (null != handler) {
            handler.sendMessage(message);
        }
    }

    private void resetPageBarStatus() {
        if (mapPresenter != null) {
            if (null != mapPresenter.searchResultListView) {
                mapPresenter.searchResultListView.resetPageBarStatus();
            }
        } else {
            if (null != mapActivity.searchResultListView) {
                mapActivity.searchResultListView.resetPageBarStatus();
            }
        }
    }

    /**
     * Only the ERRORCODE_EXIT text triggers a back press, and only while the current page status
     * is 10 or 2.
     */
    private void setNextButtonDisclick(String errStr) {
        if (ERRORCODE_EXIT.equals(errStr)) {
            if (mapPresenter != null) {
                if (mapPresenter.pageStauts == 10
                        || mapPresenter.pageStauts == 2) {
                    mapPresenter.onBackPressed();
                }
            } else {
                if (mapActivity.pageStauts == 10 || mapActivity.pageStauts == 2) {
                    mapActivity.onBackPressed();
                }
            }
        }
    }

    /**
     * Online paging checks the network again each time; without it the view returns to its
     * pre-search state and a connect-network toast is shown. Both page buttons are disabled before
     * the request, and a progress dialog is shown only on the online path.
     */
    public void nextPage(RelativeLayout search_page_ll, TextView search_page_right_rl, TextView search_page_left_rl) {
        if (isOnlineSrch) {
            if (!isNetOpened()) {
                closeDialog();
                initSearch(true);
                showToast(R.string.connectNet);
            } else {
                search_page_right_rl.setEnabled(false);
                search_page_left_rl.setEnabled(false);
                showProgressDialog();
                if (null != onLinePoiSearch) {
                    onLinePoiSearch.nextPage();
                }
            }
        } else {
            search_page_right_rl.setEnabled(false);
            search_page_left_rl.setEnabled(false);
            if (null != offLinePOiQuery) {
                offLinePOiQuery.nextPage();
            }
        }
    }

    /**
     * The buttons are disabled before delegating, and no network check is made for the previous
     * page.
     */
    public void prePage(RelativeLayout search_page_ll, TextView search_page_right_rl, TextView search_page_left_rl) {
        search_page_right_rl.setEnabled(false);
        search_page_left_rl.setEnabled(false);
        if (isOnlineSrch) {
            if (null != onLinePoiSearch) {
                onLinePoiSearch.prePage();
            }
        } else {
            if (null != offLinePOiQuery) {
                offLinePOiQuery.prePage();
            }
        }
    }

    /**
     * Returns false when the current searcher has not been created yet; isNextPage and isPrePage
     * behave the same way.
     */
    public boolean isShowPagingBar() {
        if (isOnlineSrch) {
            if (null != onLinePoiSearch) {
                return onLinePoiSearch.isShowPagingBar();
            }
        } else {
            if (null != offLinePOiQuery) {
                return offLinePOiQuery.isShowPagingBar();
            }
        }
        return false;
    }

    public boolean isNextPage() {
        if (isOnlineSrch) {
            if (null != onLinePoiSearch) {
                return onLinePoiSearch.isNextPage();
            }
        } else {
            if (null != offLinePOiQuery) {
                return offLinePOiQuery.isNextPage();
            }
        }
        return false;
    }

    public boolean isPrePage() {
        if (isOnlineSrch) {
            if (null != onLinePoiSearch) {
                return onLinePoiSearch.isPrePage();
            }
        } else {
            if (null != offLinePOiQuery) {
                return offLinePOiQuery.isPrePage();
            }
        }
        return false;
    }

    /**
     * Shows mItems[markIndex] on the map and in the detail views, and returns early if the index
     * is out of range or the entry or its fav is null. For example, with 3 items and markIndex 3,
     * nothing is shown.
     */
    public void refreshSearchMapView(NIMapView mMapView, ImageView search_map_mark_iv, TextView search_map_address_tv,
                                     TextView search_map_dis_tv, TextView search_map_poiname_pre, TextView search_map_tel_tv) {
        LogUtils.v("hg", "UIE COME setMap_ll onClick mItems.size()==" + mapActivity.mItems.size());
        LogUtils.v("hg", "UIE COME setMap_ll onClick refreshSearchMapView markIndex " + mapActivity.markIndex + " poi_refreshSearchMap_showed " + mapActivity.poi_refreshSearchMap_showed);
        if (mapActivity.mItems == null || mapActivity.mItems.size() <= mapActivity.markIndex) {
            return;
        }
        PoiFavoriteInfo poiFavoriteInfo = mapActivity.mItems.get(mapActivity.markIndex);
        if (poiFavoriteInfo == null || poiFavoriteInfo.fav == null) {
            return;
        }
        mMapView.getMapRenderer().setWorldCenter(poiFavoriteInfo.fav.displayPos);
        // Both the renderer's world center and the map view center are set to the POI's display
        // position.
        mMapView.setMapCenter(poiFavoriteInfo.fav.displayPos);
        //马克点
        search_map_mark_iv.setBackgroundResource(AppConfig.poiRedImage[mapActivity.markIndex]);
        //地址
        search_map_address_tv.setText(poiFavoriteInfo.fav.address);
        //距离
        int distance = NaviCoreUtil.distance(poiFavoriteInfo.fav.displayPos, mapActivity.locationPoint);
        // The distance is measured from the activity's locationPoint to the POI and formatted by
        // getFormatDistance.
        search_map_dis_tv.setText(mapActivity.getResources().getString(R.string.distance) + getFormatDistance(distance));
        //名称
        search_map_poiname_pre.setText(poiFavoriteInfo.fav.name);
        //电话
        if (!AppInfoUtil.isEmpty(poiFavoriteInfo.fav.phoneNumber)) {
            search_map_tel_tv.setVisibility(View.VISIBLE);
            search_map_tel_tv.setText(poiFavoriteInfo.fav.phoneNumber);
        } else {
            search_map_tel_tv.setVisibility(View.GONE);
        }
        // Records which index is now displayed.
        mapActivity.poi_refreshSearchMap_showed = mapActivity.markIndex;
    }

    private String getFormatDistance(int distance) {
        // distance2String returns Chinese unit words, which are replaced with the app's localized
        // metre and kilometre strings.
        return NaviCoreUtil.distance2String(distance, 1, false).distanceString.replace("米", mapActivity.getResources().getString(R.string.mile)).replace("公里", mapActivity.getResources().getString(R.string.km));
    }

    private void showProgressDialog() {
        if (mapPresenter != null) {
            mapPresenter.progressSearchDialog(mapPresenter.getResources().getString(R.string.search_wait));
        } else {
            mapActivity.progressSearchDialog(mapActivity.getResources().getString(R.string.search_wait));
        }
    }

    private void closeDialog() {
        closeDialog(true);
    }

    /**
     * isDismiss matters only on the presenter path; the activity dialog is always dismissed.
     */
    private void closeDialog(boolean isDismiss) {
        if (mapPresenter != null) {
            if (null != mapPresenter.dialogView && mapPresenter.dialogView.isShowing()) {
                if (isDismiss) {
                    mapPresenter.dialogView.dismiss();
                } else {
                    mapPresenter.dialogView.hideView();
                }
            }
        } else {
            if (null != mapActivity.mDialog) {
                mapActivity.mDialog.dismiss();
            }
        }
    }

    private void showToast(int msgId) {
        if (mapPresenter != null) {
            mapPresenter.showToastDialog(mapActivity.getString(msgId));
        } else {
            mapActivity.showToast(msgId);
        }
    }

    private void showToast(String msg) {
        if (mapPresenter != null) {
            mapPresenter.showToastDialog(msg);
        } else {
            mapActivity.showToast(msg);
        }
    }

    private boolean isNetOpened() {
        return online && mapActivity.isOpenNet();
    }

    /**
     * The 1-second tick is ignored. On finish, cancelAllSearch sets isCancelSrch, so the timeout
     * text that follows is posted as LOAD_CANCEL. An existing timer is cancelled and restarted,
     * giving the full 30 seconds again.
     */
    private void startOnlineSrchDownTimer() {
        if (null == timer) {
            timer = new CountDownTimer(30 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    cancelAllSearch();
                    handlerSendFailMsg("请求超时，请稍后再试");
                }
            };
        }
        timer.cancel();
        timer.start();
    }

    /**
     * Nulling the timer makes the next start build a new one.
     */
    public void cancelOnlineSrchDownTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

}
