/*
 * Keeps one shared holder of the system connectivity manager, which asks for the mobile network
 * feature and passes connectivity-change broadcasts to a single replaceable listener. The
 * broadcast receiver is registered on the first start after creation or after destroy, and it
 * looks up the current listener each time a broadcast arrives. The boolean isStartFeature tracks
 * whether the feature was requested, so a stop only reaches the manager after a start. Call
 * destroy to unregister the receiver and release the feature.
 */
package com.qualatra.uie.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qualatra.uie.offline.listener.ConnectionListener;

/**
 * 网络连接工具类
 *
 */
public class ConnectedReceiver {
    /**
     * 上下文对象
     */
    private Context mContext;
    /**
     * 网络服务管理对象
     */
    private ConnectivityManager mConnMgr;
    /**
     * 是否已经开启
     */
    private boolean isStartFeature = false;
    /**
     * 注册的receiver 是否在运行
     */
    private boolean isReceiverRun = false;
    /**
     * 网络监听
     */
    private ConnectionListener mConnectionListener;

    private BroadcastReceiver mNetworkStateIntentReceiver;

    private IntentFilter mNetworkStateChangedFilter;

    /**
     * 单例模式
     */
    private static ConnectedReceiver mConnectedReceiver;

    private ConnectedReceiver(Context context) {
        this.mContext = context;
        // The manager is looked up once, from the context given to the first getInstance call.
        this.mConnMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConnectedReceiver getInstance(Context context) {
        if (null == mConnectedReceiver) {
            // Only the first call builds the instance, so the context from that call is kept and
            // contexts passed later are ignored.
            mConnectedReceiver = new ConnectedReceiver(context);
        }
        return mConnectedReceiver;
    }


    /**
     * 设置网络连接监听
     *
     * @param mConnectionListener 网络监听
     */
    public void setConnectionListener(ConnectionListener mConnectionListener) {
        this.mConnectionListener = null;
        // Any listener set earlier is replaced; passing null silences broadcasts without
        // unregistering the receiver.
        this.mConnectionListener = mConnectionListener;
    }

    public boolean isStartFeature() {
        return isStartFeature;
    }

    /**
     * @return 获取网络管理
     */
    public ConnectivityManager getConnectivityManager() {
        return this.mConnMgr;
    }

    /**
     * 开始连接
     */
    public void startUsingNetworkFeature() {
        // The receiver is registered once per start and destroy. Repeated calls only restart the
        // mobile feature.
        // destroy resets this flag, so a later start registers it again.
        if (!isReceiverRun) {
            // The flag is set before registering, so it stays true even when a null context makes
            // registerReceiver do nothing.
            this.isReceiverRun = true;
            // 注册BroadcastReceiver
            registerReceiver();
        }
        // 停止连接
        stopUsingNetworkFeature();
        // 开始连接
        this.isStartFeature = true;
        // The feature is always stopped just above, so each call asks the manager for a fresh
        // mobile "wap" feature.
        mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                "wap");
    }

    /**
     * 停止连接
     */
    public void stopUsingNetworkFeature() {
        // Guarded by the flag so that calling stop without an earlier start, or twice, never calls
        // the manager.
        if (this.isStartFeature) {
            // 停止连接
            this.isStartFeature = false;
            mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    "wap");
        }
    }

    /**
     * 注册一个广播接收者
     */
    private void registerReceiver() {
        if (null != this.mContext) {
            mNetworkStateChangedFilter = new IntentFilter();
            mNetworkStateChangedFilter
                    .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mNetworkStateIntentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The field is read when each broadcast arrives, so the listener set most
                    // recently gets it, and with none set the event is dropped.
                    if (null != mConnectionListener) {
                        mConnectionListener.onReceive(context, intent);
                    }
                }
            };
            this.mContext.registerReceiver(mNetworkStateIntentReceiver,
                    mNetworkStateChangedFilter);
        }
    }

    /**
     * 退出连接,注销接受者
     */
    public void destroy() {
        if (isReceiverRun) {
            isReceiverRun = false;
            // 注销BroadcastReceiver
            try {
                if (mContext != null) {
                    // Unregistering a receiver that was never registered throws; the catch keeps
                    // destroy going so the feature is still stopped below.
                    mContext.unregisterReceiver(mNetworkStateIntentReceiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 停止连接
        stopUsingNetworkFeature();
    }
}
