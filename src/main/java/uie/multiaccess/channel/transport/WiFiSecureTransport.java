package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * This class defines methods for reading incoming data from socket and writing it to client.
 *
 */
public class WiFiSecureTransport implements Transport {

    /**
     * Every transport class in this package logs under the same tag, so log lines from all three
     * land in one category.
     */
    private static final Logger log = AppLog.getLoggerFor("UMA/Transport/WiFi");

    private TransportListener listener;

    private Socket socket;

    /**
     * Unbounded queue, so put() never waits for space and only fails when the calling thread is
     * interrupted.
     */
    private LinkedBlockingQueue<byte[]> writeQueue;

    private InputStream inputStream;

    private OutputStream outputStream;

    private ExecutorService executor;

    /**
     * Guards start() against launching a second pair of I/O threads; close() resets it to false.
     */
    private boolean started = false;

    public WiFiSecureTransport(Socket socket) {
        this.socket = socket;
        this.writeQueue = new LinkedBlockingQueue<byte[]>();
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
     * No outbound connection is made here; the socket arrives already connected through the
     * constructor.
     */
    public int connect(InetSocketAddress remoteEndpoint) throws IOException {
        return 0;
    }

    /**
     * Read some bytes from the transport.
     *
     * @param buffer the ByteBuffer to fill with incoming data
     * @return the number of bytes read
     */
    public int read(ByteBuffer buffer) {
        // Reads directly from the socket stream and so competes with ReadTask for bytes once
        // start() has run.
        int readBytes = 0;
        if (socket != null) {
            ((Buffer) buffer).clear();
            byte[] temp = new byte[buffer.capacity()];
            try {
                // A read that returns -1 at end of stream skips put() and leaves the buffer
                // empty, and -1 is returned.
                readBytes = socket.getInputStream().read(temp);
                // Only the bytes actually read are copied, then the buffer is flipped so the
                // caller sees them from position zero.
                if (readBytes > 0) {
                    buffer.put(temp, 0, readBytes);
                }
                ((Buffer) buffer).flip();
            } catch (IOException ex) {
                log.warn("Failed to read from socket", ex);
            }
        }
        return readBytes;
    }

    /**
     * Write data to the transport.
     * This method returns as soon as the buffer has been enqueued
     * for transmit and won't block.
     *
     * @param data ByteBuffer to be written
     */
    public int write(ByteBuffer data) {

        // Drains the buffer, so after this call its position equals its limit.
        byte[] byteData = new byte[data.remaining()];
        data.get(byteData);

        return write(byteData);
    }

    /**
     * Write data to the transport.
     *
     * @param data data to be written
     */
    public int write(byte[] data) {
        // Null data fails here with a NullPointerException before anything is queued.
        return write(data, 0, data.length);
    }

    /**
     * Write data to the transport.
     * The count bytes from offset are copied and enqueued for the write task.
     *
     * @param data byte array to be written
     * @param offset an offset into the given byte array
     * @param count the byte count
     */
    public int write(byte[] data, int offset, int count) {

        int writtenBytes = 0;
        // The return value is 0 when the queue was empty before this call, and count minus offset
        // otherwise; it is never the number of bytes actually sent.
        if (writeQueue.size() > 0) {
            writtenBytes = count - offset;
        }

        try {
            writeQueue.put(Arrays.copyOfRange(data, offset, offset + count));
        } catch (InterruptedException e) {
            log.warn("failed to add data to write queue", e);
            // -1 tells the caller the data was not queued.
            writtenBytes = -1;
        }
        return writtenBytes;
    }

    /**
     * Returns the local address and port to which this transport is bound
     *
     * @return SocketAddress to which this transport is bound.
     */
    public SocketAddress getLocalSocketAddress() {
        return socket != null ? socket.getLocalSocketAddress() : null;
    }

    /**
     * Returns the remote socket address to which this transport is connected.
     *
     * @return SocketAddress to which this transport is connected.
     */
    public SocketAddress getRemoteSocketAddress() {
        return socket != null ? socket.getRemoteSocketAddress() : null;
    }

    /**
     * Closes this transport.
     *
     * @throws IOException if an error occurs while closing this transport
     */
    public synchronized void close() throws IOException {
        // A null socket means close already ran, so repeated calls from both tasks and the owner
        // do nothing.
        if (socket != null) {

            if (executor != null) {
                // Interrupts ReadTask and WriteTask; WriteTask leaves its loop, while ReadTask may
                // stay blocked in read until the streams are closed below.
                executor.shutdownNow();
            }
            executor = null;

            // Fields are cleared before closing so the task loops, which test them for null, stop
            // on their next pass.
            InputStream inputStreamToClose = inputStream;
            inputStream = null;
            OutputStream  outputStreamToClose = outputStream;
            outputStream = null;

            if (inputStreamToClose != null) {
                try {
                    inputStreamToClose.close();
                }
                catch (IOException ex) {
                    // do nothing
                }
            }

            if (outputStreamToClose != null) {
                try {
                    outputStreamToClose.close();
                }
                catch (IOException ex) {
                    // do nothing
                }
            }

            // close socket in a separate thread
            final Socket socketToClose = socket;
            // The socket close runs on its own thread so close() returns without waiting; a fresh
            // single-thread executor is created on every close and is never shut down.
            Executors.newSingleThreadExecutor().submit(new Runnable() {
                public void run() {
                    try {
                        socketToClose.close();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
            socket = null;
            // Reset here so start() could run again, although socket is now null.
            started = false;

            log.debug("WiFiSecureTransport:close");
        }
    }

    /**
     * Starts write and read threads.
     * @return {@code true} if operation succeeded;
     */
    public boolean start() {
        boolean res = false;

        // A second call logs a warning and returns false without touching the running threads.
        if (started) {
            log.warn("WiFiSecureTransport is already started.");
        }
        else {
            try {
                // Set before ReadTask starts, because ReadTask sizes its buffer from
                // getReceiveBufferSize(), and the platform may grant a different size than 65536.
                socket.setReceiveBufferSize(65536);

                log.debug("Local Connection info: {}:{}",
                        socket.getLocalSocketAddress(), socket.getLocalPort());
                log.debug("Remote Connection info: {}:{}",
                        socket.getRemoteSocketAddress(), socket.getPort());

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // Exactly two threads, one for ReadTask and one for WriteTask, so neither waits
                // for a free thread.
                executor = Executors.newFixedThreadPool(2);
                executor.submit(new ReadTask());
                executor.submit(new WriteTask());

                started = true;
                res = true;
            } catch (IOException ex) {
                log.warn("Couldn't start I/O threads ", ex);
            }
        }
        return res;
    }

    /**
     * socket read task
     */
    private class ReadTask implements Runnable {

        public void run() {
            try {
                // Socket is read once here; if close() has already nulled it, this throws a
                // NullPointerException that is not an IOException.
                byte[] bb = new byte[socket.getReceiveBufferSize()];
                ByteBuffer readBuf = ByteBuffer.allocateDirect(bb.length);

                while (inputStream != null
                        && !Thread.currentThread().isInterrupted()) {
                    // Blocks until data arrives, the stream ends or the stream is closed; an
                    // interrupt alone does not wake it.
                    int size = inputStream.read(bb);

                    if (size > 0)  {
                        readBuf.put(bb, 0, size);
                        ((Buffer) readBuf).flip();
                        if (listener != null) {
                            // The listener sees readBuf only during this call, since clear()
                            // reuses it for the next read.
                            listener.onDataReceived(WiFiSecureTransport.this, readBuf);
                        }
                        ((Buffer) readBuf).clear();
                    } else if (size < 0) {
                        // socket has been disconnected
                        if (listener != null) {
                            // NO_ERROR reports an orderly end of stream; CONNECTION_LOST below
                            // reports a read failure.
                            listener.onDisconnect(WiFiSecureTransport.this, NO_ERROR);
                        }
                        break;
                    }
                }
            }
            catch (IOException ex) {
                log.warn("Failed while reading from SSL socket", ex);
                if (listener != null) {
                    listener.onDisconnect(WiFiSecureTransport.this, CONNECTION_LOST);
                }
            }
            finally {
                try {
                    // Either task ending closes the whole transport, which also stops the other
                    // task.
                    close();
                } catch (IOException ex) {
                    log.debug("couldn't close SSL client socket", ex);
                }
            }
        }
    }

    /**
     * socket write task
     */
    private class WriteTask implements Runnable {

        public void run() {
            try {
                // Fetch data to write and send
                while (!Thread.currentThread().isInterrupted()) {
                    if (outputStream == null) {
                        break;
                    }
                    byte[] writeData = null;
                    try {
                        // take() blocks until data is queued or shutdownNow() interrupts the
                        // thread.
                        writeData = writeQueue.take();
                        // Blocks until the array has been handed to the stream; a null stream
                        // after close() throws and ends the loop through finally.
                        outputStream.write(writeData);
                    }
                    catch (InterruptedException ex) {
                        // reset interrupt flag
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (IOException ex) {
                log.warn("failed while writing to SSL socket", ex);
            }
            finally {
                try {
                    close();
                } catch (IOException ex) {
                    log.debug("couldn't clss SSL client socket", ex);
                }
            }
        }
    }
}
