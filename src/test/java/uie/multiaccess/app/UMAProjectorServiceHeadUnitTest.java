/*
 * Runs the projector service end to end against the HeadUnit client over loopback MQTT and RTSP on
 * test ports. The ports are written into the package meta-data and the reader is reset so the
 * service reads them. The service gets a presentation provider, listeners that append to seen, and
 * a dialog that records touches. The head unit sets up, receives frames pushed straight into the
 * RTSP server, sends driving, night, lock and touch notifications, and answers an audio ducking
 * request, each step awaited by polling with the main looper idled. The finally block closes the
 * client, stops the service and clears the reader again.
 */
package uie.multiaccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.channel.nal.CodecParams;
import uie.multiaccess.channel.nal.NalScanner;
import uie.multiaccess.channel.nal.NalUnit;
import uie.multiaccess.channel.nal.RtspServer;
import uie.multiaccess.headunit.HeadUnit;

/**
 * The head-unit stand-in on the service's plain transport: setup, the car's notifications, a touch report and
 * an answered request, all over loopback MQTT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMAProjectorServiceHeadUnitTest {

    /** Apart from the manifest's 18830, which UMAProjectorServiceTest uses. */
    private static final int MQTT_PORT = 18930;
    /**
     * The port the setup reply must report as videoPort.
     */
    private static final int RTSP_PORT = 18954;

    /** Listeners run on the main thread, touches on the broker's. */
    private final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

    /**
     * Polls the condition every 20 ms for up to 10 s, failing with "timed out"; without idling the
     * main looper each round, posted answers and listener calls would never run during the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the service posts its answers and listeners to the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void headUnitSetsUpNotifiesTouchesAndAnswers() throws Exception {
        // Any sound the service loads is accepted, with a 100 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The ports go into the installed package's meta-data; the reader is cleared right after
        // so its next use reads them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("uie.multiaccess.mqtt.PORT", MQTT_PORT);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("uie.multiaccess.rtsp.PORT", RTSP_PORT);
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);

        UMAProjectorService service = Robolectric.setupService(UMAProjectorService.class);
        // Presentations are built on the service itself for whatever display it passes.
        service.setPresentationProvider(display -> new UMAPresentation(service, display));
        service.setAppModeListener(seen::add);
        service.setDrivingRestrictionListener(seen::add);
        service.setNightModeListener(on -> seen.add("night=" + on));
        service.setScreenLockStateListener(locked -> seen.add("locked=" + locked));
        // Records each touch as action, x and y; with getActionMasked, 0 is a down and 1 an up, as
        // the assertions below expect.
        Dialog touchTarget = new Dialog(app) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                seen.add("touch " + event.getActionMasked() + " " + (int) event.getX() + "," + (int) event.getY());
                return true;
            }
        };
        // getDecorView makes the dialog's window create its decor before the service gets the
        // dialog.
        touchTarget.getWindow().getDecorView();
        service.setDialog(touchTarget);
        service.setSecure(false);
        assertEquals(UMAProjectorService.RC_SUCCESS, service.start());
        HeadUnit headUnit = new HeadUnit();
        try {
            // The user name comes through the reader, which now also holds the test ports.
            headUnit.connect(MQTT_PORT, MetaDataReader.getInstance().getString("uie.multiaccess.mqtt.USER", null),
                    "uma-loopback-2026");
            // device digit "0": layout pattern 0, touches go to the target as they come
            int setup = headUnit.setup("X.T0123456780", 800, 480);
            // setup returns a request id that the response is matched to; the service must then
            // also have switched to projection mode.
            await(() -> headUnit.response(setup) != null);
            await(() -> service.getAppMode() == UMAProjectorService.AppMode.APP_MODE_PROJECTION);
            assertEquals(0, headUnit.response(setup).getAsJsonObject("result").get("code").getAsInt());
            // The setup result reports the configured RTSP port as the video port.
            assertEquals(RTSP_PORT, headUnit.response(setup).getAsJsonObject("result").get("videoPort").getAsInt());

            // Robolectric's codec gives nothing from its input surface: the stream's parameters and one frame
            // go to the video link's RTSP server from here, as its encoder task would give them
            RtspServer rtspServer = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(service, "videoLink"), "channelServer");
            CodecParams params = new CodecParams();
            params.sps = new byte[] {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4};
            params.pps = new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
            // 800x480 matches the size sent in setup.
            params.width = 800;
            params.height = 480;
            rtspServer.setEncoderParams(params);
            headUnit.startVideo(RTSP_PORT);
            List<NalUnit> frame = Collections.singletonList(NalScanner.findNalUnit(
                    ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21})));
            // A frame is pushed on every poll rather than once, so a push made before the head
            // unit is playing does not leave the wait stuck; it ends at the first RTP packet
            // received.
            await(() -> {
                rtspServer.pushFrames(frame, 0.5);
                return headUnit.rtpPacketCount() > 0;
            });

            // Level 1 is expected back as DRIVING_RESTRICTION_DEFAULT, checked below.
            headUnit.publishDrivingRestriction(1);
            headUnit.publishNightMode(true);
            headUnit.publishScreenLock(true);
            headUnit.touch(120, 200, true);
            headUnit.touch(120, 200, false);
            // Waits for the lock and the touch up, published last, then checks the earlier
            // notifications directly.
            await(() -> seen.contains("locked=true") && seen.contains("touch 1 120,200"));
            assertTrue(seen.toString(), seen.contains(UMAProjectorService.DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT));
            assertTrue(seen.toString(), seen.contains("night=true"));
            assertTrue(seen.toString(), seen.contains("touch 0 120,200"));
            // The same values must also be held by the UMAOBSystemData instance.
            UMAOBSystemData data = UMAOBSystemData.getInstance();
            assertEquals(UMAProjectorService.DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT,
                    data.getDrivingRestriction());
            assertEquals(Boolean.TRUE, data.getNightMode());

            // Must return true; the result comes back later through the listener.
            assertTrue(service.startAudioDucking(new UMAProjectorService.AudioDuckingResponseListener() {
                @Override
                public void duckingResult(DuckingResult result) {
                    seen.add("ducked " + result);
                }

                @Override
                public void unduckingResult(DuckingResult result) {
                    seen.add("unducked " + result);
                }
            }));
            await(() -> seen.contains("ducked SUCCESS"));
            // Confirms the ducking went out as a DuckAudio request among the messages the head
            // unit received.
            boolean asked = false;
            for (JsonObject message : headUnit.received()) {
                asked |= message.has("method") && message.get("method").getAsString().equals("DuckAudio");
            }
            assertTrue(asked);
        } finally {
            headUnit.close();
            service.stop();
            // the reader keeps the meta-data it read: the next test reads the manifest's own
            ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        }
    }
}
