/*
 * Runs a non-blocking TCP server on one background thread. startService submits the accept loop
 * and blocks until that loop has bound its socket or failed. stopService interrupts the loop and
 * blocks until its cleanup has finished. Each accepted connection is wrapped in a
 * SocketChannelTransport and served by its own selector loop on a cached pool. That loop hands the
 * transport to the listener through onAccept and registers for reads only after the transport's
 * start() fires the start handler. The caller's thread and the accept thread share the two
 * ConditionVariables and the executor field, which the accept loop resets to null when it ends.
 */
package uie.multiaccess.channel.transport;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.util.AppLog;

/**
 * This class makes server connection, accepts new client connections,
 * creates socket handler for each client connection.
 *
 */
public class WiFiServerTransport implements ServerTransport {

	private static Logger log = AppLog.getLoggerFor("UMA/Transport/WiFi");

    private ServerTransportListener listener;

    private InetSocketAddress address;

    private SocketAddress localAddress;

	private ConditionVariable startedCondition =
        new ConditionVariable();

    private ConditionVariable stoppedCondition =
            new ConditionVariable();
    
    private ExecutorService executor;

    private CountDownLatch latch;

    public WiFiServerTransport(SocketAddress address) {

        // The instanceof test also rejects null, and it guarantees that the cast below cannot
        // fail.
        if (address == null || !(address instanceof InetSocketAddress)) {
            throw new InvalidParameterException("address must be an instance of InetSocketAddress");
        }
        this.address = (InetSocketAddress) address;
    }

    public void setServerTransportEventListener(ServerTransportListener listener) {
        this.listener = listener;
    }

    public boolean startService() {
    	boolean ret = false;
    	if (executor == null) {
            log.debug("Starting Wi-Fi Server Transport");
            // Closing both conditions resets them, so the block() calls below wait for this run's
            // accept task instead of passing through on a previous run's open state.
            startedCondition.close();
            stoppedCondition.close();
            executor = Executors.newSingleThreadExecutor();
            executor.submit(new AcceptTask());
            // AcceptTask opens startedCondition after binding and again in its finally block, so a
            // true result means the accept thread got that far, not that binding succeeded.
            startedCondition.block();
            ret = true;
    	} else {
            log.warn("Wi-Fi Server Transport already started.");
        }
        return ret;
    }

    public boolean stopService() {
        boolean ret = false;
    	// AcceptTask's finally sets executor to null, so once a stop has completed, or the bind
    	// failed, this branch reports that the server is not running.
    	if (executor != null && !executor.isShutdown()) {
            log.debug("Stopping Wi-Fi Server Transport");
            // shutdownNow interrupts the accept thread, which makes its blocking select() return
            // and ends its loop; the block() then waits for that thread's finally to open
            // stoppedCondition.
            executor.shutdownNow();
            stoppedCondition.block();
            ret = true;
    	} else {
            log.warn("Wi-Fi Server Transport is not running now");
        }
        return ret;
    }

    /**
     * Returns the local address and port to which this transport is bound
     *
     * @return SocketAddress to which this transport is bound.
     */
    public SocketAddress getLocalSocketAddress() {
        // Null until AcceptTask binds. If the configured port was 0, this holds the port the
        // system actually chose.
        return localAddress;
    }

    /**
     * Create selector for this new connection and starts looking for incoming
     * data and dispatches to the relevant handlers.
     */
    private class SelectorTask implements Runnable {

        /**
         * lock and ready form a one-shot gate between the start handler and run().
         */
        final Object lock = new Object();

        boolean ready = false;

        /**
         * Installed on the transport below, this runs when some holder of the transport calls its
         * start() method, and it releases the wait in run().
         */
        SocketChannelTransport.StartHandler startHandler = new SocketChannelTransport.StartHandler() {
            public boolean onStart() {
                log.debug("Starting WiFiTransport");
                synchronized (lock) {
                    ready = true;
                    lock.notifyAll();
                }
                return true;
            }
        };

        SocketChannelTransport channelTransport;

        public SelectorTask(SocketChannelTransport channelTransport) {
            this.channelTransport = channelTransport;
        }

        public void run() {
            Selector selector = null;
            try
            {
                log.debug("Selector open ({})", channelTransport.getRemoteSocketAddress());
                selector = Selector.open();

                channelTransport.setSelector(selector);
                channelTransport.setStartHandler(startHandler);

                // The listener gets the transport before read interest is registered, so it can
                // set a TransportListener and call start() before any data is dispatched.
                if (listener != null) {
                    listener.onAccept(WiFiServerTransport.this, channelTransport);
                }

                // wait until start handler notifies us
                synchronized (lock) {
                    try {
                        // The loop guards against spurious wakeups. After an interrupt the flag is
                        // restored, the channel is still registered, and the select loop below
                        // exits at once.
                        while (!ready) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // reset interrupt flag
                        Thread.currentThread().interrupt();
                    }
                }

                // register for read events; write interest is added while writes are pending
                SelectionKey clientKey =
                        channelTransport.getChannel().register(
                                selector, SelectionKey.OP_READ);

                // start selecting for incoming data, no need to check for selection key for accept

                while (!Thread.currentThread().isInterrupted()) {

                    // Write interest is added only while buffers are queued.
                    // SocketChannelTransport.write calls selector.wakeup(), so a blocked select()
                    // returns and this check sees the new data.
                    if (channelTransport.hasPendingWrites()) {
                        // pending writes: also wait for the channel to become writable
                        clientKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }

                    selector.select();
                    Set<SelectionKey> readyKeys = selector.selectedKeys();
                    Iterator<SelectionKey> i = readyKeys.iterator();

                    while (i.hasNext()) {
                        SelectionKey key = i.next();
                        // Removing the key from the selected set means a later select() reports it
                        // again only when it becomes ready again.
                        i.remove();

                        // A key that is both readable and writable is only read on this pass, and
                        // write interest stays set for a later pass.
                        if (key.isReadable()) {
                            channelTransport.handleRead(key);
                        }
                        else if (key.isWritable()) {
                            // handleWrite sends at most one queued buffer, possibly only part of
                            // it, so three queued buffers need at least three passes. Clearing
                            // OP_WRITE is undone at the top of the loop while buffers remain.
                            channelTransport.handleWrite(key);
                            // clear OP_WRITE interest
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    }
                }
            }
            catch (ClosedSelectorException ex) {
                // SocketChannelTransport.close() closes this selector, so select() throws here
                // when the transport is closed.
                log.debug("Selector closed");
                // already closed, nothing left to release
                selector = null;
            }
            catch (Exception e) {
                AppLog.warnException(e);
            }
            finally {
                if (selector != null) {
                    log.debug("Selector closed ({})", channelTransport.getRemoteSocketAddress());
                    try {
                        selector.close();
                    }
                    catch (IOException ex) {
                        // do nothing
                    }
                }
            }

            log.debug("WiFiServerTransport: WorkerTask ended.");
        }
    }

    /**
     * Task responsible for accepting client connections, creates dedicated
     * service task for each client connection.
     */
    private class AcceptTask implements Runnable {

        public void run() {
            Selector selector = null;
            ServerSocketChannel serverSocketChannel = null;
            ExecutorService threadPool = null;

            try {
                // Start a listener
                log.debug("Start server {}", address);

                selector = Selector.open();

                // setReuseAddress is applied before bind, because it has to be set before binding
                // to take effect.
                serverSocketChannel = ServerSocketChannel.open();
                // reuse address in case we got shutdown and restart quickly
                serverSocketChannel.socket().setReuseAddress(true);
                serverSocketChannel.socket().bind(address);
                serverSocketChannel.configureBlocking(false);
                serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

                threadPool = Executors.newCachedThreadPool();

                // localAddress is set before startedCondition opens, so a caller of
                // getLocalSocketAddress() sees it as soon as startService returns.
                localAddress = serverSocketChannel.socket().getLocalSocketAddress();
                startedCondition.open();

                // if we got a latch - let caller release it
                if (latch != null) {
                    latch.countDown();
                    latch = null;
                }



        		while (!Thread.currentThread().isInterrupted()) {
                    // This returns when a connection is pending or when stopService interrupts the
                    // thread.
                    selector.select(); // selector hangs around here until client connects

                    Set<SelectionKey> readyKeys = selector.selectedKeys();
                    Iterator<SelectionKey> i = readyKeys.iterator();

                    while (i.hasNext()) {
                        SelectionKey key = i.next();
                        i.remove();

                        if (key.isAcceptable()) {

                            // On a non-blocking channel, accept() returns null if no connection is
                            // pending. The SocketChannelTransport constructor then throws, and the
                            // generic catch below ends the server.
                            SocketChannel channel = serverSocketChannel.accept();

                            SocketChannelTransport trans = new SocketChannelTransport(channel);
                            // Each connection gets its own pooled thread and selector, and
                            // threadPool.shutdownNow() in the finally block interrupts them all.
                            threadPool.submit(new SelectorTask(trans));
                        }
                    }
        		}
            }
        	catch (BindException ex) {
            	log.error(ex.getMessage(), ex);

            	// The bind failure is passed to the service's transport handler as a message with
            	// what = -2 and the exception as obj, if a handler is available.
            	Handler h = UMAProjectorService.getTransportHandler();
            	if (h != null) {
                    Message msg = new Message();
                    msg.what = -2;
                    msg.obj = ex;
                    h.sendMessage(msg);
            	}
            }
            catch (IOException ex) {
            	log.error(ex.getMessage(), ex);
            }
            catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
            finally {
                // This opens startedCondition again, so startService cannot stay blocked when
                // setup fails before the first open.
                startedCondition.open();
                if (threadPool != null) {
                    threadPool.shutdownNow();
                }
                if (serverSocketChannel != null) {
                    try {
                        serverSocketChannel.close();
                    } catch (IOException ex) {
                        AppLog.warnException(ex);
                    }
                }
           
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException ex) {
                        log.warn(ex.getMessage(),ex);
                    }
                }

                // Resetting executor lets startService launch a new server. stoppedCondition opens
                // last, so stopService returns only after every resource here is closed.
                executor = null;
                log.debug("Stop server {}", address);
 		        stoppedCondition.open();
            }
        }
    }
}
