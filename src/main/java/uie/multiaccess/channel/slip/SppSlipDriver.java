package uie.multiaccess.channel.slip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.util.AppLog;

/**
 * Process-wide singleton that runs one Bluetooth SPP listening server per configured service and
 * bridges each accepted connection to a SLIP interface.
 */
public class SppSlipDriver implements SlipDriver {
	private static final Logger LOG = AppLog.getLoggerFor("UMA/Transport/SPP");

	private static final SppSlipDriver INSTANCE = new SppSlipDriver();

	//--------------------------------------------------------------------------
	// interface ErrorListener

	/**
	 * The listener interface for error event while the SPP driver is running using {@link SppSlipDriver#start()}.
	 * <p>
	 */
	public interface ErrorListener {
		/** The possible error codes to be reported by the server. */
		public enum ErrorCode {
			ERROR_START_OUT_OF_RESOURCE,
		};

		/**
		 * Called when an error event occurs to the driver. However, because the errors occur
		 * asynchronously, the client should be ready for some restrictions to manipulate the driver.
		 *
		 * @param error the error code
		 */
		public void onError(ErrorCode error);
	}


	//--------------------------------------------------------------------------
	// Members
	// --- UI handler
	private Handler handler = new Handler(Looper.getMainLooper());

	// --- State management
	private State state = State.IDLE;
	private final Object stateLock = new Object();

	// --- Service management
	/** The servers: guarded by their own monitor while stopping or checking connections. */
	private final ArrayList<SppServer> servers = new ArrayList<SppServer>();

	// --- call-backs
	/** The Error listener. */
	private ErrorListener errorListener;

	/** The state listener. */
	private StateListener stateListener;

	//--------------------------------------------------------------------------
	// Member for startup processes
	/** The worker starting gate. */
	private ConditionVariable startGate = new ConditionVariable();

	/** The errorReported prevent multiple reports. */
	private boolean errorReported;

	/** The worker threads. */
	private ArrayList<Thread> serverThreads;



	//--------------------------------------------------------------------------
	// Constructor & Customization methods

	/** Private to prevent instantiation. */
	private SppSlipDriver() {
		state = State.IDLE;
	}

	/**
	 * Gets the single instance of SppSlipDriver.
	 *
	 * @param context the context
	 * @return single instance of SppSlipDriver
	 */
	static public SppSlipDriver getInstance(Context context) {
		// The context is ignored; every caller shares the same instance.
		return SppSlipDriver.INSTANCE;
	}

	static public SppSlipDriver getInstance() {
		return SppSlipDriver.INSTANCE;
	}

	/**
	 * Sets the error listener.
	 *
	 * @param errorListener the new error listener
	 */
	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	//--------------------------------------------------------------------------
	// Public API

	/* (non-Javadoc)
	 * @see uie.multiaccess.channel.slip.SlipDriver#getState()
	 */
	@Override
	public State getState() {
		return state;
	}

	/* (non-Javadoc)
	 * @see uie.multiaccess.channel.slip.SlipDriver#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	/* (non-Javadoc)
	 * @see uie.multiaccess.channel.slip.SlipDriver#start()
	 */
	@Override
	public boolean start() {
		boolean result = false;

		// state is read here without stateLock, so a worker thread can change it while start() is
		// running.
		switch (state) {
		case IDLE:
			LOG.info("Starting SPP driver");

			// verify if Bluetooth is supported by this device and is enabled.
			final BluetoothAdapter bth = BluetoothAdapter.getDefaultAdapter();
			try {
				// isEnabled can throw SecurityException without the Bluetooth permission, which is
				// why the check sits inside the try.
				if (bth == null || !bth.isEnabled()) {
					LOG.error("Bluetooth is not available on this device");
					return false;
				}
			} catch (SecurityException e) {
				LOG.error("App needs to have android.permission.BLUETOOTH");
				return false;
			}

			// reset resources
			boolean ok = true;
			serverThreads = new ArrayList<Thread>();
			// Closing the gate makes new worker threads wait in run() until every server is
			// created and the state is LISTENING.
			startGate.close();
			errorReported = false;


			// read configuration
			MetaDataReader mdr = MetaDataReader.getInstance();
			String ipAddress = mdr.getString("uie.multiaccess.spp.IP_ADDRESS", null);
			String netmask = mdr.getString("uie.multiaccess.spp.NETMASK", null);
			// With the default count of 1, only the keys ending in _0 are read.
			int serviceCount = mdr.getInt("uie.multiaccess.spp.SERVICE_COUNT", 1);
			int i = 0;

			// prepare service records and servers for each service record
			for (i = 0; i < serviceCount; i++) {
				String serviceName = mdr.getString("uie.multiaccess.spp.SERVICE_NAME_" + i, null);
				String uuid = mdr.getString("uie.multiaccess.spp.UUID_" + i, null);

				// verify that all information is valid
				if (serviceName == null || uuid == null || ipAddress == null || netmask == null) {
					LOG.error("cannot find SPP configuration");
					// A service with missing settings is skipped, not treated as a failure; if
					// every service is skipped, start still returns true and moves to LISTENING
					// with no servers.
					continue;
				}

				InetAddress address;
				InetAddress mask;
				try {
					address = InetAddress.getByName(ipAddress);
					mask = InetAddress.getByName(netmask);
				} catch (UnknownHostException e) {
					LOG.error("invalid address or netmask on SPP settings");
					ok = false;
					// A bad address or netmask aborts every service, since all of them share the
					// same address settings.
					break;
				}

				// create a server
				SppServer sw;
				try {
					LOG.info("Starting SlipWorker");

					sw = new SppServer(serviceName, uuid, address, mask);
				} catch (IOException e) {
					LOG.error("", e);
					if (errorListener != null) {
						errorListener.onError(ErrorListener.ErrorCode.ERROR_START_OUT_OF_RESOURCE);
					}
					errorReported = true;
					ok = false;
					break;
				}

				Thread th = new Thread(sw);
				servers.add(sw);
				serverThreads.add(th);
			}

			// stop all allocated servers if there is failure
			if (!ok) {
				for (SppServer sw : servers) {
					// Passing true also detaches the SLIP interface; these threads never started,
					// so their run() cleanup will not do it.
					sw.close(true);
				}

				serverThreads.clear();
				servers.clear();

				result = false;
				break;
			}

			// start all servers once every one of them has been created
			for (i = 0; i < servers.size(); i++) {
				SppServer sw = servers.get(i);
				Thread th = serverThreads.get(i);

				th.start();
				LOG.info("Start SPP server {}", sw.getServiceName());
			}

			setState(State.LISTENING);

			// Opening the gate after LISTENING ensures a connection accepted early cannot report
			// CONNECTED before LISTENING.
			startGate.open();
			result = true;
			break;

		default:
			LOG.warn("invalid state {}", state);
			break;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see uie.multiaccess.channel.slip.SlipDriver#stop()
	 */
	@Override
	public boolean stop() {
		boolean result = false;

		// Only LISTENING and CONNECTED can be stopped; a driver in DISCONNECTED for a moment
		// between connections cannot be stopped and returns false.
		switch (state) {
		case LISTENING:
		case CONNECTED:
			LOG.info("Stopping SPP server");
			synchronized (servers) {
				for (SppServer sw : servers) {
					// shutdown closes the sockets, which makes accept() or read() throw in each
					// worker; the worker then detaches SLIP in its finally block.
					sw.shutdown();
				}
				servers.clear();
			}

			if (serverThreads != null) {
				for (Thread th : serverThreads) {
					try {
						// Waits at most 5 seconds per thread, so stop can return while a worker is
						// still cleaning up.
						th.join(5000L);
					} catch (InterruptedException e) {
						AppLog.debugException(e);
					}
				}
				serverThreads = null;
			}

			setState(State.IDLE);
			result = true;
			break;

		default:
			LOG.warn("SPP server is not running");
			break;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see uie.multiaccess.channel.slip.SlipDriver#setStateListener(uie.multiaccess.channel.slip.SlipDriver.StateListener)
	 */
	@Override
	public void setStateListener(StateListener listener) {
		synchronized (this) {
			stateListener = listener;
		}
	}

	//--------------------------------------------------------------------------
	// Private supports

	/**
	 * Sets the state and inform listeners.
	 *
	 * @param newState the new state
	 */
	private void setState(final State newState) {
		synchronized (stateLock) {
			LOG.debug("State changed to {} from {}", newState, state);

			// Repeating the current state does nothing, so listeners never see duplicate
			// notifications.
			if (state != newState) {
				this.state = newState;

				// once connected, stop the servers that are not connected
				if (state == State.CONNECTED) {
					synchronized (servers) {
						for (SppServer sw : servers) {
							if (!sw.isConnected()) {
								sw.shutdown();
							}
						}
					}
				}

				// do callback
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Locks the driver instance, the same monitor setStateListener uses, so
						// the listener cannot be swapped halfway through a callback.
						synchronized (SppSlipDriver.this) {
							if (stateListener != null) {
								stateListener.onStateChanged(newState);
							}
						}
					}
				});
			}
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * A class used to create worker thread to host each service.
	 *
	 */
	private class SppServer implements Runnable, SlipInterface.OutputPacketListener {

		//--------------------------------------------------------------------------
		// Fields & Members

		/** The connection state. */
		private State connectionState = State.IDLE;

		/** The output channel. */
		private WritableByteChannel outputChannel;

		/** The service name. */
		private String serviceName;

		/** Whether the server was stopped on purpose. */
		private boolean stopped;

		/** The bluetooth socket. */
		private BluetoothSocket socket;

		private BluetoothServerSocket serverSocket;

		private SlipInterface slip;

		//--------------------------------------------------------------------------
		// API

		/**
		 * Instantiates a new SPP worker.
		 *
		 * @param serviceName the service name
		 * @param serviceUUID the service uuid
		 * @param address the address
		 * @param netmask the netmask
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		public SppServer(String serviceName, String serviceUUID,
				InetAddress address, InetAddress netmask) throws IOException {
			this.serviceName = serviceName;

			LOG.debug("SPP server ({}, {}, {}, {})", serviceName, serviceUUID, address, netmask);

			final BluetoothAdapter bth = BluetoothAdapter.getDefaultAdapter();
			// Throws IOException when the RFCOMM record cannot be registered; start() reports that
			// as ERROR_START_OUT_OF_RESOURCE.
			serverSocket = bth.listenUsingRfcommWithServiceRecord(serviceName, UUID.fromString(serviceUUID));

			slip = new SlipInterface(address, netmask, null, this);
			slip.attach();
		}

		public void shutdown() {
			close(false);
		}

		public void close(boolean cleanup) {
			// Set before the sockets are closed so the exception this causes in run() is treated
			// as a deliberate stop rather than a failure.
			stopped = true;

			if (cleanup) {
				slip.detach();
				slip = null;
			}
			closeResources();
		}

		private boolean isStopped() {
			return stopped;
		}

		public boolean isConnected() {
			return connectionState == State.CONNECTED;
		}

		private void closeResources() {
			synchronized (this) {
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
						// ignored
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				// Waits at most 5 seconds for start() to open the gate; after that it goes on even
				// if the gate is still closed.
				startGate.block(5000);

				final ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024);

				while (true) {
					// Blocks until a peer connects; closing serverSocket makes it throw, which
					// ends the worker.
					socket = serverSocket.accept();

					connectionState = State.CONNECTED;
					setState(State.CONNECTED);
					LOG.debug("Accepted new SPP connection");

					final ReadableByteChannel chin = Channels.newChannel(socket.getInputStream());
					outputChannel = Channels.newChannel(socket.getOutputStream());

					try {
						// process in the net connection
						while (true) {
							((Buffer) buffer).clear();

							// A read of -1 at end of stream is not an IOException, so it is
							// raised as one here to end this connection.
							int bytes = chin.read(buffer);
							if (bytes < 0) {
								throw new IOException("end of stream");
							}
							if (bytes > 0) {
								if (!slip.input(buffer, 0, bytes)) {
									LOG.warn("cannot write out input packets.");
								}
							}
						}
					} catch (IOException e) {
						LOG.info("SPP connection disconnected");
						LOG.trace("", e);

						try {
							// Only a failed connection is closed here; the server socket stays
							// open so the outer loop can accept the next peer.
							socket.close();
						} catch (IOException e1) {
							// ignore
						} finally {
							socket = null;
						}

						// inform disconnection here
						connectionState = State.DISCONNECTED;
						// DISCONNECTED is always followed by LISTENING, so listeners see both
						// changes in turn.
						setState(State.DISCONNECTED);

						// continue listening to new connections for this server
						connectionState = State.LISTENING;
						setState(State.LISTENING);
					}
				}
			} catch (IOException e) {
				LOG.debug("SPP server connection closed");
				LOG.trace("", e);

				// only handles unexpected termination, as we use close() to stop the server
				if (!isStopped()) {
					// An unexpected accept() failure, for example when Bluetooth is turned off, is
					// reported once and resets the whole driver.
					reportFailure();
				}
			} finally {
				LOG.info("Stopping SPP server");

				// A server closed with cleanup true has already detached SLIP and set slip to
				// null, so this line depends on that never happening to a running worker.
				slip.detach();
				slip = null;

				closeResources();
				socket = null;
				serverSocket = null;
			}
		}

		public String getServiceName() {
			return serviceName;
		}

		private void reportFailure() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

					// errorReported is shared by all servers, so only the first failing server
					// reports and stops the driver; the flag is reset only by the next start().
					if (!errorReported) {
						// No error is reported when Bluetooth was turned off, since that is not
						// treated as a resource failure, but the driver is still stopped.
						if  (adapter != null && adapter.isEnabled()) {
							if (errorListener != null) {
								errorListener.onError(ErrorListener.ErrorCode.ERROR_START_OUT_OF_RESOURCE);
							}
						}

						LOG.debug("Reset SPP SlipDriver's state");

						SppSlipDriver.this.stop();
					}
					errorReported = true;
				}
			});
		}

		//--------------------------------------------------------------------------
		// OutputPacketListener

		/* (non-Javadoc)
		 * @see uie.multiaccess.channel.slip.SlipInterface.OutputPacketListener#onSlipPacketReady(java.nio.ByteBuffer, int, int)
		 */
		@Override
		public void onSlipPacketReady(ByteBuffer buffer, int offset, int length) {
			// Outgoing packets are dropped unless this server has a connected peer.
			switch (connectionState) {
			case CONNECTED:
				try {
					if (outputChannel != null) {
						((Buffer) buffer).position(offset);
						((Buffer) buffer).limit(offset + length);

						int bytes = outputChannel.write(buffer);
						// A short write is logged but not retried, so the rest of that packet is
						// lost.
						if (bytes < length) {
							LOG.warn("cannot send out outgoing packets to SPP");
						}
					}
				} catch (IOException e) {
					LOG.warn("", e);
				}
				break;
			}
		}
	}

}
