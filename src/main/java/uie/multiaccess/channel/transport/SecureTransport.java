/*
 * Wraps one NetconnSocket as a Transport. Writes, reads and connect go straight to the socket on
 * the caller's thread. start launches a background receive loop that hands each chunk to the
 * listener and reports a disconnect when the loop ends. The listener must be set before start, and
 * the started flag blocks a second receive loop.
 */
package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

public class SecureTransport implements Transport {

    private static Logger logger = AppLog.getLoggerFor("UMA/Transport/TCPIP");

    private NetconnSocket socket;
    private TransportListener transportListener;
    /**
     * Set true by start. It goes back to false when the receive loop ends or close is called,
     * after which start can run again.
     */
    private boolean started = false;

    /**
     * Package-private. A null socket is rejected at once.
     */
    SecureTransport(NetconnSocket sock) {
        if (sock == null) {
            throw new InvalidParameterException("sock must not be null");
        }
        this.socket = sock;
    }


    /**
     * Returns false if no listener is set or a loop is already running. Each call submits the loop
     * to a newly created cached thread pool, so the loop runs on a pool thread of its own.
     */
    @Override
    public boolean start() {
        if (this.transportListener == null) {
            logger.debug("TranposrtListener must be set before start");
            return false;
        }
        if (this.started) {
            logger.warn("LwIPSecureTransport is already started.");
            return false;
        }

        Executors.newCachedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // One 8192-byte direct buffer is reused for every receive. A listener must
                    // consume or copy the data inside onDataReceived, because clear() readies the
                    // buffer for the next receive.
                    ByteBuffer buf = ByteBuffer.allocateDirect(8192);
                    while (!Thread.currentThread().isInterrupted()) {
                        int n = socket.receive(buf, 1000);
                        // A positive count is delivered, 0 ends the loop as EOF, and a negative
                        // result other than -3 is logged and ends the loop. For example, n == -1
                        // breaks, while n == -3 loops again.
                        if (n > 0) {
                            if (transportListener != null) {
                                // receive hands the buffer back flipped, so the received bytes
                                // lie between its position and limit.
                                transportListener.onDataReceived(SecureTransport.this, buf);
                            }
                            buf.clear();
                        } else if (n == 0) {
                            logger.warn("transport reached EOF");
                            break;
                        } else if (n < 0) {
                            // a result of -3 is not a failure; keep receiving
                            if (n != -3) {
                                logger.warn("transport recv failed: {}", n);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    logger.info("", e);
                }

                // Every exit from the loop, including an IOException, reports onDisconnect with
                // NO_ERROR.
                if (transportListener != null) {
                    transportListener.onDisconnect(SecureTransport.this, NO_ERROR);
                }
                started = false;
            }
        });

        // Set on the caller's thread after submit, so the loop may already be running when this
        // line executes.
        started = true;
        return true;
    }

    @Override
    public void setTransportListener(TransportListener transportListener) {
        this.transportListener = transportListener;
    }

    @Override
    public int connect(InetSocketAddress to) throws IOException {
        // Passes 0 as the second argument and always returns NO_ERROR; a failure surfaces as an
        // IOException.
        socket.connect(to, 0);
        return NO_ERROR;
    }

    @Override
    public int write(ByteBuffer msg) throws IOException {
        socket.send(msg);
        return msg.limit();
    }

    @Override
    public int write(byte[] msg) throws IOException {
        socket.send(msg);
        return msg.length;
    }

    @Override
    public int write(byte[] msg, int offset, int len) throws IOException {
        socket.send(msg, offset, len);
        return len;
    }

    @Override
    public int read(ByteBuffer rx) throws IOException {
        socket.read(rx);
        // NetconnSocket.read hands rx back flipped from its start, so its limit is the number of
        // bytes read (0 at the end of the stream).
        return rx.limit();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.socket.getLocalSocketAddress();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    /**
     * Closes the socket and clears started. The socket reference is kept, so a second close
     * reaches the socket again.
     */
    @Override
    public void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
            started = false;
        }
    }
}
