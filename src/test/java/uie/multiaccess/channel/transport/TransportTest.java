/*
 * Runs the TCP transports and the Wi-Fi secure transport over loopback sockets and checks that
 * bytes arrive as sent. It also checks that offset-and-length writes send only the given range. A
 * Collector on each end turns the listener callbacks into queues that the test polls with a
 * timeout, so a missing delivery fails instead of hanging.
 */
package uie.multiaccess.channel.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransportTest {

    /** Collects what a transport receives, as text, and its disconnects. */
    static class Collector implements Transport.TransportListener {
        /**
         * add throws IllegalStateException once a queue is full, which happens at 16 payloads or 4
         * disconnects per collector.
         */
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(16);
        final BlockingQueue<Integer> disconnects = new ArrayBlockingQueue<>(4);

        @Override
        public void onDataReceived(Transport t, ByteBuffer buf) {
            // Copies only the bytes between position and limit and decodes them with the
            // platform's default charset.
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            received.add(new String(data));
        }

        @Override
        public void onDisconnect(Transport t, int reason) {
            disconnects.add(reason);
        }
    }

    @Test(timeout = 20000)
    public void tcpTransportPairTalksOverNetconnSockets() throws Exception {
        // Port 0 binds a free loopback port; the client later reads the real port from
        // getLocalSocketAddress.
        TcpServerTransport server = new TcpServerTransport(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final BlockingQueue<Transport> accepted = new ArrayBlockingQueue<>(1);
        final Collector serverSide = new Collector();
        server.setServerTransportEventListener(new ServerTransport.ServerTransportListener() {
            @Override
            public void onAccept(ServerTransport s, Transport t) {
                // The listener is set before start, and the transport is queued for the test only
                // after it has started.
                t.setTransportListener(serverSide);
                t.start();
                accepted.add(t);
            }

            @Override
            public void onFailure(Throwable exception) {
            }
        });
        assertTrue(server.startService());
        try {
            TcpTransport client = new TcpTransport();
            Collector clientSide = new Collector();
            client.setTransportListener(clientSide);
            client.connect((InetSocketAddress) server.getLocalSocketAddress());
            client.start();
            Transport serverEnd = accepted.poll(5, TimeUnit.SECONDS);
            assertNotNull(serverEnd);

            client.write("hello".getBytes());
            assertEquals("hello", serverSide.received.poll(5, TimeUnit.SECONDS));
            // Offset 1 and length 5 of "-world-" send "world", without the dashes.
            serverEnd.write("-world-".getBytes(), 1, 5);
            assertEquals("world", clientSide.received.poll(5, TimeUnit.SECONDS));

            // the client closes: the server end sees the end of the stream
            client.close();
            // Only the fact that a disconnect was reported is checked, not its reason code.
            assertNotNull(serverSide.disconnects.poll(5, TimeUnit.SECONDS));
        } finally {
            assertTrue(server.stopService());
        }
    }

    @Test(timeout = 20000)
    public void wifiSecureTransportWritesOnlyTheGivenRange() throws Exception {
        // A backlog of 1 is enough for the single client that connects below.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            Socket peer = listener.accept();
            WiFiSecureTransport transport = new WiFiSecureTransport(socket);
            transport.setTransportListener(new Collector());
            assertTrue(transport.start());

            // Offset 2 and length 3 of "xxabcyy" give "abc"; with the "!" written after it, the
            // peer must read exactly "abc!".
            transport.write("xxabcyy".getBytes(), 2, 3);
            transport.write("!".getBytes());

            peer.setSoTimeout(5000);
            InputStream in = peer.getInputStream();
            byte[] got = new byte[4];
            int n = 0;
            // A read may return fewer bytes than asked for, so the loop gathers all four; the
            // socket timeout set above keeps a short stream from blocking forever.
            while (n < 4) {
                n += in.read(got, n, 4 - n);
            }
            assertArrayEquals("abc!".getBytes(), got);
            transport.close();
            peer.close();
        }
    }
}
