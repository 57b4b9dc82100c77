/*
 * Converts between JSON-RPC text and typed message objects, in both directions. For incoming text,
 * parseMessage checks the "jsonrpc" version and tells responses (no "method") from requests and
 * notifications. Responses are routed by "id" to a prototype stored earlier with registerResponse.
 * Requests and notifications are dispatched by method name, compared case-insensitively, to a
 * nested class's fromJson. Every failure comes back as an ErrorResponse instead of an exception.
 * For outgoing messages, the nested classes fill a params or result JsonObject through chained
 * setters and serialize with Gson in toJson, and every request takes its id from one static
 * counter. A reply is decoded only if its prototype was registered under the request id before the
 * reply reached parseMessage, and each registration is consumed by the first reply carrying that
 * id.
 */
package uie.multiaccess.channel.message;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import uie.multiaccess.app.util.HUKeyboardUtil;

/**
 * UMAMessageProcessor.<p>
 *
 * This class provides message transform:<br>
 * 1. Convert string content of the JSON message to message object.<br>
 * 2. Convert message object to JSON and return as string.
 *
 */
public class UMAMessageProcessor {
    public static String legacyJsonRpcVersion = "1.0";
    /**
     * Used in both directions: an incoming message must carry exactly this string in "jsonrpc", or
     * parseMessage answers -32600, and every outgoing base class initializes its jsonrpc field
     * from it, so changing it changes both sides.
     */
    private static String jsonRpcVersion = "2.0";
    /**
     * Shared by every request instance across all processors and starting at 1. Each construction
     * takes the next value, including the throwaway instances parseMessage creates only to call
     * fromJson, so parsing a request also advances the counter. The atomic increment keeps
     * concurrent constructions from getting the same id.
     */
    private static AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Per-processor map from an outstanding request id to the object whose fromJson decodes the
     * matching reply; parseMessage removes the entry as soon as a reply with that id arrives.
     */
    private SparseArray<JsonDecodable> pendingResponses = new SparseArray<>();

    /**
     * Method which registers the response in case of returning response object. Response object will
     * be returned while receiving with parseMessage(String) method.
     *
     * @param requestId - id of the request which response object belongs
     * @param response - response object implements JsonDecodable.
     */
    public void registerResponse(int requestId, JsonDecodable response) {
        // A null prototype is dropped, so every stored entry can decode; registering the same id
        // again replaces the earlier prototype.
        if (null != response) {
            pendingResponses.put(requestId, response);
        }
    }

    /**
     * Receiver method which parses string json message and returns as one of the defined classes:<br>
     * * BaseRequest and derivered classes<br>
     * * BaseNotification and derivered classes<br>
     * * BaseResponse and derivered classes<br>
     * * ErrorResponse in any error case<br>
     *
     * @param jsonMessage - string contents of json message
     * @return object of one of the above classes
     */
    public Object parseMessage(String jsonMessage) {
        // Null is the only input that makes this method throw; every other problem is reported
        // through the returned ErrorResponse.
        if (null == jsonMessage) {
            throw new InvalidParameterException("json must not be null");
        }

        Object result;

        // The whole decode sits inside this try so that any parse, cast or missing-key failure,
        // including one thrown inside a fromJson, becomes the -32700 reply. A missing "jsonrpc"
        // key lands there too: get returns null and getAsString throws, so it yields -32700 rather
        // than the -32600 below.
        try {
            JsonParser parser = new JsonParser();
            // A top-level array or primitive throws here when read as an object and is reported as
            // -32700.
            JsonObject jsonObject = parser.parse(jsonMessage).getAsJsonObject();
            // Only a present but different version reaches this branch; for example
            // "jsonrpc":"1.0" produces code -32600.
            if (!jsonRpcVersion.equals(jsonObject.get("jsonrpc").getAsString())) {
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setCode(-32600);
                errorResponse.setMessage("not found jsonrpc field");
                result = errorResponse;
            } else if (!jsonObject.has("method")) {
                if (jsonObject.has("id")) {
                    int responseId = jsonObject.get("id").getAsInt();
                    // An id with no registered prototype skips decoding and falls through to the
                    // -32600 error below.
                    JsonDecodable response = pendingResponses.get(responseId);
                    if (null != response) {
                        // The entry is removed before the body is examined, so each registration
                        // answers at most one reply, even when that reply has neither "result" nor
                        // "error".
                        pendingResponses.delete(responseId);
                        if (jsonObject.has("result")) {
                            // Returns straight away with the prototype's own decoding of the full
                            // message text; an exception thrown inside fromJson is caught below as
                            // -32700.
                            return response.fromJson(jsonMessage);
                        }
                        if (jsonObject.has("error")) {
                            // The error member must be an object holding both "code" and
                            // "message"; if either is missing the read throws and the caller gets
                            // -32700 instead of the remote error.
                            JsonObject error = jsonObject.get("error").getAsJsonObject();
                            ErrorResponse errorResponse = new ErrorResponse();
                            errorResponse.setCode(error.get("code").getAsInt()).setId(responseId);
                            errorResponse.setMessage(error.get("message").getAsString());
                            if (error.has("data")) {
                                // The data element is stored as it arrived; ErrorResponse.getData
                                // later unwraps it by JSON type.
                                errorResponse.setData(error.get("data"));
                            }
                            return errorResponse;
                        }
                    }
                }
                // Reached when id is missing, when the id is not registered, or when a registered
                // reply held neither result nor error. For example {"jsonrpc":"2.0","id":7} with
                // nothing registered gives code -32600 with id 7, so the caller can still match
                // it.
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setCode(-32600);
                errorResponse.setMessage("not found method field");
                if (jsonObject.has("id")) {
                    errorResponse.setId(jsonObject.get("id").getAsInt());
                }
                result = errorResponse;
            } else {
                // Names are compared ignoring case, so "SETUP" and "setup" both build a
                // SetupRequest. Each branch creates a throwaway instance only to call fromJson,
                // which returns a fresh object. Names absent from this chain, such as "AppMode" or
                // "ShowError", get -32601.
                String method = jsonObject.get("method").getAsString();
                if (method.compareToIgnoreCase("setup") == 0) {
                    result = new SetupRequest().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("DrivingRestriction") == 0) {
                    result = new DrivingRestrictionNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("HistoryBack") == 0) {
                    result = new HistoryBackRequest().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("ScreenLockout") == 0) {
                    result = new ScreenLockoutNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("PRNDL") == 0) {
                    result = new PRNDLNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("NightMode") == 0) {
                    result = new NightModeNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("HUAppState") == 0) {
                    result = new HUAppStateNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("ChangeModes") == 0) {
                    result = new ChangeModesNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("AudioControl") == 0) {
                    result = new AudioControlRequest().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("DuckAudio") == 0) {
                    result = new DuckAudioRequest().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("UnDuckAudio") == 0) {
                    result = new UnDuckAudioRequest().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("SystemData") == 0) {
                    result = new SystemDataNotification().fromJson(jsonMessage);
                } else if (method.compareToIgnoreCase("localeIdentifier") == 0) {
                    result = new LocaleIdentifier().fromJson(jsonMessage);
                }else if (method.compareToIgnoreCase("HUUSBState") == 0) {
                    result = new HUUSBStateNotification().fromJson(jsonMessage);
                } else {
                    // The unknown-method error carries the method name in its message but no id,
                    // even when the request had one.
                    ErrorResponse errorResponse = new ErrorResponse();
                    errorResponse.setCode(-32601);
                    errorResponse.setMessage("unknown method: " + method);
                    result = errorResponse;
                }
            }
        } catch (Exception ex) {
            // Catch-all: the same code and message are returned whatever the cause, so the
            // original exception is not passed on.
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setCode(-32700);
            errorResponse.setMessage("invalid JSON message");
            result = errorResponse;
        }
        return result;
    }

    /**
     * Contract for reply prototypes: fromJson decodes the full message text into a new object, and
     * the receiver serves only as a factory.
     */
    public interface JsonDecodable {
        public abstract JsonDecodable fromJson(String json);
    }

    /**
     * Base for messages that expect no reply and so carry no id; Gson writes jsonrpc, method and
     * params, plus any subclass fields.
     */
    public static class BaseNotification {
        public String jsonrpc = jsonRpcVersion;
        public String method;
        public JsonObject params = new JsonObject();

        /**
         * Each call creates a new Gson and serializes the runtime object, so fields declared in
         * subclasses are included.
         */
        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Base for outgoing requests; the id is fixed at construction from the shared counter, and a
     * decoded request's id is overwritten by the parsed value.
     */
    public static class BaseRequest {
        public String jsonrpc = jsonRpcVersion;
        public String method;
        public int id = idCounter.getAndIncrement();
        public JsonObject params = new JsonObject();

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Base for replies. The id stays 0 until set, and the protected result object is written by
     * Gson even though it is not public.
     */
    public static class BaseResponse {
        public String jsonrpc = jsonRpcVersion;
        public int id;
        protected JsonObject result = new JsonObject();

        /**
         * Returns the base type; subclasses that need chaining override it with their own return
         * type.
         */
        public BaseResponse id(int id) {
            this.id = id;
            return this;
        }

        public int id() {
            return id;
        }

        public String toJson() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Error reply whose code, message and optional data accumulate in one error object; the
     * setters return this so they can be chained as parseMessage does.
     */
    public static class ErrorResponse {
        public String jsonrpc = jsonRpcVersion;
        /**
         * Gson leaves null fields out by default, so an error whose id was never set is serialized
         * without an "id" member.
         */
        public JsonElement id = null;        //can be: int, string or null
        public JsonObject error = new JsonObject();

        public ErrorResponse setCode(int code) {
            error.addProperty("code", code);
            return this;
        }

        /**
         * Returns 0 when no code has been set.
         */
        public int getCode() {
            int result;

            if (error.has("code")) {
                result = error.get("code").getAsInt();
            } else {
                result = 0;
            }

            return result;
        }

        public ErrorResponse setId(int id) {
            this.id = new JsonPrimitive(id);
            return this;
        }

        /**
         * Returns 0 when no id was set; an id holding a string is parsed as an integer and throws
         * if it is not numeric.
         */
        public int getId() {
            int result;

            if (null != id) {
                result = id.getAsInt();
            } else {
                result = 0;
            }

            return result;
        }

        public ErrorResponse setMessage(String message) {
            error.addProperty("message", message);
            return this;
        }

        public String getMessage() {
            String result;

            if (error.has("message")) {
                result = error.get("message").getAsString();
            } else {
                result = null;
            }

            return result;
        }

        public ErrorResponse setData(JsonElement data) {
            error.add("data", data);
            return this;
        }

        /**
         * Unwraps primitives to Boolean, String or Number and returns arrays and objects as JSON
         * elements. A JSON null or an absent "data" gives null.
         */
        public Object getData() {
            Object result = null;

            if (error.has("data")) {
                JsonElement data = error.get("data");
                if (data.isJsonPrimitive()) {
                    JsonPrimitive primitive = (JsonPrimitive)data;
                    if (primitive.isBoolean()) {
                        result = primitive.getAsBoolean();
                    } else if (primitive.isString()) {
                        result = primitive.getAsString();
                    } else if (primitive.isNumber()) {
                        result = primitive.getAsNumber();
                    }
                } else if (data.isJsonArray() || data.isJsonObject()) {
                    result = data;
                }
            }

            return result;
        }
    }

    /**
     * Setup request whose fields all live in params; each setter writes one key and the matching
     * getter reads it back with a default.
     */
    public static class SetupRequest extends BaseRequest {
        /**
         * Typed view of the integer "channel" parameter; UNKNOWN has no wire value of its own.
         */
        public enum Channel {
            UNKNOWN,
            BLUETOOTH,
            USB
        };

        /**
         * Wire values stored under "channel"; any other stored number reads back as
         * Channel.UNKNOWN.
         */
        public static final int CHANNEL_BLUETOOTH = 1;
        public static final int CHANNEL_USB = 2;

        public SetupRequest() {
            method = "Setup";
        }

        public int id() {
            return id;
        }

        public SetupRequest model(String model) {
            params.addProperty("model", model);
            return this;
        }

        /**
         * Like every getter in this class, an absent key reads as a default: null for strings, 0
         * for numbers, UNKNOWN for the channel.
         */
        public String model() {
            String result;

            if (params.has("model")) {
                result = params.get("model").getAsString();
            } else {
                result = null;
            }

            return result;
        }

        public SetupRequest protocolVersion(String protocolVersion) {
            params.addProperty("protocolVersion", protocolVersion);
            return this;
        }

        public String protocolVersion() {
            String result;

            if (params.has("protocolVersion")) {
                result = params.get("protocolVersion").getAsString();
            } else {
                result = null;
            }

            return result;
        }

        /**
         * No range check is made; zero or negative sizes are stored as given and cannot be told
         * apart from an absent key when read back as 0.
         */
        public SetupRequest widthPixels(int widthPixels) {
            params.addProperty("widthPixels", widthPixels);
            return this;
        }

        public int widthPixels() {
            int result;

            if (params.has("widthPixels")) {
                result = params.get("widthPixels").getAsInt();
            } else {
                result = 0;
            }

            return result;
        }

        public SetupRequest heightPixels(int heightPixels) {
            params.addProperty("heightPixels", heightPixels);
            return this;
        }

        public int heightPixels() {
            int result;

            if (params.has("heightPixels")) {
                result = params.get("heightPixels").getAsInt();
            } else {
                result = 0;
            }

            return result;
        }

        public SetupRequest maxFps(int fps) {
            params.addProperty("maxFps", fps);
            return this;
        }

        public int maxFps() {
            int result;
            if (params.has("maxFps")) {
                result = params.get("maxFps").getAsInt();
            } else {
                result = 0;
            }
            return result;
        }

        /**
         * UNKNOWN matches no case, so it leaves any earlier "channel" value in place instead of
         * clearing it; a null argument throws in the switch.
         */
        public SetupRequest channel(Channel channel) {
            switch (channel) {
            case BLUETOOTH:
                params.addProperty("channel", CHANNEL_BLUETOOTH);
                break;
            case USB:
                params.addProperty("channel", CHANNEL_USB);
                break;
            }

            return this;
        }

        /**
         * Traces the stored number: 1 gives BLUETOOTH, 2 gives USB, and 0, 3 or an absent key give
         * UNKNOWN.
         */
        public Channel channel() {
            Channel result;
            int channel;

            if (params.has("channel"))  {
                channel = params.get("channel").getAsInt();
            } else {
                channel = 0;
            }

            switch (channel) {
            case CHANNEL_BLUETOOTH:
                result = Channel.BLUETOOTH;
                break;
            case CHANNEL_USB:
                result = Channel.USB;
                break;
            default:
                result = Channel.UNKNOWN;
                break;
            }

            return result;
        }

        public String locale() {
            String result;
            if (params.has("locale")) {
                result = params.get("locale").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        public SetupRequest locale(String locale) {
            params.addProperty("locale", locale);
            return this;
        }

        public String displayLocale() {
            String result;
            if (params.has("displayLocale")) {
                result = params.get("displayLocale").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        public SetupRequest displayLocale(String displayLocale) {
            params.addProperty("displayLocale", displayLocale);
            return this;
        }

        public SetupRequest avgBps(int bps) {
            params.addProperty("avgBps", bps);
            return this;
        }

        public int avgBps() {
            int result;
            if (params.has("avgBps")) {
                result = params.get("avgBps").getAsInt();
            } else {
                result = 0;
            }
            return result;
        }

        /**
         * This value and the two version strings below have no setters, so they come only from
         * parsed JSON.
         */
        @Nullable public String bdaddr() {
            String result;
            if (params.has("bdaddr")) {
                result = params.get("bdaddr").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        @Nullable public String appVersion() {
            String result;
            if (params.has("appVersion")) {
                result = params.get("appVersion").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        @Nullable public String appMessageVersion() {
            String result;
            if (params.has("appMessageVersion")) {
                result = params.get("appMessageVersion").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        /**
         * Builds a new instance from the text and leaves the receiver unchanged.
         */
        public SetupRequest fromJson(String json) {
            return new Gson().fromJson(json, SetupRequest.class);
        }
    }

    public static class SetupResponse extends BaseResponse {
        /**
         * These codes are static but not final, so other code can reassign them.
         */
        public static int CODE_SUCCESS = 0;
        public static int CODE_CANNOT_START_VIDEO_LINK =-1;

        public SetupResponse() {
        }

        public SetupResponse id(int id) {
            this.id = id;
            return this;
        }

        public int id() {
            return id;
        }

        /**
         * An absent code reads as 0, the same as CODE_SUCCESS, so an unset code looks like
         * success.
         */
        public SetupResponse code(int code) {
            result.addProperty("code", code);
            return this;
        }

        public int code() {
            int result;

            if (this.result.has("code")) {
                result = this.result.get("code").getAsInt();
            } else {
                result = 0;
            }
            return result;
        }

        public SetupResponse videoAddress(String videoAddress) {
            result.addProperty("videoAddress", videoAddress);
            return this;
        }

        public String videoAddress() {
            String result;

            if (this.result.has("videoAddress")) {
                result = this.result.get("videoAddress").getAsString();
            } else {
                result = null;
            }
            return result;
        }

        public SetupResponse videoPort(int videoPort) {
            result.addProperty("videoPort", videoPort);
            return this;
        }

        public int videoPort() {
            int result;

            if (this.result.has("videoPort")) {
                result = this.result.get("videoPort").getAsInt();
            } else {
                result = 0;
            }
            return result;
        }

        public SetupResponse fromJson(String json) {
            return new Gson().fromJson(json, SetupResponse.class);
        }

        /**
         * Serializing changes this object: "os", "osVersion" and "time" are written into result on
         * every call. addProperty replaces existing keys, so repeated calls refresh the timestamp
         * instead of adding duplicates.
         */
        @Override
        public String toJson() {
            Date currentTime = Calendar.getInstance().getTime();
            // Locale.US keeps the digits ASCII; the time uses the device's default time zone, and
            // the text carries no zone.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
            String timeLabel = sf.format(currentTime);

            this.result.addProperty("os", "Android");
            this.result.addProperty("osVersion", Build.VERSION.RELEASE);
            this.result.addProperty("time", timeLabel);
            return new Gson().toJson(this);
        }
    }

    /**
     * Carries a "cap" value that is one of the CAP constants; this type is not in parseMessage's
     * dispatch chain.
     */
    public static class AppModeNotification extends BaseNotification {
        public static final int CAP_UNKNOWN = 0;
        public static final int CAP_REDUCE = 1;
        public static final int CAP_PROJECTION = 2;
        public static final int CAP_SHUTDOWN = 3;

        public AppModeNotification() {
            method = "AppMode";
        }

        public  AppModeNotification cap(int cap) {
            params.addProperty("cap", cap);
            return this;
        }

        /**
         * The setter stores any integer, but the getter passes only known values: cap(2) reads
         * back 2, while cap(7) or an absent key read back as CAP_UNKNOWN.
         */
        public int cap() {
            int result;

            if (params.has("cap")) {
                int value = params.get("cap").getAsInt();
                switch (value) {
                case CAP_REDUCE:
                case CAP_PROJECTION:
                case CAP_SHUTDOWN:
                    result = value;
                    break;
                default:
                    result = CAP_UNKNOWN;
                    break;
                }
            } else {
                result = CAP_UNKNOWN;
            }
            return result;
        }

        public AppModeNotification fromJson(String json) {
            return new Gson().fromJson(json, AppModeNotification.class);
        }
    }

    /**
     * Reports which side owns each resource plus mode flags; resources build up in a JSON array
     * under "resources".
     */
    public static class ChangeModesNotification extends BaseNotification {
        public static final int RESOURCE_SCREEN = 1;
        public static final int RESOURCE_CONTROL = 2;
        public static final int RESOURCE_AUDIO = 3;
        public static final int RESOURCE_NAVIGATION_VOICE = 4;

        public static final int OWNER_HEADUNIT = 1;
        public static final int OWNER_HANDSET = 2;

        public static final int APP_MODE_PROJECTION = 1;
        public static final int APP_MODE_REDUCED = 2;

        /**
         * Plain holder built by resources() from one array entry.
         */
        public static class ResourceOwner {
            public int resourceId;
            public int owner;
        }

        public ChangeModesNotification() {
            method = "ChangeModes";
        }

        /**
         * @return list of resource owner objects, empty in case of no resource owner object
         */
        public List<ResourceOwner> resources() {
            List<ResourceOwner> result = new ArrayList<>();

            if (params.has("resources")) {
                JsonArray content = params.get("resources").getAsJsonArray();
                // Entries that are not objects, or lack "resourceID" or "owner", are skipped
                // silently. For example [{"resourceID":1,"owner":2},{"owner":1}] yields one
                // ResourceOwner.
                for (int i = 0; i < content.size(); ++i) {
                    JsonElement arrayElement = content.get(i);
                    if (arrayElement.isJsonObject() && arrayElement.getAsJsonObject().has("resourceID")
                        && arrayElement.getAsJsonObject().has("owner")) {
                        ResourceOwner rec = new ResourceOwner();
                        rec.owner = arrayElement.getAsJsonObject().get("owner").getAsInt();
                        rec.resourceId = arrayElement.getAsJsonObject().get("resourceID").getAsInt();
                        result.add(rec);
                    }
                }
            }

            return result;
        }

        /**
         * The array is created on the first call and then read back from params, so both paths
         * append to the array stored there. Entries keep their call order, and duplicates are
         * allowed.
         */
        public ChangeModesNotification addResourceOwner(int resource, int owner) {
            JsonArray arr = null;
            if (!params.has("resources")) {
                arr = new JsonArray();
                params.add("resources", arr);
            }

            // The array is read back from params because arr is still null when "resources"
            // already existed.
            arr = params.getAsJsonArray("resources");
            JsonObject resourceOwner = new JsonObject();
            resourceOwner.addProperty("resourceID", resource);
            resourceOwner.addProperty("owner", owner);
            arr.add(resourceOwner);
            return this;
        }

        public ChangeModesNotification mode(int mode) {
            params.addProperty("mode", mode);
            return this;
        }

        public int mode() {
            return params.has("mode") ? params.get("mode").getAsInt() : 0;
        }

        public ChangeModesNotification fromJson(String json) {
            return new Gson().fromJson(json, ChangeModesNotification.class);
        }

        /**
         * Lets a caller tell an absent key from one that holds the getters' defaults of 0 or
         * false.
         */
        public boolean has(String field) {
            return params.has(field);
        }

        public ChangeModesNotification appMode(int mode) {
            params.addProperty("appMode", mode);
            return this;
        }

        public int appMode() {
            return params.has("appMode") ? params.get("appMode").getAsInt() : 0;
        }

        public ChangeModesNotification screenLock(boolean lockScreen) {
            params.addProperty("screenLock", lockScreen);
            return this;
        }

        public boolean screenLock() {
            return params.has("screenLock") ? params.get("screenLock").getAsBoolean() : false;
        }
    }

    /**
     * Outgoing only: it has no fromJson, and its reply is decoded by ShowErrorResponse once
     * registered under id().
     */
    public static final class ShowErrorRequest extends BaseRequest {
        public ShowErrorRequest() {
            method = "ShowError";
        }

        public int id() {
            return id;
        }

        public ShowErrorRequest message(String message) {
            params.addProperty("message", message);
            return this;
        }
    }

    /**
     * The constructor sets no method; instances decoded from text take "method" from the JSON.
     */
    public static class HUAppStateNotification extends BaseNotification {
        public static final int STATE_CLOSING = 1;
        public static final int STATE_TERMINATE = 2;
        public static final int STATE_ABRUPT_TERMINATE = 3;

        public HUAppStateNotification() {
        }

        public HUAppStateNotification state(int state) {
            params.addProperty("state", state);
            return this;
        }

        /**
         * An absent state reads as 0, which is not one of the STATE constants.
         */
        public int state() {
            return params.has("state") ? params.get("state").getAsInt() : 0;
        }

        public HUAppStateNotification fromJson(String json) {
            return new Gson().fromJson(json, HUAppStateNotification.class);
        }
    }

    /**
     * Outgoing app-state notification sent as "AppState", with its STATE value in "state".
     */
    public static class HSAppStateNotification extends BaseNotification {
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_INACTIVE = 2;
        public static final int STATE_BACKGROUND = 3;

        public HSAppStateNotification() {
            method = "AppState";
        }

        public HSAppStateNotification state(int state) {
            params.addProperty("state", state);
            return this;
        }

        public int state() {
            return params.has("state") ? params.get("state").getAsInt() : 0;
        }

        public HSAppStateNotification fromJson(String json) {
            return new Gson().fromJson(json, HSAppStateNotification.class);
        }

    }

    public static class NightModeNotification extends BaseNotification {
        public NightModeNotification() {
            method = "NightMode";
        }

        public  NightModeNotification on(boolean on) {
            params.addProperty("on", on);
            return this;
        }

        /**
         * An absent "on" key reads as false, the same as night mode off.
         */
        public boolean on() {
            return params.has("on") ? params.get("on").getAsBoolean() : false;
        }

        public NightModeNotification fromJson(String json) {
            return new Gson().fromJson(json, NightModeNotification.class);
        }
    }

    /**
     * Request with no parameters; the id alone identifies it.
     */
    public static class DuckAudioRequest extends BaseRequest {
        public DuckAudioRequest() {
            method = "DuckAudio";
        }

        public int id() {
            return id;
        }

        public DuckAudioRequest fromJson(String json) {
            return new Gson().fromJson(json, DuckAudioRequest.class);
        }
    }

    public static class UnDuckAudioRequest extends BaseRequest {
        public UnDuckAudioRequest() {
            method = "UnDuckAudio";
        }

        public int id() {
            return id;
        }

        public UnDuckAudioRequest fromJson(String json) {
            return new Gson().fromJson(json, UnDuckAudioRequest.class);
        }
    }

     /**
      * Lock notification with a single boolean "lock"; like HUAppStateNotification, it gets its
      * method from the parsed JSON.
      */
     public static class ScreenLockoutNotification extends BaseNotification {

         public ScreenLockoutNotification() {
         }

         public ScreenLockoutNotification lock(boolean lock) {
             params.addProperty("lock", lock);
             return this;
         }

         /**
          * Unlike most getters here this has no default: with "lock" absent, get returns null and
          * the call throws.
          */
         public boolean lock() {
             return params.get("lock").getAsBoolean();
         }

         public ScreenLockoutNotification fromJson(String json) {
             return new Gson().fromJson(json, ScreenLockoutNotification.class);
         }
     }


    /**
     * The lever position can arrive as a letter in "status" or as a number in "lever"; both
     * getters map onto the same LEVER_STATUS values.
     */
    public static class PRNDLNotification extends BaseNotification {
        /*
         * Unknown or not set lever status value.
         */
        public static final int LEVER_STATUS_UNKNOWN = 0;

        /**
         * Values returned by status() and lever()
         */
        public static final int LEVER_STATUS_PARKING = 1;
        public static final int LEVER_STATUS_REVERSE = 2;
        public static final int LEVER_STATUS_NEUTRAL = 3;
        public static final int LEVER_STATUS_DRIVE = 4;
        public static final int LEVER_STATUS_LOW = 5;

        /**
         * Matching is exact and case-sensitive on one letter: "D" gives LEVER_STATUS_DRIVE, while
         * "d", "Drive" or an absent key give LEVER_STATUS_UNKNOWN.
         */
        public int status() {
            int value;

            if (params.has("status")) {
                String navigationMode = params.get("status").getAsString();
                if (navigationMode.contentEquals("P")) {
                    value = LEVER_STATUS_PARKING;
                } else if (navigationMode.contentEquals("R")) {
                    value = LEVER_STATUS_REVERSE;
                } else if (navigationMode.contentEquals("N")) {
                    value = LEVER_STATUS_NEUTRAL;
                } else if (navigationMode.contentEquals("D")) {
                    value = LEVER_STATUS_DRIVE;
                } else if (navigationMode.contentEquals("L")) {
                    value = LEVER_STATUS_LOW;
                } else {
                    value = LEVER_STATUS_UNKNOWN;
                }
            } else {
                value = LEVER_STATUS_UNKNOWN;
            }

            return value;
        }

        public int lever() {
            int value;

            if (params.has("lever")) {
                // Numbers 1 to 5 pass through unchanged; any other number, such as 0 or 6, reads
                // as LEVER_STATUS_UNKNOWN.
                switch (params.get("lever").getAsInt()) {
                    case LEVER_STATUS_PARKING:
                        value = LEVER_STATUS_PARKING;
                        break;
                    case LEVER_STATUS_REVERSE:
                        value = LEVER_STATUS_REVERSE;
                        break;
                    case LEVER_STATUS_NEUTRAL:
                        value = LEVER_STATUS_NEUTRAL;
                        break;
                    case LEVER_STATUS_DRIVE:
                        value = LEVER_STATUS_DRIVE;
                        break;
                    case LEVER_STATUS_LOW:
                        value = LEVER_STATUS_LOW;
                        break;
                    default:
                        value = LEVER_STATUS_UNKNOWN;
                        break;
                }
            } else {
                value = LEVER_STATUS_UNKNOWN;
            }

            return value;
        }

        public PRNDLNotification fromJson(String json) {
            return new Gson().fromJson(json, PRNDLNotification.class);
        }
    }

     /**
      * Carries a restriction level, one of the LEVEL constants; the setter does no range check.
      */
     public static class DrivingRestrictionNotification extends BaseNotification {
        public static final int LEVEL_CANCEL = 0;
        public static final int LEVEL_DEFAULT = 1;
        public static final int LEVEL_STRICT = 2;

        public DrivingRestrictionNotification() {
            method = "DrivingRestriction";
        }

         public DrivingRestrictionNotification level(int level) {
             params.addProperty("level", level);
             return this;
         }

        /**
         * There is no default here: "level" must be present, or the call throws.
         */
        public int level() {
            return params.get("level").getAsInt();
        }

        public DrivingRestrictionNotification fromJson(String json) {
            return new Gson().fromJson(json, DrivingRestrictionNotification.class);
        }
    }

    /**
     * The reply id is taken at construction so it matches the request; an absent code reads as 0,
     * which equals RESPONSE_CODE_SUCCESS.
     */
    public static class HistoryBackResponse extends BaseResponse {
        public static final int RESPONSE_CODE_SUCCESS = 0;
        public static final int RESPONSE_CODE_NO_HISTORY = 1;

        public HistoryBackResponse(int id) {
            super();
            this.id = id;
        }

        public HistoryBackResponse code(int code) {
            result.addProperty("code", code);
            return this;
        }

        public int code() {
            return result.has("code") ? result.get("code").getAsInt() : 0;
        }
    }

    /**
     * Request with no parameters, decoded when parseMessage sees the method "HistoryBack".
     */
    public static class HistoryBackRequest extends BaseRequest {
        public HistoryBackRequest() {
            method = "HistoryBack";
        }

        public HistoryBackRequest fromJson(String json) {
            return new Gson().fromJson(json, HistoryBackRequest.class);
        }
    }

    /**
     * Read-only view with getters and no setters; this type is not in parseMessage's dispatch
     * chain.
     */
    public static class VideoPlaybackRequest extends BaseRequest {
        public static final int COMMAND_PLAY = 1;
        public static final int COMMAND_PAUSE = 2;
        public static final int COMMAND_STOP = 3;

        public VideoPlaybackRequest() {
            method = "VideoPlayback";
        }

        public String url() {
            String result;
            if (params.has("url")) {
                result = params.get("url").getAsString();
            } else {
                result= null;
            }
            return result;
        }

        public Rect window() {
            Rect result;
            if (params.has("window")) {
                JsonObject window = params.get("window").getAsJsonObject();
                int left = window.get("x").getAsInt();
                int top = window.get("y").getAsInt();
                int right = window.get("w").getAsInt();
                int bottom = window.get("h").getAsInt();
                result = new Rect(left, top, right - left, bottom - top);
            } else {
                result = null;
            }
            return result;
        }

        /**
         * An absent command reads as 0, which is not one of the COMMAND constants.
         */
        public int command() {
            return params.has("command") ? params.get("command").getAsInt() : 0;
        }

        public VideoPlaybackRequest fromJson(String json) {
            return new Gson().fromJson(json, VideoPlaybackRequest.class);
        }
    }

    public static class VideoPlaybackResponse extends BaseResponse {
        public VideoPlaybackResponse() {
            super();
        }

        /**
         * An absent code reads as 0.
         */
        public int code() {
            return result.has("code") ? result.get("code").getAsInt() : 0;
        }

        public VideoPlaybackResponse fromJson(String json) {
            return new Gson().fromJson(json, VideoPlaybackResponse.class);
        }
    }

    /**
     * Dispatched when parseMessage sees "localeIdentifier" in any letter case, for example
     * "LocaleIdentifier".
     */
    public static class LocaleIdentifier extends BaseNotification {
        public LocaleIdentifier() {
            method = "LocaleIdentifier";
        }

        public LocaleIdentifier locale(String locale) {
            params.addProperty("locale", locale);
            return this;
        }

        public String locale() {
            // Neither locale getter has a default; the key must be present, or the call throws.
            return params.get("locale").getAsString();
        }

        public LocaleIdentifier displayLocale(String locale) {
            params.addProperty("displayLocale", locale);
            return this;
        }

        public String displayLocale() {
            return params.get("displayLocale").getAsString();
        }

        public LocaleIdentifier fromJson(String json) {
            return new Gson().fromJson(json, LocaleIdentifier.class);
        }
    }

    /**
     * System data notification: "type" picks how "data" is decoded. Its type codes are consecutive
     * offsets from one private base.
     */
    public static class SystemDataNotification extends BaseNotification {
        public static final int TYPE_UNKNOWN = 0;
        private static final int TYPE_FIRST_USED = 0x1001;
        public static final int TYPE_GPS = TYPE_FIRST_USED;
        public static final int TYPE_E_CODE = TYPE_FIRST_USED + 1;
        public static final int TYPE_TOTAL_MILLAGE = TYPE_FIRST_USED + 2;
        public static final int TYPE_VEHICLE_SPEED = TYPE_FIRST_USED + 3;
        public static final int TYPE_DRIVING_RESTRICTION = TYPE_FIRST_USED + 4;
        public static final int TYPE_PRNDL = TYPE_FIRST_USED + 5;
        public static final int TYPE_NIGHT_MODE = TYPE_FIRST_USED + 6;
        public static final int TYPE_BLUETOOTH_DEVICE_ADDRESS = TYPE_FIRST_USED + 8;
        public static final int TYPE_APP_VERSION = TYPE_FIRST_USED + 9;
        public static final int TYPE_APP_MESSAGE_VERSION = TYPE_FIRST_USED + 10;
        /**
         * Used by ReadSystemDataResponse as the exclusive upper bound of accepted types; no public
         * constant has this offset.
         */
        private static final int TYPE_NEXT_AVAILABLE = TYPE_FIRST_USED + 7;

        /**
         * Only the seven types from TYPE_GPS to TYPE_NIGHT_MODE pass through.
         * TYPE_BLUETOOTH_DEVICE_ADDRESS, TYPE_APP_VERSION, TYPE_APP_MESSAGE_VERSION and any other
         * value read as TYPE_UNKNOWN, though data() still decodes them by their raw type.
         */
        public int type() {
            int result;

            if (params.has("type")) {
                int tmp = params.get("type").getAsInt();
                switch (tmp) {
                case TYPE_GPS:
                case TYPE_E_CODE:
                case TYPE_TOTAL_MILLAGE:
                case TYPE_VEHICLE_SPEED:
                case TYPE_DRIVING_RESTRICTION:
                case TYPE_PRNDL:
                case TYPE_NIGHT_MODE:
                    result = tmp;
                    break;
                default:
                    result = TYPE_UNKNOWN;
                    break;
                }
            } else {
                result = TYPE_UNKNOWN;
            }

            return result;
        }

        public Object data() {
            // Delegates to the shared decoder, which works on the params object.
            return getData(params);
        }

        public SystemDataNotification fromJson(String json) {
            return new Gson().fromJson(json, SystemDataNotification.class);
        }

        /**
         * Package-level helper that ReadSystemDataResponse also calls with its result object. It
         * switches on the raw "type" number, not on type(). An absent "data" gives null, and an
         * absent "type" falls to the default branch.
         */
        static Object getData(JsonObject params) {
            Object value = null;
            if (params.has("data")) {
                int type = params.has("type") ? params.get("type").getAsInt() : TYPE_UNKNOWN;
                switch (type) {
                case TYPE_GPS:
                    try {
                        //we can receive JSON array or JSON string
                        value = params.get("data").getAsJsonArray();
                    } catch (IllegalStateException ex) {
                        // When "data" is not an array, its primitive text is returned; a number
                        // such as 12.5 comes back as the string "12.5".
                        value = params.get("data").getAsString();
                    }
                    break;
                case TYPE_E_CODE:
                    value = params.get("data").getAsString();
                    break;
                case TYPE_TOTAL_MILLAGE:
                    value = params.get("data").getAsString();
                    break;
                case TYPE_VEHICLE_SPEED:
                    // Speed becomes a Double; a numeric string also parses, but a non-numeric one
                    // throws.
                    value = params.get("data").getAsDouble();
                    break;
                case TYPE_DRIVING_RESTRICTION:
                case TYPE_APP_VERSION:
                case TYPE_APP_MESSAGE_VERSION:
                case TYPE_BLUETOOTH_DEVICE_ADDRESS:
                default :
                    // Every other type, including unknown ones, is read as a string; an object or
                    // array here throws.
                    value = params.get("data").getAsString();
                    break;
                }
            }

            return value;
        }
    }

    /**
     * Outgoing request for one data type; register a ReadSystemDataResponse under its id() so the
     * reply is decoded.
     */
    public static class ReadSystemDataRequest extends BaseRequest {
        public ReadSystemDataRequest() {
            super();
            method = "ReadSystemData";
        }

        public int id() {
            return id;
        }

        public ReadSystemDataRequest type(int type) {
            params.addProperty("type", type);
            return this;
        }
    }

    /**
     * Reply to ReadSystemDataRequest; its type and data sit in result rather than params.
     */
    public static final class ReadSystemDataResponse extends BaseResponse implements JsonDecodable {
        public ReadSystemDataResponse() {
        }

        public int type() {
            int result;

            JsonElement object = this.result.get("type");
            if (object != null) {
                int type = this.result.get("type").getAsInt();
                // The accepted range runs from the base up to, but not including, base + 7.
                // TYPE_NIGHT_MODE at base + 6 passes, while TYPE_APP_VERSION at base + 9 gives 0.
                if (type >= SystemDataNotification.TYPE_FIRST_USED && type < SystemDataNotification.TYPE_NEXT_AVAILABLE) {
                    result = type;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
            return result;
        }

        public Object data() {
            // Passes result to the same decoder the notification uses on params, so both read
            // "type" and "data" the same way.
            return SystemDataNotification.getData(result);
        }

        @Override
        public JsonDecodable fromJson(String json) {
            return new Gson().fromJson(json, ReadSystemDataResponse.class);
        }
    }

    /**
     * Parameterless request whose reply is decoded by RTIClearLayoutResponse once registered under
     * id().
     */
    public static final class RTIClearLayoutRequest extends BaseRequest {
        public RTIClearLayoutRequest() {
            method = "ClearLayout";
        }

        public int id() {
            return id;
        }
    }

     /**
      * Reply with no accessors; decoding it only confirms that a successful reply arrived for the
      * registered id.
      */
     public static final class RTIClearLayoutResponse extends BaseResponse implements JsonDecodable {
        public RTIClearLayoutResponse() {
            super();
        }

        @Override
        public JsonDecodable fromJson(String json) {
            return new Gson().fromJson(json, RTIClearLayoutResponse.class);
        }
     }

    /**
     * Outgoing beep event with one integer "type"; absent reads as TYPE_UNKNOWN.
     */
    public static class InteractionEventNotification extends BaseNotification {
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_SHORT_BEEP = 1;
        public static final int TYPE_LONG_BEEP = 2;

        public InteractionEventNotification() {
            method = "InteractionEvent";
        }

        public int type() {
            return params.has("type") ? params.get("type").getAsInt() : TYPE_UNKNOWN;
        }

        /**
         * Values outside the two beep types are stored as TYPE_UNKNOWN; for example type(5) writes
         * 0.
         */
        public InteractionEventNotification type(int type) {
            switch (type) {
            case TYPE_SHORT_BEEP:
            case TYPE_LONG_BEEP:
                params.addProperty("type", type);
                break;
            default:
                params.addProperty("type", TYPE_UNKNOWN);
                break;
            }

            return this;
        }

        public InteractionEventNotification fromJson(String json) {
            return new Gson().fromJson(json, InteractionEventNotification.class);
        }
    }

    /**
     * Reply to ShowErrorRequest; an absent code reads as 0.
     */
    public static final class ShowErrorResponse extends BaseResponse implements JsonDecodable {
        public ShowErrorResponse() {
            super();
        }

        @Override
        public JsonDecodable fromJson(String json) {
            return new Gson().fromJson(json, ShowErrorResponse.class);
        }

        public int code() {
            return result.has("code") ? result.get("code").getAsInt() : 0;
        }
    }

    /**
     * Incoming audio command request. An absent command reads as 0, which is none of the COMMAND
     * constants, and the setter stores any integer.
     */
    public static class AudioControlRequest extends BaseRequest {
        public static final int COMMAND_START = 1;
        public static final int COMMAND_PAUSE = 2;
        public static final int COMMAND_STOP = 3;
        public static final int COMMAND_RESUME = 4;

        public AudioControlRequest() {
            method = "AudioControl";
        }

        public int command() {
            return params.has("command") ? params.get("command").getAsInt() : 0;
        }

        public AudioControlRequest command(int command) {
            params.addProperty("command", command);
            return this;
        }

        public AudioControlRequest fromJson(String json) {
            return new Gson().fromJson(json, AudioControlRequest.class);
        }
    }

    /**
     * Reply with an empty result; set its id through id() before serializing.
     */
    public static class AudioControlResponse extends BaseResponse {
        public AudioControlResponse() {
            super();
        }
    }

    /**
     * Outgoing keyboard request. The initial text, title, type and flags go into params, and the
     * reply is decoded by HUKeyboardResponse once registered under id().
     */
    public static class HUKeyboardRequest extends BaseRequest {
        public HUKeyboardRequest() {
            method = "HUNativeKeyboard";
        }

        public int id() {
            return id;
        }

        public HUKeyboardRequest initial(String value) {
            params.addProperty("initial", value);
            return this;
        }

        public HUKeyboardRequest title(String value) {
            params.addProperty("title", value);
            return this;
        }

        /**
         * TEXT and any unlisted value are sent as 0, NUMERIC as 1 and PHONE as 2.
         */
        public HUKeyboardRequest type(HUKeyboardUtil.KeyboardType type) {
            switch (type) {
            case NUMERIC:
                params.addProperty("type", 1);
                break;
            case PHONE:
                params.addProperty("type", 2);
                break;
            case TEXT:
            default:
                params.addProperty("type", 0);
                break;
            }
            return this;
        }

        /**
         * The flags are combined with bitwise OR, so an empty array sends 0 and a repeated flag
         * changes nothing.
         */
        public HUKeyboardRequest flags(HUKeyboardUtil.KeyboardFlag[] flags) {
            int intFlags = 0;
            for (HUKeyboardUtil.KeyboardFlag flag : flags) {
                intFlags |= flag.getValue();
            }

            params.addProperty("flags", intFlags);
            return this;
        }
    }

    /**
     * Reply to HUKeyboardRequest; the entered text is read from "text" inside result.
     */
    public static class HUKeyboardResponse extends BaseResponse implements JsonDecodable {
        public HUKeyboardResponse() {
            super();
        }

        @Override
        public HUKeyboardResponse id(int id) {
            this.id = id;
            return this;
        }

        /**
         * Replaces the whole result object, dropping any keys set before; null is accepted because
         * getResult checks for it.
         */
        public HUKeyboardResponse result(JsonObject result) {
            this.result = result;
            return this;
        }

        /**
         * Returns an empty string, not null, when result is null or has no "text".
         */
        public String getResult() {
            return (result != null && result.has("text")) ? result.get("text").getAsString() : "";
        }

        @Override
        public JsonDecodable fromJson(String json) {
            return new Gson().fromJson(json, HUKeyboardResponse.class);
        }
    }

    /**
     * USB state notification; the method comes from parsed JSON, and an absent state reads as 0,
     * which is neither STATE constant.
     */
    public static class HUUSBStateNotification extends BaseNotification {
        public static final int STATE_DISCONNECTED = 1;
        public static final int STATE_CONNECTED = 2;

    public HUUSBStateNotification() {
        }

        public HUUSBStateNotification state(int state) {
            params.addProperty("state", state);
            return this;
        }

        public int state() {
            return params.has("state") ? params.get("state").getAsInt() : 0;
        }

        public HUUSBStateNotification fromJson(String json) {
            return new Gson().fromJson(json, HUUSBStateNotification.class);
        }

    }

    /**
     * Decodes replies whose "result" is a bare primitive, which BaseResponse's object-typed result
     * cannot hold. The version is kept in a field named version, not jsonrpc.
     */
    public static class SimpleResponse implements JsonDecodable {
        public String version = jsonRpcVersion;
        protected JsonPrimitive id;
        protected JsonPrimitive result;

        public SimpleResponse() {

        }

        @Override
        public JsonDecodable fromJson(String json) {
            return parseJson(json);
        }

        /**
         * The id and the result both read as 1 when absent.
         */
        public int getId () {
            return (null != id) ? id.getAsInt() : 1;
        }

        public int getResult () {
            return (result != null) ? result.getAsInt() : 1;
        }

        /**
         * Builds a new instance from the text and leaves the receiver untouched. "jsonrpc", "id"
         * and "result" must all be present, and id and result must be primitives; otherwise it
         * throws, and inside parseMessage that becomes -32700 after the registration is already
         * removed.
         */
        public SimpleResponse parseJson(String json) {
            JsonObject jobj = new Gson().fromJson(json, JsonObject.class);
            SimpleResponse rsp = new SimpleResponse();
            rsp.version =  jobj.get("jsonrpc").getAsString();
            rsp.id = jobj.get("id").getAsJsonPrimitive();
            rsp.result = jobj.get("result").getAsJsonPrimitive();

            return rsp;
        }
    }

    /**
     * Decodes exactly like SimpleResponse, with the same defaults and required keys, as a separate
     * type for registration.
     */
    public static class SimpleRpcResponse implements JsonDecodable {
        public String version = jsonRpcVersion;
        protected JsonPrimitive id;
        protected JsonPrimitive result;

        public SimpleRpcResponse() {

        }

        @Override
        public JsonDecodable fromJson(String json) {
            return parseJson(json);
        }

        public int getId () {
            return (null != id) ? id.getAsInt() : 1;
        }

        public int getResult () {
            return (result != null) ? result.getAsInt() : 1;
        }

        public SimpleRpcResponse parseJson(String json) {
            JsonObject jobj = new Gson().fromJson(json, JsonObject.class);
            SimpleRpcResponse rsp = new SimpleRpcResponse();
            rsp.version =  jobj.get("jsonrpc").getAsString();
            rsp.id = jobj.get("id").getAsJsonPrimitive();
            rsp.result = jobj.get("result").getAsJsonPrimitive();

            return rsp;
        }
    }
}
