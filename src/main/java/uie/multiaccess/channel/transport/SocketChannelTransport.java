package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * This class handles the events on socket, reads socket content and
 * notifies listeners when reaches EOF. This class also writes to requested
 * client socket.
 *
 */
public class SocketChannelTransport implements Transport {

	private static Logger log = AppLog.getLoggerFor("UMA/Transport/WiFi");
        
    private SocketChannel channel;

    /**
     * Weak so the transport keeps no SelectorTask alive; start() treats a collected handler like a
     * missing one and still returns true.
     */
    private WeakReference<StartHandler> startHandlerRef;

    private TransportListener listener;

    /**
     * Outgoing buffers waiting to be written to the channel.
     */
    private volatile ConcurrentLinkedQueue<ByteBuffer> writeQueue;

    /**
     * Reused buffer for data read from the channel.
     */
    private volatile ByteBuffer readBuffer;

    private Selector selector;

    /**
     * Class Constructor specifying the socket channel.
     * @param channel to read/write
     */
    public SocketChannelTransport(SocketChannel channel) throws IOException {
        // allocate readBuffer
        readBuffer = ByteBuffer.allocateDirect(4096);

        // allocate writeQueue
        writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();

        if (channel == null) {
            // Raised only after the buffers are allocated, so a null channel wastes that work but
            // leaves no object behind.
            throw new InvalidParameterException("one of parameter is null");
        }
        this.channel = channel;
        // Must be non-blocking before SelectorTask registers the channel with a selector.
        channel.configureBlocking(false);
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public void setStartHandler(StartHandler startHandler) {
        this.startHandlerRef = new WeakReference<StartHandler>(startHandler);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public boolean start() {
        boolean ret = false;
        // A NullPointerException here if setStartHandler was never called.
        StartHandler startHandler = startHandlerRef.get();

        if (startHandler != null) {
            ret = startHandler.onStart();
        }
        else {
            log.debug("StartHandler not specified.");
            ret = true;
        }
        return ret;
    }

    /**
     * Registers transport event listener to listen to specific transport events
     * The application needs to handle the events in the callback.
     *
     * @param listener the TransportListener.
     */
    public void setTransportListener(TransportListener listener) {
        this.listener = listener;
    }

    /**
     * Read some bytes from the transport.
     *
     * @param buffer the ByteBuffer to fill with incoming data
     * @return the number of bytes read, possibly zero, or -1 if the channel has
     * reached end-of-stream
     */
    public int read(ByteBuffer buffer) {
        int readBytes = -1;
        try {
            if (channel == null) {
                throw new ClosedChannelException();
            }
            // Channel is non-blocking, so 0 is a normal result when no data is waiting.
            readBytes = channel.read(buffer);
        }
        catch (IOException ex) {
            AppLog.warnException(ex);
        }
        return readBytes;
    }

    /**
     * Stub for client socket
     */
    public int connect(InetSocketAddress address) {
        return 0;
    }

    /**
     * Write data to the transport.
     * This method returns as soon as the buffer has been enqueued
     * for transmit and won't block.
     *
     * @param data data to be written
     */
    public int write(byte[] data) {
        return write(data, 0, data.length);
    }

    /**
     * Write data to the transport.
     *
     * @param data data to be written
     * @param offset to start read bytes
     * @param length number of bytes to write
     */
    public int write(byte[] data, int offset, int length) {
        // wrap shares the caller's array; write(ByteBuffer) then copies it, so the caller may
        // reuse the array once this returns.
        return write(ByteBuffer.wrap(data, offset, length));
    }

    /**
     * Returns the local address and port to which this transport is bound
     *
     * @return SocketAddress to which this transport is bound.
     */
    public SocketAddress getLocalSocketAddress() {
        return (channel != null && channel.socket() != null) ?
            channel.socket().getLocalSocketAddress() : null;
    }

    /**
     * Returns the remote socket address to which this transport is connected.
     *
     * @return SocketAddress to which this transport is connected.
     */
    public SocketAddress getRemoteSocketAddress() {
        return (channel != null && channel.socket() != null) ?
            channel.socket().getRemoteSocketAddress() : null;
    }

    /**
     * Write data to the transport.
     * This method returns as soon as the buffer has been enqueued
     * for transmit and won't block.
     *
     * @param data ByteBuffer to be written
     * @return number of bytes written. When -1 is returned transport channel
     * is already closed.
     */
    public int write(ByteBuffer data) {
        int res = -1;
        if (channel == null) {
            log.warn("connection was already closed");
        }
        else if (!selector.isOpen()) {
            log.warn("connection was already closed");
        }
        else {
            // Copying through a read-only view leaves the caller's buffer position unchanged, so
            // data.remaining() below still holds the full length; for example, 10 remaining bytes
            // queue 10 and return 10.
            ByteBuffer tmp = data.asReadOnlyBuffer();
            ByteBuffer writeData = ByteBuffer.allocate(tmp.remaining());
            writeData.put(tmp);
            ((Buffer) writeData).flip();
            writeQueue.add(writeData);

            selector.wakeup();
            res = data.remaining();
        }
        return res;
    }

    /**
     * Closes this transport.
     */
    public synchronized void close() {

    	if (channel != null) {
            try {
                channel.close();
                if (selector != null && selector.isOpen()) {
                    // Closing the selector ends the SelectorTask loop through
                    // ClosedSelectorException.
                    selector.close();
                }
            }
            catch (IOException e) {
                //do nothing
            }
        }
    }
    
    public void handleRead(SelectionKey key) {
        if (channel != null) {
	        try {
	    
	            // Bytes go into the shared readBuffer, which is cleared after the listener
	            // returns; listeners must copy what they keep.
	            int readBytes = channel.read(readBuffer);
	            if (readBytes == -1) {
	            	log.debug("Reached EOS while reading");
                    // Cancelling stops further selection of this key; the channel itself is not
                    // closed on end of stream.
                    key.cancel();

                    if (listener != null) {
                        listener.onDisconnect(
                                SocketChannelTransport.this, NO_ERROR);
                    }
	            } else if (readBytes > 0) {
                    ((Buffer) readBuffer).flip();

                    if (listener != null) {
                        // readBuffer is flipped, so the listener sees exactly the bytes read.
                        listener.onDataReceived(
                                SocketChannelTransport.this, readBuffer);
                    }
	            }
	            ((Buffer) readBuffer).clear();
	        } catch (ClosedChannelException e) {
	        	log.debug("", e);
                key.cancel();
	        } catch (IOException e) {
	        	log.debug("", e);
	            close();
                key.cancel();
                if (listener != null) {
                    listener.onDisconnect(
                        SocketChannelTransport.this, CONNECTION_LOST);
                }
	        }
	        catch (Exception e) {
	        	log.error("", e);
	            close();
                key.cancel();
	        }
		}
    }
    
    public void handleWrite(SelectionKey key) {
        if (channel != null && !writeQueue.isEmpty()) {
            try {
                // Only the head buffer is written, which keeps the order in which buffers were
                // queued.
                ByteBuffer writeData = writeQueue.peek();
                channel.write(writeData); // this call may write partial frame
                // A partial write leaves the buffer at the head, so the next writable event
                // resumes from its position.
                if (writeData.remaining() == 0) {
                    // we wrote the whole message, let go off it
                    writeQueue.poll();
                }
            }
            catch (ClosedChannelException ex) {
                log.warn("connection was already closed");
            }
            catch (IOException ex) {
                log.error(ex.getMessage(), ex);
                close();
            }
        }
    }

    public boolean hasPendingWrites() {
        return !this.writeQueue.isEmpty();
    }

    /**
     * Overridable callback on start method
     */
    public interface StartHandler {

        /**
         * Called when the socket transport receives
         * an event to start.
         * @return {@code true} if success
         */
        boolean onStart();
    }
}
