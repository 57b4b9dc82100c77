/*
 * Checks MQTT login credentials for a single configured user by comparing PBKDF2-SHA1 hashes. The
 * constructor makes sure a per-device iteration count exists. When preferences hold none, it
 * measures one on a background thread. A second thread waits for that measurement, then derives
 * and keeps the stored hash as text of the form iterations:salt:hash. authenticate blocks on a
 * latch until that hash is ready, re-derives the presented password with the stored salt and
 * iteration count, and compares the two Base64 strings. The iteration count is static, so every
 * instance in the process shares it.
 */
package mesh.multiaccess.channel.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;

public class MqttAuthenticator implements Authenticator {

    private static Logger LOG = uie.multiaccess.util.AppLog.getLoggerFor(uie.multiaccess.util.AppLog.mqttTag);

    /**
     * Zero means the count is not yet known, so only a constructor that sees zero reads
     * preferences or starts calibration.
     */
    private static int iterationCount = 0;
    /**
     * Written by the waiter thread through storeHash and read by getStoredHash only after the
     * latch has opened.
     */
    private char [] passwordHash;
    /**
     * Counted down once storeHash has run; getStoredHash sets it to null after a completed wait,
     * so later calls skip waiting.
     */
    private CountDownLatch hashReadyLatch;

    public MqttAuthenticator(final Context context) {
        Thread stretchCalculatorThread = null;
        if (iterationCount == 0) {
            // A count cached by an earlier run avoids recalibrating; the measurement starts only
            // when preferences also hold zero.
            final SharedPreferences prefs = context.getSharedPreferences("mqtt_sec", Context.MODE_PRIVATE);
            iterationCount = prefs.getInt("iteration-count", 0);
            if (iterationCount == 0) {
                Runnable stretchCalculator = new Runnable() {
                    @Override
                    public void run() {
                        // Aims for about 50 ms per derivation. The result is kept only if no count
                        // was set meanwhile and calibration produced one; a result of zero,
                        // returned when the RNG is missing, is dropped.
                        int result = calibrateIterations(50);
                        if (iterationCount <= 0 && result > 0) {
                            iterationCount = result;
                            prefs.edit().putInt("iteration-count", iterationCount).apply();
                        }
                    }
                };

                stretchCalculatorThread = new Thread(stretchCalculator);
                stretchCalculatorThread.start();
            }
        }
        hashReadyLatch = new CountDownLatch(1);
        // Copied into a final local so the waiter can join it; null when no calibration thread was
        // started.
        final Thread calibrating = stretchCalculatorThread;
        Runnable waiter = new Runnable () {
            @Override
            public void run() {
                // Joining first makes storeHash use the calibrated count; if the join is
                // interrupted, the hash is still stored with whatever count is set at that moment.
                if (calibrating != null && calibrating.isAlive()) {
                    try {
                        calibrating.join();
                    } catch (InterruptedException e) {
                        LOG.debug("couldn't wait for iteration count to be calculated ", e);
                    }
                }
                storeHash();
                // Takes the same lock that getStoredHash holds when it clears the latch.
                synchronized (MqttAuthenticator.this) {
                    if (hashReadyLatch != null) {
                        hashReadyLatch.countDown();
                    }
                }
            }
        };

        // Hash derivation runs off the caller's thread, so construction does not wait for
        // calibration.
        new Thread(waiter).start();
    }

    @Override
    public boolean authenticate(String username, String password) {
        String msgPwdHash = null;
        // Null when the user name differs from the configured one; otherwise this call may block
        // until the waiter thread has stored the hash.
        String storedHash = getStoredHash(username);
        if (storedHash != null && password != null) {
            Salt msgSalt = new Salt();
            Salt existingHash = new Salt();
            // Fills msgSalt with the stored salt and existingHash with the stored derived bytes,
            // so the password is re-derived with the same salt and iteration count.
            int iterations = parseStoredHash(storedHash, existingHash, msgSalt);
            // The presented password is first turned into a hex string by a one-iteration
            // derivation, and that string is what gets stretched.
            String toHash = preHashPassword(password.toCharArray());
            if (toHash != null) {
                try {
                    byte[] msgHash = deriveKey(toHash.toCharArray(), msgSalt, iterations);
                    msgPwdHash = Base64.encodeToString(msgHash, Base64.NO_WRAP | Base64.NO_PADDING);
                    // The decoded stored bytes are re-encoded the same way, so both sides are
                    // compared as Base64 strings of the same form.
                    storedHash = Base64.encodeToString(existingHash.bytes, Base64.NO_WRAP | Base64.NO_PADDING);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    LOG.debug("Unable to hash password", e);
                }
            }
        }
        // Any failure on the way leaves msgPwdHash null, so the result is false.
        return storedHash != null && msgPwdHash != null && storedHash.equals(msgPwdHash);
    }

    private String getStoredHash(String user) {
        String result = null;
        String mqttUser = uie.multiaccess.app.MetaDataReader.getInstance().getString("uie.multiaccess.mqtt.USER", null);
        if (user != null && mqttUser != null && mqttUser.equals(user)) {
            // Blocks until storeHash has run; an interrupt ends the wait early and leaves the
            // latch in place for the next call.
            if ( hashReadyLatch != null ) {
                try {
                    hashReadyLatch.await();
                    synchronized (this) {
                        hashReadyLatch = null;
                    }
                } catch (InterruptedException e) {}
            }
            result = new String(passwordHash);
        }
        return result;
    }

    private void storeHash() {
        if (passwordHash == null || passwordHash.length > 0) {
            String password = uie.multiaccess.app.MetaDataReader.getInstance().getString("uie.multiaccess.mqtt.PWD_HASHED", null);
            // The configured value is stretched with a fresh random 10-byte salt and the current
            // shared iteration count.
            Salt salt = new Salt();
            salt.bytes = new byte[10];
            byte[] pwdHash;
            try {
                SecureRandom.getInstance("SHA1PRNG").nextBytes(salt.bytes);
                pwdHash = deriveKey(password.toCharArray(), salt, iterationCount);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                LOG.debug("could not store MQTT account", e);
                return;
            }
            // Only a non-empty derivation replaces passwordHash, as text such as 1000 followed by
            // the colon-separated Base64 salt and hash.
            if (pwdHash.length > 0) {
                passwordHash = encodeHash(pwdHash, salt.bytes, iterationCount).toCharArray();
            }
        }
    }

    /**
     * Returns null when derivation fails, because toHexString passes a null array through as null.
     */
    private String preHashPassword (char [] password) {
        Salt salt = new Salt();
        // placeholder salt, replace with the real pre-hash salt
        salt.bytes = new byte [] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte [] pwdBytes = null;
        try {
            pwdBytes = deriveKey(password, salt, 1);
        } catch (NoSuchAlgorithmException |
                InvalidKeySpecException e) {
            LOG.debug("Unable to pre-hash password", e);
        }
        return toHexString(pwdBytes);
    }

    /**
     * Each byte becomes two lowercase hex digits, and %02x prints a negative byte as its unsigned
     * value, so -1 gives ff; a 32-byte key gives 64 characters.
     */
    private String toHexString(byte [] bytes) {
        String result = null;
        if (bytes != null) {
            StringBuilder builder = new StringBuilder();
            try {
                for (byte b : bytes) {
                    builder.append(String.format("%02x", b));
                }
                result = builder.toString();
            } catch (NumberFormatException e) {
                LOG.debug("can't convert bytes to hex string", e);
            }
        }
        return result;
    }

    /**
     * PBKDF2 with HMAC-SHA1 and a 256-bit key length, so the result is 32 bytes. If the Salt is
     * null or holds no bytes, a random 10-byte salt is used and, when a holder was passed, written
     * back to it so the caller can store it.
     */
    private byte [] deriveKey(final char [] password, final Salt salt, final int iterations) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte [] saltBytes = null;
        if (salt != null) {
            saltBytes = salt.bytes;
        }
        if (saltBytes == null) {
            saltBytes = new byte[10];
            SecureRandom.getInstance("SHA1PRNG").nextBytes(saltBytes);
            if (salt != null) {
                salt.bytes = saltBytes;
            }
        }
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey key = factory.generateSecret(new PBEKeySpec(password, saltBytes, iterations, 256));
        return key.getEncoded();
    }

    /**
     * Uses single-line, unpadded Base64; an empty salt leaves its field blank, which gives two
     * adjacent colons.
     */
    private String encodeHash(byte [] pwdHash, byte [] salt, int iterationCount) {
        StringBuilder builder = new StringBuilder();
        builder.append(iterationCount).append(':');
        if (salt != null && salt.length > 0) {
            builder.append(Base64.encodeToString(salt, Base64.NO_WRAP | Base64.NO_PADDING));
        }
        builder.append(':');
        if (pwdHash.length > 0) {
            builder.append(Base64.encodeToString(pwdHash, Base64.NO_WRAP | Base64.NO_PADDING));
        }
        return builder.toString();
    }

    // format: iterations:salt:hash
    private int parseStoredHash(String hash, Salt existingHash, Salt msgSalt) {
        // Returns -1 and leaves both holders unset unless the text splits into exactly three
        // tokens; StringTokenizer skips empty fields, so a blank salt or hash field drops the
        // count below three.
        int iterationCount = -1;
        StringTokenizer parser = new StringTokenizer(hash, ":");
        if (parser.countTokens() == 3) {
            String token = parser.nextToken();
            try {
                iterationCount = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                LOG.info("Bad number in iteration field: {}", hash);
                // A non-numeric count falls back to one iteration instead of failing.
                iterationCount = 0x0001;
            }
            msgSalt.bytes = Base64.decode(parser.nextToken(), Base64.NO_WRAP | Base64.NO_PADDING);
            existingHash.bytes = Base64.decode(parser.nextToken(), Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return iterationCount;
    }

    /**
     * Times single derivations and grows the count until one takes at least time ms or 100 rounds
     * pass. With time 50, an elapsed time under 2 ms multiplies the count by 20, under 5 ms by 10,
     * under 10 ms by 5, under 25 ms adds 10 percent, and under 50 ms adds 1 percent. Below 100
     * iterations the 1 percent step adds nothing.
     */
    private synchronized int calibrateIterations(long time) {
        int result = 0;
        SecureRandom random;
        byte [] salt = new byte[10];
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            LOG.debug("can't determine time to stretch", e);
            return result;
        }
        final char [] password = "Testing".toCharArray();
        Salt pwdSalt = new Salt();

        long startTime = 0L;
        int iterationCount = 1;
        int counter = 0;
        while (startTime < time && counter < 100) {
            try {
                random.nextBytes(salt);
                pwdSalt.bytes = salt;
                long start = System.currentTimeMillis();
                deriveKey(password, pwdSalt, iterationCount);
                startTime = System.currentTimeMillis() - start;
                if (startTime < time / 20) {
                    iterationCount *= 20;
                } else if (startTime < time / 10) {
                    iterationCount *= 10;
                } else if (startTime < time / 5) {
                    iterationCount *= 5;
                } else if (startTime < time / 2) {
                    iterationCount += iterationCount / 10;
                } else if (startTime < time) {
                    iterationCount += iterationCount / 100;
                } else {
                    break;
                }
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                LOG.debug("can't determine iterations for stretch", e);
                break;
            }
            counter++;
        }

        // Adds 20 percent to the final count, so 10000 becomes 12000.
        result = iterationCount + iterationCount / 5;

        return result;
    }

    /**
     * Mutable holder that lets deriveKey and parseStoredHash hand byte arrays back through a
     * parameter.
     */
    private class Salt {
        private byte[] bytes;
    }
}
