// Stand-in for the native lwIP netconn socket (JNI): the same calls done on java.net sockets, TLS through JSSE.
package uie.multiaccess.channel.transport;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Keeps every instance in one shared static list from construction until close, so closeAll can
 * close a snapshot of whatever is still open, and isClosed (list membership) lets receive tell
 * ERR_CLSD from ERR_RST once a SocketException ends a read. Each call maps onto one java.net
 * object: a TCP client Socket from connect or accept, a ServerSocket (a JSSE one once
 * setCertificate has succeeded) from bind, or a DatagramSocket from bind, connect or first use.
 * setReuseAddress and setCertificate take effect only if called before bind or connect. receive
 * and read fill the caller's buffer through a reused byte array that grows to the largest buffer
 * capacity seen.
 */
public class NetconnSocket {

    public enum SocketType {TCP, UDP}

    public enum Role {CLIENT, SERVER}

    /** lwIP error codes, as the native layer returns them. */
    public static final int ERR_OK = 0;
    public static final int ERR_TIMEOUT = -3;
    public static final int ERR_RST = -14;
    public static final int ERR_CLSD = -15;
    public static final int ERR_ARG = -16;

    private static final String[] ERROR_STRINGS = {"Ok.", "Out of memory error.", "Buffer error.", "Timeout.",
            "Routing problem.", "Operation in progress.", "Illegal value.", "Operation would block.",
            "Address in use.", "Already connecting.", "Already connected.", "Not connected.",
            "Low-level netif error.", "Connection aborted.", "Connection reset.", "Connection closed.",
            "Illegal argument."};

    private static final List<NetconnSocket> openSockets = new ArrayList<NetconnSocket>();

    private final SocketType type;
    private final Role role;
    private boolean reuseAddress;
    private SSLContext sslContext;
    private Socket socket;
    private ServerSocket serverSocket;
    private DatagramSocket datagramSocket;
    private byte[] receiveArray = new byte[0];

    public NetconnSocket(SocketType type) {
        this(type, Role.CLIENT);
    }

    public NetconnSocket(SocketType type, Role role) {
        this.type = type;
        this.role = role;
        synchronized (openSockets) {
            openSockets.add(this);
        }
    }

    private NetconnSocket(Socket accepted) {
        this(SocketType.TCP, Role.SERVER);
        socket = accepted;
    }

    /** Closes every socket not closed yet, as the native stack does when it shuts down. */
    public static void closeAll() {
        List<NetconnSocket> sockets;
        synchronized (openSockets) {
            sockets = new ArrayList<NetconnSocket>(openSockets);
        }
        for (NetconnSocket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    public static String errorToString(int err) {
        return (err <= 0 && -err < ERROR_STRINGS.length) ? ERROR_STRINGS[-err] : "Unknown error " + err;
    }

    public void setReuseAddress(boolean on) {
        reuseAddress = on;
    }

    /** Loads the PKCS#12 key store that a server socket presents; 0 when it is usable, ERR_ARG otherwise. */
    public int setCertificate(ByteBuffer pkcs12, String password) {
        try {
            ByteBuffer in = pkcs12.duplicate();
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(bytes), password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            sslContext = context;
            return ERR_OK;
        } catch (Exception e) {
            return ERR_ARG;
        }
    }

    public void bind(InetAddress address, int port) throws BindException {
        try {
            InetSocketAddress local = new InetSocketAddress(address, port);
            if (type == SocketType.UDP) {
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setReuseAddress(reuseAddress);
                datagramSocket.bind(local);
            } else {
                serverSocket = sslContext != null ? sslContext.getServerSocketFactory().createServerSocket()
                        : new ServerSocket();
                serverSocket.setReuseAddress(reuseAddress);
                serverSocket.bind(local);
            }
        } catch (IOException e) {
            BindException be = new BindException(e.getMessage());
            be.initCause(e);
            throw be;
        }
    }

    /** Waits up to timeoutMs for a connection; null on time-out. A TLS handshake gets handshakeTimeoutMs. */
    public NetconnSocket accept(int timeoutMs, int handshakeTimeoutMs) throws IOException {
        if (serverSocket == null) {
            throw new SocketException("socket is not bound");
        }
        serverSocket.setSoTimeout(Math.max(timeoutMs, 1));
        Socket s;
        try {
            s = serverSocket.accept();
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (s instanceof SSLSocket) {
            try {
                s.setSoTimeout(handshakeTimeoutMs);
                ((SSLSocket) s).startHandshake();
                s.setSoTimeout(0);
            } catch (IOException e) {
                s.close();
                return null;
            }
        }
        s.setTcpNoDelay(true);
        return new NetconnSocket(s);
    }

    public void connect(InetSocketAddress address) throws IOException {
        connect(address, 0);
    }

    public void connect(InetSocketAddress address, int flags) throws IOException {
        if (type == SocketType.UDP) {
            if (datagramSocket == null) {
                datagramSocket = new DatagramSocket();
            }
            datagramSocket.connect(address);
        } else {
            socket = new Socket();
            socket.setReuseAddress(reuseAddress);
            socket.connect(address);
            socket.setTcpNoDelay(true);
        }
    }

    /**
     * Receives into buf from its start, as the native layer writes at the buffer's address, and hands it back
     * flipped: bytes received (> 0), 0 at end of stream, ERR_TIMEOUT (-3) when nothing came within timeoutMs.
     */
    public int receive(ByteBuffer buf, int timeoutMs) throws IOException {
        buf.clear();
        if (receiveArray.length < buf.capacity()) {
            receiveArray = new byte[buf.capacity()];
        }
        int n;
        try {
            if (type == SocketType.UDP) {
                DatagramSocket ds = datagramSocket();
                ds.setSoTimeout(timeoutMs);
                DatagramPacket p = new DatagramPacket(receiveArray, buf.capacity());
                ds.receive(p);
                n = p.getLength();
            } else {
                Socket s = connectedSocket();
                s.setSoTimeout(timeoutMs);
                InputStream in = s.getInputStream();
                n = in.read(receiveArray, 0, buf.capacity());
                if (n < 0) {
                    n = 0;
                }
            }
        } catch (SocketTimeoutException e) {
            buf.flip();
            return ERR_TIMEOUT;
        } catch (SocketException e) {
            buf.flip();
            return isClosed() ? ERR_CLSD : ERR_RST;
        }
        buf.put(receiveArray, 0, n);
        buf.flip();
        return n;
    }

    /** Blocking receive; the buffer comes back flipped and the count is returned. */
    public int read(ByteBuffer buf) throws IOException {
        int n = receive(buf, 0);
        if (n < 0) {
            throw new SocketException(errorToString(n));
        }
        return n;
    }

    public int write(ByteBuffer buf) throws IOException {
        byte[] data = new byte[buf.remaining()];
        buf.duplicate().get(data);
        return write(data, 0, data.length);
    }

    public int write(byte[] data) throws IOException {
        return write(data, 0, data.length);
    }

    public int write(byte[] data, int offset, int count) throws IOException {
        if (type == SocketType.UDP) {
            datagramSocket().send(new DatagramPacket(data, offset, count));
        } else {
            connectedSocket().getOutputStream().write(data, offset, count);
        }
        return count;
    }

    /** The TLS path: the socket is already wrapped by JSSE, so this is the same as write. */
    public int send(ByteBuffer buf) throws IOException {
        return write(buf);
    }

    public int send(byte[] data) throws IOException {
        return write(data, 0, data.length);
    }

    public int send(byte[] data, int offset, int count) throws IOException {
        return write(data, offset, count);
    }

    public SocketAddress getLocalSocketAddress() {
        if (serverSocket != null) {
            return serverSocket.getLocalSocketAddress();
        }
        if (datagramSocket != null) {
            return datagramSocket.getLocalSocketAddress();
        }
        return socket != null ? socket.getLocalSocketAddress() : null;
    }

    public SocketAddress getRemoteSocketAddress() {
        if (datagramSocket != null) {
            return datagramSocket.getRemoteSocketAddress();
        }
        return socket != null ? socket.getRemoteSocketAddress() : null;
    }

    public void close() throws IOException {
        synchronized (openSockets) {
            openSockets.remove(this);
        }
        for (Closeable c : new Closeable[] {socket, serverSocket, datagramSocket}) {
            if (c != null) {
                c.close();
            }
        }
    }

    private boolean isClosed() {
        synchronized (openSockets) {
            return !openSockets.contains(this);
        }
    }

    private DatagramSocket datagramSocket() throws SocketException {
        if (datagramSocket == null) {
            datagramSocket = new DatagramSocket();
        }
        return datagramSocket;
    }

    private Socket connectedSocket() throws SocketException {
        if (socket == null) {
            throw new SocketException(errorToString(-11));
        }
        return socket;
    }

    @Override
    public String toString() {
        return "NetconnSocket[" + type + " " + role + " " + getLocalSocketAddress() + " -> "
                + getRemoteSocketAddress() + "]";
    }
}
