/*
 * Runs the phone side of a projection session with a head unit as a bound Android service. It
 * starts a local MQTT broker, connects its own MQTT client (the message pipe) to it, brings up the
 * USB and Bluetooth SPP SLIP links, and on a Setup request starts a video link that renders
 * presentations onto a virtual display. A client binds, sets listeners and calls start();
 * head-unit JSON-RPC then arrives on the MQTT dispatch thread, handleJsonMessage parses it, and
 * anything that touches UI or listeners is posted to the main-thread handler. appMode and
 * capability are the shared state: SLIP listeners, Wi-Fi and screen receivers and updateCapability
 * change capability, while setAppMode records the mode and reports it to the head unit. stop()
 * tears everything down and is reached from unbind, task removal, destroy, a stopped media
 * projection and loss of the primary MQTT session.
 */
package uie.multiaccess.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaRouter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.json.JSONException;
import org.json.JSONObject;

import uie.multiaccess.R;
import uie.multiaccess.app.util.HUKeyboardUtil;
import uie.multiaccess.channel.message.UMAMessageProcessor;
import mesh.multiaccess.channel.mqtt.MQTTClient;
import mesh.multiaccess.channel.mqtt.MqttAuthenticator;
import mesh.multiaccess.channel.mqtt.MqttBroker;
import mesh.multiaccess.channel.mqtt.MqttConnection;
import uie.multiaccess.channel.slip.SlipDriver;
import uie.multiaccess.channel.slip.SppSlipDriver;
import uie.multiaccess.channel.slip.UsbSlipChannel;
import uie.multiaccess.channel.transport.KeyStoreManager;
import uie.multiaccess.channel.transport.NetconnSocket;
import uie.multiaccess.channel.transport.SecureTcpServerTransport;
import uie.multiaccess.channel.transport.ServerTransport;
import uie.multiaccess.channel.transport.SslCertificates;
import uie.multiaccess.channel.transport.SslServerTransport;
import uie.multiaccess.channel.transport.TcpServerTransport;
import uie.multiaccess.channel.transport.WiFiServerTransport;
import uie.multiaccess.input.TouchPacketParser;
import uie.multiaccess.service.UMABeepSoundManager;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.util.SoundPlayer;
import uie.multiaccess.util.StorageConfig;
import uie.multiaccess.util.Zeroconf;
import uie.multiaccess.util.tmp.TempDirInit;
import uie.multiaccess.video.VideoLink;

public class UMAProjectorService extends Service {
    /**
     * Extras read by buildNotification from each bind intent. Missing extras fall back to the
     * library's own title, description, small icon and color, and to no large icon.
     */
    public static final String EXTRA_NOTIFICATION_TITLE = "uie.multiaccess.extra.NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_DESCRIPTION = "uie.multiaccess.extra.NOTIFICATION_DESCRIPTION";
    public static final String EXTRA_NOTIFICATION_ACTIVITY = "uie.multiaccess.extra.NOTIFICATION_ACTIVITY";
    public static final String EXTRA_NOTIFICATION_SMALL_ICON = "uie.multiaccess.extra.NOTIFICATION_SMALL_ICON";
    public static final String EXTRA_NOTIFICATION_LARGE_ICON = "uie.multiaccess.extra.NOTIFICATION_LARGE_ICON";
    public static final String EXTRA_NOTIFICATION_COLOR = "uie.multiaccess.extra.NOTIFICATION_COLOR";
    /**
     * A string resource id is reused as the notification id that startForeground, notify and
     * cancel share.
     */
    private static final int NOTIFICATION_ID = R.string.uma_projector_service_notification;
    /**
     * HUAPP_CLOSING is broadcast when the head unit reports that it is closing.
     * PRIMARY_MESSAGE_PIPE_DISCONNECTED is broadcast at the end of onPrimaryDisconnected. The two
     * external-display actions are consumed by ExternalDisplayReceiver.
     */
    public static final String ACTION_HUAPP_CLOSING
            = "uie.multiaccess.ACTION_HUAPP_CLOSING";
    public static final String ACTION_PRIMARY_MESSAGE_PIPE_DISCONNECTED
            = "uie.multiaccess.PRIMARY_MESSAGE_PIPE_DISCONNECTED";
    public static final String ACTION_EXTERNAL_DISPLAY_CONNECTED = "uie.multiaccess.ACTION_EXTERNAL_DISPLAY_CONNECTED";
    public static final String ACTION_EXTERNAL_DISPLAY_DISCONNECTED = "uie.multiaccess.ACTION_EXTERNAL_DISPLAY_DISCONNECTED";
    public static final String ACTION_MESSAGE_PIPE_ERROR = "uie.multiaccess.ACTION_MESSAGE_PIPE_ERROR";

    /**
     * Return codes of start, stop, startMirroring and setAppMode.
     */
    public static final int RC_SUCCESS = 0;
    public static final int RC_INVALID_STATE = -1;
    public static final int RC_FAILURE = -2;

    /**
     * Codes for the transport handler's Message.what. TransportThread treats any negative what as
     * an error and forwards it to the TransportErrorListener.
     */
    public static final int RTSP_SERVER_SOCKET_ERROR = -2;
    public static final int MESSAGE_PIPE_SERVER_SOCKET_ERROR = -1;
    public static final int ZEROCONF_ADVERTISE_ERROR = -3;

    /**
     * start() uses this request code when the touch activity asks for screen-capture consent. The
     * activity's result must then be handed to startMirroring.
     */
    public static final int MIRRORING_REQUEST_CODE = 100;
    /**
     * Static so that getTransportHandler works without an instance. onCreate replaces it, and
     * onDestroy quits its looper, joins it and clears it.
     */
    private static TransportThread transportThread;

    /**
     * onBind returns this binder, so an in-process client can call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public UMAProjectorService getService() {
            return UMAProjectorService.this;
        }
    }

    public interface PresentationProvider {
        /**
         * @param disp A suggested display for the presentation
         * @return non-null {@link uie.multiaccess.app.UMAPresentation} instance
         */
        UMAPresentation onPresentationRequested(Display disp);
    }

    public interface ExternalDisplayProvider {
        /**
         * @return external Display instance to present on
         */
        Display onExternalDisplayRequested();
    }

    public interface AppModeListener {
        /**
         * Called when app mode is changed
         * @param mode Newly notified app mode
         */
        void onAppModeChanged(AppMode mode);
    }

    public enum AppMode {
        APP_MODE_IDLE,          // Service is not started
        APP_MODE_LISTEN,        // Started and waiting for Remote Device connection
        APP_MODE_VIDEO_OUT,     // Started and in Video-out mode
        APP_MODE_PROJECTION,    // Presentation mode (full Remote Device operation)
        APP_MODE_REDUCED,       // Reduced mode
        APP_MODE_MIRRORING,     // Screen Mirroring mode (on Android 5.0 and later)
        /**
         * Entered when a Setup request arrives with Wi-Fi transition configured, USB connected and
         * hasWifiConnection false. setAppMode then sends the shutdown capability to the head unit.
         */
        APP_MODE_SHUTDOWN,
    }

    /**
     * notifyAppState maps each value to the head unit's app-state notification. The activity
     * lifecycle callbacks registered in start() drive it.
     */
    public enum AppState {
        APP_STATE_ACTIVE,
        APP_STATE_INACTIVE,
        APP_STATE_BACKGROUND,
    }

    /**
     * Current driving restriction level.
     */
    public enum DrivingRestrictionLevel {
        DRIVING_RESTRICTION_CANCEL,
        DRIVING_RESTRICTION_DEFAULT,
        DRIVING_RESTRICTION_STRICT,
    }

    public interface DrivingRestrictionStateListener {
        void onDrivingRestrictionStateChanged(DrivingRestrictionLevel level);
    }

    public interface PRNDLListener {
        void onPRNDLChanged(PRNDL prndl);
    }

    public interface ScreenLockStateListener {
        void onScreenLockStateChanged(boolean locked);
    }

    public interface NightModeListener {
        void onNightModeChanged(boolean on);
    }

    public interface ChannelStateListener {
        void onChannelUp(Channel channel);
        void onChannelDown(Channel channel);
    }

    public interface LocaleListener {
        void onLocaleChanged(Locale newLocale, Locale newDisplayLocale);
    }

    public interface ChannelSelector {
        /**
         * Select channels to be used for serving requests for specified protocol.
         *
         * @param protocol A protocol of requesting service
         * @return A set of channels that will be used for serving requests for specified protocol,
         * or empty set to disable the protocol. NULL must not be returned.
         */
        Set<Channel> onSelectChannelsForProtocol(Protocol protocol);
    }

    public interface ScreenSizeChangeListener {
        /**
         * Called on the main thread when the video link is restarted with a new screen size.
         * Returns new presentation instances for the given presentation classes, in the same order.
         *
         * @param presStackClasses classes of the presentations to recreate
         * @param newDisplay new display object
         */
        List<UMAPresentation> onScreenSizeChanged(
                List<Class<? extends UMAPresentation>> presStackClasses, Display newDisplay);
    }

    public interface TransportErrorListener {
        void onError(int code);
    }

    /**
     * DialogRequestManager makes sure at most one of these message types is requested at a time.
     */
    public interface NotificationDialogListener {
        enum MessageType {
            /**
             * The USB connection needs to be re-established.
             */
            ERROR_NEED_USB_RECONNECT,
            /**
             * The SPP service resource is exhausted.
             */
            ERROR_OUT_OF_SPP_RESOURCE,
            /**
             * Video link startup failed because the video encoder could not be set up.
             */
            ERROR_VIDEO_ENCODER_SETUP,
        }

        void onRequestShowDialog(MessageType message);
        void onRequestDismissDialog(MessageType message);
    }

    public interface UsbPermissionDialogListener {
        enum DialogResult {
            PERMISSION_GRANTED,
            PERMISSION_DENIED_OR_DIALOG_DISMISSED,
        }

        /**
         * Called before the USB permission dialog is shown.
         *
         * @param showDialog callback that performs dialog display; must be run to show the dialog
         */
        void requestShowDialog(Runnable showDialog);
        /**
         * Only the two mapped results reach this callback. Any other value from the USB channel is
         * dropped in the dialog listener set in startSlipDrivers.
         */
        void onDialogResult(DialogResult result);
    }

    /**
     * Callback used for confirm result of audio ducking.
     */
    public interface AudioDuckingResponseListener {
        enum DuckingResult {
            SUCCESS,
            FAILURE,
        }
        void duckingResult(DuckingResult result);
        void unduckingResult(DuckingResult result);
    }

    private AppModeListener appModeListener;

    /**
     * The only place that decides which error dialog is up. Every show and dismiss request goes
     * through it.
     */
    private DialogRequestManager dialogRequests = new DialogRequestManager();
    /**
     * hostActivity is the most recently started activity and is cleared when that activity stops.
     * pausedActivity remembers an activity paused while no host was known, so that stopping it
     * still reports BACKGROUND.
     */
    private WeakReference<Activity> hostActivity;
    private WeakReference<Activity> pausedActivity;
    /**
     * Set by setHostActivity. presentInternal hands it to each presentation as its owner and
     * forgets it once the activity has been collected.
     */
    private WeakReference<Activity> ownerActivity;
    /**
     * Receives touch events and back presses in mirroring mode, and asks for screen-capture
     * consent in start(). setAppMode(MIRRORING, owner), setFrontActivity and setTouchEventHandler
     * assign it.
     */
    private WeakReference<Activity> touchEventActivity;
    /**
     * Rebuilt from every bind intent. notifyForeground does not go foreground while it is null.
     */
    private Notification foregroundNotification;
    private PresentationProvider presentationProvider;
    private ExternalDisplayProvider externalDisplayProvider;
    private DrivingRestrictionStateListener drivingRestrictionListener;
    private ChannelStateListener channelStateListener;
    private PRNDLListener prndlListener;
    private ScreenLockStateListener screenLockListener;
    private NightModeListener nightModeListener;
    private LocaleListener localeListener;
    private ChannelSelector channelSelector;
    private ScreenSizeChangeListener screenSizeListener;
    private TransportErrorListener transportErrorListener;
    private VideoLink videoLink;
    /**
     * While set and still alive, this dialog receives touch events ahead of the active
     * presentation.
     */
    private WeakReference<Dialog> touchDialog;
    /**
     * Limits the encoder-failure dialog raised in startVideoLink to once per start/stop cycle.
     * stop resets it.
     */
    private boolean errorShown;
    /**
     * The display that presentations render to. start() takes it from the external display
     * provider or the media route; after that it is the video link's virtual display, and it is
     * null once stopVideoLink releases the link.
     */
    private Display presentationDisplay;
    /**
     * An AVC encoder created ahead of time on a background thread. startVideoLink moves ownership
     * to the VideoLink; if that never happens, stop releases it. encoderLock guards every access.
     */
    private MediaCodec encoder;
    /**
     * Head-unit screen size from the last Setup request. While it is null, the USB connect handler
     * treats the screen as large enough for projection.
     */
    private Point remoteScreenSize = null;
    /**
     * The lock state last reported to the listener. setScreenLocked only notifies when a new value
     * differs from it.
     */
    private boolean screenLocked = false;
    /**
     * Records a lock that arrived while USB permission was pending. The USB state listener replays
     * it once the link settles, and any unlock clears it.
     */
    private boolean deferredScreenLock = false;
    /**
     * Cursor state carried across HID reports for layout pattern 1. touchDownTime becomes the down
     * time of rebuilt events, so a press and its moves form one gesture.
     */
    private MotionEvent lastTouch;
    private boolean touchDown;
    private long touchDownTime;
    /**
     * Set at the end of a successful start and cleared by stop. stop returns at once while it is
     * false, so repeated stop calls do nothing.
     */
    private boolean running;
    /**
     * Read from metadata in onCreate and changeable through setSecure. startMqttBroker and
     * createSslContext read it during start, so it must be set before start.
     */
    private boolean secure;
    /**
     * When set, losing the primary MQTT session stops the whole service and may relaunch this
     * package. When null, only the video link stops.
     */
    private String companionPackage;
    private SoundPlayer beepPlayer;
    /**
     * BEEP_SOUND_DEFAULT plays beepPlayer on touch down. beepPlayer stays null if the beep
     * resource failed to load, and then no sound plays.
     */
    private BeepSound beepSound = BeepSound.BEEP_SOUND_NONE;
    private UMAMessageProcessor messageProcessor = new UMAMessageProcessor();
    /**
     * Non-null between startServiceAdvertising and stopServiceAdvertising. Wi-Fi, AP, USB and
     * external-display handlers restart its loop through start().
     */
    private ServiceAdvertiser advertiser;
    /**
     * Main-thread handler. UI work and most listener callbacks are posted through it, so listeners
     * run on the main thread even when messages arrive on MQTT or driver threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the brand letter in the Setup request's model string: 2 for "L", 1 for "T", 0
     * otherwise.
     */
    private int headunitModel;
    /**
     * Set from the device digit in the model string: 1 for "1", 0 for "0", 2 otherwise. Value 1
     * selects cursor-control touch handling and a layout resend when the video link is reused.
     */
    private int layoutPattern;
    /**
     * Turns HID report bytes into MotionEvents using the current scale and offset. stopVideoLink
     * resets it.
     */
    private TouchPacketParser touchConverter = new TouchPacketParser();
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver wifiApReceiver;
    private ExternalDisplayReceiver externalDisplayReceiver;
    private ScreenOnOffReceiver screenReceiver;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private MqttBroker mqttBroker;
    private CallbackConnection messagePipe;
    private Zeroconf zeroconf;
    private final IBinder binder = new LocalBinder();
    /**
     * DPI passed to the video link when a Setup request starts it. A change only affects the next
     * link.
     */
    private int displayDensity = 240;
    private AppMode appMode = AppMode.APP_MODE_IDLE;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private final Object encoderLock = new Object();
    /**
     * True once an encoder has been created for this start cycle, so a repeated start does not
     * launch a second creation thread. stop clears it.
     */
    private boolean encoderPrepared = false;
    /**
     * Back stack of pushed presentations; finishPresentation re-shows the top after a pop.
     * activePresentation can also be a presentation shown without being pushed.
     */
    private final Stack<UMAPresentation> presentationStack = new Stack<UMAPresentation>();
    /**
     * Whether the current channel and remote screen allow full projection or only reduced mode.
     * The Setup handler decides its reply from it after updateCapability.
     */
    private ProjectionCapability capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
    private final String carBrand;
    private MediaRouter.Callback routeCallback;
    /**
     * Scale and offset passed to the touch converter to map head-unit coordinates onto the local
     * screen. They stay at 1 and (0,0) unless a mirroring Setup changes them, and entering
     * projection mode resets the scale to 1.
     */
    private double scaleX = 1;
    private double scaleY = 1;
    private Point contentOffset = new Point(0,0);

    /**
     * Holds listeners corresponding to each request which asking keyboard input because we can have
     * asynchronous multiple keyboard requests.
     */
    private SparseArray<HUKeyboardUtil.EditResponseListener> editListeners =
            new SparseArray<HUKeyboardUtil.EditResponseListener>();
    /**
     * Keyed by request id. An entry is removed when the matching SimpleRpcResponse (ducking) or
     * SimpleResponse (unducking) arrives in handleJsonMessage.
     */
    private SparseArray<AudioDuckingResponseListener> duckingListeners =
            new SparseArray<AudioDuckingResponseListener>();

    private UsbPermissionDialogListener usbPermissionListener;
    /**
     * English until a Setup request or a LocaleIdentifier message brings a locale pair that
     * parseLocale accepts.
     */
    private Locale headunitLocale = Locale.ENGLISH;
    private Locale headunitDisplayLocale = Locale.ENGLISH;

    /**
     * Keyed by ShowErrorRequest id. notifyShowError removes the entry and calls the listener once
     * when the matching response arrives.
     */
    private SparseArray<ShowErrorResponseListener> errorListeners =
            new SparseArray<ShowErrorResponseListener>();

    /**
     * Asked of the ChannelSelector. MQTT decides the broker's listening transports and RTSP
     * decides the video link's transports.
     */
    public enum Protocol {
        PROTOCOL_MQTT,
        PROTOCOL_RTSP,
    }

    public enum Channel {
        CHANNEL_WIFI,
        CHANNEL_BLUETOOTH,
        CHANNEL_USB,
    }

    public enum BeepSound {
        BEEP_SOUND_DEFAULT,
        BEEP_SOUND_NONE,
    }

    public enum PRNDL {
        PRNDL_PARKING,
        PRNDL_REVERSE,
        PRNDL_NEUTRAL,
        PRNDL_DRIVE,
        PRNDL_LOW,
    }

    public enum InteractionType {
        INTERACTION_UNKNOWN,
        INTERACTION_SHORT_BEEP,
        INTERACTION_LONG_BEEP,
    }

    public interface ShowErrorResponseListener {
        void onResult(int code);
    }

    /**
     * Internal projection capability. It is reported to the head unit only indirectly, through the
     * mode the Setup handler switches to.
     */
    private enum ProjectionCapability {
        MODE_CAP_REDUCE_MODE,
        MODE_CAP_PROJECTION,
    }

    /**
     * Hands a single result from a callback thread to a waiting thread. openMessagePipe uses it to
     * wait for connect and subscribe.
     */
    private static class SyncResult<T> {
        public T value;
        public boolean ready = false;

        /**
         * If setValue already ran, ready is true and the loop is skipped. With a positive timeout
         * it waits once and then leaves even if not ready, so callers treat a value still null as
         * a timeout. With 0 it waits until setValue. Example: with 2000, a reply after 300 ms
         * wakes it early with ready true, and no reply returns after about 2000 ms with value
         * null.
         */
        public void await(int timeoutMs) throws InterruptedException {
            synchronized (this) {
                while (!ready) {
                    wait(timeoutMs);
                    if (timeoutMs > 0) {
                        AppLog.debug("Signal timeout after %d msec", timeoutMs);
                        break;
                    }
                }
            }
        }
        /**
         * ready is set under the monitor before notify, so a waiter arriving later sees it and
         * does not block.
         */
        public void setValue(T v) {
            synchronized (this) {
                value = v;
                ready = true;
                notify();
            }
        }
    }

    /**
     * Looper thread whose handler receives transport error messages. It holds the service only
     * through a WeakReference.
     */
    private static class TransportThread extends Thread {
        private WeakReference<UMAProjectorService> serviceRef;
        private ConditionVariable ready;
        private Handler handler;

        public TransportThread(UMAProjectorService service, ConditionVariable cond) {
            serviceRef = new WeakReference<UMAProjectorService>(service);
            ready = cond;
        }

        @Override
        public void run() {
            // The Looper must exist before the Handler is built on it. ready.open() runs only
            // after the handler field is assigned, which is what onCreate waits for.
            Looper.prepare();

            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AppLog.debug("getTransportHandler : #handleMessage");
                    if (serviceRef != null) {
                        // negative value means error...
                        if(msg.what < 0) {
                            // The listener is called on the main thread, not on this transport
                            // thread. Only the integer code is handed over; a BindException in
                            // msg.obj is only printed.
                            if(serviceRef.get().getMessagePipeErrorListener() != null) {
                                final int errorCode = msg.what;
                                if(msg.obj instanceof BindException) {
                                    ((BindException) msg.obj).printStackTrace();
                                }

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        serviceRef.get().getMessagePipeErrorListener().onError(errorCode);
                                    }
                                });
                            }
                        }
                    }
                }
            };
            ready.open();
            Looper.loop();
        }

        public Handler getHandler() {
            return handler;
        }
    }

    /**
     * Keeps at most one notification dialog requested at a time. It remembers that dialog, so a
     * listener attached later still sees it.
     */
    private class DialogRequestManager {
        private NotificationDialogListener listener;
        private boolean showing = false;
        private NotificationDialogListener.MessageType currentType;

        public DialogRequestManager() {
            showing = false;
            currentType = NotificationDialogListener.MessageType.ERROR_NEED_USB_RECONNECT;
        }

        /**
         * Replays an open dialog to a newly set listener. Example: a USB-reconnect dialog
         * requested before the UI attached is shown as soon as setDialogRequestListener is called.
         */
        public void setListener(NotificationDialogListener l) {
            listener = l;
            if (listener != null && showing) {
                listener.onRequestShowDialog(currentType);
            }
        }

        /**
         * A new request first dismisses the current one, including a repeat of the same type, then
         * shows the new one. The dialog is recorded as showing even when no listener is attached,
         * so setListener can replay it.
         */
        public void requestDialog(NotificationDialogListener.MessageType type) {
            if (showing) {
                dismissDialog(currentType);
            }
            if (listener != null) {
                listener.onRequestShowDialog(type);
            }
            currentType = type;
            showing = true;
        }

        /**
         * Acts only when the named type is the one showing. A dismissal for a different type
         * leaves the current dialog up.
         */
        public void dismissDialog(NotificationDialogListener.MessageType type) {
            if (showing && currentType == type) {
                if (listener != null) {
                    listener.onRequestDismissDialog(type);
                }
                showing = false;
            }
        }

        public void dismissCurrent() {
            dismissDialog(currentType);
        }
    }

    public UMAProjectorService() {
        carBrand = "vendor_b";
    }

    /**
     * Stops the session first, then quits the transport looper and waits for its thread. Clearing
     * the static makes getTransportHandler return null afterwards.
     */
    @Override
    public void onDestroy() {
        AppLog.debug("UMAProjectorService onDestroy");

        stop();

        if(transportThread != null) {
            transportThread.getHandler().getLooper().quit();
            try {
                transportThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            transportThread = null;
        }

        super.onDestroy();
    }

    /**
     * Removing the app's task ends the session the same way as unbinding.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppLog.debug("UMAProjectorService onTaskRemoved");
        stop();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Prepares the process-wide pieces: storage path, metadata, USB and SPP singletons, default
     * channel selector, beep player, projection manager on API 21 and later, and the secure flag.
     * Last, it starts the transport thread and waits for it.
     */
    @Override
    public void onCreate() {
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // serves then.
        java.io.File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
        String path = ((externalFilesDir != null) ? externalFilesDir : getFilesDir()).getAbsolutePath();
        StorageConfig.setStoragePath(path);

        AppLog.warn("UMA Version: %s", "2.1.65.2393(VIP-LIBAND6-38)");

        // initialize metadata
        MetaDataReader.init(this);

        // initialize USB manager
        UsbSlipChannel.init(this);

        // initialize SPP manager
        SppSlipDriver.getInstance(this);

        channelSelector = new ProtocolChannelSelector();

        // A missing or unreadable beep resource leaves beepPlayer null. The touch code checks for
        // null before playing.
        try {
            beepPlayer = new SoundPlayer(this, R.raw.beep);
        } catch(IOException e) {
        }

        if (Build.VERSION.SDK_INT >= 21) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        secure = MetaDataReader.getInstance().getBoolean(
                "uie.multiaccess.mqtt.USESSL",
                false);

        // Blocks until TransportThread has built its Handler, so getTransportHandler never returns
        // null while the thread is alive.
        ConditionVariable condition = new ConditionVariable();
        transportThread = new TransportThread(this, condition);
        transportThread.start();
        condition.block();
    }

    /**
     * During an active session, a start command restarts an idle SPP driver after clearing the
     * out-of-resource dialog. START_NOT_STICKY means the system does not recreate the service to
     * redeliver it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("UMAProjectorService onStartCommand");
        if (appMode != AppMode.APP_MODE_IDLE && appMode != AppMode.APP_MODE_SHUTDOWN) {
            SppSlipDriver spp = SppSlipDriver.getInstance();
            if (spp.getState() == SlipDriver.State.IDLE) {
                AppLog.info("Re-initiating SPP connection");
                dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_OUT_OF_SPP_RESOURCE);
                spp.start();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The bind intent carries the notification extras. Each bind rebuilds the notification that
     * start() later uses to go foreground.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug("UMAProjectorService is bound");
        if (intent != null) {
            foregroundNotification = buildNotification(intent);
        }
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        AppLog.debug("UMAProjectorService is re-bound");
        if (intent != null) {
            foregroundNotification = buildNotification(intent);
        }
    }

    /**
     * Unbinding stops the whole session. Returning true asks the system to call onRebind on the
     * next bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug("UMAProjectorService is unbound");
        stop();
        return true;
    }

    /**
     * start only requires the provider if a projection or video-out mode was set beforehand.
     * Otherwise it is first needed by startVideoLink when a Setup request arrives.
     */
    public UMAProjectorService setPresentationProvider(PresentationProvider provider) {
        presentationProvider = provider;
        return this;
    }

    public UMAProjectorService setDrivingRestrictionListener(DrivingRestrictionStateListener l) {
        drivingRestrictionListener = l;
        return this;
    }

    public UMAProjectorService setChannelStateListener(ChannelStateListener l) {
        channelStateListener = l;
        return this;
    }

    public UMAProjectorService setPRNDLListener(PRNDLListener l) {
        prndlListener = l;
        return this;
    }

    public UMAProjectorService setScreenLockStateListener(ScreenLockStateListener l) {
        screenLockListener = l;
        return this;
    }

    public UMAProjectorService setNightModeListener(NightModeListener l) {
        nightModeListener = l;
        return this;
    }

    public UMAProjectorService setLocaleListener(LocaleListener l) {
        localeListener = l;
        return this;
    }

    /**
     * A null selector restores the default ProtocolChannelSelector, so startMqttBroker and
     * startVideoLink always have one to ask.
     */
    public UMAProjectorService setChannelSelector(ChannelSelector selector) {
        if (selector == null) {
            channelSelector = new ProtocolChannelSelector();
        } else {
            channelSelector = selector;
        }
        return this;
    }

    /**
     * If set before start, start takes the display from this provider and enters VIDEO_OUT instead
     * of asking MediaRouter.
     */
    public UMAProjectorService setExternalDisplayProvider(ExternalDisplayProvider provider) {
        externalDisplayProvider = provider;
        return this;
    }

    public UMAProjectorService setAppModeListener(AppModeListener listener) {
        appModeListener = listener;
        return this;
    }

    public UMAProjectorService setScreenSizeChangeListener(ScreenSizeChangeListener listener) {
        screenSizeListener = listener;
        return this;
    }

    public UMAProjectorService setUsbPermissionDialogListener(UsbPermissionDialogListener listener) {
        usbPermissionListener = listener;
        return this;
    }

    public UMAProjectorService setDisplayDensity(int density) {
        displayDensity = density;
        return this;
    }

    public UMAProjectorService setBeepSound(BeepSound sound) {
        beepSound = sound;
        return this;
    }

    public UMAProjectorService setTransportErrorListener(TransportErrorListener listener) {
        transportErrorListener = listener;
        return this;
    }

    /**
     * If a dialog is already requested, the new listener is asked to show it immediately.
     */
    public UMAProjectorService setDialogRequestListener(NotificationDialogListener listener) {
        dialogRequests.setListener(listener);
        return this;
    }

    public Display getPresentationDisplay() {
        return presentationDisplay;
    }

    /**
     * Sets whether the MQTT broker and the message pipe use TLS.
     *
     * @param secure secure option
     * @return this object
     */
    public UMAProjectorService setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    /**
     * Returns whether the secure (TLS) mode is enabled.
     *
     * @return secure option value
     */
    public boolean isSecure() {
        return secure;
    }

    public void setCompanionAppPackage(String packageName) {
        companionPackage = packageName;
    }

    public Locale getHeadunitLocale() {
        return headunitLocale;
    }

    public Locale getHeadunitDisplayLocale() {
        return headunitDisplayLocale;
    }

    /**
     * Loads the bundled key certificate needed by the library.
     * This method shall be called before {@link #start()}
     *
     * @param context application context
     * @return 0 on success. Otherwise -1.
     */
    static public int prepare(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // serves then.
        java.io.File externalFilesDir = context.getExternalFilesDir(null);
        String path = ((externalFilesDir != null) ? externalFilesDir : context.getFilesDir()).getAbsolutePath();
        StorageConfig.setStoragePath(path);

        try {
            KeyStoreManager.initFromResource(context, R.raw.cert, null, true);
        } catch (IOException | GeneralSecurityException e) {
            AppLog.errorException(e);
            return -1;
        }
        return 0;
    }

    /**
     * The order matters: certificate, display choice, broker, message pipe (which needs the
     * broker's loopback port), lifecycle callbacks, mirroring consent, primary-session listener,
     * MQTTClient, foreground, LISTEN mode, SLIP drivers, encoder, receivers. A broker or pipe
     * failure returns RC_FAILURE with running still false, so a later stop does nothing. Whatever
     * mode was set before, start ends in LISTEN.
     */
    public int start() {
        AppLog.info("Start projection service");

        try {
            // A certificate load failure is only logged, and start continues.
            KeyStoreManager.initFromResource(getBaseContext(), R.raw.cert, null, true);
        } catch (IOException | GeneralSecurityException e) {
            AppLog.errorException(e);
        }

        // Only a projection or video-out mode set before start makes the provider mandatory at
        // this point.
        if (presentationProvider == null && (appMode.equals(AppMode.APP_MODE_PROJECTION) || appMode.equals(AppMode.APP_MODE_VIDEO_OUT))) {
            AppLog.warn("Must set PresentationProvider before calling start");
            return RC_INVALID_STATE;
        }

        // An external display provider takes precedence over MediaRouter. The VIDEO_OUT mode set
        // here is replaced by LISTEN near the end of start.
        if (externalDisplayProvider != null) {
            presentationDisplay = externalDisplayProvider.onExternalDisplayRequested();
            setAppMode(AppMode.APP_MODE_VIDEO_OUT);
        }
        else {
            final MediaRouter mr = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo route = mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if(route.getPresentationDisplay() != null) {
                presentationDisplay = route.getPresentationDisplay();
                // All overrides are empty. The callback is registered on the live-video route type
                // and removed again in stop.
                routeCallback = new MediaRouter.SimpleCallback() {
                    @Override
                    public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                    }

                    @Override
                    public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                    }

                    @Override
                    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
                    }

                    @Override
                    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                    }
                };
                mr.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);

                // A route display whose id is 1 is not kept: presentationDisplay is cleared and
                // projection capability is assumed. Any other route display is kept, and
                // capability keeps its previous value.
                if (presentationDisplay == null || presentationDisplay.getDisplayId() == 1) {
                    presentationDisplay = null;
                    capability = ProjectionCapability.MODE_CAP_PROJECTION;
                }
            }
            else {
                // With no route display, API 19 and later assume projection capability; older
                // versions allow only reduced mode.
                if (Build.VERSION.SDK_INT >= 19) {
                    capability = ProjectionCapability.MODE_CAP_PROJECTION;
                }
                else {
                    capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                }
            }
        }

        int mqttPort = MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.PORT",
                0);
        int mqttSslPort = MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.SSLPORT", 0);

        TempDirInit.setupTempDir(this);

        if (!startMqttBroker(mqttPort, mqttSslPort, secure)) {
            AppLog.error("cannot start MQTT broker");
            return RC_FAILURE;
        }

        // The pipe connects to the broker that was just started. If the pipe fails, the broker is
        // stopped too, so start leaves nothing half-running.
        if (!openMessagePipe(mqttPort)) {
            mqttBroker.stop();
            mqttBroker = null;
            return RC_FAILURE;
        }

        registerActivityCallbacks();

        // In mirroring mode the touch activity asks for screen-capture consent now. startMirroring
        // accepts the result only while appMode is MIRRORING.
        if (appMode.equals(AppMode.APP_MODE_MIRRORING)) {
            if (touchEventActivity.get() != null && Build.VERSION.SDK_INT >= 21) {
                touchEventActivity.get().startActivityForResult(projectionManager.createScreenCaptureIntent(), MIRRORING_REQUEST_CODE);
            }
        }

        // Only the client id "uma_primary" counts as the primary session. Its disconnect ends the
        // session through onPrimaryDisconnected, with the companion relaunch allowed.
        mqttBroker.addListener(new MqttConnection.MqttConnectionListener() {
            @Override
            public void onMQTTMessageReceived(MqttConnection<?> conn, MQTTFrame mqttFrame) {
            }

            @Override
            public void onDisconnect(MqttConnection<?> conn) {
                if ("uma_primary".contentEquals(conn.getClientId())) {
                    AppLog.info("Primary MQTT session gets disconnected");
                    onPrimaryDisconnected(true);
                }
            }
        });

        // The shared MQTTClient gets a configuration that points at the same local broker;
        // obtainMQTT returns null if the broker is not running.
        MQTT mqtt = obtainMQTT();
        MQTTClient.setMqtt(mqtt);
        MQTTClient.setRunning(true);
        notifyForeground(true);

        setAppMode(AppMode.APP_MODE_LISTEN);

        startSlipDrivers();

        // The AVC encoder is created in the background so that start() returns quickly.
        // encoderLock guards the handover to startVideoLink and the release in stop().
        if (!encoderPrepared) {
            // Runs once per start cycle, because encoderPrepared stays true until stop clears it.
            // The encoder is assigned under encoderLock, so startVideoLink either takes it or
            // finds null.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (encoderLock) {
                        encoder = VideoLink.createAvcEncoder();
                        encoderPrepared = true;
                    }
                }
            }).start();
        }

        // stop unregisters only the receivers that are non-null, so it also works after a start
        // that failed before this point.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UMAProjectorService.ACTION_EXTERNAL_DISPLAY_CONNECTED);
        filter.addAction(UMAProjectorService.ACTION_EXTERNAL_DISPLAY_DISCONNECTED);
        externalDisplayReceiver = new ExternalDisplayReceiver();
        registerReceiver(externalDisplayReceiver, filter);

        running = true;

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenOnOffReceiver();
        registerReceiver(screenReceiver, filter);

        return RC_SUCCESS;
    }

    /**
     * Does nothing unless running. Tears down in this order: dialogs and advertising,
     * presentations, route callback, media projection, lifecycle callbacks, message pipe,
     * MQTTClient, broker, video link, SLIP drivers, receivers, the unclaimed encoder, foreground,
     * sockets, and finally IDLE mode. IDLE sends no capability message to the head unit, and the
     * pipe is already closed by then.
     */
    @SuppressLint("NewApi")
    public int stop() {
        if(!running) {
            AppLog.info("service is already stopped");
            return RC_SUCCESS;
        }
        AppLog.debug("Stop projection service");
        dialogRequests.dismissCurrent();
        errorShown = false;
        stopServiceAdvertising();

        // Each stacked presentation is dismissed and then disposed, and the stack is emptied so
        // finishPresentation has nothing left to pop.
        for(UMAPresentation p : presentationStack) {
            AppLog.debug("calling presentation.dismiss() in stop()");
            p.dismiss();
            AppLog.debug("presentation.dismiss() finished");
            p.dispose();
        }
        presentationStack.clear();

        if(routeCallback != null) {
            MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            router.removeCallback(routeCallback);
            routeCallback = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        unregisterActivityCallbacks();
        closeMessagePipe();
        MQTTClient.setRunning(false);
        stopMqttBroker();
        stopVideoLink();

        // The listeners are detached before the driver stops, so the state change caused by
        // stopping reaches none of the handlers installed in startSlipDrivers.
        UsbSlipChannel usb = UsbSlipChannel.getInstance();
        usb.setStateListener(null);
        usb.setDetachListener(null);
        usb.setDialogListener(null);
        usb.setEnabled(false);
        if (usb.getState() != SlipDriver.State.IDLE) {
            usb.disconnectDevice();
            usb.stop();
        }
        SppSlipDriver spp = SppSlipDriver.getInstance();
        spp.setStateListener(null);
        if (spp.getState() != SlipDriver.State.IDLE) {
            spp.stop();
        }

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (wifiApReceiver != null) {
            unregisterReceiver(wifiApReceiver);
            wifiApReceiver = null;
        }
        if (externalDisplayReceiver != null) {
            unregisterReceiver(externalDisplayReceiver);
            externalDisplayReceiver = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // Releases an encoder that startVideoLink never claimed, and clears encoderPrepared so the
        // next start creates a fresh one.
        synchronized (encoderLock) {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            encoderPrepared = false;
        }

        notifyForeground(false);
        NetconnSocket.closeAll();
        // The mode is set to IDLE only when it differs, so the app-mode listener is not told about
        // IDLE twice.
        if (appMode != AppMode.APP_MODE_IDLE) {
            setAppMode(AppMode.APP_MODE_IDLE);
        }
        running = false;

        AppLog.debug("UMAProjectorService stopped");

        return RC_SUCCESS;
    }

    /**
     * Performs the same USB teardown as stop but leaves the broker, pipe and SPP running.
     * setAppMode with a session mode re-enables the channel, and startSlipDrivers restarts it once
     * it is idle again.
     */
    public int tempStopUsb() {
        UsbSlipChannel usb = UsbSlipChannel.getInstance();
        usb.setStateListener(null);
        usb.setDetachListener(null);
        usb.setDialogListener(null);
        usb.setEnabled(false);
        if (usb.getState() != SlipDriver.State.IDLE) {
            usb.disconnectDevice();
            usb.stop();
        }

        return RC_SUCCESS;
    }

    /**
     * Takes the screen-capture consent result. It returns RC_INVALID_STATE unless appMode is
     * MIRRORING, and RC_FAILURE when the manager gives no projection. If the projection is stopped
     * from outside, the whole service stops. startVideoLink later hands this projection to
     * VideoLink while in mirroring mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int startMirroring(int resultCode, Intent data) {
        if (appMode.equals(AppMode.APP_MODE_MIRRORING)) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                return RC_FAILURE;
            }

            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    UMAProjectorService.this.stop();
                }
            }, null);
            return RC_SUCCESS;
        }
        return RC_INVALID_STATE;
    }

    public AppMode getAppMode() {
        return appMode;
    }

    /**
     * Sends the ducking request without a result listener.
     */
    public boolean startAudioDucking(int fadeTimeMsec) {
        return startAudioDucking(null);
    }

    /**
     * The listener is stored under the request id, and a SimpleRpcResponse prototype is registered
     * so the reply parses as that type. handleJsonMessage then reports the result on the main
     * thread. A true return only means the request was queued; false means no pipe and nothing was
     * sent.
     */
    public boolean startAudioDucking(AudioDuckingResponseListener listener) {
        if (messagePipe == null) {
            AppLog.warn("MQTT broker is not running or Message Pipe is not available.");
            return false;
        }

        UMAMessageProcessor.DuckAudioRequest req = new UMAMessageProcessor.DuckAudioRequest();
        if (listener != null) {
            duckingListeners.put(req.id(), listener);
        }

        messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.SimpleRpcResponse());
        publishAccessoryJson(req.toJson());

        return true;
    }

    public boolean stopAudioDucking() {
        return stopAudioDucking(null);
    }

    /**
     * Unducking replies are registered as SimpleResponse, which routes them to unduckingResult
     * rather than duckingResult.
     */
    public boolean stopAudioDucking(AudioDuckingResponseListener listener) {
        if (messagePipe == null) {
            AppLog.warn("MQTT broker is not running or Message Pipe is not available.");
            return false;
        }

        UMAMessageProcessor.UnDuckAudioRequest req = new UMAMessageProcessor.UnDuckAudioRequest();
        if (listener != null) {
            duckingListeners.put(req.id(), listener);
        }

        messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.SimpleResponse());
        publishAccessoryJson(req.toJson());

        return true;
    }

    /**
     * Always returns true. If the pipe is closed, publish drops the message without sending it.
     */
    public boolean requestInteractionEvent(int etype) {
        UMAMessageProcessor.InteractionEventNotification notif = new UMAMessageProcessor.InteractionEventNotification();
        notif.type(etype);
        publishAccessoryJson(notif.toJson());
        return true;
    }

    /**
     * Builds a client configuration for the local broker. In secure mode it uses TLS to the
     * loopback port the broker recorded, except on API 21, which uses plain TCP to match the plain
     * loopback listener startMqttBroker adds there. Without an SSL context it uses the metadata
     * MQTT port. Reconnects are limited to 3 attempts with a fixed 1500 ms delay (multiplier 1.0).
     * Returns null when the broker is down or setup throws.
     */
    public MQTT obtainMQTT() {
        if (mqttBroker != null) {
            try {
                int mqttPort = MetaDataReader.getInstance()
                        .getInt("uie.multiaccess.mqtt.PORT", 0);

                MQTT mqtt = new MQTT();
                mqtt.setCleanSession(true);
                mqtt.setVersion("3.1.1");
                mqtt.setReconnectDelay(1500L);
                mqtt.setReconnectBackOffMultiplier(1.0);
                mqtt.setReconnectAttemptsMax(3);

                SSLContext context = createSslContext();
                if (context != null) {
                    int brokerPort = MqttBroker.getBrokerPort();
                    if (android.os.Build.VERSION.SDK_INT == 21) {
                        mqtt.setHost("tcp://127.0.0.1:" + brokerPort);
                    } else {
                        mqtt.setSslContext(context);
                        mqtt.setHost("tls://127.0.0.1:" + brokerPort);
                    }
                } else {
                    mqtt.setHost("tcp://127.0.0.1:" + mqttPort);
                }

                return mqtt;
            } catch (Exception e) {
                AppLog.errorException(e);
            }
        } else {
            AppLog.warn("MQTT broker is not running now.");
        }
        return null;
    }

    /**
     * Shows presentation without pushing it onto the presentation stack.
     * Must be called on the main thread.
     *
     * @param presentation UMAPresentation instance to be shown
     * @return {@code true} on successful, otherwise {@code false}
     */
    public boolean showPresentation(UMAPresentation presentation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppLog.error("showPresentation must be called on the main thread");
            return false;
        }
        return presentInternal(presentation, false);
    }

    /**
     * Sets the app mode and notifies the HeadUnit application of the corresponding capability.
     *
     * @param mode mode of supported function
     * @return always 0
     */
    public int setAppMode(AppMode mode) {
        return setAppMode(mode, null);
    }

    /**
     * Checks the platform version, sends the matching capability to the head unit, records the
     * mode, notifies the listener on the main thread and enables USB. Example: REDUCED sends
     * CAP_REDUCE, posts a runnable that pauses presentations, and enables USB. LISTEN sends
     * nothing and leaves the USB enabled state as it was.
     */
    public int setAppMode(AppMode mode, Activity owner) {
        // Entering projection resets the touch scale to 1, since only the mirroring setup computes
        // another scale.
        if (mode == AppMode.APP_MODE_PROJECTION) {
            scaleX = 1;
            scaleY = 1;

            if (Build.VERSION.SDK_INT < 19) {
                throw new IllegalArgumentException("Projection mode is only available on 4.4 and over");
            }
        }
        else if (mode == AppMode.APP_MODE_MIRRORING) {
            if (Build.VERSION.SDK_INT < 21) {
                throw new IllegalArgumentException("Mirroring mode is only available on 5.0 and over");
            }
            else {
                // Mirroring needs an owner activity. It becomes the touch target and the activity
                // that asks for screen-capture consent.
                if (owner == null) {
                    throw new IllegalArgumentException("Owner Activity must be set on mirroring mode");
                } else {
                    touchEventActivity = new WeakReference<Activity>(owner);
                }
            }
        }

        switch (mode) {
            case APP_MODE_PROJECTION:
            case APP_MODE_MIRRORING:
                notifyAppMode(UMAMessageProcessor.AppModeNotification.CAP_PROJECTION);
                break;
            case  APP_MODE_REDUCED:
                notifyAppMode(UMAMessageProcessor.AppModeNotification.CAP_REDUCE);
                break;
            case APP_MODE_SHUTDOWN:
                notifyAppMode(UMAMessageProcessor.AppModeNotification.CAP_SHUTDOWN);
                break;
            default:
                break;
        }

        AppLog.info("UMA App mode changed to %s from %s", mode, appMode);
        appMode = mode;

        // The runnable pauses presentations for every mode except PROJECTION and MIRRORING, using
        // the mode passed in. The listener receives appMode as it is when the runnable runs, which
        // can be a later mode.
        if (appModeListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //show/hide presentation view
                    if (mode == AppMode.APP_MODE_PROJECTION || mode == AppMode.APP_MODE_MIRRORING) {
                        setPresentationsPaused(false);
                    }
                    else {
                        setPresentationsPaused(true);
                    }
                    appModeListener.onAppModeChanged(appMode);
                }
            });
        }

        // USB is enabled for VIDEO_OUT, PROJECTION, REDUCED and MIRRORING. Nothing here disables
        // it; only stop and tempStopUsb do.
        if (appMode != AppMode.APP_MODE_IDLE && appMode != AppMode.APP_MODE_LISTEN && appMode != AppMode.APP_MODE_SHUTDOWN) {
            UsbSlipChannel.getInstance().setEnabled(true);
        }
        return RC_SUCCESS;
    }

    /**
     * Multicast is enabled on every call. The advertiser is created once and starts its periodic
     * loop.
     */
    public void startServiceAdvertising() {
        Zeroconf.startMulticast();
        if (advertiser == null) {
            advertiser = new ServiceAdvertiser();
            advertiser.start();
        }
    }

    /**
     * shutdown unregisters without waiting. markStopped makes any advertise task still queued exit
     * without registering again.
     */
    public void stopServiceAdvertising() {
        if (advertiser != null) {
            advertiser.shutdown();
            advertiser.markStopped();
            advertiser = null;
        }
    }

    /**
     * Also retargets a running video link to this activity.
     */
    public void setFrontActivity(Activity activity) {
        touchEventActivity = new WeakReference<Activity>(activity);
        if(videoLink != null) {
            videoLink.setActivity(activity);
        }
    }

    public void setTouchEventHandler(Activity activity) {
        touchEventActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Passing null removes the override, and touches go back to the active presentation.
     */
    public void setDialog(Dialog touchDialog) {
        if(touchDialog != null) {
            this.touchDialog = new WeakReference<Dialog>(touchDialog);
        }
        else {
            this.touchDialog = null;
        }
    }

    /**
     * Clears both touch targets and detaches the video link from any activity.
     */
    public void resetTouchEventHandler() {
        touchEventActivity = null;
        touchDialog = null;
        if(videoLink != null) {
            videoLink.setActivity(null);
        }
    }

    /**
     * Null until the first Setup request.
     */
    @Nullable
    public Point getRemoteScreenSize() {
        return remoteScreenSize;
    }

    /**
     * Request keyboard input on the HeadUnit to update content or property
     *
     * @param listener EditResponseListener, must not be null
     * @param title keyboard title (optional)
     * @param initValue initial value of editing content
     * @param inputType keyboard input type
     * @param flags keyboard option flags (optional)
     */
    public void requestHUKeyboard(
            HUKeyboardUtil.EditResponseListener listener, String title, String initValue,
            HUKeyboardUtil.KeyboardType inputType, HUKeyboardUtil.KeyboardFlag[] flags) {
        if (listener == null) {
            throw new InvalidParameterException("listener must not be null");
        }

        // create new keyboard input message
        UMAMessageProcessor.HUKeyboardRequest req = new UMAMessageProcessor.HUKeyboardRequest();

        // put each parameter if specified, all of parameter other than listener is optional
        if (title != null) {
            req.title(title);
        }
        if (initValue != null) {
            req.initial(initValue);
        }
        if (inputType != null) {
            req.type(inputType);
        }
        if (flags != null && flags.length > 0) {
            req.flags(flags);
        }

        // register to dispatch callback and publish message through message pipe (MQTT channel)
        editListeners.put(req.id(), listener);
        messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.HUKeyboardResponse());

        // use QoS1 keeping retained field=false
        publishAccessoryJson(req.toJson(), QoS.AT_LEAST_ONCE, false);
    }

    public UMALayoutManager getLayoutManager() {
        return UMALayoutManager.getInstance(this);
    }

    public UMAKeyboardInputManager getKeyboardInputManager(Context context) {
        return UMAKeyboardInputManager.getInstance(
                context == null ? getApplicationContext() : context, this);
    }

    /**
     * Nothing is returned here. The answer arrives as a ReadSystemDataResponse and
     * updateSystemData stores it in UMAOBSystemData.
     */
    public void requestSystemData(UMAOBSystemData.SystemDataType type) {
        if (type == null) {
            throw new IllegalArgumentException("SystemDataType parameter must be specified");
        }

        UMAMessageProcessor.ReadSystemDataRequest req =
                new UMAMessageProcessor.ReadSystemDataRequest().type(type.getCode());

        messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.ReadSystemDataResponse());
        publishAccessoryJson(req.toJson());
    }

    public UMABeepSoundManager getSoundManager(Context context) {
        return UMABeepSoundManager.getInstance(
                context == null ? getApplicationContext() : context, this);
    }

    int getLayoutPattern() {
        return layoutPattern;
    }

    /**
     * Shows the presentation and makes it active. The previously active one is dismissed, and
     * disposed only if it is not on the stack, because stacked ones are disposed when popped or
     * cleared. push=false shows it without recording it on the stack, which is how
     * finishPresentation re-shows the top.
     */
    boolean presentInternal(UMAPresentation presentation, boolean push) {
        if (presentation == null) {
            throw new InvalidParameterException("presentation must not be null");
        }
        presentation.setOwnerService(this);

        // An owner activity that has been collected is forgotten, so later calls skip the lookup.
        if (ownerActivity != null) {
            Activity a = ownerActivity.get();
            if (a != null) {
                presentation.setOwnerActivity(a);
            } else {
                ownerActivity = null;
            }
        }

        if (activePresentation != null) {
            AppLog.debug("calling active presentation.dismiss() in startPresentation()");
            activePresentation.dismiss();
            AppLog.debug("presentation.dismiss() finished");
            if (!presentationStack.contains(activePresentation)) {
                activePresentation.dispose();
            }
        }

        presentation.show();
        activePresentation = presentation;
        if (push) {
            synchronized (this) {
                presentationStack.add(presentation);
            }
        }
        return true;
    }

    public boolean startPresentation(UMAPresentation presentation) {
        return presentInternal(presentation, true);
    }

    /**
     * The presentation currently shown, whether pushed or not. Touch dispatch, history-back and
     * pausing use it.
     */
    private UMAPresentation activePresentation;

    /**
     * Returns false on an empty stack. Otherwise it disposes the top and asks the head unit to
     * clear its layout; when that succeeds, the new top is re-shown without being pushed again,
     * and only while the external display is connected. Example: with stack [A, B], B is disposed,
     * and after the clear-layout reply A is shown and remains the only entry.
     */
    boolean finishPresentation() {
        if(presentationStack.size() > 0) {
            UMAPresentation p = presentationStack.pop();
            AppLog.debug("calling presentation.dismiss() in finishPresentation()");
            p.dismiss();
            p.dispose();
            AppLog.debug("presentation.dismiss() finished");

            activePresentation = null;

            getLayoutManager().clearLayout(new UMALayoutManager.LayoutNotificationListener() {
                @Override
                public void onSuccess() {
                    if (externalDisplayReceiver != null && externalDisplayReceiver.isConnected()) {
                        if (presentationStack.size() > 0) {
                            UMAPresentation p = presentationStack.peek();
                            presentInternal(p, false);
                        }
                    }
                    else {
                        AppLog.debug("Screen has been disconnected; we do not start presentation in the back stack");
                    }
                }
            });
            return true;
        }
        else {
            return false;
        }
    }

    public UMAPresentation getPresentation() {
        return activePresentation;
    }

    /**
     * Sets PKCS#12 certificate (including server certificate and private keys)
     * obtained from specified raw resource ID and password.
     *
     * @param ctx       application context to get resources
     * @param resId     resource ID
     * @param pass      password for the PKCS#12 certificate
     */
    public void setPKCS12Certificate(Context ctx, int resId, String pass) {
        try {
            KeyStoreManager.initFromResource(ctx, resId, pass, true);
        } catch (IOException | GeneralSecurityException e) {
            AppLog.errorException(e);
        }
    }

    /**
     * Sets PKCS#12 certificate (including server certificate and private keys)
     * obtained from the buffer containing data.
     *
     * @param buffer    byte buffer includes ASN.1 data
     * @param pass      password for the PKCS#12 certificate
     */
    public void setPKCS12Certificate(ByteBuffer buffer, String pass) {
        try {
            KeyStoreManager.initFromBuffer(buffer, pass, true);
        } catch (IOException | GeneralSecurityException e) {
            AppLog.errorException(e);
        }
    }

    int getPresentationStackSize() {
        return presentationStack.size();
    }

    /**
     * Removes the top without dismissing or disposing it; the caller then owns it.
     */
    UMAPresentation popPresentation() {
        synchronized (presentationStack) {
            if (!presentationStack.empty()) {
                return presentationStack.pop();
            } else {
                return null;
            }
        }
    }

    /**
     * Shows the stacked presentations from bottom to top, so the top one is shown last.
     */
    void showStackedPresentations() {
        synchronized (presentationStack) {
            for (int i = 0; i < presentationStack.size(); i++) {
                presentationStack.get(i).show();
            }
        }
    }

    /**
     * Every stacked presentation is dismissed and disposed before the stack is emptied.
     */
    void clearPresentationStack() {
        synchronized (presentationStack) {
            for(UMAPresentation p : presentationStack) {
                AppLog.debug("calling presentation.dismiss() in clearPresentationStack()");

                p.dismiss();

                AppLog.debug("presentation.dismiss() finished");
                p.dispose();

            }
            presentationStack.clear();
        }
    }

    /**
     * Clear presentation layout on remote device.
     * @return request identifier. this value can be used to listen result of the request
     */
    int clearLayout() {
        UMAMessageProcessor.RTIClearLayoutRequest req =
                new UMAMessageProcessor.RTIClearLayoutRequest();
        messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.RTIClearLayoutResponse());
        // use QoS1 keeping retained field=false
        publishAccessoryJson(req.toJson(), QoS.AT_LEAST_ONCE, false);
        return req.id();
    }

    /**
     * Calls the listener on the caller's thread; unlike most listeners here, it is not posted to
     * the main handler.
     */
    private void notifyChannelState(Channel channel, boolean connected) {
        if (channelStateListener != null) {
            if (connected) {
                channelStateListener.onChannelUp(channel);
            } else {
                channelStateListener.onChannelDown(channel);
            }
        }
    }

    /**
     * Registers the Wi-Fi and AP receivers. Each SLIP driver that is idle gets fresh listeners and
     * is started; a driver already running keeps the listeners it has.
     */
    private void startSlipDrivers() {
        AppLog.debug("Start SLIP drivers");

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        wifiApReceiver = new WifiApStateReceiver();
        registerReceiver(wifiApReceiver, filter);

        UsbSlipChannel usb = UsbSlipChannel.getInstance();
        if (usb.getState() == SlipDriver.State.IDLE) {
            usb.setStateListener(new SlipDriver.StateListener() {
                @Override
                public void onStateChanged(SlipDriver.State state) {
                    // Example: a remote screen of 800x480 gives 480 > 178, so capability becomes
                    // projection and a REDUCED session moves to PROJECTION. 800x160 gives reduced
                    // mode. An unknown size counts as large.
                    if (state == SlipDriver.State.CONNECTED) {
                        if (remoteScreenSize == null || remoteScreenSize.y > 178) {
                            capability = ProjectionCapability.MODE_CAP_PROJECTION;
                            if (appMode == AppMode.APP_MODE_REDUCED) {
                                // The deferred lock is applied before the mode change, so its
                                // notification is posted to the main thread ahead of the
                                // mode-change notification.
                                if (deferredScreenLock) {
                                    setScreenLocked(true);
                                }
                                setAppMode(AppMode.APP_MODE_PROJECTION);
                            }
                        } else {
                            capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                            if (deferredScreenLock) {
                                setScreenLocked(true);
                            }
                            setAppMode(AppMode.APP_MODE_REDUCED);
                        }
                        notifyChannelState(Channel.CHANNEL_USB, true);
                    } else if (state == SlipDriver.State.DISCONNECTED) {
                        // With Wi-Fi transition configured, the session falls back to LISTEN,
                        // advertising restarts and the screen unlocks if hasWifiConnection is
                        // true. Without it, a PROJECTION session drops to REDUCED. In both cases a
                        // pending deferred lock is applied.
                        capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;

                        boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                                "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);

                        if (wifiTransition) {
                            capability = ProjectionCapability.MODE_CAP_PROJECTION;
                            AppLog.debug("USB disconnected; start Zeroconf");
                            setAppMode(AppMode.APP_MODE_LISTEN);
                            if (advertiser != null) {
                                advertiser.start();
                            }
                            if (hasWifiConnection()) {
                                setScreenLocked(false);
                            }
                        }

                        if (appMode == AppMode.APP_MODE_PROJECTION && !wifiTransition) {
                            capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                            setAppMode(AppMode.APP_MODE_REDUCED);
                        }

                        if (deferredScreenLock) {
                            setScreenLocked(true);
                        }
                        notifyChannelState(Channel.CHANNEL_USB, false);

                        // The USB-side address from metadata is passed on: the broker closes
                        // connections from that host and the video link is told about the address.
                        String local = MetaDataReader.getInstance().getString(
                                "uie.multiaccess.usb.IP_ADDRESS", null);
                        setRemoteAddress(local);
                    }
                }
            });
            usb.setDetachListener(new UsbSlipChannel.UsbDetachListener() {

                @Override
                public void onDetached() {
                    dismissOnDetach();
                }

                @Override
                public void onDisconnected() {
                    dismissOnDetach();
                }

                // Detach and disconnect both dismiss the reconnect dialog. The encoder-failure
                // dialog is also dismissed unless Wi-Fi transition is configured.
                private void dismissOnDetach() {
                    dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_NEED_USB_RECONNECT);
                    boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                            "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION",
                            false);

                    if (!wifiTransition) {
                        dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_VIDEO_ENCODER_SETUP);
                    }

                }
            });
            // Without a UsbPermissionDialogListener the permission dialog is shown at once. With
            // one, the app decides when to run showDialog.
            usb.setDialogListener(new UsbSlipChannel.UsbDialogListener() {
                @Override
                public void requestShowDialog(Runnable showDialog) {
                    if (usbPermissionListener != null) {
                        usbPermissionListener.requestShowDialog(showDialog);
                    } else {
                        showDialog.run();
                    }
                }

                @Override
                public void onDialogResult(UsbSlipChannel.UsbDialogListener.DialogResult result) {
                    if (usbPermissionListener != null) {
                        UsbPermissionDialogListener.DialogResult notifyResult;
                        switch (result) {
                            case PERMISSION_GRANTED:
                                notifyResult =
                                        UsbPermissionDialogListener.DialogResult.PERMISSION_GRANTED;
                                break;
                            case PERMISSION_DENIED_OR_DIALOG_DISMISSED:
                                notifyResult = UsbPermissionDialogListener.DialogResult
                                        .PERMISSION_DENIED_OR_DIALOG_DISMISSED;
                                break;
                            default:
                                return;
                        }

                        usbPermissionListener.onDialogResult(notifyResult);
                    }
                }
            });
            // If no working USB link exists after 10000 ms, or a write times out, the reconnect
            // dialog is requested.
            usb.setTimeout(10000,
                    new Runnable() {
                        @Override
                        public void run() {
                            AppLog.warn("USB AOA connection seems not working.");
                            dialogRequests.requestDialog(NotificationDialogListener.MessageType.ERROR_NEED_USB_RECONNECT);
                        }
                    });
            usb.setWriteTimeout(new Runnable() {
                @Override
                public void run() {
                    AppLog.warn("USB write timeout detected");
                    dialogRequests.requestDialog(
                            NotificationDialogListener.MessageType.ERROR_NEED_USB_RECONNECT);
                }
            });

            usb.start();
        }

        SppSlipDriver spp = SppSlipDriver.getInstance();
        if (spp.getState() == SlipDriver.State.IDLE) {
            spp.setStateListener(new SlipDriver.StateListener() {
                @Override
                public void onStateChanged(SlipDriver.State state) {
                    if (state == SlipDriver.State.CONNECTED) {
                        AppLog.info("SPP channel connected");
                        dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_OUT_OF_SPP_RESOURCE);
                        UsbSlipChannel usb = UsbSlipChannel.getInstance();
                        // An SPP link by itself only allows reduced mode. When USB is connected,
                        // capability is left as the USB handler set it.
                        if (usb.getState() != SlipDriver.State.CONNECTED) {
                            capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                        }
                        notifyChannelState(Channel.CHANNEL_BLUETOOTH, true);
                    } else if (state == SlipDriver.State.DISCONNECTED) {
                        AppLog.info("SPP channel disconnected");
                        notifyChannelState(Channel.CHANNEL_BLUETOOTH, false);
                        String local = MetaDataReader.getInstance().getString(
                                "uie.multiaccess.spp.IP_ADDRESS", null);
                        setRemoteAddress(local);
                    }
                }
            });

            spp.setErrorListener(new SppSlipDriver.ErrorListener() {
                @Override
                public void onError(SppSlipDriver.ErrorListener.ErrorCode type) {
                    AppLog.error("Resource for SPP service is exhausted.");
                    dialogRequests.requestDialog(NotificationDialogListener.MessageType.ERROR_OUT_OF_SPP_RESOURCE);
                }
            });

            // The out-of-resource dialog is cleared before each start, so an earlier exhaustion
            // does not outlast a retry.
            dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_OUT_OF_SPP_RESOURCE);
            spp.start();
        }
    }

    /**
     * Unlocks the screen, then either stops the whole service (companion package set, optionally
     * relaunching it) or only the video link, and finally broadcasts the disconnect. With a
     * companion package it blocks until stop has run on the main thread, so it must not be called
     * from the main thread.
     */
    private void onPrimaryDisconnected(boolean relaunch) {
        setScreenLocked(false);

        if(companionPackage != null) {
            if (relaunch) {
                PackageManager pm = getApplicationContext().getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(companionPackage);
                if (intent != null) {
                    AppLog.debug("Launch companion app %s", companionPackage);
                    startActivity(intent);
                }
            }
            final ConditionVariable stopped = new ConditionVariable();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                    stopped.open();
                }
            });
            stopped.block();
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopVideoLink();
                }
            });
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_PRIMARY_MESSAGE_PIPE_DISCONNECTED);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Registered once per start and removed in stop. Tracks activity lifecycles across the whole
     * app and reports the app's foreground state to the head unit and to the USB channel.
     */
    private void registerActivityCallbacks() {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }
                @Override
                public void onActivityStarted(Activity activity) {
                    hostActivity = new WeakReference<Activity>(activity);
                    pausedActivity = null;
                    UsbSlipChannel.getInstance().setLifecycleState(UsbSlipChannel.UsbLifecycleState.STARTED);
                }
                @Override
                public void onActivityResumed(Activity activity) {
                    notifyAppState(AppState.APP_STATE_ACTIVE);
                    pausedActivity = null;
                    UsbSlipChannel.getInstance().setLifecycleState(UsbSlipChannel.UsbLifecycleState.RESUMED);
                }
                @Override
                public void onActivityPaused(Activity activity) {
                    notifyAppState(AppState.APP_STATE_INACTIVE);
                    // A pause with no known host is remembered, so that the matching stop can
                    // still report BACKGROUND.
                    if(hostActivity == null) {
                        pausedActivity = new WeakReference<Activity>(activity);
                    }
                    UsbSlipChannel.getInstance().setLifecycleState(UsbSlipChannel.UsbLifecycleState.PAUSED);
                }
                @Override
                public void onActivityStopped(Activity activity) {
                    // BACKGROUND is reported only when the host activity stops, or when a
                    // remembered paused activity stops while there is no host. Other activities
                    // stopping during a transition report nothing.
                    if (hostActivity != null && activity == hostActivity.get()) {
                        hostActivity = null;
                        notifyAppState(AppState.APP_STATE_BACKGROUND);
                    }
                    else if (hostActivity == null && pausedActivity != null && pausedActivity.get() == activity) {
                        notifyAppState(AppState.APP_STATE_BACKGROUND);
                    }
                    UsbSlipChannel.getInstance().setLifecycleState(UsbSlipChannel.UsbLifecycleState.STOPPED);
                }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private void unregisterActivityCallbacks() {
        if (lifecycleCallbacks != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    /**
     * Going foreground requires a notification built from a bind intent. Leaving foreground
     * cancels the notification and removes the foreground state.
     */
    private void notifyForeground(boolean isForeground) {

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (isForeground) {
            if (foregroundNotification == null) {
                AppLog.debug("Notification not available.");
            } else {
                startForeground(NOTIFICATION_ID, foregroundNotification);
                nm.notify(NOTIFICATION_ID, foregroundNotification);
            }
        } else {
            nm.cancel(NOTIFICATION_ID);
            stopForeground(true);
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(Intent intent) {
        CharSequence title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
        String desc = intent.getStringExtra(EXTRA_NOTIFICATION_DESCRIPTION);
        String activity = intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY);
        Integer smallIcon = intent.getIntExtra(EXTRA_NOTIFICATION_SMALL_ICON, R.drawable.notification_small_icon);
        Integer largeIcon = intent.getIntExtra(EXTRA_NOTIFICATION_LARGE_ICON, -1);
        Integer color = intent.getIntExtra(EXTRA_NOTIFICATION_COLOR, 0xFF256BA2);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(title == null ? getText(R.string.uma_projector_service_title) : title)
                .setContentText(desc != null ? desc : getText(R.string.uma_projector_service_description));

        if (largeIcon >= 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(
                    getApplicationContext().getResources(), largeIcon));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
        }

        if (activity != null) {
            try {
                Class<?> cls = Class.forName(activity);
                builder.setContentIntent(PendingIntent.getActivity(
                        this, 0, new Intent(this, cls), 0));
            } catch (ClassNotFoundException e) {
                AppLog.error("Specified activity class %s is not loadable", activity);
            }
        }

        return builder.build();
    }

    /**
     * Must run on the main thread with a provider set. A link already matching the requested size
     * is reused. Otherwise it stops the old link, saves and disposes the presentations, starts a
     * new VideoLink with the pre-built encoder and the selected RTSP transports, and shows fresh
     * or recreated presentations on its virtual display. readyAction sends the Setup reply once
     * the link is ready. Returns false on any failure, and the caller then reports the failure to
     * the head unit.
     */
    @TargetApi(19)
    private boolean startVideoLink(final int remoteWidth, final int remoteHeight,
                                    final int densityDpi, final Runnable readyAction, int bitrate) {
        AppLog.info("StartVideoLink (%dx%d)", remoteWidth, remoteHeight);

        if (presentationProvider == null) {
            AppLog.error("Presentation Provider must be set before starting Video Link service");
            return false;
        }

        if(Looper.getMainLooper() != Looper.myLooper()) {
            AppLog.error("must be called on main thread");
            return false;
        }

        int ret;
        try {
            Point p = new Point();
            // Example: the display already measures 800x480 and the Setup asks for 800x480.
            // Nothing restarts, readyAction runs at once, and layout pattern 1 also resends the
            // layout.
            if (presentationDisplay != null) {
                presentationDisplay.getSize(p);
                if (p.x == remoteWidth && p.y == remoteHeight) {
                    readyAction.run();
                    if (layoutPattern == 1) {
                        getLayoutManager().resendLayout();
                    }
                    return true;
                }
            }

            List<Class<? extends UMAPresentation>> presentationClasses = null;
            List<Bundle> presentationHistory = null;
            // Classes and saved states are collected only when a ScreenSizeChangeListener can
            // recreate them. Otherwise the stack is discarded and the provider supplies one new
            // presentation.
            boolean preferencesChanged = (screenSizeListener != null);
            if (preferencesChanged) {
                presentationHistory = new Stack<Bundle>();
                presentationClasses = new Stack<Class<? extends UMAPresentation>>();
            }

            stopVideoLink();
            for (UMAPresentation presentation : presentationStack) {
                if (preferencesChanged) {
                    presentationClasses.add(presentation.getClass());
                    presentationHistory.add(presentation.onSaveInstanceState());
                }

                AppLog.debug("calling presentation.dismiss() in startVideoLink()");
                presentation.dismiss();
                AppLog.debug("presentation.dismiss() finished");
                presentation.dispose();
            }
            presentationStack.clear();
            activePresentation = null;

            // Takes the pre-built encoder under the lock and clears the field, so stop will not
            // release an encoder that VideoLink now owns. If background creation has not finished,
            // null is passed.
            MediaCodec encoder;
            synchronized (encoderLock) {
                encoder = UMAProjectorService.this.encoder;
                UMAProjectorService.this.encoder = null;
            }
            videoLink = new VideoLink(this, remoteWidth, remoteHeight,
                        2, densityDpi, encoder,
                        new VideoLink.ReadyCallback() {
                        @Override
                        public void onReady() {
                            if (readyAction != null) {
                                readyAction.run();
                            }
                        }
                    }, null,
                    (appMode.equals(AppMode.APP_MODE_MIRRORING) ? mediaProjection : null),
                    bitrate,
                    new Runnable() {
                        @Override
                        public void run() {
                            AppLog.error("Encountered video encoder error while running VPM.");
                            dialogRequests.requestDialog(
                                    NotificationDialogListener.MessageType.ERROR_VIDEO_ENCODER_SETUP);
                        }
                    });

            if (appMode.equals(AppMode.APP_MODE_MIRRORING)) {
                videoLink.setActivity(touchEventActivity.get());
            }

            int rtspPort = MetaDataReader.getInstance().getInt("uie.multiaccess.rtsp.PORT", 0);

            InetSocketAddress socketAddress =
                new InetSocketAddress("0.0.0.0", rtspPort);

            // Wi-Fi and USB both bind the RTSP address from metadata. Bluetooth gets no RTSP
            // transport.
            for (Channel channel : channelSelector.onSelectChannelsForProtocol(Protocol.PROTOCOL_RTSP)) {
                switch (channel) {
                    case CHANNEL_WIFI:
                        videoLink.addTransport(new WiFiServerTransport(socketAddress));
                        break;
                    case CHANNEL_USB:
                        videoLink.addTransport(new TcpServerTransport(socketAddress));
                        break;
                    default:
                        break;
                }
            }

            // A return of -2 means encoder setup failed. The dialog for it is requested only once
            // until stop resets errorShown, and any successful start dismisses it.
            ret = videoLink.start();
            if (ret < 0) {
                if (ret == -2) {
                    AppLog.error("cannot start Video Link service (video encoder init failed)");
                    if (!errorShown) {
                        dialogRequests.requestDialog(
                                NotificationDialogListener.MessageType.ERROR_VIDEO_ENCODER_SETUP);
                        errorShown = true;
                    }
                } else {
                    AppLog.error("cannot start Video Link service, ret=" + ret);
                }

                videoLink.release();
                videoLink = null;
                return false;
            } else {
                dialogRequests.dismissDialog(
                        NotificationDialogListener.MessageType.ERROR_VIDEO_ENCODER_SETUP);
            }

            presentationDisplay = videoLink.getVirtualDisplay().getDisplay();
            if (presentationHistory == null || presentationHistory.size() == 0) {
                UMAPresentation presentation = presentationProvider.onPresentationRequested(presentationDisplay);
                if(presentation == null) {
                    AppLog.error("Presentation Provider must not return null");
                    return false;
                }
                if(!startPresentation(presentation)) {
                    AppLog.error("cannot show presentation");
                    return false;
                }
            } else {
                List<UMAPresentation> newPresentations =
                        screenSizeListener.onScreenSizeChanged(
                                presentationClasses, presentationDisplay);
                // The listener must return one entry per saved class, in the same order; a count
                // mismatch aborts. Null entries are skipped, so the new stack can be shorter.
                if (newPresentations.size() != presentationHistory.size()) {
                    AppLog.error("cannot recreate presentation history");
                    return false;
                }

                for (int i = 0; i < newPresentations.size(); i++) {
                    UMAPresentation presentation = newPresentations.get(i);
                    if (presentation != null) {
                        Bundle savedState = presentationHistory.get(i);
                        // The saved Bundle is attached before show. It is restored afterwards only
                        // if the presentation still holds it after showing.
                        presentation.setSavedInstanceState(savedState);
                        if(!startPresentation(presentation)) {
                            AppLog.error("cannot show presentation");
                            return false;
                        }
                        savedState = presentation.getSavedInstanceState();
                        if (savedState != null) {
                            presentation.onRestoreInstanceState(savedState);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.errorException(e);
            return false;
        }

        return true;
    }

    /**
     * The touch converter is reset even when there is no link, so touch state from one link never
     * reaches the next. It always returns true.
     */
    @TargetApi(19)
    private boolean stopVideoLink() {
        AppLog.info("StopVideoLink");

        if (videoLink != null) {
            videoLink.stop();
            videoLink.release();
            videoLink = null;
            presentationDisplay = null;
        }

        touchConverter.reset();

        return true;
    }

    /**
     * Builds the broker's listening transports from the MQTT channel selection: one accessory
     * listener for USB or Bluetooth, a Wi-Fi listener, and a loopback listener on any port for the
     * local clients. Secure mode uses TLS variants and adds an authenticator. Returns false if a
     * broker already exists or fails to start; in the second case it is stopped and cleared.
     */
    private boolean startMqttBroker(int port, int sslPort, boolean secure) {
        if(mqttBroker != null) {
            AppLog.warn("MQTT Broker is already running.");
            return false;
        }

        AppLog.info("Start MQTT broker");

        mqttBroker = new MqttBroker();
        InetSocketAddress localSocketAddress =
            new InetSocketAddress("0.0.0.0", port);
        InetSocketAddress secureSocketAddress =
            new InetSocketAddress("0.0.0.0", sslPort);

        boolean accessoryAdded = false;
        for (Channel channel : channelSelector.onSelectChannelsForProtocol(Protocol.PROTOCOL_MQTT)) {
            // USB and Bluetooth share a single accessory listener, so only whichever of them comes
            // first adds one. Example: a selection of {USB, BLUETOOTH, WIFI} yields one TCP
            // listener for both accessory channels and one Wi-Fi listener.
            if (!accessoryAdded && (channel == Channel.CHANNEL_USB || channel == Channel.CHANNEL_BLUETOOTH)) {
                if (secure) {
                    try {
                        SecureTcpServerTransport transport =
                                new SecureTcpServerTransport(secureSocketAddress);
                        transport.useKeyStore(KeyStoreManager.getInstance());
                        mqttBroker.addTransport(transport);
                    } catch (GeneralSecurityException e) {
                        AppLog.errorException(e);
                    }
                } else {
                    TcpServerTransport transport = new TcpServerTransport(localSocketAddress);
                    mqttBroker.addTransport(transport);
                }
                accessoryAdded = true;
            } else {
                if (channel == Channel.CHANNEL_WIFI) {
                    if (secure) {
                        try {
                            SslServerTransport transport =
                                    new SslServerTransport(secureSocketAddress);
                            transport.loadKeyStoreFile(KeyStoreManager.getInstance());
                            mqttBroker.addTransport(transport);
                        } catch (GeneralSecurityException e) {
                            AppLog.errorException(e);
                        }
                    } else {
                        WiFiServerTransport transport = new WiFiServerTransport(localSocketAddress);
                        mqttBroker.addTransport(transport);
                    }
                }
            }
        }

        ServerTransport localAdapter = null;
        // now adding local sockets; any port
        InetSocketAddress localAddress = new InetSocketAddress("127.0.0.1", 0);

        if (secure) {
            if (android.os.Build.VERSION.SDK_INT == 21) {
                localAdapter = new WiFiServerTransport(localAddress);
                mqttBroker.addTransport(localAdapter);
            } else {
                try {
                    SslServerTransport transport =
                            new SslServerTransport(localAddress);
                    localAdapter = transport;
                    transport.loadKeyStoreFile(KeyStoreManager.getInstance());
                    mqttBroker.addTransport(transport);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }
            mqttBroker.setAuthenticator(new MqttAuthenticator(getApplicationContext()));
        }
        else {
            WiFiServerTransport transport = new WiFiServerTransport(localAddress);
            localAdapter = transport;
            mqttBroker.addTransport(transport);
        }

        if(!mqttBroker.start()) {
            AppLog.error("Cannot start Message Broker");
            stopMqttBroker();
            return false;
        }

        // The loopback listener's actual port is read back after the broker starts and published
        // through setBrokerPort. Both local clients connect to that port in secure mode.
        if (localAdapter != null) {
            MqttBroker.setBrokerPort(((InetSocketAddress) localAdapter.getLocalSocketAddress()).getPort());
        }

        return true;
    }

    private void stopMqttBroker() {
        AppLog.info("Stop MQTT broker");

        if(mqttBroker != null) {
            mqttBroker.clearListeners();
            mqttBroker.stop();
            mqttBroker = null;
        }
    }

    /**
     * Connects the service's own client to the local broker, subscribes to the head-unit topics
     * and waits up to 2000 ms for both steps. Incoming messages are routed by topic in the
     * listener. Returns false on timeout, failure or interruption.
     */
    private boolean openMessagePipe(int mqttPort) {
        try {
            MQTT mqtt = new MQTT();

            mqtt.setVersion("3.1.1");
            mqtt.setCleanSession(true);
            mqtt.setKeepAlive((short)30);
            mqtt.setReconnectAttemptsMax(3);
            mqtt.setReconnectDelay(1500L);
            mqtt.setReconnectBackOffMultiplier(1.0);
            mqtt.setTracer(new Tracer() {
                @Override
                public void debug(String message, Object... args) {
                    AppLog.info("(MessagePipe) " + message, args);
                }

                @Override
                public void onSend(MQTTFrame frame) {
                }

                @Override
                public void onReceive(MQTTFrame frame) {
                }
            });

            // Picks the host the same way obtainMQTT does: TLS to the recorded broker port, plain
            // TCP to that port on API 21, or plain TCP to the metadata port when there is no SSL
            // context.
            SSLContext sslContext = createSslContext();
            if (sslContext != null) {
                int brokerPort = MqttBroker.getBrokerPort();
                if (Build.VERSION.SDK_INT != 21) {
                    mqtt.setSslContext(sslContext);
                    mqtt.setHost("tls://127.0.0.1:" + brokerPort);
                } else {
                    mqtt.setHost("tcp://127.0.0.1:" + brokerPort);
                }
            } else {
                mqtt.setHost("tcp://127.0.0.1:" + mqttPort);
            }

            final SyncResult<Boolean> result = new SyncResult<Boolean>();

            messagePipe = mqtt.callbackConnection();

            messagePipe.listener(new Listener() {
                @Override
                public void onConnected() {
                    AppLog.info("Message Pipe has connected");
                }

                @Override
                public void onDisconnected() {
                    AppLog.info("Message Pipe has disconnected");
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer buffer, Runnable ack) {
                    if(appMode == AppMode.APP_MODE_IDLE) {
                        // we assume we can ignore all MQTT message in IDLE mode
                        return;
                    }

                    String topicUri = topic.toString();
                    if(topicUri.contains("hid/report")) {
                        final byte[] bytes = buffer.toByteArray();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchHidReport(bytes);
                            }
                        });
                    }
                    else if(topicUri.contentEquals("uma/jsonrpc/mobile")) {
                        handleJsonMessage(new String(buffer.toByteArray()));
                    }
                    else if(topicUri.equals("uma/disconnect")) {
                        setScreenLocked(false);
                    }
                    else if(topicUri.startsWith("uma/app/")) {
                        // substring(8) drops the "uma/app/" prefix; for example "uma/app/setup"
                        // becomes "setup". Setup is honored only in REDUCED or PROJECTION mode.
                        String subTopic = topic.toString().substring(8);
                        if(subTopic.contentEquals("setup")) {
                            if(appMode == AppMode.APP_MODE_REDUCED || appMode == AppMode.APP_MODE_PROJECTION) {
                                handleSetupMessage(buffer.toByteArray());
                            }
                        } else if (subTopic.contentEquals("lock")) {
                            setScreenLocked(true);
                        } else if (subTopic.contentEquals("unlock")) {
                            setScreenLocked(false);
                        }
                    }

                    ack.run();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    AppLog.error("Something error has occurred in Message Pipe");
                    AppLog.errorException(throwable);
                    closeMessagePipe();
                }
            });

            AppLog.info("Local MQTT client subscribes MQTT topics");

            messagePipe.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // Connect runs on the connection's dispatch queue, and subscribe is queued
                    // there only after connect succeeds. A failure in either step sets false.
                    messagePipe.connect(new org.fusesource.mqtt.client.Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            // "uma/#" covers every uma topic at QoS 1. HID reports use QoS 0.
                            final Topic[] topics = new Topic[]{
                                new Topic("uma/#", QoS.AT_LEAST_ONCE),
                                new Topic("hid/report", QoS.AT_MOST_ONCE),
                            };
                            messagePipe.getDispatchQueue().execute(new Runnable() {
                                @Override
                                public void run() {
                                    messagePipe.subscribe(topics,
                                            new org.fusesource.mqtt.client.Callback<byte[]>() {
                                                @Override
                                                public void onSuccess(byte[] value) {
                                                    AppLog.info("Local MQTT client has successfully subscribed topics");
                                                    result.setValue(true);
                                                }

                                                @Override
                                                public void onFailure(Throwable value) {
                                                    AppLog.error("MQTT connect failed");
                                                    AppLog.errorException(value);
                                                    result.setValue(false);
                                                }
                                            });
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            AppLog.errorException(value);
                            result.setValue(false);
                        }
                    });
                }
            });

            // If neither callback fires within 2000 ms, value is still null and the method returns
            // false, which makes start stop the broker.
            result.await(2000);

            return (result.value == null ? false : result.value);
        } catch (URISyntaxException se) {
            AppLog.errorException(se);
        } catch (InterruptedException e) {
            AppLog.error("Current thread has been interrupted while waiting for openMessagePipe completed");
        }
        return false;
    }

    /**
     * Returns null in non-secure mode or when no key store is loaded, and callers then fall back
     * to plain TCP. The trust context comes from the same key store that the broker's TLS
     * transports use.
     */
    private SSLContext createSslContext() {
        SSLContext sslContext = null;
        if (secure) {
            KeyStore keyStore = KeyStoreManager.getInstance().getKeyStore();
            if (keyStore != null) {
                try {
                    sslContext = SslCertificates
                            .createTrustSslContext(keyStore);
                } catch (GeneralSecurityException e) {
                    AppLog.errorException(e);
                }
            } else {
                AppLog.error("KeyStore file is not loaded");
            }
        }
        return sslContext;
    }

    /**
     * The kill is queued on the connection's own dispatch queue. The field is cleared at once, so
     * publish and sendSetupAck stop queuing work for this connection.
     */
    private void closeMessagePipe() {
        if(messagePipe != null) {
            final CallbackConnection connection = messagePipe;
            connection.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    connection.kill(null);
                }
            });
            messagePipe = null;
        }
    }

    /**
     * Only the reduce, projection and shutdown capabilities are published. Any other value returns
     * false without sending anything.
     */
    private boolean notifyAppMode(int cap) {
        switch (cap) {
            case UMAMessageProcessor.AppModeNotification.CAP_REDUCE:
            case UMAMessageProcessor.AppModeNotification.CAP_PROJECTION:
            case UMAMessageProcessor.AppModeNotification.CAP_SHUTDOWN:
                AppLog.debug("Notify AppMode cap=%d", cap);
                UMAMessageProcessor.AppModeNotification appmode =
                        new UMAMessageProcessor.AppModeNotification().cap(cap);
                publishAccessoryJson(appmode.toJson());
                return true;
            default:
                return false;
        }
    }

    /**
     * Posts to the main thread. All three levels reach the listener unchanged.
     */
    private void dispatchDrivingRestriction(final DrivingRestrictionLevel level) {
        if (drivingRestrictionListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (level == DrivingRestrictionLevel.DRIVING_RESTRICTION_CANCEL) {
                        drivingRestrictionListener.onDrivingRestrictionStateChanged(
                                DrivingRestrictionLevel.DRIVING_RESTRICTION_CANCEL);
                    } else if (level == DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT) {
                        drivingRestrictionListener.onDrivingRestrictionStateChanged(
                                DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT);
                    } else if (level == DrivingRestrictionLevel.DRIVING_RESTRICTION_STRICT) {
                        drivingRestrictionListener.onDrivingRestrictionStateChanged(
                                DrivingRestrictionLevel.DRIVING_RESTRICTION_STRICT);
                    }
                }
            });
        }
    }

    /**
     * Synchronized because both the MQTT thread and the USB listener call it. Example: USB is
     * waiting for permission and the screen is unlocked; a lock request only sets
     * deferredScreenLock, and the USB CONNECTED or DISCONNECTED handler later calls
     * setScreenLocked(true) to apply it.
     */
    private synchronized void setScreenLocked(final boolean locked) {
        boolean postpone;

        // while USB permission is being requested, locking the screen is deferred
        postpone = UsbSlipChannel.getInstance().getState() == SlipDriver.State.WAITING_PERMISSION;
        if (postpone) {
            boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                    "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);
            // With Wi-Fi transition configured and hasWifiConnection false, the lock is applied at
            // once even though USB permission is pending.
            if (wifiTransition && !hasWifiConnection()) {
                AppLog.debug("notifyScreenLock: USB is connecting, but we connected to WiFiTransport.");
                postpone = false;
            }
        }
        if (postpone) {
            if (screenLocked == false && locked == true) {
                AppLog.debug("Deferring lock screen because of USB permission dialog");
                deferredScreenLock = true;
                return;
            }
        }

        // Any unlock cancels a deferred lock.
        if (!locked) {
            deferredScreenLock = false;
        }

        // The listener is notified only when the state changes; repeating the current value does
        // nothing.
        if (screenLocked != locked) {
            deferredScreenLock = false;
            screenLocked = locked;
            if (screenLockListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.debug("Notifying screen lock state="
                                + (locked ? "locked" : "unlocked"));
                        screenLockListener.onScreenLockStateChanged(locked);
                    }
                });
            }
        }
    }

    private void notifyAppState(AppState state) {
        switch(state) {
            case APP_STATE_ACTIVE:
                UMAMessageProcessor.HSAppStateNotification hsactive =
                        new UMAMessageProcessor.HSAppStateNotification().state(UMAMessageProcessor.HSAppStateNotification.STATE_ACTIVE);
                publishAccessoryJson(hsactive.toJson());
                break;
            case APP_STATE_INACTIVE:
                UMAMessageProcessor.HSAppStateNotification hsinactive =
                        new UMAMessageProcessor.HSAppStateNotification().state(UMAMessageProcessor.HSAppStateNotification.STATE_INACTIVE);
                publishAccessoryJson(hsinactive.toJson());
                break;
            case APP_STATE_BACKGROUND:
                UMAMessageProcessor.HSAppStateNotification hsbackground =
                        new UMAMessageProcessor.HSAppStateNotification().state(UMAMessageProcessor.HSAppStateNotification.STATE_BACKGROUND);
                publishAccessoryJson(hsbackground.toJson());
                break;
            default:
                break;
        }
    }

    /**
     * All JSON-RPC for the head unit goes to "uma/jsonrpc/accessory", by default at QoS 1 and not
     * retained.
     */
    private void publishAccessoryJson(String message) {
        publish("uma/jsonrpc/accessory", message, QoS.AT_LEAST_ONCE, false);
    }

    private void publishAccessoryJson(String message, QoS qos, boolean retain) {
        publish("uma/jsonrpc/accessory", message, qos, retain);
    }

    /**
     * Nothing is sent when there is no pipe. The publish runs on the connection's dispatch queue,
     * and failures are only logged.
     */
    private void publish(final String topic, final String message, final QoS qos, final boolean retain) {
        if (messagePipe != null) {
            messagePipe.getDispatchQueue().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        messagePipe.publish(topic, message.getBytes(), qos, retain,
                                new org.fusesource.mqtt.client.Callback<Void>() {
                            @Override
                            public void onSuccess(Void value) {
                            }

                            @Override
                            public void onFailure(Throwable value) {
                                AppLog.error("%s", value);
                            }
                        });
                    }
                }
            );
        }
    }

    /**
     * Converts one HID report into MotionEvents and routes each one. A live touch dialog comes
     * first, then the active presentation; with neither, only mirroring mode delivers to the
     * dialog or the touch activity. Layout pattern 1 rewrites events according to the layout
     * manager's cursor pattern. Any exception is logged and ends processing of the report.
     */
    private void dispatchHidReport(final byte[] report) {
        try {
            MotionEvent[] motionEvents = touchConverter.toMotionEvents(report, scaleX, scaleY, contentOffset);
            for (MotionEvent motionEvent : motionEvents) {
                Dialog display = null;
                if (touchDialog != null && touchDialog.get() != null) {
                    display = touchDialog.get();
                } else if(activePresentation != null) {
                    display = activePresentation;
                }
                if (display != null) {
                    // dispatch touch event into the presentation
                    if (!(display instanceof UMAPresentation)) {
                        int[] location = new int[2];
                        Window window = display.getWindow();
                        window.getDecorView().getLocationOnScreen(location);
                        motionEvent.offsetLocation(-location[0], -location[1]);
                    }

                    if (layoutPattern == 1) {
                        UMALayoutManager.UMARTILayoutCursorControlPattern pattern =
                                UMALayoutManager.getCursorControlPattern();
                        switch (pattern) {
                            case PATTERN_A:
                            case PATTERN_B: {
                                // Patterns A and B turn a press (button state 4) into one tap. The
                                // first report of the press beeps and dispatches DOWN and then UP
                                // 50 ms later at the same point; further reports while held send
                                // nothing, and any other button state ends the press. CANCEL is
                                // forwarded and also ends it.
                                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                    display.dispatchTouchEvent(motionEvent);
                                    touchDown = false;
                                    break;
                                }
                                if (motionEvent.getButtonState() == 4) {
                                    if (!touchDown) {
                                        touchDown = true;

                                        touchDownTime = motionEvent.getEventTime();
                                        if (beepSound == BeepSound.BEEP_SOUND_DEFAULT && beepPlayer != null) {
                                            beepPlayer.play();
                                        }

                                        MotionEvent initial = MotionEvent.obtain(touchDownTime,
                                                touchDownTime,
                                                MotionEvent.ACTION_DOWN,
                                                motionEvent.getX(), motionEvent.getY(), 1.0f, 1.0f, 0, 0.f, 0.f, 0, 0);

                                        MotionEvent press = MotionEvent.obtain(touchDownTime,
                                                touchDownTime + 50,
                                                MotionEvent.ACTION_UP,
                                                motionEvent.getX(), motionEvent.getY(), 1.0f, 1.0f, 0, 0.f, 0.f, 0, 0);

                                        motionEvent.setAction(MotionEvent.ACTION_DOWN);

                                        display.dispatchTouchEvent(initial);
                                        display.dispatchTouchEvent(press);
                                        press.recycle();
                                    }
                                } else {
                                    touchDown = false;
                                }
                                break;
                            }
                            case PATTERN_C: {
                                // The event is rebuilt with touchDownTime as its down time. For a
                                // single pointer, button state 4 gives DOWN on the first report
                                // and MOVE afterwards; any other state gives UP. Example: reports
                                // at t=1000 and 1016 with button 4, then at 1032 without it, give
                                // DOWN, MOVE and UP, all with down time 1000.
                                if (!touchDown) {
                                    if (motionEvent.getButtonState() == 4) {
                                        touchDownTime = motionEvent.getEventTime();
                                    }
                                }
                                MotionEvent newEvent = null; {
                                    long eventTime = motionEvent.getEventTime();
                                    int action = motionEvent.getAction();
                                    int pointerCount = motionEvent.getPointerCount();
                                    MotionEvent.PointerProperties[] pointerProperties = null;
                                    MotionEvent.PointerCoords[] pointerCoords = null;
                                    if (pointerCount > 0) {
                                        pointerProperties = new MotionEvent.PointerProperties[pointerCount];
                                        pointerCoords = new MotionEvent.PointerCoords[pointerCount];
                                        for (int i = 0; i < pointerCount; ++i) {
                                            pointerProperties[i] = new MotionEvent.PointerProperties();
                                            motionEvent.getPointerProperties(i, pointerProperties[i]);
                                            pointerCoords[i] = new MotionEvent.PointerCoords();
                                            motionEvent.getPointerCoords(i, pointerCoords[i]);
                                        }
                                    }
                                    int metaState = motionEvent.getMetaState();
                                    int buttonState = motionEvent.getButtonState();
                                    float xPrecision = motionEvent.getXPrecision();
                                    float yPrecision = motionEvent.getYPrecision();
                                    int deviceId = motionEvent.getDeviceId();
                                    int edgeFlags = motionEvent.getEdgeFlags();
                                    int source = motionEvent.getSource();
                                    int flags = motionEvent.getFlags();
                                    newEvent = MotionEvent.obtain(touchDownTime, eventTime, action, pointerCount,
                                            pointerProperties, pointerCoords, metaState, buttonState, xPrecision, yPrecision,
                                            deviceId, edgeFlags, source, flags);
                                }
                                // the rebuilt event replaces the original one from here on
                                motionEvent = newEvent;

                                if (newEvent.getPointerCount() == 1) {
                                    lastTouch = MotionEvent.obtain(newEvent);
                                    if (newEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                        touchDown = false;
                                    }
                                    else if (newEvent.getButtonState() == 4) {
                                        if (!touchDown) {
                                            touchDown = true;
                                            newEvent.setAction(MotionEvent.ACTION_DOWN);
                                        }
                                        else {
                                            newEvent.setAction(MotionEvent.ACTION_MOVE);
                                        }
                                    }
                                    else {
                                        touchDown = false;
                                        newEvent.setAction(MotionEvent.ACTION_UP);
                                    }
                                } else {
                                    // For multiple pointers, CANCEL ends the press. Otherwise, if
                                    // an earlier event is held, that one is dispatched (a held
                                    // single-pointer MOVE becomes DOWN) and the new event is kept
                                    // in its place, so output runs one report behind. Only when
                                    // nothing is held is the new event dispatched directly.
                                    if (newEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                        touchDown = false;
                                        lastTouch = MotionEvent.obtain(newEvent);
                                    }
                                    else {
                                        if (lastTouch != null) {
                                            if (lastTouch.getPointerCount() == 1 && lastTouch.getAction() == MotionEvent.ACTION_MOVE) {
                                                lastTouch.setAction(MotionEvent.ACTION_DOWN);
                                            }
                                            display.dispatchTouchEvent(lastTouch);
                                            lastTouch.recycle();
                                            lastTouch = MotionEvent.obtain(newEvent);
                                            break;
                                        }
                                    }
                                }
                                display.dispatchTouchEvent(newEvent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else {
                        // Other layout patterns pass events through unchanged and beep on DOWN.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (beepSound == BeepSound.BEEP_SOUND_DEFAULT && beepPlayer != null) {
                                beepPlayer.play();
                            }
                        }
                        display.dispatchTouchEvent(motionEvent);
                    }
                } else if(appMode.equals(AppMode.APP_MODE_MIRRORING)) {
                    if(touchDialog != null && touchDialog.get() != null) {
                        int[] location = new int[2];
                        Window window = touchDialog.get().getWindow();
                        window.getDecorView().getLocationOnScreen(location);
                        motionEvent.offsetLocation(-location[0], -location[1]);
                        touchDialog.get().dispatchTouchEvent(motionEvent);
                    }
                    else if(touchEventActivity != null && touchEventActivity.get() != null) {
                        touchEventActivity.get().dispatchTouchEvent(motionEvent);
                    }
                }

                motionEvent.recycle();
            }
        } catch(Exception e) {
            AppLog.errorException(e);
        }
    }

    /**
     * Runs on the MQTT dispatch thread. The parsed object's type selects a branch; branches that
     * touch UI or listeners post to the main handler, and the others update state directly.
     */
    private void handleJsonMessage(String json) {
        AppLog.info(">>> %s", json);

        Object obj = messageProcessor.parseMessage(json);
        if(obj instanceof UMAMessageProcessor.SetupRequest) {
            final UMAMessageProcessor.SetupRequest req = (UMAMessageProcessor.SetupRequest) obj;

            // The USB connect handler and updateCapability later compare this size with 178.
            remoteScreenSize = new Point(req.widthPixels(), req.heightPixels());
            UMAOBSystemData systemData = UMAOBSystemData.getInstance();

            String productCode = req.model();
            String brandCode = "";
            String remoteDevice = "";
            if (productCode != null) {
                int endpos = productCode.lastIndexOf('.');
                // A brand code needs at least two characters after the last dot. The device digit
                // is taken ten characters after the brand letter and needs at least eleven
                // characters after the dot. For example, "X.T0123456781" gives brand "T" and
                // device "1".
                if (endpos >= 0 && endpos < productCode.length() - 2) {
                    brandCode = productCode.substring(endpos + 1, endpos + 2).toUpperCase();
                    if (endpos < productCode.length() - 11) {
                        remoteDevice = productCode.substring(endpos + 11, endpos + 12);
                    }
                }
            }
            systemData.setDeviceType(productCode);
            systemData.setRemoteDevice(remoteDevice);

            String bluetoothAddress = req.bdaddr();
            if (bluetoothAddress != null) {
                systemData.setBluetoothAddress(bluetoothAddress);
            }
            String huVersion = req.appVersion();
            if (huVersion != null) {
                systemData.setHuAppVersion(huVersion);
            }
            String messageVersion = req.appMessageVersion();
            if (messageVersion != null) {
                systemData.setAppMessageVersion(messageVersion);
            }

            if (brandCode.contentEquals("L")) {
                headunitModel = 2;
            } else if (brandCode.contentEquals("T")) {
                headunitModel = 1;
            } else {
                headunitModel = 0;
            }

            // A model string too short to hold a device digit leaves remoteDevice empty, which
            // selects pattern 2.
            if (remoteDevice.contentEquals("1")) {
                layoutPattern = 1;
            } else if (remoteDevice.contentEquals("0")) {
                layoutPattern = 0;
            } else {
                layoutPattern = 2;
            }

            applyLocale(req.locale(), req.displayLocale());

            // Scales touches to the real screen and centers the content. Example: a 1920x1080
            // screen and a 800x480 request give scaleX 2.4 and scaleY 2.25, so scale is 2.4. Since
            // scaleX > scaleY, the content height is 800*1080/1920 = 450, and the offset y is
            // (480-450)/2*2.4 = 36.
            if (appMode.equals(AppMode.APP_MODE_MIRRORING)) {
                WindowManager winmgr = (WindowManager)getSystemService(WINDOW_SERVICE);
                Display display = winmgr.getDefaultDisplay();

                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);

                scaleX = (double) metrics.widthPixels / req.widthPixels();
                scaleY = (double) metrics.heightPixels / req.heightPixels();
                double scale = Math.max(scaleX, scaleY);

                // offset the content so that it stays centered on the real screen
                if (scaleX < scaleY) {
                    double publicContentWidth = (double)req.heightPixels() * metrics.widthPixels / metrics.heightPixels;
                    contentOffset.x = (int)((req.widthPixels() - publicContentWidth) / 2 * scale);
                }
                else if (scaleX > scaleY) {
                    double publicContentHeight = (double)req.widthPixels() * metrics.heightPixels / metrics.widthPixels;
                    contentOffset.y = (int)((req.heightPixels() - publicContentHeight) / 2 * scale);
                }
                scaleX = scaleY = scale;
            }

            // The head unit's average bitrate is used when positive. Otherwise 6,000,000 is used
            // over connected USB and 3,000,000 on other links.
            final int bitrate;
            if(req.avgBps() > 0) {
                bitrate = req.avgBps();
            }
            else {
                UsbSlipChannel usb = UsbSlipChannel.getInstance();
                if (usb.getState() == SlipDriver.State.CONNECTED) {
                    bitrate = 6000000;
                } else {
                    bitrate = 3000000;
                }
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If stop ran between parsing and this post, the mode is IDLE and the request
                    // goes unanswered.
                    if (appMode == AppMode.APP_MODE_IDLE) {
                        AppLog.info("service already stopped, not processing Setup request");
                        return;
                    }

                    AppLog.info("processing Setup request on main thread");
                    boolean shouldShutDown = false;
                    // readyAction runs once the video link is ready, or at once when the display
                    // already matches. It sends a success reply with the RTSP port, adding the USB
                    // address as the video address when SPP is connected and the metadata SPP and
                    // USB addresses differ, and then enters PROJECTION if capable.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            int rtspPort = MetaDataReader.getInstance().getInt("uie.multiaccess.rtsp.PORT", 0);
                            UMAMessageProcessor.SetupResponse response =
                                    new UMAMessageProcessor.SetupResponse()
                                            .code(UMAMessageProcessor.SetupResponse.CODE_SUCCESS)
                                            .videoPort(rtspPort)
                                            .id(req.id());

                            if (SppSlipDriver.getInstance().getState() == SlipDriver.State.CONNECTED) {
                                MetaDataReader metadata = MetaDataReader.getInstance();
                                String spp = metadata.getString("uie.multiaccess.spp.IP_ADDRESS", null);
                                String usb = metadata.getString("uie.multiaccess.usb.IP_ADDRESS", null);
                                if (!spp.contentEquals(usb)) {
                                    response.videoAddress(usb);
                                }
                            }

                            publishAccessoryJson(response.toJson());

                            if (capability.equals(ProjectionCapability.MODE_CAP_PROJECTION)) {
                                setAppMode(AppMode.APP_MODE_PROJECTION);
                            }
                        }
                    };

                    // Capability is recomputed with the new screen size before the reply is
                    // chosen.
                    updateCapability();

                    if (capability == ProjectionCapability.MODE_CAP_PROJECTION) {
                        boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                                "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);

                        // With Wi-Fi transition configured, USB connected and hasWifiConnection
                        // false, the head unit is told the video link cannot start and the service
                        // enters SHUTDOWN instead of starting video.
                        if (appMode != AppMode.APP_MODE_SHUTDOWN && wifiTransition &&
                                UsbSlipChannel.getInstance().getState() == SlipDriver.State.CONNECTED &&
                                !hasWifiConnection()) {

                            AppLog.debug("USB permission was granted, but we are on WiFi connection. " +
                                    "setAppMode to SHUTDOWN.");
                            UMAMessageProcessor.SetupResponse response =
                                    new UMAMessageProcessor.SetupResponse()
                                            .code(UMAMessageProcessor.SetupResponse.CODE_CANNOT_START_VIDEO_LINK)
                                            .id(req.id());
                            publishAccessoryJson(response.toJson());

                            shouldShutDown = true;
                            setAppMode(AppMode.APP_MODE_SHUTDOWN);
                        }

                        // If the video link fails, the head unit gets
                        // CODE_CANNOT_START_VIDEO_LINK, and the service still enters PROJECTION.
                        if (!shouldShutDown && !startVideoLink(
                                req.widthPixels(), req.heightPixels(), displayDensity,
                                runnable, bitrate)) {
                            UMAMessageProcessor.SetupResponse response =
                                    new UMAMessageProcessor.SetupResponse()
                                            .code(UMAMessageProcessor.SetupResponse.CODE_CANNOT_START_VIDEO_LINK)
                                            .id(req.id());
                            publishAccessoryJson(response.toJson());
                            setAppMode(AppMode.APP_MODE_PROJECTION);
                        }
                    } else if (capability == ProjectionCapability.MODE_CAP_REDUCE_MODE) {
                        // Reduced capability answers success without a video port and enters
                        // REDUCED.
                        UMAMessageProcessor.SetupResponse response =
                                new UMAMessageProcessor.SetupResponse()
                                        .code(UMAMessageProcessor.SetupResponse.CODE_SUCCESS)
                                        .id(req.id());
                        publishAccessoryJson(response.toJson());
                        setAppMode(AppMode.APP_MODE_REDUCED);
                    }
                }
            });
        }
        else if (obj instanceof UMAMessageProcessor.HistoryBackRequest) {
            final UMAMessageProcessor.HistoryBackRequest req = (UMAMessageProcessor.HistoryBackRequest) obj;
            // The reply code is decided on the main thread and published after back handling. With
            // no presentation, or only one stacked presentation that is cancelable, the code is
            // NO_HISTORY. Otherwise the active presentation gets onBackPressed.
            final UMAMessageProcessor.HistoryBackResponse resp = new UMAMessageProcessor.HistoryBackResponse(req.id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (UMAProjectorService.this) {
                        UMAPresentation p = getPresentation();
                        if(p == null || (presentationStack.size() <= 1 && p.isCancelable())) {
                            // if no history left, then give up processing
                            resp.code(UMAMessageProcessor.HistoryBackResponse.RESPONSE_CODE_NO_HISTORY);
                        } else {
                            p.onBackPressed();
                            resp.code(UMAMessageProcessor.HistoryBackResponse.RESPONSE_CODE_SUCCESS);
                        }
                    }

                    // A touch activity also receives the back press, and its presence forces the
                    // code to success even after NO_HISTORY.
                    if (touchEventActivity != null && touchEventActivity.get() != null) {
                        touchEventActivity.get().onBackPressed();
                        resp.code(UMAMessageProcessor.HistoryBackResponse.RESPONSE_CODE_SUCCESS);
                    }

                    publishAccessoryJson(resp.toJson());
                }
            });
        }
        else if (obj instanceof UMAMessageProcessor.DrivingRestrictionNotification) {
            UMAMessageProcessor.DrivingRestrictionNotification notif =
                    (UMAMessageProcessor.DrivingRestrictionNotification)obj;
            // Levels other than the three constants are ignored and neither dispatched nor stored.
            int level = notif.level();
            if (level == UMAMessageProcessor.DrivingRestrictionNotification.LEVEL_CANCEL) {
                dispatchDrivingRestriction(
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_CANCEL);
                updateSystemData(UMAOBSystemData.SystemDataType.DRIVING_RESTRICTION,
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_CANCEL);
            } else if (level == UMAMessageProcessor.DrivingRestrictionNotification.LEVEL_DEFAULT) {
                dispatchDrivingRestriction(
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT);
                updateSystemData(UMAOBSystemData.SystemDataType.DRIVING_RESTRICTION,
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_DEFAULT);
            } else if (level == UMAMessageProcessor.DrivingRestrictionNotification.LEVEL_STRICT) {
                dispatchDrivingRestriction(
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_STRICT);
                updateSystemData(UMAOBSystemData.SystemDataType.DRIVING_RESTRICTION,
                        DrivingRestrictionLevel.DRIVING_RESTRICTION_STRICT);
            }
        }
        else if (obj instanceof UMAMessageProcessor.ScreenLockoutNotification) {
            UMAMessageProcessor.ScreenLockoutNotification notif =
                    (UMAMessageProcessor.ScreenLockoutNotification)obj;
            setScreenLocked(notif.lock());
        }
        else if (obj instanceof UMAMessageProcessor.HUAppStateNotification) {
            UMAMessageProcessor.HUAppStateNotification notif = (UMAMessageProcessor.HUAppStateNotification) obj;
            // Closing only broadcasts ACTION_HUAPP_CLOSING. Abrupt termination ends the session
            // like a lost primary connection, but without relaunching the companion app.
            switch(notif.state()) {
                case UMAMessageProcessor.HUAppStateNotification.STATE_CLOSING: {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_HUAPP_CLOSING);
                    getApplicationContext().sendBroadcast(intent);
                    break;
                }
                case UMAMessageProcessor.HUAppStateNotification.STATE_ABRUPT_TERMINATE: {
                    onPrimaryDisconnected(false);
                    break;
                }
                default:
                    break;
            }
        }
        else if (obj instanceof UMAMessageProcessor.ChangeModesNotification) {
            // ignored
        }
        else if (obj instanceof UMAMessageProcessor.PRNDLNotification) {
            UMAMessageProcessor.PRNDLNotification notif = (UMAMessageProcessor.PRNDLNotification)obj;
            // A lever value of 0 falls back to the status field; 0 after that means nothing was
            // reported. Values 1 to 5 map to P, R, N, D and L. Any other non-zero value notifies
            // nothing and stores null.
            int lever = notif.lever();
            if (lever == 0) {
                lever = notif.status();
            }

            AppLog.info("PRNDL state change: %d", lever);

            if (lever != 0 && prndlListener != null) {
                final int leverValue = lever;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (leverValue) {
                            case 1:
                                prndlListener.onPRNDLChanged(PRNDL.PRNDL_PARKING);
                                break;
                            case 2:
                                prndlListener.onPRNDLChanged(PRNDL.PRNDL_REVERSE);
                                break;
                            case 3:
                                prndlListener.onPRNDLChanged(PRNDL.PRNDL_NEUTRAL);
                                break;
                            case 4:
                                prndlListener.onPRNDLChanged(PRNDL.PRNDL_DRIVE);
                                break;
                            case 5:
                                prndlListener.onPRNDLChanged(PRNDL.PRNDL_LOW);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            if (lever != 0) {
                PRNDL p = null;
                switch (lever) {
                    case 1:
                        p = PRNDL.PRNDL_PARKING;
                        break;
                    case 2:
                        p = PRNDL.PRNDL_REVERSE;
                        break;
                    case 3:
                        p = PRNDL.PRNDL_NEUTRAL;
                        break;
                    case 4:
                        p = PRNDL.PRNDL_DRIVE;
                        break;
                    case 5:
                        p = PRNDL.PRNDL_LOW;
                        break;
                    default:
                        break;
                }
                updateSystemData(UMAOBSystemData.SystemDataType.PRNDL, p);
            }
        }
        else if (obj instanceof UMAMessageProcessor.HUKeyboardResponse) {
            final UMAMessageProcessor.HUKeyboardResponse resp =
                    (UMAMessageProcessor.HUKeyboardResponse) obj;

            // look up corresponding request and remove it (because the notification is received and
            // we do not need to manage this request and listener anymore)
            HUKeyboardUtil.EditResponseListener listener = editListeners.get(resp.id());
            if (listener != null) {
                editListeners.remove(resp.id());
                listener.editingComplete(resp.getResult());
            }
        }
        else if (obj instanceof UMAMessageProcessor.ErrorResponse) {
            final UMAMessageProcessor.ErrorResponse resp =
                    (UMAMessageProcessor.ErrorResponse) obj;
            // Error responses are matched only against pending keyboard requests; an error for any
            // other request id is ignored.
            HUKeyboardUtil.EditResponseListener listener = editListeners.get(resp.getId());
            if (listener != null) {
                editListeners.delete(resp.getId());
                listener.editingCanceled(resp.getCode(), resp.getMessage(), (String) resp.getData());
            }
        }
        else if (obj instanceof UMAMessageProcessor.NightModeNotification) {
            final UMAMessageProcessor.NightModeNotification req =
                    (UMAMessageProcessor.NightModeNotification) obj;
            AppLog.debug("Night mode changed: " + req.on());
            if (nightModeListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nightModeListener.onNightModeChanged(req.on());
                    }
                });
            }
            // Night mode reaches the listener on the main thread and UMAOBSystemData directly.
            updateSystemData(UMAOBSystemData.SystemDataType.NIGHT_MODE, new Boolean(req.on()));
        }
        else if (obj instanceof UMAMessageProcessor.SystemDataNotification) {
            handleSystemDataNotification((UMAMessageProcessor.SystemDataNotification) obj);
        }
        else if (obj instanceof UMAMessageProcessor.ReadSystemDataResponse) {
            handleReadSystemDataResponse((UMAMessageProcessor.ReadSystemDataResponse) obj);
        }
        else if (obj instanceof UMAMessageProcessor.SimpleRpcResponse) {
            // Ducking replies: a result of 0 is success and anything else is failure. The listener
            // is removed before being called on the main thread.
            int id = ((UMAMessageProcessor.SimpleRpcResponse) obj).getId();
            final AudioDuckingResponseListener listener = duckingListeners.get(id);
            if (listener != null) {
                duckingListeners.remove(id);
                final AudioDuckingResponseListener.DuckingResult result =
                    (((UMAMessageProcessor.SimpleRpcResponse) obj).getResult() == 0) ?
                        AudioDuckingResponseListener.DuckingResult.SUCCESS :
                        AudioDuckingResponseListener.DuckingResult.FAILURE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.duckingResult(result);
                    }
                });
            }
        }
        else if (obj instanceof UMAMessageProcessor.SimpleResponse) {
            // Unducking replies follow the same rule as ducking but call unduckingResult.
            int id = ((UMAMessageProcessor.SimpleResponse) obj).getId();
            final AudioDuckingResponseListener listener = duckingListeners.get(id);
            if (listener != null) {
                duckingListeners.remove(id);
                final AudioDuckingResponseListener.DuckingResult result =
                        (((UMAMessageProcessor.SimpleResponse) obj).getResult() == 0) ?
                                AudioDuckingResponseListener.DuckingResult.SUCCESS :
                                AudioDuckingResponseListener.DuckingResult.FAILURE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.unduckingResult(result);
                    }
                });
            }
        }
        else if (obj instanceof UMAMessageProcessor.RTIClearLayoutResponse) {
            final UMAMessageProcessor.RTIClearLayoutResponse resp =
                    (UMAMessageProcessor.RTIClearLayoutResponse) obj;
            UMALayoutManager lm = UMALayoutManager.getInstance(this);
            lm.dispatchSuccess(resp.id());
        }
        else if (obj instanceof UMAMessageProcessor.LocaleIdentifier) {
            UMAMessageProcessor.LocaleIdentifier req =
                    (UMAMessageProcessor.LocaleIdentifier) obj;

            applyLocale(req.locale(), req.displayLocale());
        }
        else if (obj instanceof UMAMessageProcessor.ShowErrorResponse) {
            UMAMessageProcessor.ShowErrorResponse req =
                    (UMAMessageProcessor.ShowErrorResponse) obj;
            notifyShowError(req.id(), req.code());
        }
        else if (obj instanceof UMAMessageProcessor.HUUSBStateNotification) {
            // The head unit's USB state is applied to the USB channel on the main thread.
            final boolean usbState = (((UMAMessageProcessor.HUUSBStateNotification) obj).state()
                    == UMAMessageProcessor.HUUSBStateNotification.STATE_CONNECTED);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UsbSlipChannel.getInstance().setUsbAvailable(usbState);
                }
            });
        }
    }

    /**
     * Handles the "uma/app/setup" message, whose "ss" field is a size like "800x480" that gives
     * width 800 and height 480. A value such as "800", a non-positive size or bad JSON is answered
     * with ack -1. Mirroring mode scales touches without centering, leaving contentOffset
     * unchanged.
     */
    private void handleSetupMessage(byte[] serialized) {
        try {
            JSONObject json = new JSONObject(new String(serialized));
            String resolution = json.getString("ss");
            String[] dimensions = resolution.split("x");
            if(dimensions.length != 2) {
                AppLog.warn("Invalid set up message received");
                sendSetupAck(-1);
                return;
            }

            final int width = Integer.valueOf(dimensions[0]);
            final int height = Integer.valueOf(dimensions[1]);
            if(width <= 0 || height <= 0) {
                AppLog.warn("Invalid set up message received");
                sendSetupAck(-1);
                return;
            }

            if (appMode.equals(AppMode.APP_MODE_MIRRORING)) {
                WindowManager winmgr = (WindowManager)getSystemService(WINDOW_SERVICE);
                Display display = winmgr.getDefaultDisplay();

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                scaleX = (double)metrics.widthPixels / width;
                scaleY = (double)metrics.heightPixels / height;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendSetupAck(0);
                        }
                    };
                    // Uses a fixed bitrate of 6,000,000. The ack is 0 once the link is ready and
                    // -1 if it cannot start.
                    if(!startVideoLink(width, height, displayDensity, runnable, 6000000)) {
                        AppLog.error("Cannot start Video Link service");
                        sendSetupAck(-1);
                    }
                }
            });
        } catch (JSONException e) {
            AppLog.warn("Invalid set up message received");
            sendSetupAck(-1);
        }
    }

    /**
     * Builds the ack JSON by hand. Status 0 with RTSP port P gives {"status": "0", "video_port":
     * P}, with the status quoted and the port not. Nothing is sent while the pipe or broker is
     * missing.
     */
    private void sendSetupAck(int status) {
        if(messagePipe != null && mqttBroker != null) {
            final String ackJson = "{\"status\": \"" + status + "\", \"video_port\": " +
                    MetaDataReader.getInstance().getInt("uie.multiaccess.rtsp.PORT", 0) + "}";
            messagePipe.getDispatchQueue().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        messagePipe.publish("uma/app/setup_ack",
                                ackJson.getBytes(), QoS.AT_LEAST_ONCE, false,
                                new org.fusesource.mqtt.client.Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void value) {
                                    }

                                    @Override
                                    public void onFailure(Throwable value) {
                                    }
                                });
                    }
                }
            );
        }
        else {
            AppLog.warn("Message Pipe is closed");
        }
    }

    /**
     * Type codes that fromCode does not know are ignored.
     */
    private void handleSystemDataNotification(UMAMessageProcessor.SystemDataNotification req) {
        UMAOBSystemData.SystemDataType type =
                UMAOBSystemData.SystemDataType.fromCode(req.type());
        if (type != null) {
            updateSystemData(type, req.data());
        }
    }

    /**
     * Static and shared by notifications and read responses. Values arrive either already typed or
     * as text, and text is converted before storing.
     */
    private static void updateSystemData(UMAOBSystemData.SystemDataType type, Object value) {
        UMAOBSystemData remoteData = UMAOBSystemData.getInstance();
        switch (type) {
            case GPS:
                if (value instanceof JsonArray) {
                    remoteData.setGpsData((JsonArray) value);
                } else if (value instanceof String) {
                    remoteData.parseGpsString((String) value);
                }
                break;
            case E_CODE:
                remoteData.setECode((String) value);
                break;
            case TOTAL_MILEAGE:
                remoteData.setTotalMileage((String) value);
                break;
            case VEHICLE_SPEED:
                remoteData.setVehicleSpeed((Number) value);
                break;
            case DRIVING_RESTRICTION:
                if (value instanceof String) {
                    // SystemData hands the level over as text, "0" to "2" as in DrivingRestriction.
                    int level = ((String) value).length() == 1 ? "012".indexOf((String) value) : -1;
                    // Example: "1" selects DEFAULT. "3" and "12" are skipped and nothing is
                    // stored.
                    if (level < 0) break;
                    value = DrivingRestrictionLevel.values()[level];
                }
                remoteData.setDrivingRestriction((DrivingRestrictionLevel) value);
                break;
            case PRNDL:
                if (value instanceof String) {
                    // The lever as text: its letter P, R, N, D, L or its number 1 to 5, as in PRNDL.
                    int lever = ((String) value).length() == 1 ? "PRNDL12345".indexOf((String) value) % 5 : -1;
                    // Example: "D" is at index 3 and gives DRIVE; "4" is at index 8, and 8 % 5 = 3
                    // also gives DRIVE. "X" gives -1, and -1 % 5 stays -1, so it is skipped.
                    if (lever < 0) break;
                    value = PRNDL.values()[lever];
                }
                remoteData.setPrndl((PRNDL) value);
                break;
            case NIGHT_MODE:
                if (value instanceof String) {
                    // Boolean.valueOf treats "true" in any letter case as true and every other
                    // string as false.
                    value = Boolean.valueOf((String) value);
                }
                remoteData.setNightMode((Boolean) value);
                break;
            default:
                break;
        }
    }

    private void handleReadSystemDataResponse(UMAMessageProcessor.ReadSystemDataResponse req) {
        UMAOBSystemData.SystemDataType type =
                UMAOBSystemData.SystemDataType.fromCode(req.type());
        if (type != null) {
            updateSystemData(type, req.data());
        }
    }

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public static Handler getTransportHandler() {
        return transportThread != null ? transportThread.getHandler() : null;
    }

    public TransportErrorListener getMessagePipeErrorListener() {
        return transportErrorListener;
    }

    /**
     * Publishes the message as a ShowErrorRequest and stores the listener under the request id.
     * notifyShowError reports the head unit's result code. A true return only means the request
     * was queued.
     */
    public boolean showErrorRequest(
            String message, ShowErrorResponseListener listener) {
        if ("vendor_b".compareTo("vendor_b") == 0) {
            UMAMessageProcessor.ShowErrorRequest req =
                    new UMAMessageProcessor.ShowErrorRequest().message(message);
            messageProcessor.registerResponse(req.id(), new UMAMessageProcessor.ShowErrorResponse());
            publishAccessoryJson(req.toJson(), QoS.AT_LEAST_ONCE, false);

            if (listener != null) {
                errorListeners.put(req.id(), listener);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The listener is removed and called once on the main thread. A reply with an unknown id is
     * ignored.
     */
    private void notifyShowError(int id, final int code) {
        final ShowErrorResponseListener listener = errorListeners.get(id);
        if (listener != null) {
            errorListeners.remove(id);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(code);
                }
            });

        }
    }

    /**
     * Recomputes capability from the remote screen, USB, Wi-Fi and screen power. Example: a height
     * of 720 with USB connected gives projection; a height of 178 or less forces reduced mode; the
     * screen-off check runs last and overrides both.
     */
    private void updateCapability() {
        if(remoteScreenSize != null && capability != ProjectionCapability.MODE_CAP_PROJECTION) {
            if (remoteScreenSize.y > 178) {
                UsbSlipChannel usb = UsbSlipChannel.getInstance();
                if (usb.getState() == SlipDriver.State.CONNECTED) {
                    capability = ProjectionCapability.MODE_CAP_PROJECTION;
                }
            }
        }

        if (remoteScreenSize != null && capability == ProjectionCapability.MODE_CAP_PROJECTION) {
            if (remoteScreenSize.y <= 178)
                capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
        }

        boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);

        // With Wi-Fi transition configured, Wi-Fi or an access point being on is enough for
        // projection.
        if (capability != ProjectionCapability.MODE_CAP_PROJECTION && wifiTransition) {
            if (isWifiOn(getApplicationContext())) {
                capability = ProjectionCapability.MODE_CAP_PROJECTION;
            }
        }

        // Check screen power on
        if (capability.equals(ProjectionCapability.MODE_CAP_PROJECTION)) {
            if (screenReceiver != null) {
                if (!screenReceiver.isScreenOn()) {
                    capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                }
            }
        }
    }

    /**
     * Calls isWifiApEnabled through reflection, because the method is not part of the public
     * WifiManager API. Any failure counts as false.
     */
    private static boolean isWifiApEnabled(Context context) {
        boolean wifiApEnabled = false;
        WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method m = w.getClass().getDeclaredMethod("isWifiApEnabled");
            m.setAccessible(true);
            wifiApEnabled = (Boolean) m.invoke(w);
        } catch (Exception e) {
            e.printStackTrace();
            wifiApEnabled = false;
        }
        return wifiApEnabled;
    }

    /**
     * True when Wi-Fi is enabled, or otherwise when the access point is enabled. Reflection
     * failures count as false.
     */
    private static boolean isWifiOn(Context context) {
        WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiState = false;
        try {
            if(w.isWifiEnabled()) {
                wifiState = true;
            } else {
                Method m = w.getClass().getDeclaredMethod("isWifiApEnabled");
                m.setAccessible(true);
                wifiState = (Boolean) m.invoke(w);
            }
        } catch (Exception e) {
            e.printStackTrace();
            wifiState = false;
        }
        return wifiState;
    }

    /**
     * When the access point turns on, reports Wi-Fi up, allows projection under Wi-Fi transition
     * and restarts advertising. When it turns off and Wi-Fi is off as well, reports Wi-Fi down,
     * drops to reduced under transition and stops advertising. AP off with Wi-Fi still on changes
     * nothing.
     */
    private class WifiApStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                    "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);

            if (isWifiApEnabled(context)) {
                if (channelStateListener != null) {
                    channelStateListener.onChannelUp(Channel.CHANNEL_WIFI);
                }

                if (wifiTransition) {
                    capability = ProjectionCapability.MODE_CAP_PROJECTION;
                }

                // Restart service advertising when the access point is enabled
                if (advertiser != null) {
                    advertiser.start();
                }
            }
            else {
                WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (!w.isWifiEnabled()) {
                    if (channelStateListener != null) {
                        channelStateListener.onChannelDown(Channel.CHANNEL_WIFI);
                    }

                    if (wifiTransition) {
                        capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                    }

                    stopServiceAdvertising();
                }
            }
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi state changes are ignored while the access point is enabled, so the AP
            // receiver decides then.
            if (!isWifiApEnabled(context)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (channelStateListener != null) {
                            channelStateListener.onChannelDown(Channel.CHANNEL_WIFI);
                        }
                        stopServiceAdvertising();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (channelStateListener != null) {
                            channelStateListener.onChannelUp(Channel.CHANNEL_WIFI);
                        }

                        boolean wifiTransition = MetaDataReader.getInstance().getBoolean(
                                "uie.multiaccess.rtsp.SUPPORT_WIFI_TRANSITION", false);
                        if (wifiTransition) {
                            capability = ProjectionCapability.MODE_CAP_PROJECTION;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only below API 21. On later versions screenOn stays true, so updateCapability never
     * downgrades because of the screen.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        private boolean screenOn = true;

        public ScreenOnOffReceiver() {
            if (android.os.Build.VERSION.SDK_INT < 21) {
                PowerManager pMan = (PowerManager)getSystemService(POWER_SERVICE);
                screenOn = pMan.isScreenOn();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.os.Build.VERSION.SDK_INT < 21) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    AppLog.debug("ScreenOnOffReceiver: SCREEN_OFF (on Android 4.x)");
                    screenOn = false;
                    capability = ProjectionCapability.MODE_CAP_REDUCE_MODE;
                    // Screen off drops to reduced mode. Screen on recomputes capability and
                    // returns a REDUCED session to PROJECTION only if projection is allowed again.
                    if (!appMode.equals(AppMode.APP_MODE_REDUCED)) {
                        setAppMode(AppMode.APP_MODE_REDUCED);
                    }
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    AppLog.debug("ScreenOnOffReceiver: SCREEN_ON (on Android 4.x)");
                    screenOn = true;
                    updateCapability();
                    if (appMode.equals(AppMode.APP_MODE_REDUCED) && capability.equals(ProjectionCapability.MODE_CAP_PROJECTION)) {
                        setAppMode(AppMode.APP_MODE_PROJECTION);
                    }
                }
            }
        }

        public boolean isScreenOn() {
            return screenOn;
        }
    }

    /**
     * Tracks the external display connection and restarts service advertising when the
     * external display is disconnected.
     */
    private class ExternalDisplayReceiver extends BroadcastReceiver {
        private boolean connected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACTION_EXTERNAL_DISPLAY_CONNECTED.equals(intent.getAction())) {
                connected = true;
                dialogRequests.dismissDialog(NotificationDialogListener.MessageType.ERROR_NEED_USB_RECONNECT);
            }
            else if(ACTION_EXTERNAL_DISPLAY_DISCONNECTED.equals(intent.getAction())) {
                // Disconnecting restarts the advertising loop, which ends itself while a display
                // is connected.
                connected = false;
                if (advertiser != null) {
                    advertiser.start();
                }
            }
        }

        public boolean isConnected() {
            return connected;
        }
    }

    /**
     * Re-registers the service over Zeroconf every 20000 ms on the main handler: each cycle
     * withdraws the old registration and registers again. The loop ends after markStopped or while
     * an external display is connected.
     */
    private class ServiceAdvertiser {
        private final int advertiseIntervalMs = 20000; // every 20 seconds
        private boolean advertising;
        private boolean stopped;

        private ServiceAdvertiser() {
            advertising = false;
            stopped = false;
        }

        /**
         * The advertising flag prevents two loops from running at once. The task clears it when it
         * exits, so start can restart the loop.
         */
        public void start() {
            if(!advertising) {
                handler.post(advertiseTask);
                advertising = true;
            }
        }

        public void markStopped() {
            stopped = true;
        }

        private void advertise() {
            if(zeroconf == null) {
                zeroconf = Zeroconf.create(UMAProjectorService.this);
            }

            MetaDataReader metadata = MetaDataReader.getInstance();
            String serviceType = metadata.getString("uie.multiaccess.dns.UMA_SERVICE_TYPE", null);
            String serviceName = metadata.getString("uie.multiaccess.dns.UMA_SERVICE_NAME", null);
            int port = MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.PORT", 0);
            zeroconf.register(serviceType, serviceName, port, null);
        }

        /**
         * Unregisters on a separate executor without waiting. Clearing zeroconf makes the next
         * advertise create a new instance.
         */
        public void shutdown() {
            if (zeroconf != null) {
                unregisterService();

                final Zeroconf zc = zeroconf;
                Executors.newSingleThreadExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        zc.unregisterAll();
                    }
                });
                zeroconf = null;
            }
        }

        /**
         * Blocks the calling main thread until unregisterAll finishes, so the removal completes
         * before advertise registers again.
         */
        private void withdrawAdvertising() {
            if(zeroconf != null) {
                unregisterService();
                final Zeroconf zc = zeroconf;
                final ConditionVariable done = new ConditionVariable();
                Executors.newSingleThreadExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        zc.unregisterAll();
                        done.open();
                    }
                });
                zeroconf = null;
                done.block();
            }
        }

        private void unregisterService() {
            MetaDataReader metadata = MetaDataReader.getInstance();
            String serviceType = metadata.getString("uie.multiaccess.dns.UMA_SERVICE_TYPE", null);
            String serviceName = metadata.getString("uie.multiaccess.dns.UMA_SERVICE_NAME", null);
            int port = MetaDataReader.getInstance().getInt("uie.multiaccess.mqtt.PORT", 0);
            zeroconf.unregister(serviceType, serviceName, port);
        }

        private Runnable advertiseTask = new Runnable() {
            @Override
            public void run() {
                if(stopped || externalDisplayReceiver != null && externalDisplayReceiver.isConnected()) {
                    advertising = false;
                    return;
                }

                withdrawAdvertising();
                advertise();
                handler.postDelayed(this, advertiseIntervalMs);
            }
        };
    }

    /**
     * Null clears the owner, and later presentations get no owner activity.
     */
    void setHostActivity(Activity activity) {
        if (activity != null) {
            ownerActivity = new WeakReference<Activity>(activity);
        } else {
            ownerActivity = null;
        }
    }

    /**
     * Closes broker connections from this host and passes the address to the video link.
     */
    private void setRemoteAddress(String localAddress) {
        if (mqttBroker != null) {
            mqttBroker.closeConnectionsFromHost(localAddress);
        }
        if (videoLink != null) {
            videoLink.publish(localAddress);
        }
    }

    /**
     * Both strings must be present and parse. Otherwise the stored locales stay unchanged and
     * false is returned. The listener is checked again when the posted runnable runs.
     */
    private boolean applyLocale(String locale, String displayLocale) {
        if (locale == null) {
            AppLog.warn("locale is null");
            return false;
        }
        if (displayLocale == null) {
            AppLog.warn("displayLocale is null");
            return false;
        }

        final Locale parsedLocale = parseLocale(locale);
        final Locale parsedDisplayLocale = parseLocale(displayLocale);
        if (parsedLocale == null || parsedDisplayLocale == null) {
            AppLog.warn("Invalid format locale (%s, %s)", locale, displayLocale);
            return false;
        }

        headunitLocale = parsedLocale;
        headunitDisplayLocale = parsedDisplayLocale;
        if (localeListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (localeListener != null) {
                        localeListener.onLocaleChanged(parsedLocale, parsedDisplayLocale);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Accepts only two-letter language and country codes joined by '-'. Example: "ja-JP" gives
     * Locale("ja", "JP"). "en" and "en-US-x" return null, because split with limit 2 leaves
     * "US-x", which is longer than two characters.
     */
    private Locale parseLocale(String l) {
        Locale locale = null;
        String[] sp = l.split("-", 2);
        if (sp.length == 2 && sp[0].length() == 2 && sp[1].length() == 2) {
            locale = new Locale(sp[0], sp[1]);
        }
        return locale;
    }

    /**
     * Reports MqttBroker.usesLwIp(). setScreenLocked, the USB disconnect handler and the Setup
     * handler branch on this result.
     */
    private boolean hasWifiConnection() {
        return MqttBroker.usesLwIp();
    }

    /**
     * Applies the pause state to the active presentation and to every stacked one; setAppMode's
     * posted runnable drives it.
     */
    private void setPresentationsPaused(boolean paused) {
        if (activePresentation != null) {
            activePresentation.setPaused(paused);
        }
        synchronized (presentationStack) {
            for (UMAPresentation presentation : presentationStack) {
                presentation.setPaused(paused);
            }
        }
    }

}
