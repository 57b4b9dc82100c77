/*
 * Connection abstraction shared by plain and secure transports: synchronous connect, read and
 * write, plus start, which begins delivering incoming data and disconnects to the
 * TransportListener.
 */
package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface Transport {
    /**
     * Result codes: NO_ERROR is zero and the others are negative.
     */
    int NO_ERROR = 0;
    int NOT_IMPLEMENTED = -1;
    int CONNECTION_LOST = -2;

    boolean start();

    interface TransportListener {
        void onDataReceived(Transport transport, ByteBuffer rx);

        void onDisconnect(Transport socket, int error);
    }

    void setTransportListener(TransportListener listener);

    int connect(InetSocketAddress addr) throws IOException;

    int write(ByteBuffer msg) throws IOException;

    int write(byte[] msg) throws IOException;

    int write(byte[] msg, int offset, int len) throws IOException;

    int read(ByteBuffer rx) throws IOException;

    SocketAddress getLocalSocketAddress();

    SocketAddress getRemoteSocketAddress();

    void close() throws IOException;
}
