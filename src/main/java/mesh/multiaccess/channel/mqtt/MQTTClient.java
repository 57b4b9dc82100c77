/*
 * Wraps the FuseSource MQTT callback API as a client that connects to a broker, subscribes,
 * unsubscribes and publishes, and reports results through its own listener and handler interfaces.
 * A static MQTT template, a running flag and a logger are shared by every instance. connect
 * refuses to start while running is false. The Listener that connect installs keeps two flags,
 * connected and linked, and isConnected needs both. Each later operation is queued on the
 * connection's dispatch queue, so its int result only says whether it was queued (0) or refused
 * (-1), not whether the broker accepted it.
 */
package mesh.multiaccess.channel.mqtt;

import android.util.Log;

import java.net.URISyntaxException;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

public class MQTTClient {

	/**
	 * Default for keepAlive; setKeepalive overrides it per instance before connect.
	 */
	public static final short KEEPALIVE_INTERVAL = 0; // Do not use ping command
	/**
	 * Shared by every instance. When non-null, connect reuses it as it is, so its host, client id
	 * and TLS settings come from setMqtt and sslContext is ignored. Each connect still overwrites
	 * keepAlive and the tracer on it.
	 */
	private static MQTT mqtt = null;
	/**
	 * Checked by connect and onDisconnected: false blocks new connections and makes a dropped
	 * connection be killed rather than kept.
	 */
	private static boolean running = false;
	/**
	 * Null until setMqtt first runs; until then log writes through android Log.println.
	 */
	private static Logger logger = null;

	private short keepAlive = KEEPALIVE_INTERVAL;
	private CallbackConnection connection;
	private ConnectionListener connectionListener;
	private MessageListener messageListener;
	/**
	 * True from the moment connect builds the connection until it is killed or disconnect runs; it
	 * says nothing about whether the link is up.
	 */
	private boolean connected;
	/**
	 * Set only by the Listener callbacks, so it tracks whether the transport is currently up.
	 */
	private boolean linked;
	private SSLContext sslContext;

    public static final String MQTT_VERSION_3_1_1 = "3.1.1";

	public MQTTClient() {}

	public MQTTClient(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * The logger is created only on the first call; later calls replace just the template.
	 */
	public static void setMqtt(MQTT mqtt) {
		MQTTClient.mqtt = mqtt;
        if (MQTTClient.logger == null) {
            MQTTClient.logger = AppLog.getLoggerFor(AppLog.mqttTag);
            log(Log.INFO, "MQTTClient log initiated.");
        }
	}

	public static void setRunning(boolean running) {
		MQTTClient.running = running;
	}

	public MQTTClient setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
		return this;
	}

	public MQTTClient setKeepalive(short keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	public MQTTClient setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	public int connect(String addr, int port) {
		return connect(addr, port, null);
	}

	public int connect(String addr, int port, final ConnectionListener connectionListener) {
        log(Log.VERBOSE, "WiFi connection: " + addr +":"+ port);
        if (!MQTTClient.running) {
            log(Log.INFO, "(MQTTClient) broker not running, abort connection.");
            return -1;
        }
		try {
			MQTT mqtt = MQTTClient.mqtt;
			if (mqtt == null) {
				mqtt = new MQTT();
                mqtt.setVersion(MQTT_VERSION_3_1_1);
				mqtt.setClientId(generateClientId());
				if (sslContext != null) {
					mqtt.setSslContext(sslContext);
					mqtt.setHost(String.format("tls://%s:%d", addr, port));
				} else {
					mqtt.setHost(String.format("tcp://%s:%d", addr, port));
				}
			}
			mqtt.setKeepAlive(keepAlive);
			mqtt.setTracer(new LoggingTracer());

			this.connectionListener = connectionListener;
			connection = mqtt.callbackConnection();
			// Set before the link is up, so disconnect can act on an attempt still in progress;
			// isConnected stays false until onConnected sets linked.
			connected = true;

			connection.listener(new Listener() {

				@Override
				public void onConnected() {
					linked = true;
					if (MQTTClient.this.connectionListener != null) {
						MQTTClient.this.connectionListener.onConnected();
					}
				}

				@Override
				public void onDisconnected() {
					linked = false;
					if (MQTTClient.this.connectionListener != null) {
						MQTTClient.this.connectionListener.onDisconnected();
					}
					// Stop reconnecting once the broker is no longer running.
					if (!MQTTClient.running) {
						connection.kill(null);
						connected = false;
					}
				}

				@Override
				public void onPublish(UTF8Buffer utf8Buffer, Buffer buffer, Runnable runnable) {
					if (messageListener != null) {
						messageListener.onPublish(utf8Buffer.toString(), buffer.toByteArray());
					}
					// The runnable is the library's acknowledgement for this message, so it runs
					// whether or not a listener consumed it.
					runnable.run();
				}

				@Override
				public void onFailure(Throwable throwable) {
					// The connection is killed and connected cleared before the caller is told, so
					// isConnected is already false inside its onFailure.
					connection.kill(null);
					connected = false;
					if (MQTTClient.this.connectionListener != null) {
						MQTTClient.this.connectionListener.onFailure(throwable);
					}
				}
			}).connect(new Callback<Void>() {

				@Override
				public void onSuccess(Void value) {}

				@Override
				public void onFailure(Throwable value) {
					if (MQTTClient.this.connectionListener != null) {
						MQTTClient.this.connectionListener.onFailure(value);
					}
				}
			});
			return 0;
		} catch (URISyntaxException ex) {
			log(Log.ERROR, ex.toString());
		}
		return -1;
	}

	/**
	 * Runs on the dispatch queue and rechecks connected under the instance lock, so two calls
	 * queued back to back send only one disconnect. connected is cleared as soon as the request is
	 * sent, before the broker answers. Returns 0 in every case, including when nothing was
	 * connected.
	 */
	public int disconnect() {
		if (connected) {
			connection.getDispatchQueue().execute(new Runnable() {

				@Override
				public void run() {
					synchronized (MQTTClient.this) {
						if (connected) {
							connection.disconnect(new Callback<Void>() {

								@Override
								public void onSuccess(Void value) {}

								@Override
								public void onFailure(Throwable value) {
									if (connectionListener != null) {
										connectionListener.onFailure(value);
									}
								}
							});
							connected = false;
						}
					}
				}
			});
		}
		return 0;
	}

	public int subscribe(String topicName, QoS qos) {
		return subscribe(topicName, qos, null);
	}

    public int subscribe(final String[] topicNames, final QoS[] qos) {
        // Pairs topicNames[i] with qos[i]; the length check runs only when assertions are enabled.
        assert(topicNames.length == qos.length) : "number of topics and qos must be equivalent";
        assert(connection != null);

        if (isConnected()) {
            final Topic[] topics = new Topic[topicNames.length];
            for (int i = 0; i < topicNames.length; i++)
                topics[i] = new Topic(topicNames[i], toMqttQos(qos[i]));

            connection.getDispatchQueue().execute(new Runnable() {

                @Override
                public void run() {
                    // Both callbacks are empty, so the result of this subscription is not reported
                    // anywhere.
                    connection.subscribe(topics, new Callback<byte[]>() {

                        @Override
                        public void onSuccess(byte[] value) {}

                        @Override
                        public void onFailure(Throwable value) {}
                    });
                }
            });
            return 0;
        }
        return -1;
    }

	/**
	 * The broker's answer goes to handler, which may be null.
	 */
	public int subscribe(final String topicName, final QoS qos, final ActionHandler handler) {

		if (isConnected()) {
			final Topic topic = new Topic(topicName, toMqttQos(qos));

			connection.getDispatchQueue().execute(new Runnable() {

				@Override
				public void run() {
					connection.subscribe(new Topic[]{topic}, new Callback<byte[]>() {

						@Override
						public void onSuccess(byte[] value) {
							if (handler != null) {
								handler.onSuccess();
							}
						}

						@Override
						public void onFailure(Throwable value) {
							if (handler != null) {
								handler.onFailure(value);
							}
						}
					});
				}
			});
			return 0;
		}
		return -1;
	}

	/**
	 * Returns -1 without queuing anything unless the connection is linked; the result goes to
	 * handler when one is given.
	 */
	public int unsubscribe(final String topicName, final ActionHandler handler) {
		if (isConnected()) {
			connection.getDispatchQueue().execute(new Runnable() {

				@Override
				public void run() {
					connection.unsubscribe(new UTF8Buffer[]{UTF8Buffer.utf8(topicName)}, new Callback<Void>() {

						@Override
						public void onSuccess(Void value) {
							if (handler != null) {
								handler.onSuccess();
							}
						}

						@Override
						public void onFailure(Throwable value) {
							if (handler != null) {
								handler.onFailure(value);
							}
						}
					});
				}
			});
			return 0;
		}
		return -1;
	}

    /**
     * Unlike the single-topic form, the outcome is not reported anywhere.
     */
    public int unsubscribe(final String[] topicNames) {
        assert(topicNames != null) : "topicNames is null";

        if (isConnected()) {
            final UTF8Buffer[] topics = new UTF8Buffer[topicNames.length];
            for (int i = 0; i < topicNames.length; i++)
                topics[i] = new UTF8Buffer(topicNames[i]);

            connection.getDispatchQueue().execute(new Runnable() {

                @Override
                public void run() {
                    connection.unsubscribe(topics, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {}

                        @Override
                        public void onFailure(Throwable value) {}
                    });
                }
            });
            return 0;
        }
        return -1;
    }

	public int publish(String topic, byte[] payload, QoS qos) {
		return publish(topic, payload, qos, null);
	}

	public int publish(final String topic, final byte[] payload, final QoS qos, final ActionHandler handler) {
		if (isConnected()) {
			connection.getDispatchQueue().execute(new Runnable() {

				@Override
				public void run() {
					// A null payload is sent as an empty message.
					byte[] message = payload == null ? new byte[0] : payload;
					// The false argument is the retain flag, so messages from this method are
					// never retained.
					connection.publish(topic, message, toMqttQos(qos), false, new Callback<Void>() {

						@Override
						public void onSuccess(Void value) {
							if (handler != null) {
								handler.onSuccess();
							}
						}

						@Override
						public void onFailure(Throwable value) {
							if (handler != null) {
								handler.onFailure(value);
							}
						}
					});
				}
			});
			return 0;
		}
		return -1;
	}

	/**
	 * connected without linked means a connection object exists but its transport is not up yet or
	 * has been lost.
	 */
	public boolean isConnected() {
		return connected && linked;
	}

	private String generateClientId() {
		Random rand = new Random();
		// Math.abs turns a negative draw positive, e.g. -42 gives mqtt-client/42.
		return String.format("mqtt-client/%d", Math.abs(rand.nextInt()));
	}

	/**
	 * Maps each constant of this class's QoS to the library constant of the same name, falling
	 * back to AT_LEAST_ONCE; a null qos throws NullPointerException at the switch.
	 */
	private org.fusesource.mqtt.client.QoS toMqttQos(QoS qos) {
		org.fusesource.mqtt.client.QoS mqttQos;
		switch (qos) {
			case AT_LEAST_ONCE:
				mqttQos = org.fusesource.mqtt.client.QoS.AT_LEAST_ONCE;
				break;
			case AT_MOST_ONCE:
				mqttQos = org.fusesource.mqtt.client.QoS.AT_MOST_ONCE;
				break;
			case EXACTLY_ONCE:
				mqttQos = org.fusesource.mqtt.client.QoS.EXACTLY_ONCE;
				break;
			default:
				mqttQos = org.fusesource.mqtt.client.QoS.AT_LEAST_ONCE;
				break;
		}
		return mqttQos;
	}

    /**
     * Maps Android priorities onto SLF4J levels, with VERBOSE becoming trace and unknown
     * priorities info. Without a logger it prints the message through Log.println and does not
     * apply args.
     */
    private static void log(int prio, String message, Object... args) {

        if (MQTTClient.logger != null) {
            switch (prio) {
                case Log.ERROR:
                    MQTTClient.logger.error(message, args);
                    break;
                case Log.WARN:
                    MQTTClient.logger.warn(message, args);
                    break;
                case Log.INFO:
                    MQTTClient.logger.info(message, args);
                    break;
                case Log.DEBUG:
                    MQTTClient.logger.debug(message, args);
                    break;
                case Log.VERBOSE:
                    MQTTClient.logger.trace(message, args);
                    break;
                default:
                    MQTTClient.logger.info(message, args);
            }
        } else
            Log.println(prio, AppLog.mqttTag, message);


    }

	public enum QoS {
		AT_MOST_ONCE,
		AT_LEAST_ONCE,
		EXACTLY_ONCE
	}

	public interface ConnectionListener {

		void onConnected();

		void onDisconnected();

		void onFailure(Throwable error);
	}

	public interface MessageListener {

		void onPublish(String topic, byte[] payload);
	}

	public interface ActionHandler {

		void onSuccess();

		void onFailure(Throwable error);
	}

	/**
	 * Forwards the library's debug trace to log at INFO with a "(MQTTClient) " prefix; frame send
	 * and receive events are not logged.
	 */
	private final static class LoggingTracer extends Tracer {

		@Override
		public void debug(String message, Object... args) {
            MQTTClient.log(Log.INFO, "(MQTTClient) " + message, args);
		}

		@Override
		public void onSend(MQTTFrame frame) {
		}

		@Override
		public void onReceive(MQTTFrame frame) {
		}
	}
}
