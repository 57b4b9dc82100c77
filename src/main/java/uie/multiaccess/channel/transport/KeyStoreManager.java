/*
 * Holds one process-wide PKCS#12 key store, loaded from an Android raw resource or from a
 * caller-supplied buffer, along with the raw bytes and the password used to open it. The first
 * init call creates the single instance and starts loading, either on the calling thread or on a
 * new background thread. Later init calls return that same instance and ignore their arguments.
 * The getters wait on loadLock until loading has ended, so callers may ask for the key store
 * straight after an async init.
 */
package uie.multiaccess.channel.transport;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * =====================================================
 * <p/>
 * This is singleton that holds TLS certificate
 * <p/>
 * =======================================================
 */
public class KeyStoreManager {
    private static final Logger logger = AppLog.getLoggerFor("UMA/Transport");
    /**
     * Set under the class lock by either init method. getInstance reads it without locking and
     * throws until one of those methods has succeeded.
     */
    private static KeyStoreManager instance;

    private final Object loadLock = new Object();
    /**
     * Becomes true once loading ends. In async mode that includes a failed load, which leaves
     * keyStore null. The getters use it to decide whether they must wait.
     */
    private boolean loaded = false;

    /**
     * The buffer the key store was parsed from. It is handed out only as read-only views.
     */
    private ByteBuffer keyStoreBuffer;
    private KeyStore keyStore;
    private String password; // Note: not cleared

    private KeyStoreManager(Context context, int keyStoreId, String password, boolean async) throws IOException, GeneralSecurityException {
        ByteBuffer buf = SslCertificates.readRawResource(context, keyStoreId);
        load(buf, password, async);
    }

    private KeyStoreManager(ByteBuffer certBuf, String password, boolean async) throws IOException, GeneralSecurityException {
        load(certBuf, password, async);
    }

    /**
     * Reads the raw resource with the given id and loads it. In synchronous mode a load error
     * propagates and leaves instance null, so a later call can try again.
     */
    @NonNull
    public static KeyStoreManager initFromResource(@NonNull Context context, int keyStoreId, @Nullable String password, boolean async) throws IOException, GeneralSecurityException {
        synchronized (KeyStoreManager.class) {
            if (instance == null) {
                instance = new KeyStoreManager(context, keyStoreId, password, async);
            }
            return instance;
        }
    }

    /**
     * The buffer must have an accessible backing array, because loadKeyStore parses buffer.array()
     * as a whole, ignoring position and limit.
     */
    @NonNull
    public static KeyStoreManager initFromBuffer(@NonNull ByteBuffer buf, @Nullable String password, boolean async) throws IOException, GeneralSecurityException {
        synchronized (KeyStoreManager.class) {
            if (instance == null) {
                instance = new KeyStoreManager(buf, password, async);
            }
            return instance;
        }
    }

    @NonNull
    public static KeyStoreManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please call initOnce() first");
        }
        return instance;
    }

    /**
     * Returns at once when loaded. Otherwise it waits until the loading thread sets loaded and
     * calls notifyAll; the while loop re-checks the flag after every wakeup. It returns null if
     * the wait is interrupted or if an async load failed.
     */
    @Nullable
    public KeyStore getKeyStore() {
        if (loaded) {
            return keyStore;
        } else {
            synchronized (loadLock) {
                try {
                    while (!loaded) {
                        loadLock.wait();
                    }
                } catch (InterruptedException e) {
                    logger.debug("Interrupted while waiting for keystore load: {}", e);
                    return null;
                }
                return keyStore;
            }
        }
    }

    /**
     * Waits exactly as getKeyStore does. Each call returns a new read-only view that shares
     * content with the stored buffer, so a caller moving its position does not disturb other
     * callers.
     */
    @Nullable
    public ByteBuffer getKeyStoreBuffer() {
        if (loaded) {
            return keyStoreBuffer != null ? keyStoreBuffer.asReadOnlyBuffer() : null;
        } else {
            synchronized (loadLock) {
                try {
                    while (!loaded) {
                        loadLock.wait();
                    }
                } catch (InterruptedException e) {
                    logger.debug("Interrupted while waiting for keystore load: {}", e);
                    return null;
                }
                return keyStoreBuffer != null ? keyStoreBuffer.asReadOnlyBuffer() : null;
            }
        }
    }

    /**
     * Returns the password actually used, which is the decoded built-in one when init received
     * null.
     */
    @Nullable
    public String getPassword() {
        if (loaded) {
            return password;
        } else {
            synchronized (loadLock) {
                try {
                    while (!loaded) {
                        loadLock.wait();
                    }
                } catch (InterruptedException e) {
                    logger.debug("Interrupted while waiting for keystore load: {}", e);
                    return null;
                }

                return password;
            }
        }
    }

    /**
     * In async mode the constructor returns before parsing, and errors are only logged. In sync
     * mode an exception propagates before loaded is set.
     */
    private void load(final ByteBuffer buffer, final String password, final boolean async) throws IOException, GeneralSecurityException {

        if (async) {
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        KeyStoreManager.this.loadKeyStore(buffer, password);
                        logger.debug("Loading keystore is finished.");
                    } catch (IOException | GeneralSecurityException e) {
                        logger.error("Failed to load keystore: ", e);
                    }

                    // Setting loaded inside the lock before notifyAll wakes every getter blocked
                    // in wait. Those getters then see the final fields.
                    synchronized (loadLock) {
                        loaded = true;
                        loadLock.notifyAll();
                    }
                }
            });
            loadThread.start();
        } else {
            loadKeyStore(buffer, password);
            loaded = true;
            logger.debug("Finished loading keystore.");
        }

    }

    /**
     * Fields are assigned only after loadPkcs12 returns. A failed parse therefore leaves keyStore,
     * keyStoreBuffer and password unset.
     */
    private void loadKeyStore(ByteBuffer buffer, String password) throws IOException, GeneralSecurityException {
        byte[] buf = buffer.array();
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        // A null password falls back to the built-in one decoded by SslCertificates.
        if (password == null) {
            password = new String(SslCertificates.decodePassword());
        }
        // load keystore
        keyStore = SslCertificates.loadPkcs12(bais, password.toCharArray(), null);
        this.keyStoreBuffer = buffer;
        this.password = password;
    }
}
