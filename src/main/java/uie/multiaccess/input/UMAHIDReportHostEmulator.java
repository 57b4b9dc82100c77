/*
 * Emulates a HID device over TCP. A client's text keystrokes become the same callbacks and
 * broadcasts that a real device connection would produce. start launches one background thread.
 * That thread runs a non-blocking selector loop: it accepts a single client at a time, collects
 * keystroke letters per line and fires one event per newline. stop closes the selector, which ends
 * the loop, and waits for the thread to finish closing its sockets. The callback and Context are
 * shared with that thread and are called from it, not from the caller's thread.
 */
package uie.multiaccess.input;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uie.multiaccess.util.AppLog;

public class UMAHIDReportHostEmulator
{
	/**
	 * Used only to send the connect and disconnect broadcasts.
	 */
	private Context context;
	private int port;
	/**
	 * Non-null while a thread started by start has not yet been stopped. It guards against
	 * starting a second thread.
	 */
	private ReportHostThread emulatorThread;
	private UMAHIDManagerCallback callback;
	
	/**
	 * Owns all socket state. Only this thread touches the channels, and shutdown reaches in only
	 * through the selector.
	 */
	private class ReportHostThread extends Thread
	{
		private Selector selector;
		private ServerSocketChannel serverChannel;
		private UMAInputDevice device;
		
		@Override
		public void run()
		{
			// One 8 KiB buffer is reused for every read. It is cleared after each parsed chunk, so
			// each read begins at position 0.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8*1024);
			// Tracks accepted clients so they can be closed on replacement and again in the
			// finally block.
			List<SocketChannel> channels = new ArrayList<SocketChannel>();
			
			try
			{
				serverChannel = ServerSocketChannel.open();
				serverChannel.socket().bind(new InetSocketAddress(port));
				serverChannel.socket().setReuseAddress(true);
				// A channel must be non-blocking before it can be registered with a Selector.
				// Otherwise register throws IllegalBlockingModeException.
				serverChannel.configureBlocking(false);
		        AppLog.info("HID Report Host emulator is running on 0.0.0.0:%d", port);
		        
		        selector = Selector.open();
		        // This key is kept so the loop can tell accept events apart from client reads by
		        // identity.
		        SelectionKey key = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		        
		        while (true) {
		        	// Blocks until a channel is ready. After shutdown closes the selector, this
		        	// returns, and the next selectedKeys call throws ClosedSelectorException,
		        	// which ends the loop.
		        	selector.select();
		        	Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
		        	
		        	while (keyIterator.hasNext()) {
		        		SelectionKey acceptedKey = keyIterator.next();
		        		// The key must leave the selected set by hand. Otherwise the next select
		        		// round would hand it back again as still selected.
		        		keyIterator.remove();
		        		
		        		if (acceptedKey == key) {
		        			if (acceptedKey.isAcceptable()) {
		        				// only one client at a time: drop the previous one
		        				if (device != null) {
		        					// Closing a channel also cancels its registration with the
		        					// selector, so the old client no longer produces read events.
		        					for (SocketChannel channelItem : channels) {
		        						channelItem.close();
		        					}
	        						device = null;
		        				}
		        				
			        			SocketChannel socketChannel = serverChannel.accept();
			            		socketChannel.configureBlocking(false);
			            		socketChannel.socket().setTcpNoDelay(true);
			            		// Only reads are watched, because the emulator never writes back
			            		// to the client.
			            		socketChannel.register(selector, SelectionKey.OP_READ);
			            		channels.add(socketChannel);
			            		
			            		// The no-argument constructor gives a TYPE_SIMULATOR device with
			            		// no Bluetooth or NSD handle behind it.
			            		device = new UMAInputDevice();
			        			callback.onInputDeviceConnected(device);
			        			Intent i = new Intent("viperlib.input.device.INPUT_DEVICE_CONNECTED");
			        			context.sendBroadcast(i);
		        			}

		            	} else {
		            		SocketChannel socketChannel = (SocketChannel)acceptedKey.channel();
		                	if (acceptedKey.isReadable()) {
		                		int bytesRead;
		                		try {
		                			// The read starts at position 0 of the cleared buffer, so
		                			// get(n) below can index absolute positions 0 to bytesRead-1.
		                			bytesRead = socketChannel.read(byteBuffer);
		                		} catch (IOException e) {
		                			// A read error is handled like end of stream, so the client
		                			// goes through the same disconnect path below.
		                			bytesRead = -1;
		                		}
		                		if (bytesRead > 0) {
		                			int longPressMain = 0;
		                			int pressVR = 0;
		                			int pressBack = 0;
		                			int pressHome = 0;
		                			int releaseMain = 0;
		                			int pressMain = 0;
		                			int rotation = 0;
		                			int translationY = 0;
		                			int translationX = 0;
		                			// each line of keystrokes is collected and fired as one event on '\n'
		                			for (int n = 0; n < bytesRead; n++) {
		                				// The signed byte widens to an int. ASCII letters and the
		                				// newline compare equal to their char constants.
		                				int keystroke = byteBuffer.get(n);
		                				switch (keystroke) {
		                				case '\n':
		                					if (rotation > 0) {
		                						callback.onRotateEvent(rotation, UMAHIDConstants.ROTATE_CLOCKWISE);
		                					} else if (rotation < 0) {
		                						callback.onRotateEvent(-rotation, UMAHIDConstants.ROTATE_ANTI_CLOCKWISE);
		                					} else if (translationX != 0 || translationY != 0) {
		                						callback.onTranslateEvent(translationX, translationY);
		                					} else if (longPressMain != 0) {
		                						// A long press is reported as an immediate BEGAN
		                						// followed by ENDED, because the protocol has no
		                						// separate release letter for it.
		                						callback.onLongPressButtonEvent(UMAHIDConstants.BUTTON_MAIN, UMAHIDConstants.GESTURE_STATE_BEGAN);
		                						callback.onLongPressButtonEvent(UMAHIDConstants.BUTTON_MAIN, UMAHIDConstants.GESTURE_STATE_ENDED);
		                					} else if (releaseMain > 0) {
		                						callback.onPressUpButtonEvent(UMAHIDConstants.BUTTON_MAIN);
		                					} else if (pressMain > 0) {
		                						callback.onPressDownButtonEvent(UMAHIDConstants.BUTTON_MAIN);
		                					} else if (pressHome > 0) {
		                						callback.onPressDownButtonEvent(UMAHIDConstants.BUTTON_HOME);
		                						callback.onPressUpButtonEvent(UMAHIDConstants.BUTTON_HOME);
		                					} else if (pressBack > 0) {
		                						callback.onPressDownButtonEvent(UMAHIDConstants.BUTTON_BACK);
		                						callback.onPressUpButtonEvent(UMAHIDConstants.BUTTON_BACK);
		                					} else if (pressVR > 0) {
		                						callback.onPressDownButtonEvent(UMAHIDConstants.BUTTON_VR);
		                						callback.onPressUpButtonEvent(UMAHIDConstants.BUTTON_VR);
		                					} else if (bytesRead <= 2) {
		                						callback.onPressDownButtonEvent(UMAHIDConstants.BUTTON_MAIN);
		                						callback.onPressUpButtonEvent(UMAHIDConstants.BUTTON_MAIN);
		                					}
		                					// The reset lets several lines in one read fire
		                					// separately. For example, "l\nr\n" gives
		                					// onTranslateEvent(1, 0), then onRotateEvent(1,
		                					// ROTATE_CLOCKWISE).
		                					longPressMain = pressVR = pressBack = pressHome = releaseMain = pressMain = rotation = translationY = translationX = 0;
		                					break;
		                				case 'B': // back
		                					pressBack = 1;
		                					break;
		                				case 'H': // home
		                					pressHome = 1;
		                					break;
		                				case 'P': // long press main
		                					longPressMain = 1;
		                					break;
		                				case 'R': // rotate CCW
		                					rotation -= 1;
		                					break;
		                				case 'V': // VR
		                					pressVR = 1;
		                					break;
		                				case 'd': // main button down
		                					pressMain = 1;
		                					break;
		                				case 'h': // left
		                					// The X axis grows to the right and the Y axis grows
		                					// downward. For example, "llk\n" gives
		                					// onTranslateEvent(2, -1).
		                					translationX -= 1;
		                					break;
		                				case 'j': // down
		                					translationY += 1;
		                					break;
		                				case 'k': // up
		                					translationY -= 1;
		                					break;
		                				case 'l': // right
		                					translationX += 1;
		                					break;
		                				case 'r': // rotate CW
		                					rotation += 1;
		                					break;
		                				case 'u': // main button up
		                					releaseMain = 1;
		                					break;
		                				default:
		                					break;
		                				}
		                			}
		                			((Buffer) byteBuffer).clear();
		                		} else if (bytesRead < 0) {
		                			// A read of -1 means the client closed the stream or failed.
		                			// Its key is cancelled and the channel is closed and removed
		                			// before the disconnect callback gets the current device.
		                			acceptedKey.cancel();
		                			acceptedKey.attach(null);
		                			channels.remove(socketChannel);
		                			socketChannel.close();
		                			callback.onInputDeviceDisconnected(device);
		                			device = null;
		                			Intent i = new Intent("viperlib.input.device.INPUT_DEVICE_DISCONNECTED");
		                			context.sendBroadcast(i);
		                		}
		                	}
		            	}
		            }
		        }
				
			} catch (ClosedSelectorException e) {
				
			} catch (IOException e) {
				// Any other I/O failure ends the loop; the finally block still releases every
				// socket.
				AppLog.error(AppLog.stackTraceToString(e));
			} catch (Exception e) {
				AppLog.error(AppLog.stackTraceToString(e));
			} finally {
				// close each client socket channel
				for (SocketChannel client : channels) {
					// Channels already closed during client replacement may be closed again here.
					// Closing an already-closed channel has no effect.
					try {
						client.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				// close serverChannel if needed
				if (serverChannel != null) {
					// The server channel may be null if opening it failed, so both checks come
					// before closing it.
					if (serverChannel.isOpen()) {
						try {
							serverChannel.close();
						} catch (IOException e) {
							AppLog.error(AppLog.stackTraceToString(e));
						}
					}
				}
			}
			AppLog.info("HID Report Host Emulator stopped");
		}
		
		/**
		 * Closing the selector wakes the loop thread, which then exits through
		 * ClosedSelectorException. join waits until its finally block has closed the sockets. Any
		 * exception from either step is swallowed.
		 */
		public void shutdown()
		{
			if (selector != null) {
				try {
					selector.close();
					this.join();
				} catch (IOException e) {
					
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	/**
	 * Nothing is opened here; the port is bound only when the thread started by start runs.
	 */
	public UMAHIDReportHostEmulator(Context context, int port, UMAHIDManagerCallback callback)
	{
		this.context = context;
		this.port = port;
		this.callback = callback;
	}
	
	/**
	 * Returns false and does nothing if a thread already exists. A failed bind still counts as
	 * started, because the bind happens later on the new thread.
	 */
	public boolean start()
	{
		boolean started = false;
		if (emulatorThread == null) {
			emulatorThread = new ReportHostThread();
			emulatorThread.start();
			started = true;
		}
		return started;
	}
	
	/**
	 * Blocks the caller until the emulator thread has exited. Afterwards start may be called again
	 * to create a fresh thread.
	 */
	public boolean stop()
	{
		boolean stopped = false;
		if (emulatorThread != null) {
			emulatorThread.shutdown();
			emulatorThread = null;
			stopped = true;
		}
		return stopped;
	}
}
