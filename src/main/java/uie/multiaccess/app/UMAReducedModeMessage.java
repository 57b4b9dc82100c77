/*
 * Builds JSON-RPC 2.0 request strings that carry a stream command, and defines the MQTT topic
 * names and command names used with them. Builder assembles the JSON by string concatenation and
 * gives each request a numeric id.
 */
package uie.multiaccess.app;

import java.util.concurrent.atomic.AtomicInteger;

public class UMAReducedModeMessage {

    public final static String JSONRPC_VERSION = "2.0";
    public final static String MQTT_TOPIC_JSONRPC_TO_ACCESSORY = "uma/jsonrpc/accessory";
    public final static String MQTT_TOPIC_JSONRPC_TO_MOBILE = "uma/jsonrpc/mobile";
    public final static String CMD_STREAM_REDUCE = "CMD_STREAM_REDUCE";
    public final static String CMD_STREAM_PLAY = "CMD_STREAM_PLAY";
    public final static String CMD_STREAM_STOP = "CMD_STREAM_STOP";

    public static class Builder {

        /**
         * Shared by every Builder, so ids keep rising across all builders in the process, starting
         * at 1. incrementAndGet keeps them distinct across threads.
         */
        private static AtomicInteger idCounter = new AtomicInteger(0);
        private String command = null;

        public Builder setCommand(String command) {
            this.command = command;
            return this;
        }

        public String build() {
            // The first build after setCommand(CMD_STREAM_PLAY) gives {"jsonrpc": "2.0", "id": 1,
            // "method": "CMD_STREAM_PLAY"}.
            return "{" +
                            "\"jsonrpc\": \""+ JSONRPC_VERSION + "\", " +
                            "\"id\": " + (idCounter.incrementAndGet()) + ", " +
                            "\"method\": \"" + command + "\"" +
                     "}";
        }
    }
}
