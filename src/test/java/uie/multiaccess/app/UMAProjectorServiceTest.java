/*
 * Tests the projector service's MQTT side. In the first test, start() runs its own broker on
 * loopback. A head unit built with the mqtt-client library connects and publishes a setup request
 * and three SystemData JSON-RPC messages. The test then checks what UMAOBSystemData holds once
 * they are handled. In the second test, a bare ServerSocket plays a broker that stays silent until
 * the test answers. readPacket decodes the packets by hand, which shows that a layout update
 * returns before the broker's CONNACK and publishes the layout once it arrives.
 */
package uie.multiaccess.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.channel.message.UMAMessageProcessor;

/**
 * start() with its broker and message pipe; a head unit from mqtt-client on loopback sends
 * JSON-RPC on uma/jsonrpc/mobile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UMAProjectorServiceTest {

    @Test
    public void headUnitRequestsReachTheService() throws Exception {
        // the beep is loaded in onCreate: the media player shadow takes any sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // the manifest's meta-data, whatever an earlier test left in the reader
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        UMAProjectorService service = Robolectric.setupService(UMAProjectorService.class);
        // The plain transport is used here, not the secure one.
        service.setSecure(false);
        assertEquals(UMAProjectorService.RC_SUCCESS, service.start());
        try {
            MQTT mqtt = new MQTT();
            // The head unit reaches the service's broker at this loopback address and port,
            // logging in with these credentials.
            mqtt.setHost("tcp://127.0.0.1:18830");
            mqtt.setUserName("headunit");
            mqtt.setPassword("uma-loopback-2026");
            BlockingConnection headUnit = mqtt.blockingConnection();
            headUnit.connect();
            // a 17-character product code has its device digit at index 16
            headUnit.publish("uma/jsonrpc/mobile", new UMAMessageProcessor.SetupRequest()
                    .model("ABCDE.T0123456781").widthPixels(800).heightPixels(480).toJson().getBytes(),
                    QoS.AT_LEAST_ONCE, false);
            // The GPS latitude and longitude checked below, 35.5 and 139.25, are the first two
            // entries of this message's data array.
            headUnit.publish("uma/jsonrpc/mobile", ("{\"jsonrpc\":\"2.0\",\"method\":\"SystemData\","
                    + "\"params\":{\"type\":4097,\"data\":[\"35.5\",\"139.25\",\"90\",\"10\",\"5\",\"1700000000\"]}}")
                    .getBytes(), QoS.AT_LEAST_ONCE, false);
            headUnit.publish("uma/jsonrpc/mobile", ("{\"jsonrpc\":\"2.0\",\"method\":\"SystemData\","
                    + "\"params\":{\"type\":4102,\"data\":\"R\"}}").getBytes(), QoS.AT_LEAST_ONCE, false);
            headUnit.publish("uma/jsonrpc/mobile", ("{\"jsonrpc\":\"2.0\",\"method\":\"SystemData\","
                    + "\"params\":{\"type\":4101,\"data\":\"2\"}}").getBytes(), QoS.AT_LEAST_ONCE, false);

            UMAOBSystemData data = UMAOBSystemData.getInstance();
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s, in 20 ms steps, until a driving restriction is set; the gear and
            // GPS checks after it expect the other messages to be handled by then.
            while (data.getDrivingRestriction() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(UMAProjectorService.DrivingRestrictionLevel.DRIVING_RESTRICTION_STRICT,
                    data.getDrivingRestriction());
            assertEquals(UMAProjectorService.PRNDL.PRNDL_REVERSE, data.getPrndl());
            assertEquals(35.5, data.getGpsLatitude(), 0);
            assertEquals(139.25, data.getGpsLongitude(), 0);
            // "ABCDE.T0123456781" has 17 characters, and its character at index 16 is '1'.
            assertEquals("1", data.getmRemoteDevice());
            headUnit.disconnect();
        } finally {
            // Stopping the service in finally shuts down its broker even when an assertion failed.
            service.stop();
        }
    }

    /** Reads one MQTT packet: its type nibble and its body. */
    private static byte[] readPacket(DataInputStream in, int[] type) throws Exception {
        // The packet type is the high nibble of the first byte; the low nibble, holding the flags,
        // is dropped.
        type[0] = in.readUnsignedByte() >> 4;
        int length = 0;
        // The MQTT remaining length uses 7 bits per byte, least significant group first, and a set
        // high bit means another byte follows. For example, 0x82 0x01 gives 2 + (1 << 7) = 130.
        // The loop starts with b = 0x80 so that at least one byte is read.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    /** A layout update does not wait for a broker that is slow to answer; the layout goes out once it does. */
    @Test(timeout = 20000)
    public void layoutUpdateDoesNotWaitForTheBrokersAnswer() throws Exception {
        // Port 0 takes any free port and the backlog is 1; nothing is read or answered until
        // accept below, so this broker stays silent for as long as the test chooses.
        try (ServerSocket broker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MQTT mqtt = new MQTT();
            mqtt.setHost("tcp://127.0.0.1:" + broker.getLocalPort());
            // No reconnect attempts are made, so a refused or broken connection does not repeat.
            mqtt.setReconnectAttemptsMax(0);
            // obtainMQTT is overridden so the layout manager's client connects to the silent
            // socket, not to a real broker.
            UMAProjectorService service = new UMAProjectorService() {
                @Override
                public MQTT obtainMQTT() {
                    return mqtt;
                }
            };
            long start = System.currentTimeMillis();
            UMALayoutManager.getInstance(service).updateLayoutWithFrames(new ArrayList<Rect>());
            // The call has to return within 5 s although no CONNACK has been sent yet.
            assertTrue(System.currentTimeMillis() - start < 5000);

            try (Socket client = broker.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                int[] type = new int[1];
                readPacket(in, type);
                assertEquals(1, type[0]); // CONNECT
                // 0x20 is type 2 (CONNACK) with no flags, followed by a remaining length of 2,
                // then a zero flags byte and return code 0, which means accepted.
                client.getOutputStream().write(new byte[] {0x20, 0x02, 0x00, 0x00}); // CONNACK, accepted
                byte[] publish = readPacket(in, type);
                assertEquals(3, type[0]); // PUBLISH
                // A PUBLISH body starts with the topic length as a two-byte big-endian number,
                // followed by the topic in UTF-8.
                int topicLength = ((publish[0] & 0xff) << 8) | (publish[1] & 0xff);
                assertEquals("uma/narwhal/rti/layout", new String(publish, 2, topicLength, StandardCharsets.UTF_8));
            }
        } finally {
            // The layout manager is a static singleton tied to this test's service, so it is
            // cleared for later tests.
            ReflectionHelpers.setStaticField(UMALayoutManager.class, "instance", null);
        }
    }
}
