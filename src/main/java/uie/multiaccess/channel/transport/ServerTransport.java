/*
 * Server side of the transport layer: startService begins listening, stopService ends it, and
 * accepted connections or failures reach the registered ServerTransportListener.
 */
package uie.multiaccess.channel.transport;

import java.net.SocketAddress;

public interface ServerTransport {

    public enum ServiceState {IDLE, LISTENING}

    boolean startService();

    boolean stopService();

    interface ServerTransportListener {
        void onAccept(ServerTransport serverTransport, Transport transport);

        void onFailure(Throwable throwable);
    }

    SocketAddress getLocalSocketAddress();

    void setServerTransportEventListener(ServerTransportListener serverTransportEventListener);

}
