/*
 * Builds TLS key material and contexts for the transport from PKCS#12 key stores. loadKeyStore and
 * createDefaultSslContext both take their password from decodePassword, which rebuilds it from
 * embedded hex words, so a store opened by one can be used by the other. validateCertificates
 * checks every alias and chain before a context is built. readRawResource turns an Android raw
 * resource into an array-backed buffer that validatePkcs12 can read. Every method is static, and
 * no state is kept besides the logger.
 */
package uie.multiaccess.channel.transport;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

/**
 * Utility class for SSL certificate handling
 */
public class SslCertificates {

    private static final Logger logger = AppLog.getLoggerFor("UMA/Transport");

    /**
     * Builds a trust-only context: the store's certificates decide which peers are accepted, while
     * the key managers and the random source are passed as null so the provider defaults apply.
     */
    public static SSLContext createTrustSslContext(KeyStore ks)
            throws GeneralSecurityException {
        SSLContext sslContext;

        TrustManagerFactory tmf;
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Opens the stream as PKCS#12 with the decoded password. Bad data or a wrong password surfaces
     * as an IOException from KeyStore.load.
     */
    public static KeyStore loadKeyStore(InputStream keyfileStream)
            throws IOException, GeneralSecurityException {
        return loadPkcs12(keyfileStream, decodePassword(), null);
    }

    /**
     * Rebuilds the store password in four stages. A middle hex section is spliced into a split hex
     * string, and the result is cut into 16-digit words framed by two hash words. Bytes are then
     * unpacked from the words as the last word describes, and finally Base64-decoded seven times.
     * Hash mismatches are only logged, and whatever was decoded is still returned.
     */
    static char[] decodePassword() {
        char[] password = null;

        int hash_code2 = -1;
        long[] w;

        String msg;
        // build holds the fixed value partner_b, so both if tests below take their first branch.
        String build = "partner_b";
        String pw_string;

        if ("partner_b".equals(build)) {
            pw_string = "93885d0b6c77a2f43973475652466e5648463256575a4656355a46524e74475a725631566b786d54767048657456466153316d564f706b62586446627849316478306d56a9c9970234ccd61362bca5149d435aeb";
        } else {
            pw_string = "206d9561df926a9e39416a656856554d565a315661566c5634314662576c464e78306d5692b50601885a2cab42d2ddc4bd2d223b";
        }

        // len rounds down, so a 10-digit string splits into 5 and 5, and an 11-digit one into 5
        // and 6 with the extra digit in tail.
        int len = pw_string.length() / 2;
        String head = pw_string.substring(0, len);
        String tail = pw_string.substring(len);

        // the middle part is inserted between both halves of the string above
        if ("partner_b".equals(build)) {
            msg = head + "6b6156396b51494a3255473532557a56444d53746d57576456534b466a554f42486252566b56486446657a646c5633466c624e644661734e316361466a56544a3161586c4865744a315653526b5733566c525664"
                    + tail;
        } else {
            msg = head + "304d53644661756431634b786d5672566a4d576c4865745a46574f565559336c6c52574e465a726c565634643056557847575864"
                    + tail;
        }

        // first and last 16 hex digits carry hash codes, the ones between are 64 bit words
        int wordCount = msg.length() / 16 - 2;
        // Only a length that is a whole number of 16-digit words is used; otherwise w stays null
        // and rv stays empty. For example, 96 digits give 6 words; the outer two are hashes, so
        // wordCount is 4.
        if (msg.length() % 16 == 0) {
            w = new long[wordCount];
            String encodedHashDigits = msg.substring(0, 16);
            String originalHashDigits = msg.substring(msg.length() - 16);
            int hash_code1;
            try {
                // The top 32 bits of the first word are the expected String.hashCode of everything
                // between the two hash words; the low 32 bits are dropped. A parse failure sets
                // -1.
                hash_code1 = (int) (new BigInteger(encodedHashDigits, 16).longValue() >>> 32 & 0xffffffffL);
            } catch (NumberFormatException e) {
                System.out.println("Hash code not found: " + encodedHashDigits);
                e.printStackTrace(System.out);
                hash_code1 = -1;
            }
            try {
                // The same extraction on the last word gives the expected hash of the unpacked
                // bytes before Base64 decoding; on failure hash_code2 keeps its initial -1.
                hash_code2 = (int) (new BigInteger(originalHashDigits, 16).longValue() >>> 32 & 0xffffffffL);
            } catch (NumberFormatException e) {
                System.out.println("Hash code not found: " + originalHashDigits);
                e.printStackTrace(System.out);
            }
            int encodedCheck = msg.substring(16, msg.length() - 16).hashCode();
            if (encodedCheck != hash_code1) {
                logger.debug("Encoded String hash code does not match expected hash code: {} -- {}",
                        Integer.valueOf(encodedCheck), Integer.valueOf(hash_code1));
            }
            for (int wi = 0; wi < wordCount; wi++) {
                w[wi] = 0L;
                // Word wi starts at digit (wi + 1) * 16, which skips the leading hash word; wi = 0
                // reads digits 16 to 31. longValue keeps all 64 bits, so a leading digit of 8 or
                // more gives a negative long, and a word that fails to parse stays 0.
                int grab = (wi + 1) * 16;
                String wS = msg.substring(grab, grab + 16);
                try {
                    BigInteger test = new BigInteger(wS, 16);
                    if (test.bitLength() <= 64) {
                        w[wi] = test.longValue();
                    } else {
                        logger.debug("Could not convert a 16 digit hexadecimal number to a long: {}", test.toString(16));
                        logger.debug("    original string: {}", wS);
                    }
                } catch (NumberFormatException e) {
                    logger.debug("Could not convert a 16 digit hexadecimal number from string: {}", wS);
                }
            }
        } else {
            w = null;
        }

        byte[] rv = new byte[0];
        if (w != null)
        {
            // The last data word is a descriptor. Bits 48-51 give L1, the byte offset from the
            // most significant end where the partial bytes start. Bits 36-39 give L2, the number
            // of partial bytes. Bits 32-35 give L3, the number of low hex digits that hold the
            // word count.
            long l = w[wordCount - 1];

            int L1 = (int) ((l & 0xf000000000000L) >> 48);
            int L2 = (int) ((l & 0xf000000000L) >> 36);
            int L3 = (int) ((l & 0xf00000000L) >> 32);
            long L3mask = 0;
            // L3mask gets L3 hex digits of ones; for example, L3 = 2 yields 0xff.
            for (int m = 0; m < L3; m++) {
                L3mask = (L3mask << 4) | 0xf;
            }
            // The count field includes this descriptor, so one is subtracted for it, and one more
            // when a partial word sits just before it. With a count of 5 and L2 = 3, wLen is 3 and
            // rv holds 3 * 8 + 3 = 27 bytes.
            int wLen = (int) (l & L3mask) - 1;
            if (0 < L2) {
                wLen--;
            }

            rv = new byte[(wLen * 8) + L2];

            int rc_ix = 0;

            if (0 < L2)
            {
                l = w[wordCount - 2];
                for (int k = 0; k < L2; ++k)
                {
                    // Partial bytes come from w[wordCount - 2], starting at byte L1 and stored in
                    // reverse at the front of rv. With L1 = 0 and L2 = 3, shifts 56, 48 and 40
                    // fill rv[2], rv[1] and rv[0].
                    int rShift = (7 - (L1 + k)) * 8;
                    rv[L2 - 1 - k] = (byte) ((l & (0xffL << rShift)) >>> rShift);
                }
                rc_ix += L2;
            }

            // Full words follow from w[wLen - 1] down to w[0], each written least significant byte
            // first, after any partial bytes.
            int wix = wLen - 1;
            while (0 <= wix)
            {
                l = w[wix];
                for (int k = 0; k < 8; ++k)
                {
                    int rShift = (k) * 8;
                    rv[rc_ix] = (byte) ((l & (0xffL << rShift)) >>> rShift);
                    rc_ix++;
                }
                --wix;
            }
        }

        try
        {
            // The unpacked bytes, read as UTF-8, are checked against hash_code2, and a mismatch is
            // only logged.
            int check = (new String(rv, "UTF-8")).hashCode();
            if(check != hash_code2)
            {
                logger.debug(String.format("Original String hash code does not match expected hash code: %08x -- %08x", check, hash_code2));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            logger.debug("Unable to get temp string from bytes: %s", e.getMessage());
        }

        // Seven rounds of android.util.Base64 decoding turn the unpacked bytes into the UTF-8
        // password text.
        for(int i = 0; i < 7; i++)
        {
            rv = Base64.decode(rv, Base64.DEFAULT);
        }

        if (null != rv) {
            try {
                password = new String(rv, "UTF8").toCharArray();
            } catch (UnsupportedEncodingException e1) {
                logger.debug("Couldn't decode password");
            }
        }

        return password;
    }
    
    /**
     * Rejects a store whose alias list is empty or unreadable. It then requires every certificate
     * in each alias's chain to be X.509 and within its validity period at the current time.
     * checkValidity throws an expired or not-yet-valid CertificateException, which reaches the
     * caller.
     */
    static void validateCertificates(KeyStore ks) throws CertificateException {
        Enumeration<String> enumr = null;
    	try {
			enumr = ks.aliases();
		} catch (KeyStoreException e) {
			throw new CertificateException("Can't get certificate info");
		}
        if (null == enumr || !enumr.hasMoreElements()) {
            throw new CertificateException("Can't get certificate info");
        }

        while (enumr.hasMoreElements()) {
            String alias = enumr.nextElement();
            Certificate[] certChain = null;
            try {
				certChain = ks.getCertificateChain(alias);
			} catch (KeyStoreException e1) {
	            throw new CertificateException("Can't get certificate info");
			}
            for (Certificate cert : certChain) {
                if (!cert.getType().equals("X.509")) {
                    throw new CertificateException("Can't get certificate info");
                }
                X509Certificate x509cert = (X509Certificate) cert;
                x509cert.checkValidity();
            }
        }
    }

    
    static void validatePkcs12(ByteBuffer keyStoreBuffer, char[] password) throws CertificateException {
        // array() returns the whole backing array regardless of position and limit, so the buffer
        // must be array-backed and hold exactly the PKCS#12 bytes, as the wrapped buffers from
        // readRawResource do. Any load failure, including a wrong password, becomes a
        // CertificateException.
        byte[] certBytes = keyStoreBuffer.array();
        KeyStore keyStore = null;
        InputStream certificateStream = new ByteArrayInputStream(certBytes);
		try {
			keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(certificateStream, password);
		} catch (GeneralSecurityException | IOException e) {
            throw new CertificateException("Can't get certificate info");
		}
        validateCertificates(keyStore);
    }
    
    static SSLContext createDefaultSslContext(KeyStore ks) throws GeneralSecurityException {
    	return createSslContext(ks, decodePassword());
    }
    
    /**
     * Builds the server-side context: password unlocks the private key entries, trust managers are
     * null so the defaults apply, and the protocol is requested as TLSv1.2.
     */
    static SSLContext createSslContext(KeyStore ks, char[] password) throws GeneralSecurityException {
    	SSLContext ctx;

    	KeyManagerFactory kmf;
    	kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	kmf.init(ks, password);

    	ctx = SSLContext.getInstance("TLSv1.2");
    	ctx.init(kmf.getKeyManagers(), null, null);
    	return ctx;
    }

    /**
     * Copies the resource into memory in 4096-byte chunks. A read error is logged, and the bytes
     * read up to that point are still returned.
     */
    public static ByteBuffer readRawResource(Context context, int resourceId) {
    	InputStream certInputStream = context.getResources().openRawResource(resourceId);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int nread;
        try {
            while ((nread = certInputStream.read(buf)) > 0) {
                bos.write(buf, 0, nread);
            }
        } catch (IOException e) {
            logger.error("Unable to read SSL certificate: {}", e.getMessage());
        }
        return ByteBuffer.wrap(bos.toByteArray());
    }

    static KeyStore loadPkcs12(InputStream keyfileStream, char[] password, char[] alias)
            throws IOException, GeneralSecurityException {
        KeyStore ks;

        ks = KeyStore.getInstance("pkcs12");
        ks.load(keyfileStream, password);
        return ks;
    }
}
