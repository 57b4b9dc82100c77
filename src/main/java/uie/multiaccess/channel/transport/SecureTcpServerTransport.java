/*
 * Listens for TLS connections on a TCP NetconnSocket and hands each accepted connection to the
 * listener as a SecureTransport. A listener and a PKCS#12 certificate with its password must be
 * set before startService; the certificate comes from setCertificate, loadCertificate or
 * useKeyStore. startService binds the socket and starts a background acceptor thread. stopService
 * closes the socket, interrupts that thread and blocks on a ConditionVariable until the thread has
 * done its cleanup.
 */
package uie.multiaccess.channel.transport;

import android.content.Context;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * Creates a server socket for listening multiple tcp connections on the local
 * host and the corresponding port.
 */
public class SecureTcpServerTransport implements SecureServerTransport {

    private static Logger logger = AppLog.getLoggerFor("UMA/Transport/TCPIP");

    private NetconnSocket socket;
    private Thread acceptorThread;
    /**
     * Created fresh on each start and opened by the acceptor thread when it exits. stopService
     * blocks on it.
     */
    private ConditionVariable acceptorStopped;
    /**
     * Starts as the requested address. It is replaced by the bound address when port 0 was
     * requested, so that getLocalSocketAddress reports the real port.
     */
    private SocketAddress localAddress;
    private ServerTransportListener listener;
    /**
     * PKCS#12 bytes passed to the socket at start, together with password.
     */
    private ByteBuffer certificate;
    private String password;

    /**
     * Only InetSocketAddress is accepted, because startService casts to it to get host and port.
     * Other types fail here instead of at start.
     */
    public SecureTcpServerTransport(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            throw new InvalidParameterException("address must be InetSocketAddress");
        }
        this.localAddress = address;
    }

    /**
     * Validates the bytes with the password before storing them, so an invalid pair throws and
     * keeps the previous values. The password must not be null, since toCharArray is called on it.
     */
    public void setCertificate(ByteBuffer certificate, String password) throws CertificateException {
        // Verify that certificate is valid
        SslCertificates.validatePkcs12(certificate, password.toCharArray());
        this.certificate = certificate;
        this.password = password;
    }

    @Override
    public void setServerTransportEventListener(ServerTransportListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the listener or certificate is missing, when already running, when the
     * socket rejects the certificate, or on a BindException. The running check, socket creation
     * and thread start happen under the instance lock, so concurrent calls create at most one
     * acceptor.
     */
    @Override
    public boolean startService() {

        logger.debug("Starting TCPIP server transport");

        if (this.listener == null) {
            logger.warn("must set ServerTransportEventListener before calling startService");
            return false;
        }

        if (this.certificate == null || this.password == null) {
            logger.warn("must set SSL certificate");
            return false;
        }

        synchronized (this) {

            try {
                if (this.acceptorThread != null) {
                    logger.warn("TCP server transport is already running");
                    return false;
                }

                InetSocketAddress inetAddress = (InetSocketAddress) this.localAddress;

                this.socket = new NetconnSocket(NetconnSocket.SocketType.TCP, NetconnSocket.Role.SERVER);

                // A non-zero rc means the certificate was rejected. The socket field is cleared so
                // that stopService treats the transport as not running.
                int rc = this.socket.setCertificate(this.certificate, this.password);
                if (rc != 0) {
                    logger.warn("Failed to set SSL certificate, aborting.");
                    this.socket = null;
                    return false;
                }

                // allow port reuse
                this.socket.setReuseAddress(true);
                // bind to the address and port specified in local address
                this.socket.bind(inetAddress.getAddress(), inetAddress.getPort());

                // If user is using 0, save actual port
                if (inetAddress.getPort() == 0) {
                    // For example, a requested port 0 is replaced here by whatever port the socket
                    // was actually bound to.
                    this.localAddress = this.socket.getLocalSocketAddress();
                }

                this.acceptorThread = new SecureAcceptorThread();
                // The condition variable exists before the thread starts, so the thread's finally
                // block always has one to open.
                this.acceptorStopped = new ConditionVariable();
                this.acceptorThread.start();
            } catch (BindException e) {
                logger.error("", e);
                return false;
            }
            return true;
        }
    }

    /**
     * Closing the socket and interrupting the thread both serve to end the accept loop. block()
     * then waits for the thread's finally block, so the fields are cleared only after the thread
     * has finished using them.
     */
    @Override
    public boolean stopService() {

        logger.debug("Stopping TCPIP server transport");

        if (this.socket == null || this.acceptorThread == null) {
            logger.warn("TCP server transport is not running");
            return false;
        } else {
            try {
                this.socket.close();
            } catch (IOException e) {
                // ignore
            }

            this.acceptorThread.interrupt();
            this.acceptorStopped.block();

            this.socket = null;
            this.acceptorThread = null;
            return true;
        }
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.localAddress;
    }

    /**
     * Each accept call passes 1000 and 10000. A null result is skipped and the loop re-checks the
     * interrupt flag. Any IOException ends the loop and is passed to onFailure.
     */
    private class SecureAcceptorThread extends Thread {
        public SecureAcceptorThread() {
            setName("SecureServerAcceptor");
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    final NetconnSocket sock = socket.accept(1000, 10000);
                    if (sock != null) {
                        // Each accepted socket is wrapped and passed to onAccept on this thread,
                        // so a slow listener delays the next accept.
                        SecureTransport transport = new SecureTransport(sock);
                        listener.onAccept(SecureTcpServerTransport.this, transport);
                    }
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);

                if (SecureTcpServerTransport.this.listener != null) {
                    listener.onFailure(e);
                }
            } finally {
                // Runs on every exit: closes the socket, then opens acceptorStopped so that a
                // stopService blocked in block() can return.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                acceptorStopped.open();
                logger.debug("== AcceptorTask stopped ==");
            }
        }
    }

    /**
     * Reads the raw resource and pairs it with the decoded built-in password. Validation and
     * storage then go through setCertificate.
     */
    public void loadCertificate(Context context, int certificateId) throws GeneralSecurityException {
        ByteBuffer cert = SslCertificates.readRawResource(context, certificateId);
        String password = new String(SslCertificates.decodePassword());
        setCertificate(cert, password);
    }

    /**
     * Blocks until the manager has finished loading. It throws when the key store or its buffer is
     * null, as after a failed or interrupted load. Unlike setCertificate, it checks the
     * already-parsed store with validateCertificates, then stores the manager's read-only buffer
     * view and password.
     */
    public void useKeyStore(@NonNull KeyStoreManager ksm) throws GeneralSecurityException {
        KeyStore keyStore = ksm.getKeyStore();
        if (keyStore == null) {
            throw new GeneralSecurityException("key store file is not loaded");
        }

        // Verify that certificate is valid
        SslCertificates.validateCertificates(keyStore);
        ByteBuffer keyStoreBuf = ksm.getKeyStoreBuffer();
        if (keyStoreBuf == null) {
            throw new GeneralSecurityException("key store file is not loaded");
        }

        this.certificate = keyStoreBuf;
        this.password = ksm.getPassword();
    }
}
