/*
 * Runs GATT descriptor writes and characteristic reads one at a time on a single background
 * thread. Each queued task takes this object's monitor and starts its request. If the stack
 * accepts the request, the task waits on the monitor until wakeWaiter() notifies it, and only then
 * can the next queued task start. cancelRequests() shuts the queue down and installs a new
 * executor for later calls.
 */
package uie.multiaccess.input;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import uie.multiaccess.util.AppLog;

/**
 * Singleton that runs GATT requests one at a time on a background thread;
 * each request that the stack accepts waits until {@link #wakeWaiter()} is called.
 */
public class GattExecutor {
    private static final GattExecutor instance = new GattExecutor();

    /**
     * Replaced by cancelRequests(). If the executor rejects a submit, the rejection is only logged
     * and the request is dropped.
     */
    private ExecutorService executor;

    public static GattExecutor getInstance() {
        return instance;
    }

    private GattExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    public void writeDescriptor(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (GattExecutor.this) {
                        AppLog.debug("writeDescriptor is executed on the other thread.");
                        // A false return means the request was not started, so there is nothing to
                        // wait for and the next queued request may run at once.
                        if (!gatt.writeDescriptor(descriptor))
                            return;
                        try {
                            // wait() releases the monitor, which lets wakeWaiter() enter its
                            // synchronized block and notify this thread.
                            GattExecutor.this.wait();
                        } catch (InterruptedException e) {
                            AppLog.errorException(e);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            AppLog.errorException(e);
        }
    }

    public void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (GattExecutor.this) {
                        AppLog.debug("readCharacteristic is executed on the other thread.");
                        if (!gatt.readCharacteristic(characteristic))
                            return;
                        try {
                            GattExecutor.this.wait();
                        } catch (InterruptedException e) {
                            AppLog.errorException(e);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            AppLog.errorException(e);
        }
    }

    /**
     * Releases the task that is waiting for its request to finish. Because the executor has a
     * single thread, at most one task waits at a time.
     */
    public void wakeWaiter() {
        synchronized (GattExecutor.this) {
            notify();
        }
    }

    /**
     * Shuts down the pending requests, waiting up to three seconds,
     * and starts a fresh executor.
     */
    public void cancelRequests() {
        AppLog.debug("Canceled ongoing requests");
        executor.shutdown();
        try {
            // shutdown() still runs queued tasks, and a task parked in wait() blocks termination.
            // After three seconds shutdownNow() interrupts that task, which shows up as a logged
            // InterruptedException, and discards tasks not yet started. A new executor is then
            // created because a shut-down one rejects new work.
            if (!executor.awaitTermination(3000, TimeUnit.MILLISECONDS))
                executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadExecutor();
    }

}
