/*
 * Status bar showing a clock, a battery icon and an input-device icon. The constructor inflates
 * status_bar into this view, sets the clock and calls start. start registers a telephony listener,
 * a clock ticker and two broadcast receivers, and stop undoes each of these. The running flag
 * makes repeated start or stop calls do nothing. Receiver fields are null whenever they are
 * unregistered, which the register and unregister helpers check.
 */
package uie.multiaccess.widget.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import uie.multiaccess.R;

public class StatusBarView extends FrameLayout {

    /**
     * Non-null only while the clock ticks; the ticker reads it under this view's lock before
     * posting again, so nulling it ends the loop.
     */
    private Handler clockHandler;
    private Runnable clockTicker;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private TelephonyManager telephonyManager;
    private boolean running;
    
    /**
     * Subscribed to signal strength and data connection changes; signal strength is passed to
     * updateSignal.
     */
    private PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state) {
            switch (state) {
                default:
                    return;
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            updateSignal(signalStrength);
        }
    };
        
    public StatusBarView(Context context, int status_bar_height) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.status_bar, this, true);
        
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        updateClock();

        // Construction registers receivers against the context, so the owner must call stop to
        // unregister them.
        start();
        
    }
        
    public void start() {
        if (!running) {
            registerSignalListener();
            startClock();
            registerBatteryReceiver();
            registerBluetoothReceiver();
            running = true;
        }
    }

    public void stop() {
        if (running) {
            unregisterSignalListener();
            stopClock();
            unregisterBatteryReceiver();
            unregisterBluetoothReceiver();
            running = false;
        }
    }
    
    private void updateClock() {
        TextView clock = (TextView) findViewById(R.id.sbarCurrentTime);
        // Uses a 24-hour format in the default locale and time zone, for example 09:05.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String dateTimeString = sdf.format(new Date());
        clock.setText(dateTimeString);
    }

    /**
     * Handler() binds to the calling thread's Looper, so start must run on a thread that has one.
     */
    private void startClock() {
        if (clockTicker == null) {
            clockHandler = new Handler();
            clockTicker = new Runnable() {
                @Override
                public void run() {
                    synchronized (StatusBarView.this) {
                        if (clockHandler != null) {
                            updateClock();
                            // Reposting every 2000 ms keeps the minute display at most about two
                            // seconds late.
                            clockHandler.postDelayed(clockTicker, 2000);
                        }
                    }
                }
            };
            // fire immediately
            clockTicker.run();
        }
    }

    private void stopClock() {
        // Nulling both fields under the lock makes any post still pending run once, see null, and
        // stop.
        synchronized (this) {
            clockHandler = null;
            clockTicker = null;
        }
    }

    private void registerSignalListener() {
        // Both event flags are registered together, and LISTEN_NONE in unregisterSignalListener
        // drops them together.
        telephonyManager.listen(signalListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private void unregisterSignalListener() {
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    private void registerBatteryReceiver() {
        if (batteryReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            batteryReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_BATTERY_CHANGED)
                        || action.equals(Intent.ACTION_POWER_CONNECTED)
                        || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        updateBattery(intent);
                    }
                }
            };
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state right away.
            getContext().registerReceiver(batteryReceiver, filter);
        }
    }

    private void unregisterBatteryReceiver() {
        if (batteryReceiver != null) {
            getContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    private void updateBattery(Intent batteryChangedIntent) {
        ImageView battery_image = (ImageView) findViewById(R.id.sbar_battery);

        boolean is_charging = false;
        // Missing extras read as -1: the status then counts as not charging, and the level check
        // below leaves the icon unchanged.
        int status = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            is_charging = true;
        }

        if (is_charging) {
            battery_image.setImageResource(R.drawable.sbar_battery_charge);
        } else {
            int binary_capacity = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int battery_scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (binary_capacity != -1 && battery_scale != -1) {
                // Level over scale picks the icon: >0.90 full, >0.50 l2, >0.20 l1, else l0; for
                // example 45/100 = 0.45 gives l1, and exactly 0.50 also gives l1.
                float percentage = (float) binary_capacity / battery_scale;
                if (percentage > 0.90f) {
                    battery_image.setImageResource(R.drawable.sbar_battery_full);
                } else if (percentage > 0.50f) {
                    battery_image.setImageResource(R.drawable.sbar_battery_l2);
                } else if (percentage > 0.20f) {
                    battery_image.setImageResource(R.drawable.sbar_battery_l1);
                } else {
                    battery_image.setImageResource(R.drawable.sbar_battery_l0);
                }
            }
        }
    }

    private void updateSignal(SignalStrength signalStrength) {
    }
       
    private void registerBluetoothReceiver() {
        if (bluetoothReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("viperlib.input.device.INPUT_DEVICE_CONNECTED");
            filter.addAction("viperlib.input.device.INPUT_DEVICE_DISCONNECTED");
            // The connected action shows sbar_bluetooth and the disconnected action shows
            // sbar_bluetooth_disable; the icon keeps its layout default until the first broadcast
            // arrives.
            bluetoothReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    ImageView bluetooth_image = (ImageView) findViewById(R.id.sbar_bluetooth);
                    String action = intent.getAction();
                    if (action.equals("viperlib.input.device.INPUT_DEVICE_CONNECTED")) {
                        bluetooth_image.setImageResource(R.drawable.sbar_bluetooth);
                    } else if (action.equals("viperlib.input.device.INPUT_DEVICE_DISCONNECTED")) {
                        bluetooth_image.setImageResource(R.drawable.sbar_bluetooth_disable);
                    }
                }
            };
            getContext().registerReceiver(bluetoothReceiver, filter);
        }
    }

    private void unregisterBluetoothReceiver() {
        if (bluetoothReceiver != null) {
            getContext().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }
}
