/*
 * Feeds an H.264 byte stream of three units, each behind a four-byte 0 0 0 1 start code, to
 * NalScanner.findNalUnit. Each call consumes the next unit from the shared buffer, so the calls
 * must be made in order; types 7, 8 and 5 are expected, then null once the buffer is used up.
 */
package uie.multiaccess.channel.nal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NalScannerTest {

    @Test
    public void splitsAnH264StreamIntoNalUnits() {
        byte[] stream = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84};
        ByteBuffer buffer = ByteBuffer.wrap(stream);

        NalUnit sps = NalScanner.findNalUnit(buffer);
        assertEquals(7, sps.type);
        // length counts from the unit's header byte up to the next start code, here 4 bytes.
        assertEquals(4, sps.length);
        NalUnit pps = NalScanner.findNalUnit(buffer);
        assertEquals(8, pps.type);
        NalUnit slice = NalScanner.findNalUnit(buffer);
        assertEquals(5, slice.type);
        // The last unit runs to the end of the buffer, 3 bytes.
        assertEquals(3, slice.length);
        assertNull(NalScanner.findNalUnit(buffer));
    }
}
