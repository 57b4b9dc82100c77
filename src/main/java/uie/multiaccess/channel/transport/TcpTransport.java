/*
 * Adapts a NetconnSocket in TCP mode to the Transport interface. After a listener is set and start
 * is called, a background thread polls the socket, passes each received chunk to the listener, and
 * finally reports a disconnect. read and the write methods go straight to the socket on the
 * caller's thread. The started flag blocks a second start until the reader ends or close is
 * called.
 */
package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * TCP/IP socket based Transport implementation
 */
public class TcpTransport implements Transport {

    private static Logger logger = AppLog.getLoggerFor("UMA/Transport/TCPIP");
    private NetconnSocket socket;
    private TransportListener listener;
    private boolean started = false;

    /**
     * create new TCP/IP socket based transport
     * the socket is initially not connected to any remote listener.
     * use {@code connect} to connect to a server transport.
     */
    public TcpTransport() throws SocketException {
        this(new NetconnSocket(NetconnSocket.SocketType.TCP));
    }

    /**
     * Package-private so that a prepared socket can be wrapped; null is rejected with
     * InvalidParameterException.
     */
    TcpTransport(NetconnSocket sock) {
        socket = sock;
        if (null == sock) {
            throw new InvalidParameterException("sock must not be null");
        }
    }

    @Override
    public boolean start() {
        // The listener is required up front because the reader thread may deliver data as soon as
        // it runs.
        if (null == listener) {
            throw new IllegalStateException("TransportListener must be set before start");
        }

        if (started) {
            throw new IllegalStateException("LwIPTransport is already started.");
        }

        Executors.newCachedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // One 8192-byte direct buffer is reused for every receive and cleared after
                    // each callback, so onDataReceived must consume or copy the data before
                    // returning.
                    ByteBuffer buf = ByteBuffer.allocateDirect(8192);
                    while (true && !Thread.currentThread().isInterrupted()) {
                        // Each call waits up to 1000. A positive result is data, 0 ends the
                        // stream, -3 loops again, and any other value is an error that ends the
                        // thread.
                        int rc = socket.receive(buf, 1000);
                        if (0 < rc) {
                            if (null != listener) {
                                listener.onDataReceived(TcpTransport.this, buf);
                            }
                            ((Buffer) buf).clear();
                        } else if (0 == rc) {
                            // IOchannel is disconnected
                            logger.info("transport EOF");
                            break;
                        } else if (-3 != rc) { // timeout is -3
                            logger.warn("transport recv failed: {}", NetconnSocket.errorToString(rc));
                            break;
                        }
                    }
                } catch (IOException e) {
                    logger.debug("", e);
                }
                // Every exit, whether end of stream, an error code or an IOException, reports
                // onDisconnect with code -1 and clears started so that start can run again.
                if (null != listener) {
                    listener.onDisconnect(TcpTransport.this, -1);
                }
                started = false;
            }
        });

        started = true;
        return true;
    }

    @Override
    public void setTransportListener(TransportListener ul) {
        listener = ul;
    }

    @Override
    public int connect(InetSocketAddress remoteAddress) throws IOException {
    	// Always returns NO_ERROR; a failed connect is reported only through the IOException.
    	socket.connect(remoteAddress, 0 /*flags*/);
        return NO_ERROR;
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        return socket.read(buf);
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {
        socket.write(buf);
        // The count reported is the buffer's limit.
        return buf.limit();
    }

    @Override
    public int write(byte[] data) throws IOException {
        socket.write(data);
        return data.length;
    }

    @Override
    public int write(byte[] data, int offset, int length) throws IOException {
        socket.write(data, offset, length);
        return length;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public void close() throws IOException {
        if (null != socket) {
            socket.close();
            started = false;
        }
    }
}
