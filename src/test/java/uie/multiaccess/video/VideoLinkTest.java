/*
 * Checks that VideoLink's extractCodecParams, called by reflection, reads profile, compatibility
 * byte, level and frame size from an encoder's SPS, keeps the SPS bytes, and returns the bitrate
 * given to the VideoLink constructor. The test first splits the raw config into NAL units with
 * NalScanner, because extractCodecParams takes a List of units rather than the byte array.
 */
package uie.multiaccess.video;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uie.multiaccess.channel.nal.CodecParams;
import uie.multiaccess.channel.nal.NalScanner;
import uie.multiaccess.channel.nal.NalUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoLinkTest {

    @Test
    public void codecConfigGivesTheStreamParametersFromTheSps() throws Exception {
        // codec config as an encoder gives it: a Baseline level 3.1 SPS for 1280x720, then a PPS
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4,
                0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        List<NalUnit> units = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(config);
        // findNalUnit is called on the same buffer until it returns null. Each call must therefore
        // move the buffer's position past the unit it returns, or this loop would not end.
        for (NalUnit u = NalScanner.findNalUnit(buffer); u != null; u = NalScanner.findNalUnit(buffer)) {
            units.add(u);
        }
        // Of the constructor arguments, only 3000000 is checked below, where it is expected back
        // as params.bitrate.
        VideoLink link = new VideoLink(RuntimeEnvironment.getApplication(), 800, 480, 0, 160, null, null, null,
                null, 3000000, null);
        // getDeclaredMethod finds the method only if VideoLink itself declares it with a parameter
        // of exactly type List. setAccessible(true) lets the test call it whatever its access
        // modifier.
        Method extract = VideoLink.class.getDeclaredMethod("extractCodecParams", List.class);
        extract.setAccessible(true);

        // Any exception thrown inside the method reaches the test wrapped in an
        // InvocationTargetException.
        CodecParams params = (CodecParams) extract.invoke(link, units);

        assertEquals(0x42, params.profileIdc);
        assertEquals(0xc0, params.profileCompatibility);
        assertEquals(0x1f, params.levelIdc);
        assertEquals(1280, params.width);
        assertEquals(720, params.height);
        // The 9 bytes run from 0x67 through 0xe4. So the SPS is expected with its header byte but
        // without its four-byte start code.
        assertEquals(9, params.sps.length);
        assertEquals(3000000, params.bitrate);
    }
}
