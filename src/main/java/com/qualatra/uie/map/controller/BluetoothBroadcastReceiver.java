/*
 * Watches Bluetooth broadcasts for the map activity. Only a connection-state change can have an
 * effect: when a device whose class is 1032 finishes connecting or disconnecting while the
 * activity is playing, playback is toggled through qPlayController. Every other action is logged
 * or ignored.
 */
package com.qualatra.uie.map.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualatra.uie.map.ui.MapActivity;
import com.qualatra.uie.tools.log.LogUtils;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    MapActivity mapActivity;

    public BluetoothBroadcastReceiver(MapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The if chain below only logs, and the switch logs the same actions again, so those
        // actions appear twice in the log.
        String action = intent.getAction();
        LogUtils.d("ldp", action);
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            LogUtils.d("ldp", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
        {
            LogUtils.d("ldp", "BluetoothDevice.ACTION_ACL_CONNECTED");
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
        {}
        switch (action) {
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
            {
                LogUtils.d("ldp", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");
                // 0--disconnected  1--connecting  2--connected;
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                // Missing extras default to 0, the disconnected value. An intent without them
                // reads as a change from 0 to 0, which matches neither branch below.
                int previousConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtils.d("ldp", "device.getAddress() = " + device.getAddress());
                LogUtils.d("ldp", "device.getType() = " + device.getBluetoothClass().getDeviceClass());
                LogUtils.d("ldp", "connectionState = " + connectionState);
                LogUtils.d("ldp", "previousConnectionState = " + previousConnectionState);
                // A change to 0 from 2 or the disconnecting state (or to 2 from 0 or the connecting
                // state below) triggers a toggle.
                if (connectionState == 0)
                {
                    // Example: previous 2, new 0, class 1032 and isPlaying true gives one call to
                    // PlayPause. The same change with isPlaying false does nothing.
                    if ((previousConnectionState == 2 || previousConnectionState == BluetoothAdapter.STATE_DISCONNECTING) && device.getBluetoothClass().getDeviceClass() == 1032)
                    {
                        if (mapActivity.isPlaying)
                        {
                            mapActivity.qPlayController.PlayPause();
                        }
                    }
                }
                // This check is separate, not an else. A new state of 1 or any other intermediate
                // value matches neither check.
                if (connectionState == 2)
                {
                    // Example: previous 0 or connecting, new 2, class 1032 and isPlaying true
                    // gives one PlayPause. The toggle is only ever called while isPlaying is true,
                    // in both directions.
                    if ((previousConnectionState == 0 || previousConnectionState == BluetoothAdapter.STATE_CONNECTING) && device.getBluetoothClass().getDeviceClass() == 1032)
                    {
                        if (mapActivity.isPlaying)
                        {
                            mapActivity.qPlayController.PlayPause();
                        }
                    }
                }
                break;
            }
            // The remaining cases either log or do nothing; none of them changes state in the
            // activity.
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                break;
            case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                break;
            case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                LogUtils.d("ldp", "BluetoothDevice.ACTION_ACL_CONNECTED");
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                LogUtils.d("ldp", "BluetoothDevice.ACTION_ACL_DISCONNECTED");
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                LogUtils.d("ldp", "BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED");
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                LogUtils.d("ldp", "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
                break;
            case BluetoothDevice.ACTION_CLASS_CHANGED:
                break;
            case BluetoothDevice.ACTION_FOUND:
                break;
            case BluetoothDevice.ACTION_NAME_CHANGED:
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                break;
            case BluetoothDevice.ACTION_UUID:
                break;
            default:
                break;
        }
    }
}
