/*
 * The broker object is the one lock for sessions, clients, messageIds, the subscription tree and
 * most store updates. Network sends happen after that lock is released. A connection enters
 * sessions on accept, joins clients after an accepted CONNECT, and leaves both in disconnect.
 * disconnect is the single exit for protocol errors, failed sends, keep-alive expiry, client
 * takeover and shutdown. Incoming frames are handled first and then passed to listeners, and
 * inbound publishes fan out through route and deliver, which assign message ids and track
 * unacknowledged ones.
 */
package mesh.multiaccess.channel.mqtt;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.codec.CONNACK;
import org.fusesource.mqtt.codec.CONNECT;
import org.fusesource.mqtt.codec.DISCONNECT;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PINGREQ;
import org.fusesource.mqtt.codec.PINGRESP;
import org.fusesource.mqtt.codec.PUBACK;
import org.fusesource.mqtt.codec.PUBCOMP;
import org.fusesource.mqtt.codec.PUBLISH;
import org.fusesource.mqtt.codec.PUBREC;
import org.fusesource.mqtt.codec.PUBREL;
import org.fusesource.mqtt.codec.SUBACK;
import org.fusesource.mqtt.codec.SUBSCRIBE;
import org.fusesource.mqtt.codec.UNSUBACK;
import org.fusesource.mqtt.codec.UNSUBSCRIBE;
import org.slf4j.Logger;

import uie.multiaccess.channel.mqtt.persistence.InMemoryPublishStore;
import uie.multiaccess.channel.transport.SecureTransport;
import uie.multiaccess.channel.transport.ServerTransport;
import uie.multiaccess.channel.transport.TcpTransport;
import uie.multiaccess.channel.transport.Transport;
import uie.multiaccess.util.AppLog;

/**
 * MQTT 3.1.1 broker over the given server transports: each accepted Transport becomes an
 * MqttConnection, publishes are routed through a SubscriptionTree, and retained, in-flight, QoS 2
 * and offline messages are kept in a PersistenceStore.
 */
public class MqttBroker implements ServerTransport.ServerTransportListener,
		MqttConnection.MqttConnectionListener {

	private static Logger LOG = AppLog.getLoggerFor(AppLog.mqttTag);

	/**
	 * Port of the loopback listener, to which the service's own clients connect.
	 */
	private static int brokerPort;

	/**
	 * Transport of the last client connected through a listener that is not on loopback, that is
	 * the head unit; null while none is connected.
	 */
	private static volatile Transport clientTransport;

	private final List<ServerTransport> transports = new ArrayList<ServerTransport>();
	private final List<MqttConnection.MqttConnectionListener> listeners =
			new CopyOnWriteArrayList<MqttConnection.MqttConnectionListener>();
	/** Every open connection, connected or not yet. */
	private final Map<MqttConnection<?>, Session> sessions = new HashMap<MqttConnection<?>, Session>();
	/** Connected connections by client id. */
	private final Map<String, MqttConnection<?>> clients = new HashMap<String, MqttConnection<?>>();
	/**
	 * The last message id handed out for each client id on outgoing QoS 1 and 2 publishes; it is
	 * reset when the session is dropped.
	 */
	private final Map<String, Integer> messageIds = new HashMap<String, Integer>();
	private final PersistenceStore store = new InMemoryPublishStore();
	private final SubscriptionTree subscriptions = new SubscriptionTree(store);

	private Authenticator authenticator;
	/**
	 * Created by start. onConnect also uses it to close refused connections later, so start must
	 * run before any client connects.
	 */
	private ScheduledExecutorService keepAliveTimer;

	private static class Session {
		/** Accepted by a listener bound to loopback: the service's own clients, not asked to log in. */
		final boolean local;
		/**
		 * Written without the lock by the frame handler and read by the timer thread, hence
		 * volatile.
		 */
		volatile long lastReceived = System.currentTimeMillis();

		Session(boolean local) {
			this.local = local;
		}
	}

	public static int getBrokerPort() {
		return brokerPort;
	}

	public static void setBrokerPort(int port) {
		brokerPort = port;
	}

	/**
	 * True while the head unit is connected over the lwIP stack (USB or Bluetooth SLIP).
	 */
	public static boolean usesLwIp() {
		Transport transport = clientTransport;
		return transport instanceof TcpTransport || transport instanceof SecureTransport;
	}

	/**
	 * Writes the head unit's address and whether it is on lwIP, as RtspServer does.
	 */
	public static void saveClientAddress(SharedPreferences preferences) {
		Transport transport = clientTransport;
		// The field is read once into a local, so a disconnect that clears it between the check
		// and the use cannot cause a null dereference.
		SocketAddress remoteAddress = transport != null ? transport.getRemoteSocketAddress() : null;
		// Transports without an IP socket address write nothing.
		if (remoteAddress instanceof InetSocketAddress) {
			preferences.edit()
					.putString("client.address", ((InetSocketAddress) remoteAddress).getAddress().getHostAddress())
					.putBoolean("LwIPConnection", usesLwIp())
					.commit();
		}
	}

	public void addTransport(ServerTransport transport) {
		transports.add(transport);
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void addListener(MqttConnection.MqttConnectionListener listener) {
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Starts every transport; false if there is none or one of them does not start.
	 */
	public boolean start() {
		// No transports means failure. &= still calls startService on every transport after one
		// fails, so one failure does not keep the others from starting.
		boolean result = !transports.isEmpty();
		for (ServerTransport transport : transports) {
			transport.setServerTransportEventListener(this);
			result &= transport.startService();
		}
		// The timer starts even when result is false; only stop shuts it down.
		keepAliveTimer = Executors.newSingleThreadScheduledExecutor();
		keepAliveTimer.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				checkKeepAlive();
			}
		}, 1, 1, TimeUnit.SECONDS);
		return result;
	}

	public void stop() {
		for (ServerTransport transport : transports) {
			transport.stopService();
		}
		if (keepAliveTimer != null) {
			keepAliveTimer.shutdownNow();
			keepAliveTimer = null;
		}
		List<MqttConnection<?>> open;
		// Connections are copied under the lock and closed outside it, because disconnect takes
		// the lock itself and calls listeners. Passing false means no wills are sent at shutdown.
		synchronized (this) {
			open = new ArrayList<MqttConnection<?>>(sessions.keySet());
		}
		for (MqttConnection<?> connection : open) {
			disconnect(connection, false);
		}
		// The store closes only after every connection is gone, so those disconnects still find it
		// open.
		store.close();
	}

	/**
	 * Closes the connections whose peer has the given IP address.
	 */
	public void closeConnectionsFromHost(String host) {
		List<MqttConnection<?>> matching = new ArrayList<MqttConnection<?>>();
		synchronized (this) {
			for (MqttConnection<?> connection : sessions.keySet()) {
				SocketAddress address = connection.getTransport().getRemoteSocketAddress();
				// The match is on the textual host address, so the caller must pass the same
				// string form. The matches are closed with their wills, like an unexpected loss.
				if (address instanceof InetSocketAddress
						&& ((InetSocketAddress) address).getAddress().getHostAddress().equals(host)) {
					matching.add(connection);
				}
			}
		}
		for (MqttConnection<?> connection : matching) {
			disconnect(connection, true);
		}
	}

	@Override
	public void onAccept(ServerTransport serverTransport, Transport transport) {
		SocketAddress bound = serverTransport.getLocalSocketAddress();
		// Only the address the listener is bound to decides locality. Every client of a loopback
		// listener skips authentication and is never recorded as the head unit.
		boolean local = bound instanceof InetSocketAddress
				&& ((InetSocketAddress) bound).getAddress().isLoopbackAddress();
		// held while the connection starts, so that its first frame waits for its session
		synchronized (this) {
			sessions.put(new MqttConnection<Transport>(transport, this), new Session(local));
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		LOG.error("MQTT listener failed", throwable);
	}

	@Override
	public void onMQTTMessageReceived(MqttConnection<?> connection, MQTTFrame frame) {
		Session session;
		synchronized (this) {
			// A frame from a connection no longer in sessions, for example one just disconnected,
			// is dropped and does not reach listeners.
			session = sessions.get(connection);
		}
		if (session == null) {
			return;
		}
		// Any frame, not only PINGREQ, counts as activity for keep-alive.
		session.lastReceived = System.currentTimeMillis();
		try {
			// Until a CONNECT is accepted, every other packet closes the connection through the
			// IOException path below.
			if (!connection.isConnected() && frame.messageType() != CONNECT.TYPE) {
				throw new ProtocolException("first packet is not CONNECT");
			}
			switch (frame.messageType()) {
			case CONNECT.TYPE:
				if (connection.isConnected()) {
					throw new ProtocolException("second CONNECT");
				}
				// A refused CONNECT leaves the connection unconnected, so any later frame fails
				// the check above until the delayed close runs.
				onConnect(connection, session, new CONNECT().decode(frame));
				break;
			case PUBLISH.TYPE:
				onPublish(connection, new PUBLISH().decode(frame));
				break;
			case PUBACK.TYPE:
				// Outgoing QoS 1 is done, so the in-flight copy is dropped and will not be resent
				// on reconnect.
				store.removeInFlightPublish(connection.getClientId(), new PUBACK().decode(frame).messageId());
				break;
			case PUBREC.TYPE:
				// Second step of an outgoing QoS 2 publish; the copy stays in flight until PUBCOMP
				// arrives.
				connection.send(new PUBREL().messageId(new PUBREC().decode(frame).messageId()).encode());
				break;
			case PUBREL.TYPE: {
				short messageId = new PUBREL().decode(frame).messageId();
				PUBLISH publish = store.findQoS2Publish(connection.getClientId(), messageId);
				// The message is routed only on the first PUBREL. A repeated PUBREL finds nothing
				// but still gets its PUBCOMP.
				if (publish != null) {
					store.removeQoS2Publish(connection.getClientId(), messageId);
					route(publish);
				}
				connection.send(new PUBCOMP().messageId(messageId).encode());
				break;
			}
			case PUBCOMP.TYPE:
				store.removeInFlightPublish(connection.getClientId(), new PUBCOMP().decode(frame).messageId());
				break;
			case SUBSCRIBE.TYPE:
				onSubscribe(connection, new SUBSCRIBE().decode(frame));
				break;
			case UNSUBSCRIBE.TYPE: {
				UNSUBSCRIBE unsubscribe = new UNSUBSCRIBE().decode(frame);
				for (UTF8Buffer filter : unsubscribe.topics()) {
					// The lock is taken once per filter, so another thread can see some of the
					// filters removed and others not.
					synchronized (this) {
						subscriptions.removeSubscription(connection.getClientId(), filter.toString());
					}
				}
				connection.send(new UNSUBACK().messageId(unsubscribe.messageId()).encode());
				break;
			}
			case PINGREQ.TYPE:
				connection.send(new PINGRESP().encode());
				break;
			case DISCONNECT.TYPE:
				// A DISCONNECT from the client means no will is sent.
				disconnect(connection, false);
				break;
			default:
				throw new ProtocolException("unexpected packet type " + frame.messageType());
			}
		} catch (IOException e) {
			// Any protocol or send failure closes the connection with its will, and the frame is
			// not passed to listeners.
			LOG.warn("closing {}: {}", connection, e.getMessage());
			disconnect(connection, true);
			return;
		}
		// Listeners see only frames the broker handled without error, after the broker's own reply
		// has gone out.
		for (MqttConnection.MqttConnectionListener listener : listeners) {
			listener.onMQTTMessageReceived(connection, frame);
		}
	}

	@Override
	public void onDisconnect(MqttConnection<?> connection) {
		// The transport closing without DISCONNECT counts as an unexpected loss, so the will is
		// published.
		disconnect(connection, true);
	}

	private void onConnect(MqttConnection<?> connection, Session session, CONNECT connect) throws IOException {
		CONNACK.Code code = CONNACK.Code.CONNECTION_ACCEPTED;
		// Checks run in order and the first failure wins. The version must be 3 or 4, then
		// credentials are checked for non-local sessions when an authenticator is set, then the
		// client id.
		if (connect.version() != 3 && connect.version() != 4) {
			code = CONNACK.Code.CONNECTION_REFUSED_UNACCEPTED_PROTOCOL_VERSION;
		} else if (authenticator != null && !session.local && !authenticator.authenticate(
				toString(connect.userName()), toString(connect.password()))) {
			code = CONNACK.Code.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD;
		} else if (connect.clientId() == null || connect.clientId().length() == 0) {
			// An empty id is accepted only with a clean session, and then gets a random UUID so it
			// does not clash with another client.
			if (connect.cleanSession()) {
				connect.clientId(new UTF8Buffer(UUID.randomUUID().toString()));
			} else {
				code = CONNACK.Code.CONNECTION_REFUSED_IDENTIFIER_REJECTED;
			}
		}
		if (code != CONNACK.Code.CONNECTION_ACCEPTED) {
			LOG.info("MQTT connection refused: {}", code);
			connection.send(new CONNACK().code(code).encode());
			// closed a moment later, so that the queued CONNACK goes out first
			final MqttConnection<?> refused = connection;
			keepAliveTimer.schedule(new Runnable() {
				@Override
				public void run() {
					disconnect(refused, false);
				}
			}, 500, TimeUnit.MILLISECONDS);
			return;
		}

		MqttConnection<?> previous;
		String clientId = connect.clientId().toString();
		synchronized (this) {
			// The connect state, the clients entry and the dropping of an old clean session change
			// under one lock, so deliver never sees the new connection with stale session state.
			connection.applyConnect(connect);
			previous = clients.put(clientId, connection);
			if (connect.cleanSession()) {
				dropSession(clientId);
			}
		}
		if (previous != null) {
			// A reconnect with the same id takes over. The old connection closes with its will,
			// and because clients now points at the new one, disconnect leaves that entry and the
			// session alone.
			disconnect(previous, true);
		}
		if (!session.local) {
			// Only remote clients set the transport that usesLwIp and saveClientAddress read.
			clientTransport = connection.getTransport();
		}
		// CONNACK goes out before any resend, because the client must get it before other packets.
		connection.send(new CONNACK().code(code).encode());

		if (!connect.cleanSession()) {
			// resend what the client had not acknowledged, then what came while it was away
			List<PUBLISH> resend;
			List<PUBLISH> persisted;
			synchronized (this) {
				resend = store.retrieveInFlightPublishes(clientId);
				persisted = new ArrayList<PUBLISH>(store.retrievePersistedPublishes(clientId));
				// The queued messages are read and cleared under one lock, so each is sent once.
				// From this point deliver finds the client connected and sends directly.
				store.removePersistedPublishes(clientId);
			}
			for (PUBLISH publish : resend) {
				// Unacknowledged publishes keep their message ids and go out marked as duplicates.
				connection.send(publish.dup(true).encode());
			}
			for (PUBLISH publish : persisted) {
				// Queued messages go out as new ones, with fresh ids and the QoS they were queued
				// at.
				deliver(clientId, publish, publish.qos(), false);
			}
		}
	}

	private void onPublish(MqttConnection<?> connection, PUBLISH publish) throws IOException {
		switch (publish.qos()) {
		case AT_MOST_ONCE:
			// QoS 0 and 1 are routed at once, and for QoS 1 the PUBACK follows routing.
			route(publish);
			break;
		case AT_LEAST_ONCE:
			route(publish);
			connection.send(new PUBACK().messageId(publish.messageId()).encode());
			break;
		default:
			// delivered when the client releases it, so that a resent PUBLISH is not routed twice
			synchronized (this) {
				// A resent QoS 2 PUBLISH with an id already stored keeps the first copy and is
				// only acknowledged again.
				if (store.findQoS2Publish(connection.getClientId(), publish.messageId()) == null) {
					store.storeQoS2Publish(connection.getClientId(), publish);
				}
			}
			connection.send(new PUBREC().messageId(publish.messageId()).encode());
			break;
		}
	}

	private void onSubscribe(MqttConnection<?> connection, SUBSCRIBE subscribe) throws IOException {
		Topic[] topics = subscribe.topics();
		byte[] granted = new byte[topics.length];
		synchronized (this) {
			for (int i = 0; i < topics.length; i++) {
				// Every filter is granted the QoS it asked for, and granted[i] holds that QoS as
				// 0, 1 or 2.
				subscriptions.addSubscription(new Subscription(topics[i].name().toString(),
						connection.getClientId(), topics[i].qos()));
				granted[i] = (byte) topics[i].qos().ordinal();
			}
		}
		// SUBACK goes out before any retained message, so the subscription is confirmed first.
		connection.send(new SUBACK().messageId(subscribe.messageId()).grantedQos(granted).encode());
		for (Topic topic : topics) {
			PUBLISH retained = store.retrieveRetainedPublish(topic.name().toString());
			if (retained != null) {
				// A retained message goes at the lower of its own QoS and the requested one, and
				// keeps the retain flag.
				deliver(connection.getClientId(), retained, min(retained.qos(), topic.qos()), true);
			}
		}
	}

	/**
	 * Keeps a retained message and hands the publish to each subscribed client once, at the
	 * highest QoS its matching subscriptions allow.
	 */
	private void route(PUBLISH publish) {
		String topicName = publish.topicName().toString();
		Map<String, QoS> targets = new HashMap<String, QoS>();
		synchronized (this) {
			if (publish.retain()) {
				// retain with an empty or missing payload clears the topic's retained message
				// instead of storing one.
				if (publish.payload() == null || publish.payload().length() == 0) {
					store.removeRetainedPublish(topicName);
				} else {
					store.storeRetainedPublish(publish);
				}
			}
			for (Subscription subscription : subscriptions.match(topicName)) {
				QoS qos = min(publish.qos(), subscription.getQos());
				QoS current = targets.get(subscription.getClientId());
				// Overlapping subscriptions of one client collapse to one entry at the highest
				// effective QoS. For example, a QoS 2 publish that matches filters at QoS 0 and 1
				// is sent once at QoS 1.
				if (current == null || current.ordinal() < qos.ordinal()) {
					targets.put(subscription.getClientId(), qos);
				}
			}
		}
		for (Map.Entry<String, QoS> target : targets.entrySet()) {
			deliver(target.getKey(), publish, target.getValue(), false);
		}
	}

	private void deliver(String clientId, PUBLISH publish, QoS qos, boolean retain) {
		// Each recipient gets a new PUBLISH carrying its own QoS, id and retain flag, and the
		// publish that came in is not changed.
		PUBLISH out = new PUBLISH().topicName(publish.topicName()).payload(publish.payload())
				.qos(qos).retain(retain);
		MqttConnection<?> connection;
		synchronized (this) {
			connection = clients.get(clientId);
			// QoS 0 needs no id or tracking, and it is simply dropped for a client that is not
			// connected.
			if (qos != QoS.AT_MOST_ONCE) {
				if (connection == null) {
					// a persistent session whose client is away
					store.storePublishForFuture(clientId, out);
					return;
				}
				out.messageId(nextMessageId(clientId));
				// The message is stored as in flight before sending, so it is resent on a later
				// reconnect if no PUBACK or PUBCOMP comes back.
				store.storeInFlightPublish(clientId, out);
			}
		}
		if (connection != null) {
			try {
				connection.send(out.encode());
			} catch (IOException e) {
				LOG.warn("cannot send to {}: {}", connection, e.getMessage());
				// A failed send closes the receiving connection with its will.
				disconnect(connection, true);
			}
		}
	}

	/**
	 * Closes and forgets a connection once; a client that did not say DISCONNECT leaves its will.
	 */
	private void disconnect(MqttConnection<?> connection, boolean publishWill) {
		boolean wasConnected;
		synchronized (this) {
			// Removing from sessions first makes any second call for the same connection return
			// here, so close, will and listener callbacks happen once.
			if (sessions.remove(connection) == null) {
				return;
			}
			wasConnected = connection.isConnected();
			String clientId = connection.getClientId();
			// The clients entry goes only if it still points at this connection, so a connection
			// that took over the id is kept.
			if (wasConnected && clients.get(clientId) == connection) {
				clients.remove(clientId);
				// A persistent session keeps its subscriptions, queued messages and ids after its
				// connection goes.
				if (connection.isCleanSession()) {
					dropSession(clientId);
				}
			}
			// This compares references, so only this connection's own transport clears the
			// head-unit field.
			if (clientTransport == connection.getTransport()) {
				clientTransport = null;
			}
		}
		try {
			connection.close();
		} catch (IOException e) {
			LOG.debug("close failed", e);
		}
		// A connection that never completed CONNECT sends no will and calls no listener
		// onDisconnect.
		if (!wasConnected) {
			return;
		}
		if (publishWill && connection.getWillTopic() != null) {
			// The will is routed like any publish, so it is also retained when its retain flag is
			// set.
			route(new PUBLISH().topicName(new UTF8Buffer(connection.getWillTopic()))
					.payload(connection.getWillMessage()).qos(connection.getWillQos())
					.retain(connection.isWillRetain()));
		}
		for (MqttConnection.MqttConnectionListener listener : listeners) {
			listener.onDisconnect(connection);
		}
	}

	private void checkKeepAlive() {
		long now = System.currentTimeMillis();
		List<MqttConnection<?>> expired = new ArrayList<MqttConnection<?>>();
		synchronized (this) {
			for (Map.Entry<MqttConnection<?>, Session> entry : sessions.entrySet()) {
				MqttConnection<?> connection = entry.getKey();
				// Connections not yet connected, or with keep-alive 0, never time out. Others
				// expire when the time since their last frame exceeds getKeepAliveTimeout times
				// 1000 ms.
				if (connection.isConnected() && connection.getKeepAlive() > 0
						&& now - entry.getValue().lastReceived > connection.getKeepAliveTimeout() * 1000) {
					expired.add(connection);
				}
			}
		}
		for (MqttConnection<?> connection : expired) {
			LOG.info("keep-alive expired for {}", connection);
			// Expired connections are closed outside the lock as unexpected losses, so their wills
			// are sent.
			disconnect(connection, true);
		}
	}

	/**
	 * Called only with the lock held. It clears everything kept for the client id, so the next
	 * session starts empty.
	 */
	private void dropSession(String clientId) {
		subscriptions.removeClient(clientId);
		store.removeInFlightPublishes(clientId);
		store.removePersistedPublishes(clientId);
		messageIds.remove(clientId);
	}

	private short nextMessageId(String clientId) {
		Integer last = messageIds.get(clientId);
		// Ids run from 1 to 65535 and then wrap to 1, never 0. After 65535 the next id is 1.
		int next = last == null || last >= 0xffff ? 1 : last + 1;
		messageIds.put(clientId, next);
		// The cast keeps the low 16 bits, so ids above 32767 become negative shorts with the same
		// bits on the wire.
		return (short) next;
	}

	private static QoS min(QoS a, QoS b) {
		// This compares by enum order, which runs from AT_MOST_ONCE to EXACTLY_ONCE.
		return a.ordinal() < b.ordinal() ? a : b;
	}

	private static String toString(UTF8Buffer buffer) {
		// Returns null for a null buffer, so a CONNECT without a user name or password passes null
		// to the authenticator.
		return buffer != null ? buffer.toString() : null;
	}
}
