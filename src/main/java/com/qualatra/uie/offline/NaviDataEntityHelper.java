/*
 * Connects the NaviDataManager data-store refresh to OfflineDataManager's listeners. initNaviData
 * initializes the store when needed, sets its data filter, registers this object for store events
 * and keeps the listener list. It then checks for an active network, reporting a network error
 * when there is none and asking for a refresh when there is. The refresh result comes back through
 * onNaviDataManagerEvent, which rebuilds the cached entity list on success and passes each outcome
 * to every listener. onDestroy drops the listeners and unregisters from the store.
 */
package com.qualatra.uie.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ellaza.mapdal.NaviDataEntity;
import com.ellaza.mapdal.NaviDataManager;
import com.qualatra.uie.offline.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class NaviDataEntityHelper implements NaviDataManager.Listener {

    private Context mContext;
    //离线数据列表
    private List<NaviDataEntity> mList = new ArrayList<>();


    private final String TAG = "NaviDataEntityHelper";

    private NaviDataEntityHelper() {
    }

    /**
     * OfflineDataManager passes its own list here, so listeners it adds later get these events as
     * well.
     */
    private List<OfflineDataManager.OfflineDataManagerListener> mListeners;
    //双重检查锁定的单例
    private volatile static NaviDataEntityHelper mNaviDataEntityManager;

    public static NaviDataEntityHelper getInstance() {
        if (mNaviDataEntityManager == null) {
            synchronized (NaviDataEntityHelper.class) {
                if (null == mNaviDataEntityManager) {
                    mNaviDataEntityManager = new NaviDataEntityHelper();
                }
            }
        }
        return mNaviDataEntityManager;
    }

    public void initNaviData(Context context, List<OfflineDataManager.OfflineDataManagerListener> listener) {
        NaviDataManager naviDataManager = NaviDataManager.getInstance();
        // If init throws, the exception is only printed and setup goes on with the filter and the
        // listener.
        if (!naviDataManager.isInited()) {// navi 未初始化
            try {
                naviDataManager.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        naviDataManager.setDataFilter("cn.*");
        naviDataManager.registerListener(this);
        this.mListeners = listener;

        this.mContext = context;
        ConnectedReceiver mConnectedReceiver = ConnectedReceiver.getInstance(mContext);
        ConnectivityManager mConnMgr = mConnectedReceiver.getConnectivityManager();
        NetworkInfo info = mConnMgr.getActiveNetworkInfo();
        // A null active network means no connection. No refresh is asked for, and listeners get
        // FAIL with NET_ERROR and no data.
        if (null == info) {
            // 无网络
            noticeListeners(Constants.Event.FAIL, Constants.Error.NET_ERROR, null);
        } else {
            naviDataManager.refreshDataStore();
        }
    }

    public List<NaviDataEntity> getNaviDataList(){
        // This is the live list: each successful refresh clears it and fills it again in place.
        return mList;
    }

    @Override
    public void onNaviDataManagerEvent(int code, Object object) {
        switch (code) {
            case 1: // 刷新完成
                Log.d(TAG, "datastoreRefreshed");
                NaviDataManager naviDataManager = NaviDataManager.getInstance();
                int count = naviDataManager.getEntityNumber();
                // Cleared before refilling so that entities from an earlier refresh do not stay in
                // the list; entities are fetched by index 0 through count minus 1.
                mList.clear();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        NaviDataEntity dataEntity = naviDataManager.getEntityByIndex(i);
                        mList.add(dataEntity);
                    }
                }
                // Success reports event code 0 with the rebuilt list. The failure and cancel cases
                // below pass the earlier list as it was.
                noticeListeners(0, Constants.Error.NONE, mList);
                break;
            case 2: // 刷新失败
                Log.d(TAG, "datastoreRefreshFailed");
                noticeListeners(Constants.Event.FAIL, Constants.Error.NONE, mList);
                break;
            case 0: // 刷新取消
                Log.d(TAG, "datastoreRefreshCancel");
                noticeListeners(Constants.Event.CANCLE, Constants.Error.NONE, mList);
                break;
            default:
                break;
        }
    }

    private void noticeListeners(int code, int message, Object o) {
        // After onDestroy the list is null, so store events that arrive late are dropped.
        if (mListeners != null && !mListeners.isEmpty()) {
            for (OfflineDataManager.OfflineDataManagerListener listener : mListeners) {
                listener.onOfflineDataEvent(code, message, o);
            }
        }
    }

    public void onDestroy() {
        mListeners = null;
        NaviDataManager.getInstance().unregisterListener(this);
    }
}
