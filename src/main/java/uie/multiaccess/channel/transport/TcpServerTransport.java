/*
 * Plain TCP counterpart of the secure server. It binds a NetconnSocket, runs an acceptor thread,
 * and hands each accepted connection to the listener as a TcpTransport. startService uses
 * acceptorReady to wait until the acceptor has completed its first accept call. stopService closes
 * the socket, interrupts the thread and waits on acceptorStopped. No certificate is needed, and it
 * starts even without a listener; sockets accepted while none is set are neither wrapped nor
 * passed on.
 */
package uie.multiaccess.channel.transport;

import android.os.ConditionVariable;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.InvalidParameterException;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * Creates a server socket for listening multiple tcp connections on the local
 * host and the corresponding port.
 */
public class TcpServerTransport implements ServerTransport {

    private static Logger logger = AppLog.getLoggerFor("UMA/Transport/TCPIP");

    private NetconnSocket socket;

    /**
     * Closed before each start and opened by the acceptor after its first accept returns. It is
     * opened again in finally if the thread ends early, so startService cannot wait forever on a
     * thread that has died.
     */
    private ConditionVariable acceptorReady = new ConditionVariable();

    private Thread acceptorThread;

    private ConditionVariable acceptorStopped;

    private SocketAddress localAddress;

    private ServerTransportListener listener;

    public TcpServerTransport(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            throw new InvalidParameterException("address must be InetSocketAddress");
        }
        this.localAddress = address;
    }

    @Override
    public void setServerTransportEventListener(ServerTransportListener listener) {
        this.listener = listener;
    }

    /**
     * Runs under the instance lock. Returns false if already running or on a BindException.
     */
    @Override
    public boolean startService() {
        synchronized (this) {
            try {
                logger.debug("Starting TCPIP server transport");
                if (this.acceptorThread != null) {
                    logger.warn("TCP server transport is already running");
                    return false;
                }

                InetSocketAddress inetAddress = (InetSocketAddress) this.localAddress;

                this.socket = new NetconnSocket(NetconnSocket.SocketType.TCP);
                // allow port reuse
                this.socket.setReuseAddress(true);
                // bind to the address and port specified in local address
                this.socket.bind(inetAddress.getAddress(), inetAddress.getPort());

                // If user is using 0, save actual port
                if (inetAddress.getPort() == 0) {
                    this.localAddress = this.socket.getLocalSocketAddress();
                }

                // Prepare to wait for the acceptor thread to signal that
                // it has made its first accept call
                this.acceptorReady.close();
                this.acceptorThread = new AcceptorThread();
                this.acceptorStopped = new ConditionVariable();
                this.acceptorThread.start();
                // Returns once the thread has completed its first accept call. That call uses 1 as
                // its first argument instead of 100.
                this.acceptorReady.block();

            } catch (BindException e) {
                logger.warn("", e);
                return false;
            }

            return true;
        }
    }

    /**
     * Returns false only when no socket exists. When the thread has already ended on its own,
     * close and block are skipped, because its finally block has already closed the socket. The
     * fields are cleared either way.
     */
    @Override
    public boolean stopService() {

        logger.debug("Stopping TCPIP server transport");

        if (this.socket == null) {
            logger.warn("TCP server transport is not running");
            return false;
        }

        if (this.acceptorThread != null && this.acceptorThread.isAlive()) {
            try {
                this.socket.close();
            } catch (IOException e) {
                // ignore
            }

            this.acceptorThread.interrupt();
            // wait for acceptor thread to stop so we're sure it's not waiting for connections
            // or trying to create a connection.
            this.acceptorStopped.block();
        }

        this.socket = null;
        this.acceptorThread = null;
        return true;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.localAddress;
    }

    private class AcceptorThread extends Thread {
        /**
         * True until the first accept returns. It selects the first accept argument and triggers
         * the single early acceptorReady.open.
         */
        private boolean notified = true;

        public AcceptorThread() {
            setName("ServerAcceptor");
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // For example, the first iteration calls accept(1, 0) and later ones call
                    // accept(100, 0).
                    final NetconnSocket sock = socket.accept(notified ? 1 : 100, 0);
                    if (notified) {
                        acceptorReady.open();
                        notified = false;
                    }
                    if (sock != null) {
                        logger.info("Accept new connection {}", sock);
                        if (listener != null) {
                            TcpTransport transport = new TcpTransport(sock);
                            listener.onAccept(TcpServerTransport.this, transport);
                        }
                    }
                }

                logger.debug("AcceptorTask end");
            } catch (IOException e) {
                logger.info("", e);
            } finally {
                // Releases startService if the first accept threw before signalling readiness.
                acceptorReady.open();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }

                // Lets a stopService blocked on acceptorStopped continue.
                acceptorStopped.open();
            }
        }
    }
}
