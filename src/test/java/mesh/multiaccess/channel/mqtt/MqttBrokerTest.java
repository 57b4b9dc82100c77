package mesh.multiaccess.channel.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.channel.transport.TcpServerTransport;

/**
 * The broker on a TcpServerTransport bound to the wildcard address, with the manifest's login;
 * head-unit clients from mqtt-client on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MqttBrokerTest {

    /**
     * Rebuilt in setUp for every test, so no subscription, retained message or listener carries
     * over between tests.
     */
    private MqttBroker broker;
    /**
     * Listener that checks credentials; client(id, password) connects here unless another listener
     * is given.
     */
    private TcpServerTransport transport;
    private TcpServerTransport loopback;

    @Before
    public void setUp() {
        // Clearing the static instance first makes init read this test's application instead of
        // keeping what an earlier test loaded.
        ReflectionHelpers.setStaticField(MetaDataReader.class, "instance", null);
        MetaDataReader.init(RuntimeEnvironment.getApplication());
        broker = new MqttBroker();
        // Port 0 lets the OS pick a free port; client() reads the real one back from the listener
        // after start.
        transport = new TcpServerTransport(new InetSocketAddress("0.0.0.0", 0));
        broker.addTransport(transport);
        loopback = new TcpServerTransport(new InetSocketAddress("127.0.0.1", 0));
        broker.addTransport(loopback);
        broker.setAuthenticator(new MqttAuthenticator(RuntimeEnvironment.getApplication()));
        // A failed start stops the test here rather than showing up later as a connection error.
        assertTrue(broker.start());
    }

    @After
    public void tearDown() {
        broker.stop();
    }

    private MQTT client(String id, String password) throws Exception {
        return client(id, password, transport);
    }

    /**
     * Builds a client for the given listener but does not connect it; a null password also leaves
     * out the user name, which is how the loopback listener is reached.
     */
    private MQTT client(String id, String password, TcpServerTransport listener) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:" + ((InetSocketAddress) listener.getLocalSocketAddress()).getPort());
        mqtt.setClientId(id);
        mqtt.setVersion("3.1.1");
        if (password != null) {
            mqtt.setUserName("headunit");
            mqtt.setPassword(password);
        }
        // One connect attempt and no reconnects make a refused login come out of connect() as an
        // exception instead of being retried.
        mqtt.setConnectAttemptsMax(1);
        mqtt.setReconnectAttemptsMax(0);
        return mqtt;
    }

    private BlockingConnection connected(String id) throws Exception {
        // Logs in through the wildcard listener with the head unit's credentials; connect() blocks
        // until the broker answers.
        BlockingConnection connection = client(id, "uma-loopback-2026").blockingConnection();
        connection.connect();
        return connection;
    }

    @Test(timeout = 20000)
    public void qos1PublishReachesWildcardSubscriber() throws Exception {
        // The subscription exists before the publisher connects, so the non-retained message has
        // someone to go to.
        BlockingConnection subscriber = connected("sub");
        // uma/# matches every topic under uma, including uma/jsonrpc/mobile.
        subscriber.subscribe(new Topic[]{new Topic("uma/#", QoS.AT_LEAST_ONCE)});
        BlockingConnection publisher = connected("pub");
        publisher.publish("uma/jsonrpc/mobile", "hello".getBytes(), QoS.AT_LEAST_ONCE, false);

        // receive returns null after 5 s, so a lost message fails at getTopic instead of hanging.
        Message message = subscriber.receive(5, TimeUnit.SECONDS);
        assertEquals("uma/jsonrpc/mobile", message.getTopic());
        assertEquals("hello", new String(message.getPayload()));
        message.ack();
        // the head unit came over the lwIP transport
        assertTrue(MqttBroker.usesLwIp());
        publisher.disconnect();
        subscriber.disconnect();
    }

    @Test(timeout = 20000)
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // The wildcard listener checks the password; with one attempt allowed, a refusal makes
            // connect throw.
            client("intruder", "guess").blockingConnection().connect();
            fail("connected with a wrong password");
        } catch (Exception e) {
            // The refusal reason is read from the exception text, which is also the assertion
            // message so any other failure shows as it came.
            assertTrue(e.getMessage(), e.getMessage().contains("BAD_USERNAME_OR_PASSWORD"));
        }
        // the service's own clients come through the listener on loopback and do not log in
        BlockingConnection own = client("uma_primary", null, loopback).blockingConnection();
        own.connect();
        own.disconnect();
    }

    @Test(timeout = 20000)
    public void retainedQos2MessageGoesOnceToALaterSubscriber() throws Exception {
        BlockingConnection publisher = connected("pub");
        // Retained and QoS 2, published while no one is subscribed, so only the broker's retained
        // copy can reach the subscriber below.
        publisher.publish("uma/app/state", "on".getBytes(), QoS.EXACTLY_ONCE, true);

        BlockingConnection subscriber = connected("sub");
        // uma/+/state matches uma/app/state, the + standing for exactly one level.
        subscriber.subscribe(new Topic[]{new Topic("uma/+/state", QoS.EXACTLY_ONCE)});
        Message message = subscriber.receive(5, TimeUnit.SECONDS);
        assertEquals("on", new String(message.getPayload()));
        message.ack();
        // A second receive must time out after 300 ms: the retained message is delivered once,
        // with no duplicate.
        assertNull(subscriber.receive(300, TimeUnit.MILLISECONDS));
        subscriber.disconnect();
    }

    @Test(timeout = 60000)
    public void loginWaitsForAPasswordHashSlowerThanThreeSeconds() throws Exception {
        // A login runs before the field is read, so the value read is the one in place after an
        // ordinary login.
        connected("calibrated").disconnect();
        // a first start where hashing the manifest's password takes a hundred calibrated hashes, well over 3 s
        int calibrated = ReflectionHelpers.getStaticField(MqttAuthenticator.class, "iterationCount");
        // Scaling the static count by 100 gives the next authenticator a hundred times the normal
        // hashing work; the 60 s timeout leaves room for it.
        ReflectionHelpers.setStaticField(MqttAuthenticator.class, "iterationCount", calibrated * 100);
        try {
            // Swapped into the running broker; the login below must wait for the slow hashing to
            // finish and still succeed.
            broker.setAuthenticator(new MqttAuthenticator(RuntimeEnvironment.getApplication()));
            connected("headunit").disconnect();
        } finally {
            // Restored in finally because the field is static and later tests in the same JVM
            // would otherwise inherit the slowed count.
            ReflectionHelpers.setStaticField(MqttAuthenticator.class, "iterationCount", calibrated);
        }
    }

    @Test(timeout = 20000)
    public void lostClientLeavesItsWillAndListenersHearOfIt() throws Exception {
        // The latch and the one-slot array carry the disconnect from the broker's callback thread
        // to the test thread.
        final CountDownLatch gone = new CountDownLatch(1);
        final String[] goneId = new String[1];
        // Registered before any client connects, so no disconnect is missed.
        broker.addListener(new MqttConnection.MqttConnectionListener() {
            @Override
            public void onMQTTMessageReceived(MqttConnection<?> connection, MQTTFrame frame) {
            }

            @Override
            public void onDisconnect(MqttConnection<?> connection) {
                // Every reported disconnect writes here; only the lost client disconnects before
                // the assertions, since the subscriber stays connected.
                goneId[0] = connection.getClientId();
                gone.countDown();
            }
        });
        BlockingConnection subscriber = connected("sub");
        subscriber.subscribe(new Topic[]{new Topic("uma/disconnect", QoS.AT_LEAST_ONCE)});

        MQTT mqtt = client("lost", "uma-loopback-2026");
        // The broker stores the will at connect and publishes it to uma/disconnect if the
        // connection ends without a DISCONNECT packet.
        mqtt.setWillTopic("uma/disconnect");
        mqtt.setWillMessage("lost");
        BlockingConnection lost = mqtt.blockingConnection();
        lost.connect();
        // kill() drops the socket without sending DISCONNECT, so the broker treats the client as
        // lost and sends its will.
        lost.kill();

        assertTrue(gone.await(5, TimeUnit.SECONDS));
        assertEquals("lost", goneId[0]);
        // The will reaches the subscriber that subscribed before the lost client connected.
        Message will = subscriber.receive(5, TimeUnit.SECONDS);
        assertEquals("lost", new String(will.getPayload()));
        subscriber.disconnect();
    }
}
