/*
 * Runs a TLS server socket on a Wi-Fi address and hands each accepted connection to a listener as
 * a WiFiSecureTransport. A certificate must be loaded first through loadCertificateResource,
 * loadCertificate or loadKeyStoreFile, which validate it and build sslContext. startService runs
 * ServerAcceptLoop on a single-thread executor and waits on readyCondition until the loop has
 * bound the socket or given up. stopService closes the socket to break the blocking accept and
 * interrupts the executor. Accepted clients are announced on a separate cached pool.
 */
package uie.multiaccess.channel.transport;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;

import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.util.AppLog;

/**
 * SSL/TLS Server Transport Implementation over TCP/IP over WiFi interface.
 */
public class SslServerTransport implements SecureServerTransport {
    private final static Logger logger = AppLog.getLoggerFor("UMA/Transport/WiFi");

    private InetSocketAddress bindAddress;
    private SocketAddress localAddress;
    /**
     * This field is volatile because stopService clears it from another thread while the accept
     * loop tests it to decide whether to keep accepting.
     */
    private volatile SSLServerSocket serverSocket;
    private ExecutorService executor;
    /**
     * Closed before the loop starts and opened by the loop after binding and again on each exit
     * path, so startService returns whether binding succeeds or fails.
     */
    private ConditionVariable readyCondition = new ConditionVariable();
    private SSLContext sslContext;
    private ServerTransport.ServerTransportListener serverListener;

    /**
     * Only an InetSocketAddress is accepted, because it is passed straight to bind; anything else
     * throws InvalidParameterException.
     */
    public SslServerTransport(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) {
            throw new InvalidParameterException("address must be an instance of InetSocketAddress");
        }
        bindAddress = (InetSocketAddress) address;
    }

    @Override
    public void setServerTransportEventListener(ServerTransport.ServerTransportListener listener) {
        serverListener = listener;
    }

    @Override
    public boolean startService() {
        // Only the first call starts the loop. It returns true once readyCondition opens, even if
        // the loop could not bind, in which case localAddress is still null. Later calls return
        // false because executor stays set.
        boolean rv = false;
        if (executor == null) {
            logger.debug("Starting Wi-Fi SSL Server Transport");
            executor = Executors.newSingleThreadExecutor();
            readyCondition.close();
            executor.submit(new ServerAcceptLoop());
            readyCondition.block();
            rv = true;
        } else {
            logger.debug("Wi-Fi SSL Server Transport already started.");
        }

        return rv;
    }

    @Override
    public boolean stopService() {
        // The field is cleared before closing so the loop's while test fails. Closing makes the
        // pending accept throw a SocketException, which the loop logs at debug level, and its
        // finally block then finds the field null and skips a second close.
        if (serverSocket != null) {
            SSLServerSocket socket = serverSocket;
            serverSocket = null;
            try {
				socket.close();
			} catch (IOException e) {
				logger.warn("could not stop SSLServerSocket ", e);
			}
        }

        boolean rv = false;
        if (executor != null && !executor.isShutdown()) {
            logger.debug("Stopping Wi-Fi SSL Server Transport");
            // shutdownNow interrupts the accept thread as a second stop signal.
            executor.shutdownNow();
            rv = true;
        } else {
            logger.debug("Wi-Fi SSL Server Transport is not running now");
        }
        return rv;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        // Set by the loop after bind, so it holds the actual port even when the bind address asked
        // for port 0.
        return localAddress;
    }
    
    public void loadCertificateResource(Context context, int resourceId) throws GeneralSecurityException {
    	InputStream certInputStream = context.getResources().openRawResource(resourceId);
    	loadCertificate(certInputStream);
    }
    
    public void loadCertificate(InputStream certPkcs12InputStream) throws GeneralSecurityException {
    	KeyStore ks;
		try {
			// The PKCS#12 password comes from SslCertificates.decodePassword. An IOException from
			// loading, such as a wrong password or bad data, is rethrown as a
			// GeneralSecurityException.
			ks = SslCertificates.loadKeyStore(certPkcs12InputStream);
			initSslContext(ks);
		} catch (IOException e) {
			throw new GeneralSecurityException("Can't open cert", e);
		}
    	
    }
    
    /**
     * Certificates are checked before the context is built, so an expired or non-X.509 chain
     * leaves sslContext unchanged.
     */
    private void initSslContext(KeyStore ks) throws GeneralSecurityException {
		SslCertificates.validateCertificates(ks);
		sslContext = SslCertificates.createDefaultSslContext(ks);
    }

    public void loadKeyStoreFile(@NonNull KeyStoreManager keyStoreManager) throws GeneralSecurityException {
    	// The manager must already hold a loaded store, and its private keys are unlocked with the
    	// decoded default password.
    	KeyStore ks = keyStoreManager.getKeyStore();
    	if (ks == null) {
    		throw new GeneralSecurityException("key store file is not loaded");
    	}
		initSslContext(ks);
    }

    private class ClientAcceptNotifier implements Runnable {

        private WiFiSecureTransport client;

        public ClientAcceptNotifier(WiFiSecureTransport client) {
            this.client = client;
        }

        @Override
        public void run() {
            // Runs on the client pool, so a listener that blocks in onAccept delays only its own
            // notification, not further accepts.
            if (serverListener != null) {
                serverListener.onAccept(SslServerTransport.this, client);
            }
        }
    }

    private class ServerAcceptLoop implements Runnable {

        @Override
        public void run() {

            // Without a loaded certificate the loop still opens readyCondition so that
            // startService returns, then exits without creating a socket.
            if (sslContext == null) {
                logger.warn("Not properly initialized, no SSLContext");
                readyCondition.open();
            } else {
                ExecutorService clientProcessor = null;
                SSLServerSocketFactory ssf;
                ssf = sslContext.getServerSocketFactory();
                serverSocket = null;

                try {
                    // The socket is created unbound, so setReuseAddress takes effect before bind.
                    serverSocket = (SSLServerSocket) ssf.createServerSocket();
                    serverSocket.setReuseAddress(true);

                    logger.debug("Supported protocols:");
                    for (String protocol : serverSocket.getSupportedProtocols()) {
                        logger.debug("    {}", protocol);
                    }

                    logger.debug("Enabled protocols:");
                    for (String protocol : serverSocket.getEnabledProtocols()) {
                        logger.debug("    {}", protocol);
                    }
                    String[] ciphers;
                    List<String> cipherSuites;
                    ciphers = serverSocket.getEnabledCipherSuites();
                    cipherSuites = new ArrayList<String>(Arrays.asList(ciphers));
                    // get rid of the weak DES based ciphers
                    for (Iterator it = cipherSuites.iterator(); it.hasNext(); ) {
                        String cipherSuite = ((String) it.next());
                        if (cipherSuite.contains("_DES_")
                                || cipherSuite.contains("_3DES_")
                                || cipherSuite.contains("_DES40_")) {
                            it.remove();
                        }
                    }

                    // The filtered list replaces the enabled suites; the filter matches by
                    // substring of the suite name.
                    ciphers = cipherSuites.toArray(new String[cipherSuites.size()]);
                    serverSocket.setEnabledCipherSuites(ciphers);
                    // Clients are neither required nor asked to present certificates, and this
                    // socket takes the server side of each handshake.
                    serverSocket.setNeedClientAuth(false);
                    serverSocket.setWantClientAuth(false);
                    serverSocket.setUseClientMode(false);
                    serverSocket.bind(bindAddress);
                    // localAddress is stored before readyCondition opens, so it is already set
                    // when startService returns.
                    localAddress = serverSocket.getLocalSocketAddress();
                    readyCondition.open();
                    clientProcessor = Executors.newCachedThreadPool();

                    while (serverSocket != null && !Thread.currentThread().isInterrupted()) {
                        // accept blocks until a client connects; stopService closing the socket is
                        // what ends this wait.
                        Socket client = serverSocket.accept();
                        WiFiSecureTransport clientTransport = new WiFiSecureTransport(client);
                        clientProcessor.submit(new ClientAcceptNotifier(clientTransport));
                    }
                } catch (BindException e) {
                    logger.debug("Issues with SSL server socket ", e);
                    Handler transportHandler = UMAProjectorService.getTransportHandler();
                    if(transportHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = -1;
                        msg.obj  = e;
                        transportHandler.sendMessage(msg);
                    }
                } catch (SocketException e) {
                    logger.debug("Issues with SSL server socket ", e);
                } catch (Exception e) {
                    logger.warn("Issues with SSL server socket ", e);
                } finally {
                    // Opening here again covers failures before bind. Pending client notifications
                    // are interrupted, and the socket is closed only if stopService has not
                    // already taken it.
                    readyCondition.open();
                    if (clientProcessor != null) {
                        clientProcessor.shutdownNow();
                    }

                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            logger.warn("Failed to close SSL server socket ", e);
                        }
                    }
                }
            }
        }
    }
}
