/*
 * Builds a base Activity that binds to UMAProjectorService and hands it the settings and listeners
 * that subclasses set, whether they were set before the service connected or after. It also
 * creates one shared set of HID, beep sound, TTS, window and focus managers for all its instances,
 * kept in static fields and torn down when the last instance is destroyed. Live instances are kept
 * on a static stack, and the top of that stack is the current activity. HID callbacks are posted
 * to the main thread, where each event goes first to the top presentation of the service and then
 * to the current activity and its listeners. Focus moves only when a layer does not consume the
 * event, and a tap on the main button becomes a click on the focused view through a gesture
 * detector.
 */
package uie.multiaccess.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.Presentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;

import org.fusesource.mqtt.client.MQTT;

import uie.multiaccess.R;
import uie.multiaccess.app.settings.ui.SettingsFragment;
import uie.multiaccess.app.util.HUKeyboardUtil;
import uie.multiaccess.input.UMAHIDInputEventListener;
import uie.multiaccess.input.UMAHIDManager;
import uie.multiaccess.input.UMAHIDManagerCallback;
import uie.multiaccess.input.UMAHIDManagerParameter;
import uie.multiaccess.input.UMAInputDevice;
import uie.multiaccess.input.UMASensorEvent;
import uie.multiaccess.service.UMABeepSoundManager;
import uie.multiaccess.service.UMATTSManager;
import uie.multiaccess.service.UMAWindowManager;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.util.StorageConfig;
import uie.multiaccess.view.UMAFocusManager;

/**
 * Abstract base class of the activities that want to use UMA service.
 * It binds to UMAProjectorService, owns the shared HID, beep sound, TTS, window
 * and focus managers, and forwards HID input events to the current presentation
 * and the current activity.
 */
public abstract class UMAApplicationActivity extends Activity implements DialogInterface.OnDismissListener, UMAHIDInputEventListener {

    /**
     * Boolean intent extra. When it is set, the activity starts its presentation in onCreate.
     */
    public static final String ACTION_LAUNCH = "uie.multiaccess.intent.LAUNCH";

    /**
     * Broadcast when a driving restriction is raised.
     */
    public static final String ACTION_DRIVER_DISTRACTION_ON = "uie.multiaccess.ACTION_DRIVER_DITRACTION_ON";

    /**
     * Broadcast when the driving restriction is cancelled.
     */
    public static final String ACTION_DRIVER_DISTRACTION_OFF = "uie.multiaccess.ACTION_DRIVER_DISTRACTION_OFF";

    /**
     * Action of the broadcast sent by the default screen lock listener when the service reports
     * that the screen must be locked.
     */
    public static final String ACTION_SCREEN_LOCK = "uie.multiaccess.ACTION_SCREEN_LOCK";

    /**
     * Action of the broadcast sent by the default screen lock listener when the lock is lifted.
     */
    public static final String ACTION_SCREEN_UNLOCK = "uie.multiaccess.ACTION_SCREEN_UNLOCK";


    /**
     * Intent extra holding the parameter to connect a HID device.
     */
    public static final String HID_DEVICE_PARAMETER = "uie.multiaccess.hid.device.parameter";

    public static final String ACTION_REMOTE_DISPLAY_CONNECTED = "uie.multiaccess.ACTION_REMOTE_DISPLAY_CONNECTED";

    public static final String ACTION_REMOTE_DISPLAY_DISCONNECTED = "uie.multiaccess.ACTION_REMOTE_DISPLAY_DISCONNECTED";

    public static final int SCAN_CANCELLED = 0;
    public static final int SCAN_FAILED_BLUETOOTH_DISABLED = -1;

    /* Bound projector service; settings made before binding are applied once it connects */
    private UMAProjectorService projectorService;
    /**
     * Runs on the main thread once bindService completes. It flushes each setting stored while the
     * service was unbound, installs default channel, driving restriction, presentation and screen
     * lock handlers when the subclass gave none, then starts the service and any queued
     * presentation.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLog.trace("Service connected: %s", className);
            // The binder is cast to the service's LocalBinder, so the service must run in this
            // process.
            projectorService = UMAProjectorService.LocalBinder.class.cast(service).getService();
            // The default channel listener reads the service through this weak reference, so the
            // listener by itself does not keep the service reachable.
            final WeakReference<UMAProjectorService> serviceRef =
                    new WeakReference<UMAProjectorService>(projectorService);
            // Each stored setting is handed over and then cleared. Setters called later see a
            // non-null projectorService and go straight to the service.
            if (appModeListener != null) {
                projectorService.setAppModeListener(appModeListener);
                appModeListener = null;
            }
            if (beepSound != null) {
                projectorService.setBeepSound(beepSound);
                beepSound = null;
            }
            if (channelSelector != null) {
                projectorService.setChannelSelector(channelSelector);
                channelSelector = null;
            }
            if (channelStateListener != null) {
                projectorService.setChannelStateListener(channelStateListener);
                channelStateListener = null;
            } else {
                // Default behaviour: when the Wi-Fi or USB channel comes up, the service is
                // switched into projection mode. Other channels and channel-down events are
                // ignored.
                projectorService.setChannelStateListener(new UMAProjectorService.ChannelStateListener() {

                    @Override
                    public void onChannelUp(UMAProjectorService.Channel channel) {
                        UMAProjectorService service = serviceRef.get();
                        if (service != null) {
                            switch (channel) {
                                case CHANNEL_WIFI:
                                    // The mode is switched only when it differs from projection. A
                                    // negative result from setAppMode is only logged, and no retry
                                    // follows.
                                    if (service.getAppMode() != UMAProjectorService.AppMode.APP_MODE_PROJECTION) {
                                        if (service.setAppMode(UMAProjectorService.AppMode.APP_MODE_PROJECTION) < 0) {
                                            AppLog.debug("failed to switch projection appMode");
                                        }
                                    }
                                    break;
                                case CHANNEL_USB:
                                    if (service.getAppMode() != UMAProjectorService.AppMode.APP_MODE_PROJECTION) {
                                        if (projectorService.setAppMode(UMAProjectorService.AppMode.APP_MODE_PROJECTION) < 0) {
                                            AppLog.debug("failed to switch projection appMode");
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onChannelDown(UMAProjectorService.Channel channel) {
                    }
                });
            }
            if (drivingRestrictionListener != null) {
                projectorService.setDrivingRestrictionListener(drivingRestrictionListener);
                drivingRestrictionListener = null;
            } else {
                // Default behaviour: the restriction level becomes a broadcast. The strict and
                // default levels both send the distraction-on action, cancel sends the off action,
                // and any other level sends nothing.
                projectorService.setDrivingRestrictionListener(new UMAProjectorService.DrivingRestrictionStateListener() {
                    @Override
                    public void onDrivingRestrictionStateChanged(UMAProjectorService.DrivingRestrictionLevel drivingRestrictionLevel) {
                        Intent intent = null;
                        switch (drivingRestrictionLevel) {
                            case DRIVING_RESTRICTION_CANCEL:
                                intent = new Intent(ACTION_DRIVER_DISTRACTION_OFF);
                                sendBroadcast(intent);
                                break;
                            case DRIVING_RESTRICTION_STRICT:
                            case DRIVING_RESTRICTION_DEFAULT:
                                intent = new Intent(ACTION_DRIVER_DISTRACTION_ON);
                                sendBroadcast(intent);
                                break;
                        }
                    }
                });
            }
            if (externalDisplayProvider != null) {
                projectorService.setExternalDisplayProvider(externalDisplayProvider);
                externalDisplayProvider = null;
            }
            if (frontActivity != null) {
                projectorService.setFrontActivity(frontActivity);
                frontActivity = null;
            }
            if (nightModeListener != null) {
                projectorService.setNightModeListener(nightModeListener);
                nightModeListener = null;
            }
            if (presentationProvider != null) {
                projectorService.setPresentationProvider(presentationProvider);
                presentationProvider = null;
            } else {
                // The default provider asks the overridable onPresentationRequested, so a subclass
                // can supply a presentation either by overriding that method or by setting its own
                // provider.
                projectorService.setPresentationProvider(new UMAProjectorService.PresentationProvider() {

                    @Override
                    public UMAPresentation onPresentationRequested(
                            Display display) {
                        return UMAApplicationActivity.this.onPresentationRequested(display);
                    }
                });
            }
            if (prndlListener != null) {
                projectorService.setPRNDLListener(prndlListener);
                prndlListener = null;
            }
            if (screenLockStateListener != null) {
                projectorService.setScreenLockStateListener(screenLockStateListener);
                screenLockStateListener = null;
            } else {
                // Default behaviour: the lock state becomes an ACTION_SCREEN_LOCK or
                // ACTION_SCREEN_UNLOCK broadcast.
                projectorService.setScreenLockStateListener(new UMAProjectorService.ScreenLockStateListener() {
                    @Override
                    public void onScreenLockStateChanged(boolean needLocked) {
                        if (needLocked) {
                            Intent intent = new Intent(ACTION_SCREEN_LOCK);
                            sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent(ACTION_SCREEN_UNLOCK);
                            sendBroadcast(intent);
                        }
                    }
                });
            }
            if (touchEventActivity != null) {
                projectorService.setTouchEventHandler(touchEventActivity);
                touchEventActivity = null;
            }
            if (dialog != null) {
                projectorService.setDialog(dialog);
                dialog = null;
            }
            if (screenSizeChangeListener != null) {
                projectorService.setScreenSizeChangeListener(screenSizeChangeListener);
                screenSizeChangeListener = null;
            }
            // pendingAppMode starts as projection mode, so on the first connection the service is
            // put into projection mode unless setAppMode chose another mode earlier. The
            // two-argument form is used only when an owner activity was given.
            if (pendingAppMode != null) {
                if (pendingOwnerActivity != null) {
                    projectorService.setAppMode(pendingAppMode, pendingOwnerActivity);
                } else {
                    projectorService.setAppMode(pendingAppMode);
                }
                pendingAppMode = null;
                pendingOwnerActivity = null;
            }
            // displayDensity is boxed so that null means no density was requested.
            if (displayDensity != null) {
                projectorService.setDisplayDensity(displayDensity);
                displayDensity = null;
            }
            // Every stored setting has been applied before start, so the service starts with the
            // subclass configuration already in place.
            projectorService.start();
            projectorService.setHostActivity(UMAApplicationActivity.this);
            // notifyServiceStarted runs on a new background thread, not on the main thread.
            // Overrides that touch views must post back to the UI thread.
            Executors.newSingleThreadExecutor().submit(new Runnable() {

                @Override
                public void run() {
                    notifyServiceStarted();
                }
            });
            // A presentation queued by startPresentationInternal while the service was unbound is
            // started now. If the display has become invalid, the exception is only printed, and
            // the window manager still attaches the presentation.
            if (pendingPresentation != null) {
                try {
                    projectorService.startPresentation(pendingPresentation);
                } catch (WindowManager.InvalidDisplayException e) {
                    e.printStackTrace();
                }

                if (windowManager != null) {
                    windowManager.attach(pendingPresentation);
                }

                pendingPresentation = null;
            }
        }

        // With projectorService null again, setters store their values for the next connection and
        // presentation requests are queued.
        public void onServiceDisconnected(ComponentName arg0) {
            AppLog.trace("Service disconnected: %s", arg0);
            projectorService = null;
        }
    };

    /**
     * Non-null only while the settings fragment is shown. showSettings uses it to avoid
     * registering a second listener.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Turns the synthetic touch events built from HID button presses into clicks on the focused
     * view. Built with an activity, it clicks that activity's own focus manager focus. Built
     * without one, it clicks the shared focus manager's focus, which belongs to the presentation
     * side.
     */
    private static class GestureFocusListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

        private UMAApplicationActivity activity;

        GestureFocusListener() {
            super();
        }

        GestureFocusListener(UMAApplicationActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            return false;
        }


        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning true from onDown reports the synthetic ACTION_DOWN as handled.
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }


        @Override
        public void onLongPress(MotionEvent arg0) {
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }


        /**
         * Because a double-tap listener is set, the detector calls this only after the double-tap
         * timeout passes with no second tap. A button press therefore clicks with a short delay. A
         * click happens only when a view is focused.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent arg0) {
            if (activity != null) {
                UMAFocusManager fm = activity.getFocusManager();
                if (fm.getCurrentFocus() != null) {
                    fm.getCurrentFocus().callOnClick();
                }
            } else {
                if (sharedFocusManager != null) {
                    if (sharedFocusManager.getCurrentFocus() != null) {
                        sharedFocusManager.getCurrentFocus().callOnClick();
                    }
                }
            }
            return true;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return true;
        }
    }

    /**
     * Receives callbacks from UMAHIDManager and re-posts most of them to the main looper. The
     * activity field is the instance that created the shared managers, and it is used only to find
     * the service's presentations. Application-layer dispatch always goes to getCurrentActivity,
     * the top of the stack.
     */
    private static class HidEventCallback extends UMAHIDManagerCallback {

        public UMAApplicationActivity activity;
        /**
         * Bound to the main looper, so posted work runs on the UI thread whatever thread the HID
         * manager calls back on.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onRotateEvent(final int delta, final int direction) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Every rotate step plays the beep, whether or not any layer consumes it.
                    beepSoundManager.play();
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (presentation != null) {
                        if (sharedFocusManager != null) {
                            // event handling to the presentation layer
                            boolean consumed = presentation.onRotate(delta, direction);

                            if (!consumed) {
                                // A clockwise turn moves focus forward and any other direction
                                // moves it backward. The delta is passed as the step count, so a
                                // delta of 3 clockwise moves focus three places forward.
                                sharedFocusManager.moveFocus(delta, ((direction == ROTATE_CLOCKWISE) ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD));
                            }

                            // The content description of the presentation's focused view is spoken
                            // after each rotate, even when the presentation consumed the event.
                            View focusView = sharedFocusManager.getCurrentFocus();
                            if (focusView != null) {
                                CharSequence description = focusView.getContentDescription();
                                if (description != null) {
                                    ttsManager.speak(description.toString());
                                }
                            }
                        }
                    }
                    UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                    if (activity != null) {
                        // event handling to the application layer
                        boolean consumed = activity.onRotate(delta, direction);
                        if (!consumed) {
                            UMAFocusManager fm = activity.getFocusManager();
                            // Activity focus moves only when a focus root has been set. An
                            // activity without a root ignores unconsumed rotation.
                            if (fm.getFocusRoot() != null) {
                                fm.moveFocus(delta, ((direction == ROTATE_CLOCKWISE) ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD));
                            }
                        }
                        // The activity's focus is spoken only when no presentation exists, so the
                        // two layers never both speak for the same event.
                        if (presentation == null) {
                            View focusView = activity.getFocusManager().getCurrentFocus();
                            if (focusView != null) {
                                CharSequence description = focusView.getContentDescription();
                                if (description != null) {
                                    ttsManager.speak(description.toString());
                                }

                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onTranslateEvent(final int x, final int y) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    AppLog.debug("move x=%d, y=%d", x, y);
                    beepSoundManager.play();
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (presentation != null) {
                        if (sharedFocusManager != null) {
                            // event handling to the presentation layer
                            boolean consumed = presentation.onTranslate(x, y);
                            if (!consumed) {
                                if (x != 0) {
                                    sharedFocusManager.moveFocus(Math.abs(x), ((x > 0) ? View.FOCUS_RIGHT : View.FOCUS_LEFT));
                                }
                                if (y != 0) {
                                    sharedFocusManager.moveFocus(Math.abs(y), ((y > 0) ? View.FOCUS_DOWN : View.FOCUS_UP));
                                }
                            }
                        }
                    }

                    UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                    if (activity != null) {
                        // The activity branch also depends on the shared focus manager existing,
                        // though it moves only the activity's own focus manager.
                        if (sharedFocusManager != null) {
                            boolean consumed = activity.onTranslate(x, y);
                            if (!consumed) {
                                UMAFocusManager fm = activity.getFocusManager();
                                if (fm.getFocusRoot() != null) {
                                    if (x != 0) {
                                        fm.moveFocus(Math.abs(x), ((x > 0) ? View.FOCUS_RIGHT : View.FOCUS_LEFT));
                                    }
                                    if (y != 0) {
                                        fm.moveFocus(Math.abs(y), ((y > 0) ? View.FOCUS_DOWN : View.FOCUS_UP));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onPressDownButtonEvent(final int buttonId) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    beepSoundManager.play();
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (buttonId == BUTTON_MAIN) {
                        // Arguments are down time, event time, action, x and y at 0, pressure 1.0,
                        // then size, meta state, precisions, device id and edge flags all 0. The
                        // coordinates do not matter because the click goes to the focused view,
                        // not to a location.
                        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 1.0F, 0.0F, 0, 0, 0, 0, 0);
                        if (event != null) {
                            if (presentation != null) {

                                if (sharedFocusManager.getCurrentFocus() != null) {
                                    sharedFocusManager.setHighlight(true);
                                }

                                // The presentation path uses the shared hidGestureDetector, whose
                                // listener clicks the shared focus. The activity path below uses
                                // the activity's own detector.
                                if (!presentation.onPressDownButton(buttonId)) {
                                    hidGestureDetector.onTouchEvent(event);
                                }
                            }
                            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                            if (activity != null) {

                                if (activity.getFocusManager().getCurrentFocus() != null) {
                                    activity.getFocusManager().setHighlight(true);
                                }

                                if (!activity.onPressDownButton(buttonId)) {
                                    activity.gestureDetector.onTouchEvent(event);
                                }
                            }

                            // The event is recycled only after both layers have used it, so
                            // neither detector may keep it past this call.
                            event.recycle();
                        }
                    } else {
                        if (presentation != null) {
                            presentation.onPressDownButton(buttonId);
                        }

                        UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                        if (activity != null) {
                            activity.onPressDownButton(buttonId);
                        }
                    }
                }
            });

        }

        @Override
        public void onPressUpButtonEvent(final int buttonId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Each button has its own order and consumption rules, so the cases below are
                    // not interchangeable.
                    switch (buttonId) {
                        case BUTTON_MAIN: {
                            // This ACTION_UP has to follow the ACTION_DOWN from
                            // onPressDownButtonEvent for BUTTON_MAIN. Only then does the detector report a
                            // single tap and call callOnClick on the focused view.
                            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0, 0, 1.0F, 0.0F, 0, 0, 0, 0, 0);
                            if (event != null) {
                                UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                                if (presentation != null) {
                                    if (sharedFocusManager.getCurrentFocus() != null) {
                                        sharedFocusManager.setHighlight(false);
                                    }
                                    if (!presentation.onPressUpButton(buttonId)) {
                                        hidGestureDetector.onTouchEvent(event);
                                    }
                                }
                                UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                                if (activity != null) {

                                    if (activity.getFocusManager().getCurrentFocus() != null) {
                                        activity.getFocusManager().setHighlight(false);
                                    }

                                    if (!activity.onPressUpButton(buttonId)) {
                                        activity.gestureDetector.onTouchEvent(event);
                                    }
                                }

                                event.recycle();
                            }

                            break;
                        }
                        // A presentation is finished by back only when more than one is stacked,
                        // so the bottom one always stays. With two stacked, an unconsumed back
                        // finishes the top and leaves one, and the next back leaves that one
                        // untouched. The activity then gets back as well unless it consumed the
                        // press.
                        case BUTTON_BACK: {
                            if (HidEventCallback.this.activity.getPresentationCount() > 1) {
                                UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                                boolean consumed = presentation.onPressUpButton(buttonId);
                                if (!consumed) {
                                    presentation.finish();
                                }
                            }
                            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                            if (activity != null) {
                                boolean consumed = activity.onPressUpButton(buttonId);
                                if (!consumed) {
                                    activity.onBackPressed();
                                }
                            }
                            break;
                        }
                        // Home is always passed on to both layers, with the results ignored. A
                        // non-root activity, one started for a result, also gets onBackPressed, so
                        // each home press backs out of the current launchee while the root
                        // activity stays.
                        case BUTTON_HOME: {
                            if (HidEventCallback.this.activity.getPresentationCount() > 0) {
                                HidEventCallback.this.activity.currentPresentation().onPressUpButton(buttonId);
                            }
                            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                            if (activity != null) {
                                activity.onPressUpButton(BUTTON_HOME);

                                if (!activity.isRootActivity) {
                                    activity.onBackPressed();
                                }
                            }
                            break;
                        }
                        // For the VR button the activity is told before the presentation, the
                        // reverse of the other buttons. Neither result changes anything.
                        case BUTTON_VR: {
                            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                            if (activity != null) {
                                activity.onPressUpButton(BUTTON_VR);
                            }
                            if (HidEventCallback.this.activity.getPresentationCount() > 0) {
                                HidEventCallback.this.activity.currentPresentation().onPressUpButton(BUTTON_VR);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }
            });
        }

        @Override
        public void onDoubleClickEvent(final int buttonId) {
            // The beep plays on the calling thread before the post, unlike rotate, translate and
            // button presses, which beep inside the posted runnable.
            beepSoundManager.play();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (presentation != null) {
                        presentation.onDoubleClickButton(buttonId);
                    }
                    UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                    if (activity != null) {
                        activity.onDoubleClickButton(buttonId);
                    }
                }
            });
        }

        @Override
        public void onLongPressButtonEvent(final int buttonId, final int gestureState) {
            // The beep plays for every long-press callback, including repeated ones for later
            // gesture states.
            beepSoundManager.play();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (presentation != null) {
                        // Calls the two-argument overload only when the subclass itself declares
                        // it. Otherwise it falls back to the deprecated one-argument form, which
                        // is called once, when gestureState is 0, so older subclasses do not get
                        // repeated calls while the button is held.
                        if (declaresMethod(presentation, "onLongPressButton", Integer.TYPE,
                                Integer.TYPE)) {
                            presentation.onLongPressButton(buttonId, gestureState);
                        } else if (gestureState == 0) {
                            presentation.onLongPressButton(buttonId);
                        }
                    }
                    UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
                    if (activity != null) {
                        if (declaresMethod(activity, "onLongPressButton", Integer.TYPE,
                                Integer.TYPE)) {
                            activity.onLongPressButton(buttonId, gestureState);
                        } else if (gestureState == 0) {
                            activity.onLongPressButton(buttonId);
                        }
                    }
                }
            });
        }

        /**
         * Sensor updates go to both layers unconditionally. No layer can consume them.
         */
        @Override
        public void onAccelerometerUpdateEvent(final UMASensorEvent event) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    UMAPresentation presentation = HidEventCallback.this
                            .activity.currentPresentation();
                    if (presentation != null) {
                        presentation.onAccelerometerUpdate(event);
                    }
                    UMAApplicationActivity activity = UMAApplicationActivity
                            .getCurrentActivity();
                    if (activity != null) {
                        activity.onAccelerometerUpdate(event);
                    }
                }
            });
        }


        @Override
        public void onTouchEvent(final MotionEvent event) {
            // Only down and pointer-down actions beep, so a drag makes one sound per finger rather
            // than one per move event.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    beepSoundManager.play();
                    break;
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dispatch the event to the content view of the presentation
                    UMAPresentation presentation = HidEventCallback.this.activity.currentPresentation();
                    if (presentation != null) {
                        // The event is dispatched straight to the presentation's content view. The
                        // activity never sees HID touch events.
                        View content = presentation.findViewById(android.R.id.content);
                        content.dispatchTouchEvent(event);
                    }
                    // The event is recycled even when no presentation exists. After passing it to
                    // this callback, the caller must not use it again.
                    event.recycle();
                }
            });
        }

        /**
         * Device lifecycle callbacks are not posted. They run on the HID manager's calling thread
         * and reach only the current activity, never a presentation.
         */
        @Override
        public void onInputDeviceDiscovered(final UMAInputDevice inputDevice) {
            AppLog.debug("HID device is discovered: %s", inputDevice.getDevice().getName());
            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
            if (activity != null) {
                activity.onInputDeviceDiscovered(inputDevice);
            }
        }

        @Override
        public void onInputDeviceDiscoveryStopped(int stopReason) {
            AppLog.debug("HID device discovery stopped reason=%d", stopReason);
            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
            if (activity != null) {
                activity.onInputDeviceDiscoveryStopped(stopReason);
            }
        }

        @Override
        public void onInputDeviceConnected(final UMAInputDevice inputDevice) {
            // A device with no underlying Bluetooth device is logged as the emulator client.
            AppLog.debug("HID Device has connected: %s", (inputDevice.getDevice() != null) ? inputDevice.getDevice().getName() : "emulator client");
            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
            if (activity != null) {
                activity.onInputDeviceConnected(inputDevice);
            }
        }

        @Override
        public void onInputDeviceFailToConnect(int error) {
            AppLog.debug("failed error=%d", error);
            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
            if (activity != null) {
                activity.onInputDeviceFailToConnect(error);
            }
        }

        @Override
        public void onInputDeviceDisconnected(final UMAInputDevice inputDevice) {
            AppLog.debug("HID Device has disconnected: %s", (inputDevice.getDevice() != null) ? inputDevice.getDevice().getName() : "emulator client");
            UMAApplicationActivity activity = UMAApplicationActivity.getCurrentActivity();
            if (activity != null) {
                activity.onInputDeviceDisconnected(inputDevice);
            }
        }

        // True if the object's own class declares the public method with these parameter types
        private static boolean declaresMethod(Object obj, String methodName, Class<?>... parameterTypes) {
            // getMethod also finds inherited public methods, so the test compares the declaring
            // class with the object's runtime class. If class B overrides the method and C extends
            // B without overriding it, an instance of C gives false. A missing method also gives
            // false.
            boolean depending = false;
            try {
                Class klass = obj.getClass();
                Method m = klass.getMethod(methodName, parameterTypes);
                Class declaringClass = m.getDeclaringClass();
                depending = declaringClass.equals(klass);
            } catch (NoSuchMethodException e) {
            }
            return depending;
        }
    }

    /**
     * Names accepted by getUMAService. A name that getUMAService does not match, such as the
     * transport name, yields null.
     */
    public static final String UMA_HID_SERVICE = "hid-manager";
    public static final String UMA_BEEP_SOUND_SERVICE = "beep-sound";
    public static final String UMA_TTS_SERVICE = "tts-manager";
    public static final String UMA_FOCUS_MANAGER = "focus-manager";
    public static final String UMA_PRESENTATION_WINDOW_SERVICE = "window-manager";
    public static final String UMA_TRANSPORT_SERVICE = "transport-manager";
    private static final String HASH_ALGORITHM_SHA_256 = "SHA-256";

    /**
     * Shared by all instances, created once by initManagers and set back to null when the last
     * instance is destroyed.
     */
    private static UMAHIDManager hidManager;
    private static UMABeepSoundManager beepSoundManager;
    private static UMATTSManager ttsManager;
    private static UMAFocusManager sharedFocusManager;
    private static UMAWindowManager windowManager;
    /**
     * Its listener has no activity, so its taps click the shared focus manager's focused view.
     */
    private static GestureDetectorCompat hidGestureDetector;

    /**
     * Guards manager creation and display attachment. initialized is volatile so the
     * unsynchronized first check in initManagers sees a completed initialization.
     */
    private static final Object initLock = new Object();
    private static volatile boolean initialized = false;
    /**
     * Each instance is pushed in onCreate and removed in onDestroy, so the top is the most
     * recently created live activity.
     */
    private static Stack<UMAApplicationActivity> activityStack = new Stack<UMAApplicationActivity>();

    /**
     * Per-activity focus handling for the handset UI, separate from the shared presentation-side
     * focus manager.
     */
    private UMAFocusManager focusManager;

    /**
     * A copy-on-write list, so a listener can add or remove listeners while an event is being
     * dispatched without breaking the iteration in progress.
     */
    private List<UMAHIDInputEventListener> hidInputListeners = new java.util.concurrent.CopyOnWriteArrayList<UMAHIDInputEventListener>();
    private boolean menuEnabled = true;
    private UMAPresentation pendingPresentation;
    /**
     * 0 until a presentation is started, set to 1 by startPresentationInternal, and moved from 1
     * to 2 by onPause.
     */
    private int presentationState = 0;

    /**
     * Indicates if this activity is a root activity or not.
     */
    private boolean isRootActivity = true;
    private GestureDetectorCompat gestureDetector;

    /**
     * Keys given through setAPIKey. The HID manager is handed out only if one of them matches the
     * fixed SHA-256 digest.
     */
    private ArrayList<String> apiKeys = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Storage and logging are configured before super.onCreate, so anything the framework
        // triggers there already logs to files. getExternalFilesDir returns null when external
        // storage is unavailable, and internal storage serves then.
        java.io.File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
        StorageConfig.setStoragePath(((externalFilesDir != null) ? externalFilesDir : getFilesDir()).getAbsolutePath());
        AppLog.warn("UMA Version: %s", "2.1.65.2393(VIP-LIBAND6-38)");
        super.onCreate(savedInstanceState);

        // Pushed before initManagers, so this instance is already the current activity when the
        // shared managers and the HID callback are created.
        activityStack.push(this);

        MetaDataReader.init(UMAApplicationActivity.this);

        // Binding completes asynchronously, so projectorService is still null for the rest of
        // onCreate, and a presentation started here is queued until the connection arrives.
        bindService(createServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);

        // Only the first instance actually creates the managers. Later instances reuse them.
        initManagers();

        this.focusManager = new UMAFocusManager(this);

        // Initialize a gesture detector
        GestureFocusListener gestureFocusListener = new GestureFocusListener(this);
        gestureDetector = new GestureDetectorCompat(this, gestureFocusListener);
        gestureDetector.setOnDoubleTapListener(gestureFocusListener);

        // getCallingActivity is non-null only for activities started with startActivityForResult,
        // such as launchees started by startUMALauncheeApplicationActivityForResult.
        isRootActivity = (getCallingActivity() == null);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(ACTION_LAUNCH, false)) {
            startPresentation();
        }
        // Connection parameters handed over by a launcher. Mode 2 turns on auto connection with a
        // timeout and discovery settings, and any other mode uses manual connection. Both then
        // connect to the given address.
        UMAHIDManagerParameter parameter = intent.getParcelableExtra(HID_DEVICE_PARAMETER);
        if (parameter != null) {
            if (parameter.getLeConnectionMode() == 2) {
                hidManager.enableAutoConnection(parameter.getAutoConnectionTimeout(), parameter.getDiscoveryTime(), parameter.getDiscoveryInterval(), parameter.getDiscoveringDeviceName());
            } else {
                hidManager.enableManualConnection(parameter.getDiscoveryTime(), parameter.getDiscoveringDeviceName());
            }
            hidManager.connectDevice(parameter.getHIDDeviceMACAddress(), parameter.getAutoConnectionTimeout());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifts the pause set by startUMALauncheeApplicationActivityForResult. The HID manager is
        // shared, so the launchee's onResume lifts the launcher's pause too.
        hidManager.pause(false);

        if (projectorService != null) {
            // Presentations kept by the service are shown again whenever this activity returns to
            // the front.
            projectorService.showStackedPresentations();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presentationState == 1) {
            presentationState = 2;
        }
        // Audio ducking is released whenever the activity leaves the foreground.
        if (projectorService != null) {
            stopAudioDucking();
        }
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);

        // Shared managers are torn down only by the last activity. Earlier activities leave them
        // to the ones still in the stack. Every instance unbinds its own service connection.
        if (activityStack.size() == 0) {

            if (projectorService != null) {
                // The service's presentation stack is cleared only when the last activity goes,
                // since every instance shares it.
                projectorService.clearPresentationStack();
            }

            beepSoundManager = null;

            windowManager.shutdown();
            windowManager = null;

            hidManager.shutdown();
            hidManager = null;

            sharedFocusManager = null;

            ttsManager.shutdown();
            ttsManager = null;

            hidGestureDetector = null;

            initialized = false;
        }

        // Every instance made its own bindService call in onCreate, so each one unbinds regardless
        // of stack size.
        unbindService(serviceConnection);

        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the settings action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.handset_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false while settings are shown hides the options menu.
        return menuEnabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.uma_action_settings) {
            showSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the settings fragment and hides the options menu until the back stack
     * returns to its previous depth.
     */
    private void showSettings() {
        // entryCount is captured once, when the settings first open. Say it is 0: the fragment
        // push makes it 1, and popping back to 0 meets the <= test, which removes the listener and
        // brings the menu back. Opening settings again while they are shown keeps the original
        // count.
        if (backStackListener == null) {
            final int entryCount = getFragmentManager().getBackStackEntryCount();
            backStackListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getFragmentManager().getBackStackEntryCount() <= entryCount) {
                        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
                        backStackListener = null;
                        menuEnabled = true;
                        invalidateOptionsMenu();
                    }
                }
            };
            getFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
        // Settings replace the whole content view and are added to the back stack, so the back key
        // restores the previous screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment())
                .addToBackStack(null).commit();
        menuEnabled = false;
        invalidateOptionsMenu();
    }

    /**
     * Gets the focus manager of this activity.
     *
     * @return the focus manager of this activity.
     */
    public UMAFocusManager getFocusManager() {
        return this.focusManager;
    }

    /**
     * Returns one of the shared managers by name. The HID manager needs a key from setAPIKey whose
     * SHA-256 hex equals a fixed digest, otherwise UnsupportedOperationException is thrown.
     * Unknown names return null.
     */
    public Object getUMAService(String serviceName) {

        Object service = null;

        if (UMAApplicationActivity.UMA_FOCUS_MANAGER.equals(serviceName)) {
            return UMAApplicationActivity.sharedFocusManager;
        } else if (UMAApplicationActivity.UMA_BEEP_SOUND_SERVICE.equals(serviceName)) {
            return UMAApplicationActivity.beepSoundManager;
        } else if (UMAApplicationActivity.UMA_PRESENTATION_WINDOW_SERVICE.equals(serviceName)) {
            return UMAApplicationActivity.windowManager;
        } else if (UMAApplicationActivity.UMA_HID_SERVICE.equals(serviceName)) {
            if ("debug".equals("release")) {
                service = UMAApplicationActivity.hidManager;
            } else {
                boolean keyFound = false;
                // Keys are tried in the order they were added, and the first match wins.
                Iterator<String> it = apiKeys.iterator();
                while (it.hasNext()) {
                    String val = it.next();
                    if (sha256Hex(val).equals("aa93f3c2bac87e3103e2678b154581a25b287bd39a49780c838476531893260e")) {
                        keyFound = true;
                        service = UMAApplicationActivity.hidManager;
                        break;
                    }
                }
                if (!keyFound) {
                    throw new UnsupportedOperationException("Need to set API Key of UMAHIDManager.");
                }
            }
        } else if (UMAApplicationActivity.UMA_TTS_SERVICE.equals(serviceName)) {
            return UMAApplicationActivity.ttsManager;
        }
        return service;
    }

    /**
     * Keys are appended without a duplicate check, and none is ever removed.
     */
    public void setAPIKey(String key) {
        apiKeys.add(key);
    }


    public void setAPIKey(String[] keys) {
        for (String key :
                keys) {
            setAPIKey(key);
        }
    }


    /**
     * Each byte is masked to 0 to 255 and written as two lowercase hex digits, giving 64
     * characters. Byte 0x0A gives "a", padded to "0a", and byte -1 becomes 0xFF, giving "ff". The
     * string is encoded with the platform default charset.
     */
    private String sha256Hex(String data) {
        StringBuffer sb = new StringBuffer();
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM_SHA_256);
        } catch (NoSuchAlgorithmException e) {
        }
        md.update(data.getBytes());
        byte[] digest = md.digest();

        for (byte b : digest) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0').append(hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString();
    }


    /**
     * It must return UMAPresentation if you want to display UMAPresentation on the
     * projection display.
     *
     * @param display Display object of the projection display.
     * @return UMAPresentation
     */
    protected UMAPresentation onPresentationRequested(Display display) {
        return null;
    }

    /**
     * @param inputDevice The input device that was discovered.
     */
    protected void onInputDeviceDiscovered(UMAInputDevice inputDevice) {
    }

    /**
     * @param error the error of the failed connection.
     */
    protected void onInputDeviceFailToConnect(int error) {
    }

    protected void onInputDeviceDiscoveryStarted() {
    }

    /**
     * @param stopReason the reason the UMA HID device discovery stopped.
     */
    protected void onInputDeviceDiscoveryStopped(final int stopReason) {
    }

    /**
     * @param inputDevice The input device that just became connected.
     */
    protected void onInputDeviceConnected(UMAInputDevice inputDevice) {
    }

    /**
     * @param inputDevice The input device that just became disconnected.
     */
    protected void onInputDeviceDisconnected(UMAInputDevice inputDevice) {
    }

    /**
     * Determine if a projection display is connected to the system.
     *
     * @return is a projection display connected
     */
    public boolean isDisplayConnected() {

        // When the service is bound, getDisplay is asked, and it checks the service first and the
        // media route second. When unbound, only the selected live video route is checked.
        if (projectorService != null) {
            return (getDisplay() != null);
        }

        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display display = routeInfo.getPresentationDisplay();
        return (display != null);
    }

    /**
     * Gets the projection display from the projector service, or the presentation
     * display of the selected live video route.
     *
     * @return the Display of the projection or null if it is not available.
     */
    @Override
    public Display getDisplay() {
        // The service's display takes precedence. The media router's live video route is the
        // fallback when the service is unbound or has no display.
        Display display = null;

        if (projectorService != null) {
            display = projectorService.getPresentationDisplay();
        }

        if (display == null) {
            MediaRouter router = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
            MediaRouter.RouteInfo route = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            display = route.getPresentationDisplay();
        }
        return display;
    }

    /**
     * Gets a value that represents whether the presentation is started or not.
     *
     * @return whether the presentation is started or not
     */
    public boolean isPresentationStarted() {
        return (getPresentation() != null);
    }

    /**
     * Start presentation. The presentation is the one returned from
     * <code>onPresentationRequested</code> method.
     *
     * @see #onPresentationRequested(android.view.Display)
     */
    public boolean startPresentation() {
        // The requested presentation is built for the current display, which may be null if none
        // is connected.
        UMAPresentation presentation = onPresentationRequested(getDisplay());
        if (presentation != null) {
            return startPresentationInternal(presentation, true);
        }
        return false;
    }

    public boolean startVideoProjection() {
        // Uses a default density of 240 dpi.
        return startVideoProjection(240);
    }

    @TargetApi(19)
    public boolean startVideoProjection(int projectionDpi) {
        AppLog.debug("Start projection");
        final int apiLevel = android.os.Build.VERSION.SDK_INT;
        // Returns false below API level 19 and true otherwise.
        if (apiLevel < android.os.Build.VERSION_CODES.KITKAT) {
            AppLog.warn("Video projection is only available on API Level 19 and above");
            return false;
        }
        return true;
    }


    public boolean stopVideoProjection() {
        AppLog.debug("Stop projection");

        // Presentations are popped and dismissed one by one until the service returns null, and
        // only then is the service stopped. Returns false when the service is unbound.
        if (projectorService != null) {
            // presentation instances are held by the service,
            // so dismiss() has to be called explicitly to finalize them.
            while (true) {
                Presentation pre = projectorService.popPresentation();
                if (pre == null) {
                    break;
                }
                pre.dismiss();
            }

            projectorService.stop();
            return true;
        }
        return false;
    }

    public void startServiceAdvertising() {
        if ( projectorService != null) {
            projectorService.startServiceAdvertising();
        }
    }

    public void stopServiceAdvertising() {
        if ( projectorService != null) {
            projectorService.stopServiceAdvertising();
        }
    }
    /**
     * Start presentation on the projection display. If the service is not connected yet,
     * the presentation is started once it connects.
     *
     * @param presentation the presentation to start
     * @return false if the presentation is null, true otherwise.
     * @see #stopPresentation()
     */
    public boolean startPresentation(UMAPresentation presentation) {

        return startPresentationInternal(presentation, true);
    }

    private boolean startPresentationInternal(UMAPresentation presentation, boolean doCaptureScreen) {

        // A null presentation gives false. With no display, true is returned but nothing is
        // started or queued, so callers cannot tell that case from a real start.
        if (presentation == null) {
            AppLog.error("presentation must not be null");
            return false;
        }
        if (getDisplay() == null) { // Display is not available.
            AppLog.debug("display is not available");
            return true;
        }
        // From here the presentation belongs to this activity. If the service is unbound, only one
        // presentation is queued, so a second call before connection replaces the first.
        presentationState = 1;
        presentation.setOwnerActivity(this);
        if (projectorService == null) {
            pendingPresentation = presentation;
        } else {
            // doCaptureScreen is passed through to the service unchanged. Both public callers pass
            // true.
            projectorService.presentInternal(presentation, doCaptureScreen);

            if (windowManager != null) {
                windowManager.attach(presentation);
            }
        }
        return true;
    }

    /**
     * Stop presentation. When there is a started presentation, it is dismissed.
     *
     * @see #startPresentation()
     */
    public boolean stopPresentation() {
        // Dismisses only the top presentation of the service, and returns false when the service
        // is unbound or has none.
        UMAPresentation presentation = getPresentation();
        if (presentation != null) {
            presentation.dismiss();
            return true;
        }
        return false;
    }

    public boolean finishPresentation() {
        if (projectorService != null) {
            return projectorService.finishPresentation();
        }
        return false;
    }

    public UMAPresentation getPresentation() {
        if (projectorService != null) {
            return projectorService.getPresentation();
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Start a launchee application for a result, handing over the HID connection parameter.
     *
     * @param intent intent for launchee application
     * @param code   request code for onActivityResult
     */
    public void startUMALauncheeApplicationActivityForResult(Intent intent, int code) {
        // HID input is paused before the launchee starts and resumes in whichever activity's
        // onResume runs next. The connection parameter lets the launchee reconnect to the same
        // device in its onCreate.
        hidManager.pause(true);
        intent.putExtra(HID_DEVICE_PARAMETER, hidManager.getConnectionParameter());
        startActivityForResult(intent, code);
    }

    /**
     * Called on a background thread right after the service starts.
     */
    protected void notifyServiceStarted() {
        // no-op
    }

    /**
     * Listeners are asked in the order they were added, and the first to return true stops the
     * walk, so later listeners never see that event. A false result lets HidEventCallback move the
     * activity's focus.
     */
    public boolean onRotate(int delta, int direction) {
        if (hidInputListeners != null) {
            Iterator<UMAHIDInputEventListener> iterator = hidInputListeners.iterator();
            while (iterator.hasNext()) {
                UMAHIDInputEventListener listener = iterator.next();
                boolean consumed = listener.onRotate(delta, direction);
                if (consumed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-consumer rule as onRotate. A false result lets HidEventCallback move focus along
     * each axis.
     */
    public boolean onTranslate(int x, int y) {
        if (hidInputListeners != null) {
            Iterator<UMAHIDInputEventListener> iterator = hidInputListeners.iterator();
            while (iterator.hasNext()) {
                UMAHIDInputEventListener listener = iterator.next();
                boolean consumed = listener.onTranslate(x, y);
                if (consumed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-consumer rule. For the main button, false lets the gesture detector turn the
     * release into a click, and for back it lets onBackPressed run.
     */
    public boolean onPressUpButton(int buttonId) {
        if (hidInputListeners != null) {
            Iterator<UMAHIDInputEventListener> iterator = hidInputListeners
                    .iterator();
            while (iterator.hasNext()) {
                UMAHIDInputEventListener listener = iterator.next();
                boolean consumed = listener.onPressUpButton(buttonId);
                if (consumed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same first-consumer rule. For the main button, false feeds the synthetic ACTION_DOWN to this
     * activity's gesture detector.
     */
    public boolean onPressDownButton(int buttonId) {
        if (hidInputListeners != null) {
            Iterator<UMAHIDInputEventListener> iterator = hidInputListeners.iterator();
            while (iterator.hasNext()) {
                UMAHIDInputEventListener listener = iterator.next();
                boolean consumed = listener.onPressDownButton(buttonId);
                if (consumed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see #onLongPressButton(int, int)
     */
    @Deprecated
    public void onLongPressButton(int buttonId) {
    }

    /**
     * Called for every gesture state, but only when the subclass's own class declares this
     * overload. Declaring it in an intermediate superclass is not enough.
     */
    public void onLongPressButton(int buttonId, int gestureState) {
    }

    /**
     * Every listener is called. A double click cannot be consumed.
     */
    public void onDoubleClickButton(int buttonId) {
        if (hidInputListeners != null) {
            Iterator<UMAHIDInputEventListener> iterator = hidInputListeners.iterator();
            while (iterator.hasNext()) {
                UMAHIDInputEventListener listener = iterator.next();
                listener.onDoubleClickButton(buttonId);
            }
        }
    }

    /**
     * Does nothing by default. It is called on the main thread for every accelerometer update.
     */
    public void onAccelerometerUpdate(UMASensorEvent event) {
    }

    /**
     * Add a HID device input event listener. Once a listener is attached, it receives HID input
     * events.
     *
     * @param listener the HID device input event listener to be added.
     */
    public void addHIDInputEventListener(UMAHIDInputEventListener listener) {
        // Duplicates are not rejected, so a listener added twice is called twice per event.
        hidInputListeners.add(listener);
    }

    /**
     * Remove a HID device input event listener from UMA
     *
     * @param listener the HID device input event listener to be removed.
     * @see #addHIDInputEventListener(UMAHIDInputEventListener)
     */
    public void removeHIDInputEventListener(UMAHIDInputEventListener listener) {
        if (hidInputListeners != null) {
            hidInputListeners.remove(listener);
        }
    }

    private Intent createServiceIntent() {
        return new Intent(this, UMAProjectorService.class);
    }


    /**
     * Double-checked locking: the unsynchronized check skips the lock once initialized, and the
     * second check stops two threads from both creating managers.
     */
    private void initManagers() {

        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    beepSoundManager = new UMABeepSoundManager(this);

                    windowManager = new UMAWindowManager(this);
                    windowManager.setStatusBarStyle(0);

                    // The callback keeps the initializing activity for good. Presentation lookups
                    // therefore go through that activity's service binding, even after later
                    // activities are created.
                    HidEventCallback callback = new HidEventCallback();
                    callback.activity = this;

                    hidManager = new UMAHIDManager(this, callback);

                    sharedFocusManager = new UMAFocusManager(this);
                    // attach default window manager
                    sharedFocusManager.attach(windowManager);
                    // When a display already exists, attachDisplay replaces the window and focus
                    // managers just created with ones bound to that display, carrying over the
                    // status bar style set above.
                    attachDisplay(getDisplay());

                    ttsManager = new UMATTSManager(this);

                    // Initialize a gesture detector
                    GestureFocusListener gestureFocusListener = new GestureFocusListener();
                    // Created without an activity, so its taps act on the shared focus manager.
                    hidGestureDetector = new GestureDetectorCompat(this, gestureFocusListener);
                    hidGestureDetector.setOnDoubleTapListener(gestureFocusListener);

                    initialized = true;
                }
            }
        }
    }

    /**
     * Re-acquires initLock, which the thread already holds when called from initManagers. Java
     * monitors are reentrant, so no deadlock follows. With a null display, nothing changes.
     */
    private void attachDisplay(Display display) {
        synchronized (initLock) {
            if (display != null) {
                // The Presentation is used here only for its display context. It is not shown.
                Presentation presentation = new Presentation(this, getDisplay());
                // destroy existing windowManager
                int statusBarStyle = 0;
                if (windowManager != null) {
                    windowManager.shutdown();
                    statusBarStyle = windowManager.getStatusBarStyle();
                }

                // new window manager with the previous status bar style
                windowManager = new UMAWindowManager(presentation.getContext());
                windowManager.setStatusBarStyle(statusBarStyle);
                // recreate focusManager
                sharedFocusManager = new UMAFocusManager(presentation.getContext());
                sharedFocusManager.attach(windowManager);
            }
        }
    }

    public static UMAApplicationActivity getCurrentActivity() {
        // Returns null once every instance has been destroyed. Callers in HidEventCallback check
        // for that.
        return (activityStack.size() > 0) ? activityStack.lastElement() : null;
    }

    private UMAPresentation currentPresentation() {
        // Top of the service's presentation stack, or null while the service is unbound.
        return (projectorService != null) ?
                projectorService.getPresentation() : null;
    }

    private int getPresentationCount() {
        // Zero while unbound, so the back and home handling skips the presentation layer.
        return (projectorService != null) ?
                projectorService.getPresentationStackSize() : 0;
    }

    /**
     * Start audio ducking. Output audio volume will be reduced. This is used
     * when application speak out a human voice.
     */
    public void startAudioDucking() {
        if (this.projectorService != null) {
            // Uses a default timeout of 600000 ms, which is ten minutes. Nothing happens while the
            // service is unbound.
            this.projectorService.startAudioDucking(600000);
        }
    }

    /**
     * Start audio ducking. Output audio volume will be reduced. This is used
     * when application speak out a human voice.
     *
     * @param timeout Time(milliseconds) to span until audio ducking cancellation is requested.
     */
    public void startAudioDucking(int timeout) {
        if (this.projectorService != null) {
            this.projectorService.startAudioDucking(timeout);
        }
    }

    /**
     * Start audio ducking. Output audio volume will be reduced. This is used
     * when application speak out a human voice.
     *
     * @param listener listener is called with audio ducking result.
     */
    public void startAudioDucking(UMAProjectorService.AudioDuckingResponseListener listener) {
        if (this.projectorService != null) {
            this.projectorService.startAudioDucking(listener);
        }
    }

    /**
     * Stop audio ducking. Output audio volume will be resumed.
     */
    public void stopAudioDucking() {
        if (this.projectorService != null) {
            this.projectorService.stopAudioDucking();
        }
    }

    /**
     * Stop audio ducking. Output audio volume will be resumed.
     * @param listener listener is called with audio ducking result.
     */
    public void stopAudioDucking(UMAProjectorService.AudioDuckingResponseListener listener) {
        if (this.projectorService != null) {
            this.projectorService.stopAudioDucking(listener);
        }
    }


    public void requestHUKeyboard(HUKeyboardUtil.EditResponseListener listener,
                                  String title, String defaultText, HUKeyboardUtil.KeyboardType editBoxType, HUKeyboardUtil.KeyboardFlag[] flags) {

        // The request is dropped without notice when the service is unbound, and the listener is
        // not called.
        if (this.projectorService != null) {
            this.projectorService.requestHUKeyboard(listener, title, defaultText, editBoxType, flags);
        }
    }

    /**
     * Request head unit system data from the projector service.
     */
    public void requestSystemData(UMAOBSystemData.SystemDataType systemDataType) {
        if (this.projectorService != null) {
            // Dropped without notice while the service is unbound.
            this.projectorService.requestSystemData(systemDataType);
        }
    }


    public org.fusesource.mqtt.client.MQTT obtainMQTT() {
        // Returns null while the service is unbound, so callers must check the result.
        MQTT mqtt = null;
        if (this.projectorService != null) {
            mqtt = this.projectorService.obtainMQTT();
        } else {
            AppLog.warn("MQTT broker is not running.");
        }

        return mqtt;
    }

    // Begin Projector Service Extension
    private UMAProjectorService.ExternalDisplayProvider externalDisplayProvider;
    private UMAProjectorService.PresentationProvider presentationProvider;
    private UMAProjectorService.PRNDLListener prndlListener;
    private UMAProjectorService.ScreenLockStateListener screenLockStateListener;
    private UMAProjectorService.DrivingRestrictionStateListener drivingRestrictionListener;
    private UMAProjectorService.ChannelSelector channelSelector;
    private UMAProjectorService.ChannelStateListener channelStateListener;
    private UMAProjectorService.NightModeListener nightModeListener;
    private UMAProjectorService.AppModeListener appModeListener;
    private UMAProjectorService.BeepSound beepSound;
    private Activity frontActivity;
    private Activity touchEventActivity;
    private Dialog dialog;
    private UMAProjectorService.ScreenSizeChangeListener screenSizeChangeListener;
    /**
     * Defaults to projection mode, so the first connection applies that mode unless setAppMode was
     * called earlier.
     */
    private UMAProjectorService.AppMode pendingAppMode = UMAProjectorService.AppMode.APP_MODE_PROJECTION;
    /**
     * Read only together with pendingAppMode, and only when that is non-null.
     */
    private Activity pendingOwnerActivity = null;
    private Integer displayDensity;

    /**
     * Set the app mode of the service without an owner activity
     *
     * @param appMode appMode
     */
    protected void setAppMode(UMAProjectorService.AppMode appMode) {
        // A null owner makes onServiceConnected use the one-argument service call if this value is
        // still pending.
        setAppMode(appMode, null);
    }

    /**
     * Get current app mode of the service.
     */
    protected UMAProjectorService.AppMode getAppMode() {
        // While unbound, the pending mode is returned. That is null if a mode was already given to
        // a service that has since disconnected.
        return (projectorService != null) ? projectorService.getAppMode() : pendingAppMode;
    }

    /**
     * Set the app mode of the service with an owner activity
     *
     * @param appMode the app mode
     * @param owner   the owner activity
     */

    protected void setAppMode(UMAProjectorService.AppMode appMode, Activity owner) {
        // Calling directly also cancels any mode still pending, so a later connection does not
        // override it.
        if (projectorService != null) {
            projectorService.setAppMode(appMode, owner);
            pendingAppMode = null;
            pendingOwnerActivity = null;
        } else {
            pendingAppMode = appMode;
            pendingOwnerActivity = owner;
        }
    }


    /**
     * Set a listener for change in appMode
     *
     * @param listener the listener
     */
    protected void setAppModeListener(UMAProjectorService.AppModeListener listener) {
        // Same store-or-forward pattern as every setter in this block: forward when bound,
        // otherwise keep it for onServiceConnected. A later call before connection replaces the
        // stored value.
        if (projectorService != null) {
            projectorService.setAppModeListener(listener);
            appModeListener = null;
        } else {
            appModeListener = listener;
        }
    }

    /**
     * A stored beep sound is handed to the service on connection, before the service starts.
     */
    protected void setBeepSound(UMAProjectorService.BeepSound beepSound) {
        if (projectorService != null) {
            projectorService.setBeepSound(beepSound);
            this.beepSound = null;
        } else {
            this.beepSound = beepSound;
        }
    }


    /**
     * Set a handler to process channel selection callbacks
     *
     * @param channelselector the channel selector
     */
    protected void setChannelSelector(UMAProjectorService.ChannelSelector channelselector) {
        // Same store-or-forward pattern. The latest selector set before connection is the one
        // applied.
        if (projectorService != null) {
            projectorService.setChannelSelector(channelselector);
            channelSelector = null;
        } else {
            channelSelector = channelselector;
        }
    }

    /**
     * Set a listener for change in the channel state
     *
     * @param listener the listener
     */
    protected void setChannelStateListener(UMAProjectorService.ChannelStateListener listener) {
        // Setting a listener here before connection replaces the default projection-switching
        // listener that onServiceConnected would otherwise install.
        if (projectorService != null) {
            projectorService.setChannelStateListener(listener);
            channelStateListener = null;
        } else {
            channelStateListener = listener;
        }
    }

    /**
     * The int is boxed into displayDensity, and null there means no pending density.
     */
    protected void setDisplayDensity(int density) {
        if (projectorService != null) {
            projectorService.setDisplayDensity(density);
            displayDensity = null;
        } else {
            this.displayDensity = density;
        }
    }

    /**
     * Set a listener for change in driver restriction state
     *
     * @param listener the listener
     */
    protected void setDrivingRestrictionStateListener(UMAProjectorService.DrivingRestrictionStateListener listener) {
        // Setting a listener before connection replaces the default one that sends the distraction
        // broadcasts.
        if (projectorService != null) {
            projectorService.setDrivingRestrictionListener(listener);
            drivingRestrictionListener = null;
        } else {
            drivingRestrictionListener = listener;
        }
    }


    /**
     * Provide custom handler to return an external display for presentation
     *
     * @param provider the provider
     */

    protected void setExternalDisplayProvider(UMAProjectorService.ExternalDisplayProvider provider) {
        // Same store-or-forward pattern. The service gets the provider on connection.
        if (projectorService != null) {
            projectorService.setExternalDisplayProvider(provider);
            externalDisplayProvider = null;
        } else {
            externalDisplayProvider = provider;
        }
    }

    /**
     * Provide handset front activity
     *
     * @param activity the front activity
     */
    protected void setFrontActivity(Activity activity) {
        // Same store-or-forward pattern. The service gets the front activity on connection.
        if (projectorService != null) {
            projectorService.setFrontActivity(activity);
            frontActivity = null;
        } else {
            frontActivity = activity;
        }
    }

    /**
     * Set a listener for change in night mode state
     *
     * @param listener the listener
     */
    protected void setNightModeListener(UMAProjectorService.NightModeListener listener) {
        // Same store-or-forward pattern. The service gets the listener on connection.
        if (projectorService != null) {
            projectorService.setNightModeListener(listener);
            nightModeListener = null;
        } else {
            nightModeListener = listener;
        }
    }

    /**
     * Provide custom presentation provider
     *
     * @param provider the provider
     */
    protected void setPresentationProvider(UMAProjectorService.PresentationProvider provider) {
        // Setting a provider before connection replaces the default provider that calls
        // onPresentationRequested.
        if (projectorService != null) {
            projectorService.setPresentationProvider(provider);
            presentationProvider = null;
        } else {
            presentationProvider = provider;
        }
    }

    /**
     * Set a listener for change in car prndl state
     *
     * @param listener the listener
     */
    protected void setPRNDLListener(UMAProjectorService.PRNDLListener listener) {
        // Same store-or-forward pattern. The service gets the listener on connection.
        if (projectorService != null) {
            projectorService.setPRNDLListener(listener);
            prndlListener = null;
        } else {
            prndlListener = listener;
        }
    }

    /**
     * Set a listener for change in screen lock state
     *
     * @param listener the listener
     */
    protected void setScreenLockStateListener(UMAProjectorService.ScreenLockStateListener listener) {
        // Setting a listener before connection replaces the default one that sends the lock and
        // unlock broadcasts.
        if (projectorService != null) {
            projectorService.setScreenLockStateListener(listener);
            screenLockStateListener = null;
        } else {
            screenLockStateListener = listener;
        }
    }

    /**
     * Set a handler to forward touch events
     *
     * @param activity the handler activity
     */
    protected void setTouchEventHandler(Activity activity) {
        // Same store-or-forward pattern. The service gets the handler activity on connection.
        if (projectorService != null) {
            projectorService.setTouchEventHandler(activity);
            touchEventActivity = null;
        } else {
            touchEventActivity = activity;
        }
    }

    /**
     * Set dialog for service
     *
     * @param _dialog the dialog
     */
    protected void setDialog(Dialog _dialog) {
        // Same store-or-forward pattern. The service gets the dialog on connection.
        if (projectorService != null) {
            projectorService.setDialog(_dialog);
            dialog = null;
        } else {
            dialog = _dialog;
        }
    }

    protected void setScreenSizeChangeListener(UMAProjectorService.ScreenSizeChangeListener listener) {
        // Same store-or-forward pattern. The service gets the listener on connection.
        if (projectorService != null) {
            projectorService.setScreenSizeChangeListener(listener);
            screenSizeChangeListener = null;
        } else {
            screenSizeChangeListener = listener;
        }
    }

    /**
     * Get layout manager of the service
     */
    public UMALayoutManager getLayoutManager() {
        // Null while the service is unbound.
        return (projectorService != null) ? projectorService.getLayoutManager() : null;
    }

    /**
     * Get keyboard input manager of the service
     */
    public UMAKeyboardInputManager getKeyboardInputManager(Context context) {
        // A null context falls back to this activity. The result is null while the service is
        // unbound.
        return (projectorService != null) ? projectorService.getKeyboardInputManager((context != null) ? context : UMAApplicationActivity.this) : null;
    }

    // End Projector Service Extension
}
