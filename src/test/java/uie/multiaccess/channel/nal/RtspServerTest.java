/*
 * Plays an H.264 stream from RtspServer to a hand-written RTSP client on loopback, over both a TCP
 * and a WiFi server transport. setUp replaces the package meta-data with a bundle holding only
 * SEND_SR set to false and reinitialises the reader; tearDown clears it, stops the server and
 * closes the client sockets. play starts the server with fixed codec parameters, opens an RTSP
 * socket and two UDP sockets for RTP and RTCP, and runs OPTIONS, DESCRIBE, SETUP and PLAY, waiting
 * for the connected callback. The tests then check the SDP and the first RTP packet, or that a
 * client whose RTP socket is closed gets dropped.
 */
package uie.multiaccess.channel.nal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.channel.transport.ServerTransport;
import uie.multiaccess.channel.transport.TcpServerTransport;
import uie.multiaccess.channel.transport.WiFiServerTransport;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspServerTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Body of the single NAL unit sent; frame() puts a start code in front and the RTP payload
     * must equal it exactly.
     */
    private static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43};

    /**
     * Listener callbacks arrive on server threads; the queue hands them to the test, which polls
     * it with a timeout.
     */
    private final BlockingQueue<String> clientEvents = new ArrayBlockingQueue<>(8);
    private RtspServer server;
    private ServerTransport transport;
    private Socket rtsp;
    private DatagramSocket rtp;
    private DatagramSocket rtcp;

    @Before
    public void setUp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("uie.multiaccess.rtcp.SEND_SR", false);
        // The whole bundle is replaced, so none of the manifest's meta-data is present during
        // these tests.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        MetaDataReader.init(app);
    }

    @After
    public void tearDown() throws IOException {
        // Cleared so later tests read the manifest again instead of this bundle.
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        if (server != null) {
            server.stop();
        }
        // A socket still null because a test failed early is skipped.
        for (java.io.Closeable c : new java.io.Closeable[] {rtsp, rtp, rtcp}) {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Sends one request with the given CSeq and header lines, reads the reply byte by byte up to
     * the blank line, adds the body when Content-Length is present, and asserts a 200 OK that
     * echoes the same CSeq.
     */
    private static String exchange(Socket s, String method, int cseq, String headers) throws IOException {
        s.getOutputStream().write((method + " rtsp://127.0.0.1/ RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers
                + "\r\n").getBytes());
        InputStream in = s.getInputStream();
        StringBuilder response = new StringBuilder();
        while (response.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            // End of stream stops reading; the assertions below then fail on the partial reply.
            if (c < 0) {
                break;
            }
            response.append((char) c);
        }
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(response);
        if (length.find()) {
            byte[] body = new byte[Integer.parseInt(length.group(1))];
            // read may return fewer bytes than asked, so it loops until the body is full.
            for (int n = 0; n < body.length; ) {
                n += in.read(body, n, body.length - n);
            }
            response.append(new String(body));
        }
        assertTrue(response.toString(), response.toString().startsWith("RTSP/1.0 200 OK"));
        assertTrue(response.toString(), response.toString().contains("CSeq: " + cseq));
        return response.toString();
    }

    private static List<NalUnit> frame() {
        byte[] stream = new byte[4 + IDR.length];
        // Bytes 0 to 3 become 0 0 0 1, the start code findNalUnit needs in front of the IDR bytes.
        stream[3] = 1;
        System.arraycopy(IDR, 0, stream, 4, IDR.length);
        return Arrays.asList(NalScanner.findNalUnit(ByteBuffer.wrap(stream)));
    }

    /** OPTIONS, DESCRIBE, SETUP and PLAY from a client on loopback; returns the SDP. */
    private String play(ServerTransport serverTransport) throws Exception {
        transport = serverTransport;
        server = new RtspServer(RuntimeEnvironment.getApplication(), new RtspServer.ClientListener() {
            @Override
            public void onClientConnected(RtpSender session) {
                clientEvents.add("connected");
            }

            @Override
            public void onClientDisconnected(RtpSender session) {
                clientEvents.add("disconnected");
            }
        }, null);
        server.addTransport(transport);
        assertTrue(server.start());
        CodecParams params = new CodecParams();
        // These SPS bytes, Base64-encoded, must open sprop-parameter-sets in the SDP.
        params.sps = new byte[] {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4};
        params.pps = new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        params.width = 1280;
        params.height = 720;
        // Profile, compatibility and level print as 42, c0 and 1f, giving profile-level-id=42c01f
        // in the SDP.
        params.profileIdc = 0x42;
        params.profileCompatibility = 0xc0;
        params.levelIdc = 0x1f;
        params.bitrate = 3000000;
        server.setEncoderParams(params);

        rtsp = new Socket();
        // The client connects to the transport's bound address, known only after start; 5 s caps
        // the connect and each read.
        rtsp.connect(transport.getLocalSocketAddress(), 5000);
        rtsp.setSoTimeout(5000);
        rtp = new DatagramSocket(0, LOOPBACK);
        rtp.setSoTimeout(5000);
        // Only reserves the port named in SETUP; nothing is ever read from it.
        rtcp = new DatagramSocket(0, LOOPBACK);

        assertTrue(exchange(rtsp, "OPTIONS", 1, "").contains("PLAY"));
        String sdp = exchange(rtsp, "DESCRIBE", 2, "Accept: application/sdp\r\n");
        // client_port gives the RTP port, then the RTCP port, such as 50000-50001 if those were
        // assigned.
        String setup = exchange(rtsp, "SETUP", 3, "Transport: RTP/AVP;unicast;client_port="
                + rtp.getLocalPort() + "-" + rtcp.getLocalPort() + "\r\n");
        // The session id may be negative, so the pattern allows a leading minus; PLAY echoes it
        // back.
        Matcher session = Pattern.compile("Session: (-?\\d+)").matcher(setup);
        assertTrue(setup, session.find());
        exchange(rtsp, "PLAY", 4, "Session: " + session.group(1) + "\r\n");
        // The connected callback is awaited for up to 5 s after PLAY.
        assertEquals("connected", clientEvents.poll(5, TimeUnit.SECONDS));
        return sdp;
    }

    private void receivesRtpAfterPushFrames(String sdp) throws IOException {
        // The SPS in Base64 must be followed by a comma, so another parameter set comes after it.
        assertTrue(sdp, sdp.contains("profile-level-id=42c01f;sprop-parameter-sets="
                + Base64.encodeToString(new byte[] {0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16,
                (byte) 0xe4}, Base64.NO_WRAP) + ","));
        assertTrue(sdp, sdp.contains("a=framesize:96 1280-720"));

        server.pushFrames(frame(), 0.5);

        // 2048 bytes hold the whole small packet; getLength trims the copy to what arrived.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        rtp.receive(packet);
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        // Top two bits 10 mean RTP version 2.
        assertEquals(0x80, data[0] & 0xc0);
        // The payload type in the low seven bits of the second byte must be 96, the same as in
        // a=framesize:96.
        assertEquals(96, data[1] & 0x7f);
        // After the 12-byte fixed header the payload is the IDR unit exactly, without its start
        // code.
        assertArrayEquals(IDR, Arrays.copyOfRange(data, 12, data.length));
    }

    @Test(timeout = 30000)
    public void playsH264OverTcpServerTransport() throws Exception {
        receivesRtpAfterPushFrames(play(new TcpServerTransport(new InetSocketAddress(LOOPBACK, 0))));
    }

    @Test(timeout = 30000)
    public void playsH264OverWiFiServerTransport() throws Exception {
        // The same flow over WiFiServerTransport; only the transport differs.
        receivesRtpAfterPushFrames(play(new WiFiServerTransport(new InetSocketAddress(LOOPBACK, 0))));
    }

    @Test(timeout = 30000)
    public void pushFramesDropsAClientWhoseRtpPortIsGone() throws Exception {
        play(new TcpServerTransport(new InetSocketAddress(LOOPBACK, 0)));
        // Closing the client's RTP socket leaves its port with no listener.
        rtp.close();
        // the first packet draws an ICMP port unreachable, a later send fails on it
        for (int i = 0; i < 20 && clientEvents.isEmpty(); i++) {
            // The second argument grows by 1/30 per push; the loop stops at the first client event
            // or after 20 pushes 50 ms apart.
            server.pushFrames(frame(), i / 30.0);
            Thread.sleep(50);
        }
        assertEquals("disconnected", clientEvents.poll(5, TimeUnit.SECONDS));
    }
}
