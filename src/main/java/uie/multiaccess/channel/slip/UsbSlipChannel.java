/*
 * Brings up an IP-over-SLIP link on a USB accessory. start reads the address and netmask.
 * checkAccessory then picks the first attached accessory, asks for permission through a dialog
 * shown only while the activity is resumed, and hands the accessory to openLink. openLink attaches
 * a SlipInterface and starts a Reader thread that feeds incoming bytes to it, while packets the
 * SlipInterface builds return through onSlipPacketReady to be written out. Every state change goes
 * through setState, which tells the listener on the main thread. The receiver, the setters and the
 * reader callbacks share the instance lock, and the file descriptor tells which link a reader's
 * report belongs to.
 */
package uie.multiaccess.channel.slip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.util.AppLog;

/**
 * Process-wide singleton that carries SLIP frames over the head unit's USB accessory (AOA) link, as
 * SppSlipDriver does over RFCOMM.
 * <p>
 * The link is CONNECTING once the accessory is open and CONNECTED when the first bytes come from the
 * head unit. A lost link reports DISCONNECTED and goes back to LISTENING for the next accessory.
 */
public class UsbSlipChannel implements SlipDriver, SlipInterface.OutputPacketListener {
	private static final Logger LOG = AppLog.getLoggerFor("UMA/Transport/USB");

	/**
	 * Private action carried by the PendingIntent built in checkAccessory, which is limited to
	 * this package, so the receiver can tell a permission answer from a detach.
	 */
	private static final String ACTION_USB_PERMISSION = "uie.multiaccess.channel.slip.USB_PERMISSION";

	/** A write to the accessory that takes longer than this is reported to the write-timeout callback. */
	private static final long WRITE_TIMEOUT_MS = 3000L;

	/**
	 * Set once by init and never cleared in this class; getInstance throws until then.
	 */
	private static UsbSlipChannel instance;

	public interface UsbDetachListener {
		/** The accessory was unplugged. */
		void onDetached();

		/** The link to the accessory was lost while it stays attached. */
		void onDisconnected();
	}

	public interface UsbDialogListener {
		enum DialogResult {
			PERMISSION_GRANTED,
			PERMISSION_DENIED_OR_DIALOG_DISMISSED,
		}

		/**
		 * Called before the USB permission dialog is shown.
		 *
		 * @param showDialog shows the dialog; must be run for permission to be asked
		 */
		void requestShowDialog(Runnable showDialog);

		/**
		 * Called from onPermissionResult before the driver acts on the answer; a broadcast without
		 * the granted extra counts as denied.
		 */
		void onDialogResult(DialogResult result);
	}

	/** The lifecycle of the app's visible activity; the permission dialog is shown only while RESUMED. */
	public enum UsbLifecycleState {
		STARTED,
		RESUMED,
		PAUSED,
		STOPPED,
	}

	private final Context context;
	private final UsbManager usbManager;
	/**
	 * Main-thread handler that runs both timeouts and delivers state changes, so state listeners
	 * are always called on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private State state = State.IDLE;
	private StateListener stateListener;
	private UsbDetachListener detachListener;
	private UsbDialogListener dialogListener;
	/**
	 * Starts false, so nothing is opened or asked for until setEnabled(true); usbAvailable must
	 * also be true.
	 */
	private boolean enabled;
	private boolean usbAvailable = true;
	private UsbLifecycleState lifecycleState = UsbLifecycleState.STOPPED;
	/**
	 * True from the dialog request until the answer, a detach or stop, so at most one dialog is
	 * asked for at a time.
	 */
	private boolean dialogPending;

	private int timeoutMs;
	private Runnable timeoutCallback;
	private Runnable writeTimeoutCallback;

	private InetAddress address;
	private InetAddress netmask;
	private UsbAccessory accessory;
	/**
	 * Accessory the user refused; checkAccessory ignores it until a detach broadcast clears it.
	 */
	private UsbAccessory deniedAccessory;
	/**
	 * The live link. A Reader compares its own fd with this field to know whether its data or its
	 * end still belongs to the current link.
	 */
	private ParcelFileDescriptor descriptor;
	private FileOutputStream output;
	private SlipInterface slip;

	/**
	 * Fires timeoutMs after openLink; the state check makes it do nothing once data has arrived or
	 * the link has ended.
	 */
	private final Runnable connectTimeout = new Runnable() {
		@Override
		public void run() {
			if (state == State.CONNECTING && timeoutCallback != null) {
				timeoutCallback.run();
			}
		}
	};

	private final Runnable writeTimeout = new Runnable() {
		@Override
		public void run() {
			if (writeTimeoutCallback != null) {
				writeTimeoutCallback.run();
			}
		}
	};

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			UsbAccessory acc = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				onPermissionResult(acc, granted);
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
				onAccessoryDetached(acc);
			}
		}
	};

	private UsbSlipChannel(Context context) {
		// Keeps the application context, since the singleton and its receiver outlive any activity
		// that passes itself in.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// API 33 and later need the exported flag at registration; older levels take the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			this.context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			this.context.registerReceiver(usbReceiver, filter);
		}
	}

	/**
	 * Creates the single instance; later calls keep the first one.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new UsbSlipChannel(context);
		}
	}

	public static UsbSlipChannel getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Must call init before getInstance");
		}
		return instance;
	}

	//--------------------------------------------------------------------------
	// SlipDriver

	@Override
	public State getState() {
		return state;
	}

	@Override
	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	@Override
	public synchronized boolean start() {
		// Only an IDLE driver starts; calling start again while it runs returns false and changes
		// nothing.
		if (state != State.IDLE) {
			LOG.warn("invalid state {}", state);
			return false;
		}
		MetaDataReader mdr = MetaDataReader.getInstance();
		// Both values come from the app's meta-data and must be present and parse as addresses, or
		// the driver stays IDLE.
		String ipAddress = mdr.getString("uie.multiaccess.usb.IP_ADDRESS", null);
		String mask = mdr.getString("uie.multiaccess.usb.NETMASK", null);
		if (usbManager == null || ipAddress == null || mask == null) {
			LOG.error("USB is not available or USB settings are missing");
			return false;
		}
		try {
			address = InetAddress.getByName(ipAddress);
			netmask = InetAddress.getByName(mask);
		} catch (UnknownHostException e) {
			LOG.error("invalid address or netmask on USB settings");
			return false;
		}
		LOG.info("Starting USB driver");
		setState(State.LISTENING);
		// Picks up an accessory that is already attached. No attach broadcast is registered, so
		// later accessories are found only on setEnabled, setUsbAvailable or RESUMED.
		checkAccessory();
		return true;
	}

	@Override
	public synchronized boolean stop() {
		if (state == State.IDLE) {
			LOG.warn("USB driver is not running");
			return false;
		}
		LOG.info("Stopping USB driver");
		// Listeners see STOPPING and then IDLE. When the reader's read ends, onLinkEnded finds the
		// state IDLE and reports nothing.
		setState(State.STOPPING);
		closeLink();
		// Cleared so that the next start can show the dialog again.
		dialogPending = false;
		setState(State.IDLE);
		return true;
	}

	@Override
	public void setStateListener(StateListener listener) {
		// Locked because the runnable posted by setState reads the listener under the same lock.
		synchronized (this) {
			stateListener = listener;
		}
	}

	//--------------------------------------------------------------------------
	// Settings

	public synchronized void setDetachListener(UsbDetachListener listener) {
		detachListener = listener;
	}

	public synchronized void setDialogListener(UsbDialogListener listener) {
		dialogListener = listener;
	}

	/** Opens accessories only while enabled. */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		checkAccessory();
	}

	/** The head unit tells whether its USB port can carry the link; nothing is opened while it cannot. */
	public synchronized void setUsbAvailable(boolean available) {
		usbAvailable = available;
		checkAccessory();
	}

	/** Runs callback when an opened accessory has sent nothing after ms milliseconds. */
	public synchronized void setTimeout(int ms, Runnable callback) {
		// The delay is read when openLink schedules the timeout, so a change applies only to the
		// next link.
		timeoutMs = ms;
		timeoutCallback = callback;
	}

	public synchronized void setWriteTimeout(Runnable callback) {
		writeTimeoutCallback = callback;
	}

	public synchronized void setLifecycleState(UsbLifecycleState lifecycleState) {
		this.lifecycleState = lifecycleState;
		if (lifecycleState == UsbLifecycleState.RESUMED) {
			// an accessory attached while the app was in the background shows up here
			checkAccessory();
		}
	}

	/** Closes the link to the accessory; the driver keeps listening for it. */
	public synchronized void disconnectDevice() {
		// The state is left as it is. When the reader ends, it reports DISCONNECTED and then
		// LISTENING, but because its fd is no longer current, onDisconnected is not called and the
		// accessory is not reopened. Until then, outgoing packets are dropped.
		closeLink();
	}

	//--------------------------------------------------------------------------
	// Link

	private synchronized void checkAccessory() {
		// Acts only while looking for an accessory, so an open CONNECTING or CONNECTED link is
		// never replaced here.
		if ((state != State.LISTENING && state != State.WAITING_PERMISSION) || !enabled || !usbAvailable) {
			return;
		}
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		final UsbAccessory acc = (accessories != null && accessories.length > 0) ? accessories[0] : null;
		// Skips a refused accessory without changing the state, so no dialog repeats until it is
		// unplugged.
		if (acc == null || acc.equals(deniedAccessory)) {
			return;
		}
		// With permission already held, the link opens at once. Otherwise the state becomes
		// WAITING_PERMISSION, even when the dialog cannot be shown yet.
		if (usbManager.hasPermission(acc)) {
			openLink(acc);
			return;
		}
		setState(State.WAITING_PERMISSION);
		// In the background, or with a dialog already asked for, it only waits;
		// setLifecycleState(RESUMED) calls back here later.
		if (lifecycleState != UsbLifecycleState.RESUMED || dialogPending) {
			return;
		}
		dialogPending = true;
		// Handed to the dialog listener, which decides when to run it. If it is never run,
		// dialogPending stays true and no further dialog is asked for until a detach or stop.
		Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
				// From API 31 the PendingIntent must state its mutability; it is mutable because
				// the system adds the accessory and granted extras that usbReceiver reads.
				int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
				usbManager.requestPermission(acc, PendingIntent.getBroadcast(context, 0, intent, flags));
			}
		};
		if (dialogListener != null) {
			dialogListener.requestShowDialog(showDialog);
		} else {
			showDialog.run();
		}
	}

	private synchronized void onPermissionResult(UsbAccessory acc, boolean granted) {
		dialogPending = false;
		if (dialogListener != null) {
			dialogListener.onDialogResult(granted ? UsbDialogListener.DialogResult.PERMISSION_GRANTED
					: UsbDialogListener.DialogResult.PERMISSION_DENIED_OR_DIALOG_DISMISSED);
		}
		// An answer that arrives after stop, after a detach or once a link is open is passed to
		// the dialog listener but changes nothing else.
		if (state != State.WAITING_PERMISSION) {
			return;
		}
		if (granted) {
			// Re-checking instead of opening acc directly applies the enabled and availability
			// checks again.
			checkAccessory();
		} else {
			// not asked again until the accessory is plugged in again
			deniedAccessory = acc;
			setState(State.LISTENING);
		}
	}

	private synchronized void onAccessoryDetached(UsbAccessory acc) {
		// Any detach clears the refusal and the pending dialog, so the next accessory plugged in
		// is asked for again.
		deniedAccessory = null;
		dialogPending = false;
		if (state == State.WAITING_PERMISSION) {
			setState(State.LISTENING);
		}
		// Closes whatever link is open without comparing it with acc. The reader then reports
		// DISCONNECTED without onDisconnected, since its fd is no longer current.
		if (accessory != null) {
			closeLink();
		}
		if (detachListener != null) {
			detachListener.onDetached();
		}
	}

	/**
	 * Runs under the lock held by its caller, checkAccessory. When the accessory cannot be opened,
	 * it is not marked as denied, so the next check tries it again.
	 */
	private void openLink(UsbAccessory acc) {
		ParcelFileDescriptor fd = usbManager.openAccessory(acc);
		if (fd == null) {
			LOG.warn("cannot open USB accessory {}", acc);
			setState(State.LISTENING);
			return;
		}
		accessory = acc;
		descriptor = fd;
		output = new FileOutputStream(fd.getFileDescriptor());
		// Passes this channel as the output listener, so packets the SlipInterface builds reach
		// onSlipPacketReady.
		slip = new SlipInterface(address, netmask, null, this);
		slip.attach();
		setState(State.CONNECTING);
		if (timeoutCallback != null) {
			handler.postDelayed(connectTimeout, timeoutMs);
		}
		// One thread per link. It keeps its own fd and slip, so a reader that ends late never
		// touches a newer link's objects.
		Thread reader = new Thread(new Reader(fd, slip), "UsbSlipReader");
		reader.start();
	}

	private synchronized void closeLink() {
		// Clears the fields but not the state; the caller or the reader's onLinkEnded reports the
		// change.
		handler.removeCallbacks(connectTimeout);
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
				// ignored
			}
		}
		if (slip != null) {
			slip.detach();
		}
		descriptor = null;
		accessory = null;
		output = null;
		slip = null;
	}

	/** Called on the reader thread when the link it reads ends. */
	private synchronized void onLinkEnded(ParcelFileDescriptor fd) {
		// Compared by identity: only the live link's reader closes it and raises onDisconnected.
		boolean current = fd == descriptor;
		if (current) {
			closeLink();
		} else if (descriptor != null) {
			// a newer link is open; its own reader reports its end
			return;
		}
		// Goes through DISCONNECTED to LISTENING so listeners see the loss; no new accessory check
		// is made here.
		if (state == State.CONNECTING || state == State.CONNECTED) {
			setState(State.DISCONNECTED);
			if (current && detachListener != null) {
				detachListener.onDisconnected();
			}
			setState(State.LISTENING);
		}
	}

	private synchronized void onLinkData(ParcelFileDescriptor fd) {
		// Only the live link's first data moves it to CONNECTED and cancels the timeout; later
		// reads change nothing.
		if (fd == descriptor && state == State.CONNECTING) {
			handler.removeCallbacks(connectTimeout);
			setState(State.CONNECTED);
		}
	}

	private class Reader implements Runnable {
		private final ParcelFileDescriptor fd;
		private final SlipInterface slip;

		Reader(ParcelFileDescriptor fd, SlipInterface slip) {
			this.fd = fd;
			this.slip = slip;
		}

		@Override
		public void run() {
			// AOA delivers at most 16 KiB per bulk transfer
			byte[] data = new byte[16 * 1024];
			// Wraps the same array, so slip.input sees each read's bytes at positions 0 up to
			// bytes.
			ByteBuffer buffer = ByteBuffer.wrap(data);
			try {
				FileInputStream in = new FileInputStream(fd.getFileDescriptor());
				int bytes;
				// Reads until end of stream (-1); a zero-length read is skipped.
				while ((bytes = in.read(data)) >= 0) {
					if (bytes > 0) {
						onLinkData(fd);
						// A false result is only logged; the data is not retried.
						if (!slip.input(buffer, 0, bytes)) {
							LOG.warn("cannot write out input packets.");
						}
					}
				}
			} catch (IOException e) {
				LOG.info("USB connection disconnected");
				LOG.trace("", e);
			}
			// Reached after end of stream and after an IOException alike, so every link end is
			// reported.
			onLinkEnded(fd);
		}
	}

	//--------------------------------------------------------------------------
	// OutputPacketListener

	@Override
	public void onSlipPacketReady(ByteBuffer buffer, int offset, int length) {
		// Copied once because closeLink may null the field from another thread. Packets are
		// dropped unless the state is CONNECTED, so nothing is sent while CONNECTING.
		FileOutputStream out = output;
		if (state != State.CONNECTED || out == null) {
			return;
		}
		byte[] data = new byte[length];
		// duplicate leaves the caller's position untouched; with offset 4 and length 60, bytes 4
		// to 63 are copied.
		ByteBuffer src = buffer.duplicate();
		src.position(offset);
		src.get(data);
		// If the write still blocks after 3000 ms, the callback runs on the main thread; finally
		// cancels it once the write returns or fails.
		handler.postDelayed(writeTimeout, WRITE_TIMEOUT_MS);
		try {
			out.write(data);
		} catch (IOException e) {
			LOG.warn("", e);
		} finally {
			handler.removeCallbacks(writeTimeout);
		}
	}

	//--------------------------------------------------------------------------

	private void setState(final State newState) {
		// A change to the same state is not reported.
		if (state == newState) {
			return;
		}
		LOG.debug("State changed to {} from {}", newState, state);
		state = newState;
		// The new state is captured, so a quick sequence such as DISCONNECTED then LISTENING
		// reports both, in order, without holding the lock while the listener runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				StateListener listener;
				synchronized (UsbSlipChannel.this) {
					listener = stateListener;
				}
				if (listener != null) {
					listener.onStateChanged(newState);
				}
			}
		});
	}
}
