/*
 * Checks that bytes which do not open as a key store leave the manager with neither a key store
 * nor a buffer, and that the call still returns instead of throwing.
 */
package uie.multiaccess.channel.transport;

import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeyStoreManagerTest {

    @Test
    public void keyStoreThatDoesNotOpenGivesNoBuffer() throws Exception {
        KeyStoreManager manager = KeyStoreManager.initFromBuffer(
                ByteBuffer.wrap(new byte[]{0x30, 0x03, 0x02, 0x01, 0x03}), "placeholder", true);
        assertNull(manager.getKeyStore());
        assertNull(manager.getKeyStoreBuffer());
    }
}
