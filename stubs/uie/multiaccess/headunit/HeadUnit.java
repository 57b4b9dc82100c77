// Stand-in for the car's head unit (a device): an MQTT client of the projector service's broker that sends the
// setup request, answers the service's requests with success, publishes the car's notifications and touch
// reports, and an RTSP client that asks for the video stream and counts the RTP packets that come.
package uie.multiaccess.headunit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Needs connect before setup, the publish methods or touch, since all of them publish through the
 * MQTT connection that connect opens. A reader thread polls the broker every 200 ms until close
 * sets closed, and hands each message to onPhoneMessage: answers with an id are stored for
 * response(id), requests with an id get a result or a JSON-RPC error published back, and
 * notifications are only recorded. publishSystemData and setKeyboardText fill the state that
 * ReadSystemData and HUNativeKeyboard answers read. startVideo runs its RTSP exchange
 * synchronously and leaves a thread counting RTP packets until close shuts the sockets.
 */
public class HeadUnit {
    private static final String TO_PHONE = "uma/jsonrpc/mobile";
    private static final String FROM_PHONE = "uma/jsonrpc/accessory";

    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<Integer, JsonObject> responses = Collections.synchronizedMap(new HashMap<Integer, JsonObject>());
    private final Map<Integer, String> systemData = Collections.synchronizedMap(new HashMap<Integer, String>());
    private final AtomicInteger rtpPackets = new AtomicInteger();
    private volatile String keyboardText = "";
    private volatile boolean closed;
    private BlockingConnection mqtt;
    private Thread reader;
    private Socket rtsp;
    private DatagramSocket rtp;
    private DatagramSocket rtcp;

    /** Connects to the phone's broker on loopback and listens to what the phone sends. */
    public void connect(int port, String user, String password) throws Exception {
        MQTT client = new MQTT();
        client.setHost("tcp://127.0.0.1:" + port);
        client.setClientId("headunit");
        client.setUserName(user);
        client.setPassword(password);
        client.setReconnectAttemptsMax(0);
        mqtt = client.blockingConnection();
        mqtt.connect();
        mqtt.subscribe(new Topic[] {new Topic(FROM_PHONE, QoS.AT_LEAST_ONCE)});
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        Message message = mqtt.receive(200, TimeUnit.MILLISECONDS);
                        if (message != null) {
                            message.ack();
                            onPhoneMessage(new String(message.getPayload(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        if (!closed) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }
        }, "headunit-mqtt");
        reader.start();
    }

    /** Sends the Setup request with the head unit's model code and screen size; returns its id. */
    public int setup(String model, int widthPixels, int heightPixels) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("model", model);
        params.addProperty("widthPixels", widthPixels);
        params.addProperty("heightPixels", heightPixels);
        return request("Setup", params);
    }

    /** The phone's answer to the request with this id, or null while none came. */
    public JsonObject response(int id) {
        return responses.get(id);
    }

    /** Everything the phone sent on uma/jsonrpc/accessory, oldest first. */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<JsonObject>(received);
        }
    }

    /** The text the driver types on the head unit's keyboard, sent back to HUNativeKeyboard requests. */
    public void setKeyboardText(String text) {
        keyboardText = text;
    }

    /** Level 0 cancel, 1 default, 2 strict. */
    public void publishDrivingRestriction(int level) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("level", level);
        notify("DrivingRestriction", params);
    }

    public void publishNightMode(boolean on) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("on", on);
        notify("NightMode", params);
    }

    public void publishScreenLock(boolean lock) throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("lock", lock);
        notify("ScreenLockout", params);
    }

    /** A SystemData notification; the value is kept to answer ReadSystemData for the same type. */
    public void publishSystemData(int type, String data) throws Exception {
        systemData.put(type, data);
        JsonObject params = new JsonObject();
        params.addProperty("type", type);
        params.addProperty("data", data);
        notify("SystemData", params);
    }

    /**
     * One finger (pointer 0) at x, y on the head unit's screen: a report 4, one finger, its state (0x80 touch,
     * 0x08 tip) and the coordinates big-endian, then the head unit's time in ms.
     */
    public void touch(int x, int y, boolean pressed) throws Exception {
        long now = System.currentTimeMillis();
        byte[] report = new byte[2 + 5 + 8];
        report[0] = 4;
        report[1] = 1;
        report[2] = (byte) (pressed ? 0x88 : 0x00);
        report[3] = (byte) (x >> 8);
        report[4] = (byte) x;
        report[5] = (byte) (y >> 8);
        report[6] = (byte) y;
        for (int i = 0; i < 8; i++) {
            report[7 + i] = (byte) (now >> (56 - 8 * i));
        }
        mqtt.publish("hid/report", report, QoS.AT_MOST_ONCE, false);
    }

    /** OPTIONS, DESCRIBE, SETUP and PLAY to the phone's RTSP server; RTP then comes to a local UDP port. */
    public void startVideo(int rtspPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        rtp = new DatagramSocket(0, loopback);
        // RTCP reports come to a second port; it stays open so that they draw no port-unreachable
        rtcp = new DatagramSocket(0, loopback);
        rtsp = new Socket(loopback, rtspPort);
        rtsp.setSoTimeout(5000);
        String url = "rtsp://127.0.0.1:" + rtspPort + "/";
        rtspExchange("OPTIONS", url, 1, "");
        rtspExchange("DESCRIBE", url, 2, "Accept: application/sdp\r\n");
        String setup = rtspExchange("SETUP", url, 3, "Transport: RTP/AVP;unicast;client_port="
                + rtp.getLocalPort() + "-" + rtcp.getLocalPort() + "\r\n");
        Matcher session = Pattern.compile("Session: ([^;\\r\\n]+)").matcher(setup);
        if (!session.find()) {
            throw new IOException("no session in " + setup);
        }
        rtspExchange("PLAY", url, 4, "Session: " + session.group(1) + "\r\n");
        final DatagramSocket socket = rtp;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                try {
                    while (true) {
                        socket.receive(packet);
                        // RTP version 2
                        if (packet.getLength() >= 12 && (packet.getData()[0] & 0xc0) == 0x80) {
                            rtpPackets.incrementAndGet();
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "headunit-rtp").start();
    }

    public int rtpPacketCount() {
        return rtpPackets.get();
    }

    public void close() throws Exception {
        closed = true;
        if (rtp != null) {
            rtp.close();
            rtcp.close();
        }
        if (rtsp != null) {
            rtsp.close();
        }
        if (reader != null) {
            reader.join(2000);
        }
        if (mqtt != null) {
            mqtt.disconnect();
        }
    }

    private String rtspExchange(String method, String url, int cseq, String headers) throws IOException {
        rtsp.getOutputStream().write((method + " " + url + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers
                + "\r\n").getBytes("US-ASCII"));
        InputStream in = rtsp.getInputStream();
        StringBuilder response = new StringBuilder();
        while (response.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                throw new SocketException("RTSP connection closed after " + response);
            }
            response.append((char) c);
        }
        Matcher length = Pattern.compile("Content-Length: *(\\d+)", Pattern.CASE_INSENSITIVE).matcher(response);
        if (length.find()) {
            byte[] body = new byte[Integer.parseInt(length.group(1))];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) {
                    throw new SocketException("RTSP body cut short");
                }
                n += r;
            }
            response.append(new String(body, "US-ASCII"));
        }
        if (!response.toString().startsWith("RTSP/1.0 200")) {
            throw new IOException(method + " refused: " + response);
        }
        return response.toString();
    }

    private void onPhoneMessage(String json) throws Exception {
        JsonObject message = new JsonParser().parse(json).getAsJsonObject();
        received.add(message);
        if (!message.has("method")) {
            if (message.has("id")) {
                responses.put(message.get("id").getAsInt(), message);
            }
            return;
        }
        if (!message.has("id")) {
            // a notification (AppMode, AppState, InteractionEvent): nothing to answer
            return;
        }
        String method = message.get("method").getAsString();
        JsonElement result;
        if (method.equals("DuckAudio") || method.equals("UnDuckAudio")) {
            result = new JsonPrimitive(0);
        } else if (method.equals("HUNativeKeyboard")) {
            JsonObject text = new JsonObject();
            text.addProperty("text", keyboardText);
            result = text;
        } else if (method.equals("ReadSystemData")) {
            int type = message.getAsJsonObject("params").get("type").getAsInt();
            String data = systemData.get(type);
            if (data == null) {
                answerError(message, -32602, "no data of type " + type);
                return;
            }
            JsonObject value = new JsonObject();
            value.addProperty("type", type);
            value.addProperty("data", data);
            result = value;
        } else if (method.equals("ShowError")) {
            JsonObject code = new JsonObject();
            code.addProperty("code", 0);
            result = code;
        } else if (method.equals("ClearLayout")) {
            result = new JsonObject();
        } else {
            answerError(message, -32601, "unknown method: " + method);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", message.get("id"));
        answer.add("result", result);
        send(answer);
    }

    private void answerError(JsonObject request, int code, String text) throws Exception {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", text);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", request.get("id"));
        answer.add("error", error);
        send(answer);
    }

    private int request(String method, JsonObject params) throws Exception {
        int id = ids.getAndIncrement();
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.addProperty("id", id);
        message.add("params", params);
        send(message);
        return id;
    }

    private void notify(String method, JsonObject params) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("jsonrpc", "2.0");
        message.addProperty("method", method);
        message.add("params", params);
        send(message);
    }

    private void send(JsonObject message) throws Exception {
        mqtt.publish(TO_PHONE, message.toString().getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
    }
}
