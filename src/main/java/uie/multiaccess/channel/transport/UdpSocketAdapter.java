/*
 * Gives UDP code one set of calls that go either to a DatagramSocket or to a NetconnSocket,
 * depending on which constructor was used. Every method tests netconnSocket first, so the
 * DatagramSocket is used only when no NetconnSocket was given. The NetconnSocket path copies data
 * through two direct buffers that are allocated once per adapter and reused by every call.
 */
package uie.multiaccess.channel.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This adapter is for frequently used UDP socket APIs. It works either on a
 * java.net.DatagramSocket or on a NetconnSocket.
 */
public class UdpSocketAdapter {

    /**
     * used when no NetconnSocket is given
     */

    private DatagramSocket datagramSocket = null;

    /**
     * if this is not null, it is used instead of the DatagramSocket
     */

    private NetconnSocket netconnSocket = null;

    private ByteBuffer sendBuffer;
    private ByteBuffer receiveBuffer;

    public UdpSocketAdapter(DatagramSocket ds) {
        datagramSocket = ds;
    }

    public UdpSocketAdapter(NetconnSocket sock) {
        netconnSocket = sock;
        // 65535 bytes bound one outgoing datagram, and receives go through a 4096-byte buffer.
        sendBuffer = ByteBuffer.allocateDirect(65535);
        receiveBuffer = ByteBuffer.allocateDirect(4096);
    }

    public int getLocalPort() {
        if (netconnSocket != null) {
            InetSocketAddress addr = (InetSocketAddress)netconnSocket.getLocalSocketAddress();
            return addr.getPort();
        }

        // DatagramSocket.getLocalPort gives -1 once the socket is closed; this is mapped to 0, the
        // same value an unbound socket gives.
        int port = datagramSocket.getLocalPort();
        return (port < 0) ? 0 : port;
    }

    public void receive(DatagramPacket p) throws IOException {
        if (netconnSocket != null) {
            // The read count sizes a new array that is filled from receiveBuffer and replaces the
            // packet's data, so the packet's length becomes that count.
            byte[] buf = new byte[netconnSocket.read(receiveBuffer)];
            receiveBuffer.get(buf);
            p.setData(buf);
        } else {
        	datagramSocket.receive(p);
        }
    }

    public void connect(InetAddress inetAddr, int port) throws IOException {
        if (netconnSocket != null) {
            InetSocketAddress addr = new InetSocketAddress(inetAddr, port);
            netconnSocket.connect(addr);
        } else {
            InetSocketAddress addr = new InetSocketAddress(inetAddr, port);
            datagramSocket.connect(addr);
        }

    }

    public void send(DatagramPacket p) throws IOException {
        if (netconnSocket != null) {
            ((Buffer) sendBuffer).clear();
            // The payload must fit the 65535-byte buffer, or put throws BufferOverflowException;
            // flip then limits the write to exactly the copied bytes.
            sendBuffer.put(p.getData(), 0, p.getLength());
            ((Buffer) sendBuffer).flip();
            netconnSocket.write(sendBuffer);
        } else {
        	datagramSocket.send(p);
        }
    }

    public void send(byte[] buf, int pos, int count) throws IOException {
        if (netconnSocket != null) {
            ((Buffer) sendBuffer).clear();
            sendBuffer.put(buf, pos, count);
            ((Buffer) sendBuffer).flip();
            netconnSocket.write(sendBuffer);
        } else {
            // This packet carries no destination, so the DatagramSocket must be connected first.
            DatagramPacket packet = new DatagramPacket(buf, pos, count);
        	datagramSocket.send(packet);
        }
    }

    public void close() throws IOException {
        if(netconnSocket != null) {
        	netconnSocket.close();
        } else {
        	datagramSocket.close();
        }
    }
}
