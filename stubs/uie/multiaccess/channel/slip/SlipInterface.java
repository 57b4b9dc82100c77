// Stand-in for the native lwIP SLIP network interface (JNI): splits the bytes received from the link into SLIP
// frames; with no IP stack behind it, the packets go no further and none is sent out.
package uie.multiaccess.channel.slip;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class SlipInterface {

    private static final int END = 0xC0;
    private static final int ESC = 0xDB;
    private static final int ESC_END = 0xDC;
    private static final int ESC_ESC = 0xDD;

    public interface OutputPacketListener {
        void onSlipPacketReady(ByteBuffer buffer, int offset, int length);
    }

    private final InetAddress address;
    private final InetAddress netmask;
    private final InetAddress gateway;
    private final OutputPacketListener listener;
    private final ByteBuffer frame = ByteBuffer.allocate(65536);
    private boolean escaped;
    private boolean attached;

    public SlipInterface(InetAddress address, InetAddress netmask, InetAddress gateway,
            OutputPacketListener listener) {
        this.address = address;
        this.netmask = netmask;
        this.gateway = gateway;
        this.listener = listener;
    }

    public synchronized void attach() {
        attached = true;
        SlipManager.getInstance().add(this);
    }

    public synchronized void detach() {
        attached = false;
        SlipManager.getInstance().remove(this);
    }

    /** Feeds bytes read from the link; false when the interface is not attached. */
    public synchronized boolean input(ByteBuffer buffer, int offset, int length) {
        if (!attached) {
            return false;
        }
        for (int i = offset; i < offset + length; i++) {
            int b = buffer.get(i) & 0xFF;
            if (b == END) {
                // a whole IP packet: with no IP stack behind this interface it goes no further
                frame.clear();
            } else if (b == ESC) {
                escaped = true;
            } else if (frame.hasRemaining()) {
                frame.put((byte) (escaped && b == ESC_END ? END : escaped && b == ESC_ESC ? ESC : b));
                escaped = false;
            }
        }
        return true;
    }

    /** Drops a frame half received. */
    synchronized void reset() {
        frame.clear();
        escaped = false;
    }

    @Override
    public String toString() {
        return "SlipInterface[" + address + "/" + netmask + " gw " + gateway + "]";
    }
}
