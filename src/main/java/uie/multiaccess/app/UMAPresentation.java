package uie.multiaccess.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uie.multiaccess.input.UMAHIDInputEventListener;
import uie.multiaccess.input.UMASensorEvent;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.view.UMAFocusManager;
import uie.multiaccess.widget.internal.touchkeyboard.TouchKeyboardController;
import uie.multiaccess.widget.internal.touchkeyboard.TranslationServiceFactory;

/**
 * Base class for presentations shown on a secondary display.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class UMAPresentation extends Presentation
        implements LayoutInflater.Factory, UMAHIDInputEventListener {

    /**
     * Each constant carries the string stored under the "uma_pref_keyboard_type" preference;
     * fromValue maps that string back.
     */
    public enum KeyboardType {
        TOUCH_KEYBOARD("0"),
        ROTARY_KEYBOARD("1"),
        HU_NATIVE_KEYBOARD("2");

        private String value;

        public String getValue()
        { return value; }

        /**
         * Returns null for a null or unknown value, so callers that read keyboardType must allow
         * for null as well as the three constants.
         */
        public static KeyboardType fromValue(String value)
        {
            if (value != null)
            {
                for (KeyboardType type : KeyboardType.values())
                {
                    if (type.getValue().equals(value))
                        return type;
                }
            }
            return null;
        }

        private KeyboardType(String defaultValue)
        { value = defaultValue; }
    }

    private Bundle savedState;
    private WeakReference<UMAProjectorService> ownerServiceRef;
    private List<UMAHIDInputEventListener> hidListeners;
    private UMAPresentation parentPresentation = null;
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;
    private int requestCode;
    private TouchKeyboardController keyboard;
    private KeyboardType keyboardType = KeyboardType.TOUCH_KEYBOARD;
    private boolean cancelable = true;
    private SparseArray<Dialog> dialogs;
    private Context outerContext;
    private Presentation dialogContext;
    private boolean disposed = false;
    private boolean paused = true;

    public final static int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public final static int RESULT_OK = Activity.RESULT_OK;



    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Create a new presentation using the provided context and display.
     */
    public UMAPresentation(Context outerContext, Display display, int theme) {
        // The display must be known before super() runs, so the wrapped context is built in a
        // static helper; it throws IllegalArgumentException on a null context or display.
        super(createWrappedContext(outerContext, display), display, theme);

        hidListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

        this.outerContext = outerContext;
        // Runs after super(), because getWindow() only exists once the dialog has been
        // constructed.
        configureWindow();
    }

    public UMAPresentation(Context outerContext, Display display) {
        this(outerContext, display, 0);
    }

    /**
     * Set the result that is to be sent to the parent presentation as the
     * result of calling startPresentation().
     *
     * @param resultCode The result code to propagate back.  The
     * meaning of these values is entirely up to the parent
     * presentation.
     */
    public final void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    /**
     * Set the result that is to be sent to the parent presentation as the
     * result
     * of calling startPresentation().
     *
     * @param resultCode The result code to propagate back.  The
     * meaning of these values is entirely up to the parent
     * presentation.
     * @param data The data to propagate back to the parent presentation.
     */
    public final void setResult(int resultCode, Intent data) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = data;
        }
    }

    /**
     * Called when the presentation is starting.
     *
     * Always call super(savedInstanceState) first before you do anything in your
     * override of onCreate()
     *
     * You should initialize the presentation and create the views in this method.
     * i.e. call setContentView(<ResId>).
     *
     * @param savedInstanceState The saved state passed by the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs this class as the inflater factory only when none is set, because
        // LayoutInflater rejects a second factory with an exception.
        if (getLayoutInflater().getFactory() == null) {
            getLayoutInflater().setFactory(this);
        }

        super.onCreate(savedInstanceState);

        Context context = getContext();

        // An unknown or corrupted stored value leaves keyboardType null, which means
        // ensureKeyboard never creates a touch keyboard.
        keyboardType = KeyboardType.fromValue(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("uma_pref_keyboard_type",
                        KeyboardType.TOUCH_KEYBOARD.getValue()));
    }

    /**
     * onDestroy runs at most once, and the keyboard controller is released; later calls do nothing.
     */
    public void dispose() {
        if (!disposed) {
            onDestroy();
            if (keyboard != null) {
                keyboard.release();
                keyboard = null;
            }
            disposed = true;
        }
    }
    /**
     * set paused state
     *
     * @param state true, to set paused state. otherwise, unpaused state.
     */
    public void setPaused(boolean state) {
        // Idempotent: onPause or onResume fires only on a real state change, so repeated calls
        // with the same state are ignored.
        AppLog.debug("setPaused called (" + state + ")");
        if (state) {
            if (!paused) {
                paused = true;
                AppLog.debug("call UMAPresentation.onPause()");
                onPause();
            } else {
                AppLog.debug("presentation is already paused");
            }
        } else {
            if (paused) {
                paused = false;
                AppLog.debug("call UMAPresentation.onResume()");
                onResume();
                // onPostResume always follows onResume directly, both here and in onShow.
                onPostResume();
            } else {
                AppLog.debug("presentation is already resumed");
            }
        }
    }

    /**
     * @return The stored saved state; it is cleared after this call.
     */
    protected final Bundle getSavedInstanceState() {
        // One-shot read: the second call returns null.
        Bundle out = savedState;
        savedState = null;
        return out;
    }

    final void setSavedInstanceState(Bundle savedState) {
        this.savedState= savedState;
    }

    /**
     * Get the layout manager that can be used for this presentation.
     *
     * @return The layout manager.
     */
    public UMALayoutManager getLayoutManager() {
        if (ownerServiceRef != null && ownerServiceRef.get() != null)
            return ownerServiceRef.get().getLayoutManager();
        else
            return null;
    }

    /**
     * Start another presentation.
     *
     * @param intent The presentation to start.
     */
    public void startPresentation(UMAPresentation intent) {
        startPresentationForResult(intent, -1);
    }


    /**
     * Start another presentation.
     *
     * @param presentation The presentation to start.
     * @param requestCode Request code to pass to the presentation
     *
     */
    public void startPresentationForResult(UMAPresentation presentation, int requestCode) {
        // Locks the child, not this presentation, because finish() reads these fields on the child
        // under the child's own lock.
        synchronized(presentation)
        {
            presentation.parentPresentation = this;
            presentation.requestCode = requestCode;
        }

        // A held owner service takes priority over an owner activity; if the service has been
        // collected, nothing starts and the activity is not tried.
        if (ownerServiceRef != null)
        {
            UMAProjectorService service = ownerServiceRef.get();
            if (service != null)
                service.startPresentation(presentation);
        }
        else
        {
            Activity activity = getOwnerActivity();
            if (activity != null && activity instanceof UMAApplicationActivity)
            {
                ((UMAApplicationActivity)getOwnerActivity()).startPresentation(presentation);
            }
        }
    }

    public void finish() {
        if (ownerServiceRef != null) {
            UMAProjectorService service = ownerServiceRef.get();
            if (service != null)
                service.finishPresentation();
        }
        else
        {
            Activity activity = getOwnerActivity();
            if (activity != null && activity instanceof UMAApplicationActivity)
            {
                ((UMAApplicationActivity)activity).finishPresentation();
            }
        }
        // The parent is notified after the owner has finished this presentation; a requestCode of
        // -1 from startPresentation skips the callback.
        synchronized(this)
        {
            if (parentPresentation != null && requestCode >= 0) {
                parentPresentation.onPresentationResult(requestCode, resultCode, resultData);
            }
        }
    }

    /**
     * Get the focus manager object for the current screen.
     *
     * @return The focus manager
     */
    public UMAFocusManager getFocusManager() {
        UMAFocusManager manager = null;
        Activity activity = getOwnerActivity();
        if (activity != null && activity instanceof UMAApplicationActivity)
        {
            // Returns null when there is no UMAApplicationActivity owner, so presentations run
            // under a projector service get no focus manager.
            manager = (UMAFocusManager)((UMAApplicationActivity)activity).getUMAService("focus-manager");
        }
        return manager;
    }

    /**
     * Get the keyboard input manager object for this presentation.
     *
     * @return The keyboard input manager
     */
    public UMAKeyboardInputManager getKeyboardInputManager() {
        UMAKeyboardInputManager manager = null;
        Activity activity = getOwnerActivity();
        if (activity != null && activity instanceof UMAApplicationActivity)
        {
            manager = ((UMAApplicationActivity)activity).getKeyboardInputManager(getContext());
            // The shared manager is re-bound to whichever presentation asked for it last.
            manager.setPresentation(this);
        }
        else
        {
            if (ownerServiceRef != null) {
                UMAProjectorService service = ownerServiceRef.get();
                if (service != null) {
                    manager = service.getKeyboardInputManager(getContext());
                    manager.setPresentation(this);
                }
            }
        }

        return manager;
    }

    public void setDialog(@Nullable Dialog dialog){
        if (ownerServiceRef != null && ownerServiceRef.get() != null) {
            ownerServiceRef.get().setDialog(dialog);
        }
    }

    /**
     * Called when a rotate event was received.  The event is passed to the
     * attached listeners until one of them processes it.  A return value of
     * false indicates an unprocessed event.
     *
     * @param distance Rotation distance.
     * @param direction Rotation direction.
     * @return True if the event was processed
     */
    @Override
    public boolean onRotate(int distance, int direction)
    {
        // Listeners are tried in the order they were added; the first one that returns true
        // consumes the event.
        if (hidListeners != null) {
            for (UMAHIDInputEventListener listener : hidListeners) {
                if (listener.onRotate(distance, direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when a translate event was received.  The event is passed to the
     * attached listeners until one of them processes it.  A return value of
     * false indicates an unprocessed event.
     *
     * @param dx delta x
     * @param dy delta y
     * @return True if the event was processed
     */
    @Override
    public boolean onTranslate(int dx, int dy)
    {
        if (hidListeners != null) {
            for (UMAHIDInputEventListener listener : hidListeners) {
                if (listener.onTranslate(dx, dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when an button up event was received.  The event is passed to the
     * attached listeners until one of them processes it.  A return value of
     * false indicates an unprocessed event.
     *
     * @param keycode key code
     * @return True if the event was processed
     */
    @Override
    public boolean onPressUpButton(int keycode)
    {
        if (hidListeners != null) {
            for (UMAHIDInputEventListener listener : hidListeners) {
                if (listener.onPressUpButton(keycode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when an button down event was received.  The event is passed to the
     * attached listeners until one of them processes it.  A return value of
     * false indicates an unprocessed event.
     *
     * @param keycode key code
     * @return True if the event was processed
     */
    @Override
    public boolean onPressDownButton(int keycode)
    {
        if (hidListeners != null) {
            for (UMAHIDInputEventListener listener : hidListeners) {
                if (listener.onPressDownButton(keycode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called when an button double click event was received.  The event is
     * passed to all attached listeners.
     *
     * @param keycode key code
     */
    @Override
    public void onDoubleClickButton(int keycode)
    {
        // Unlike the other events, a double click is passed to every listener no matter what they
        // return.
        if (hidListeners != null) {
            for (UMAHIDInputEventListener listener : hidListeners) {
                listener.onDoubleClickButton(keycode);
            }
        }
    }

    @Override
    @Deprecated
    public void onLongPressButton(int keycode)
    {
        //not implemented
    }

    @Override
    public void onLongPressButton(int keycode, int opt) {
        //not implemented
    }

    @Override
    public void onAccelerometerUpdate(UMASensorEvent event)
    {
        // Not implemented
    }

    /**
     * Called when a presentation started with startPresentationForResult() finishes.
     *
     * @param data The data propagated back by the finished presentation.
     */
    protected void onPresentationResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Attach an input listener.
     *
     * @param listener An invidial listener attached to this presentation.
     */
    public void addHIDInputEventListener(UMAHIDInputEventListener listener) {
        // hidListeners is created in the constructor, so it is never null here.
        hidListeners.add(listener);
    }

    /**
     * Remove an input listener.
     *
     * @param listener An invidial listener attached to this presentation.
     */
    public void removeHIDInputEventListener(UMAHIDInputEventListener listener) {
        if (hidListeners != null) {
            hidListeners.remove(listener);
        }
    }

    /**
     * Add an edit text field so that the keyboard controller knows when to show the keyboard.
     *
     * @param field The field object.
     */
    public void registerEditFieldForKeyboard(EditText field) {
        ensureKeyboard();
        if (keyboard != null) {
            keyboard.watchField(field);
        }
    }

    /**
     * Add an edit text field so that the keyboard controller knows when to show the keyboard.
     *
     * @param field The field object.
     */
    public void registerEditFieldForKeyboard(EditText field, TextView.OnEditorActionListener listener) {
        ensureKeyboard();
        if (keyboard != null) {
            keyboard.watchFieldWithListener(field, listener);
        }
    }

    public void hideKeyboard() {
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.hideKeyboard();
        }
    }

    public void showKeyboard(EditText field) {
        ensureKeyboard();
        if (keyboard != null) {
            keyboard.showForField(field);
        }
    }

    private void ensureKeyboard() {
        // Only the touch keyboard has a controller; for the rotary and native types keyboard stays
        // null and every keyboard call is a no-op.
        if (keyboard == null && keyboardType == KeyboardType.TOUCH_KEYBOARD) {
            keyboard = new TouchKeyboardController(this,
                    TranslationServiceFactory.createTranslationService(getContext()));
        }
    }

    public KeyboardType getKeyboardType() {
        return keyboardType;
    }

    @Override
    public void show() {
        // onShow fires only on a transition from hidden to shown, so calling show() on a showing
        // presentation does not resume it again.
        boolean bOld = isShowing();
        super.show();
        boolean bCurrent = isShowing();
        if (bCurrent != bOld) {
            onShow();
        }
    }

    public void onShow() {
        if (paused) {
            paused = false;
            AppLog.debug("call UMAPresentation.onResume()");
            onResume();
            onPostResume();
        }
    }

    /**
     * Called with a new intent for this presentation.
     *
     * @param intent The new intent.
     */
    protected void onNewIntent(Intent intent) {
    }

    /**
     * Called when the presentation is paused, either by setPaused(true)
     * or when a showing presentation is dismissed.
     */
    protected void onPause() {
    }

    /**
     * Called from dispose(). Dismisses all dialogs managed by this presentation.
     */
    protected void onDestroy() {
        dismissAllDialogs();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Changes made while started are applied live; onStop unregisters this listener, so
        // changes made while stopped are not seen until onCreate reads the value again.
        String prefKeyboardTypeKey = "uma_pref_keyboard_type";
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if (key != null)
                {
                    if (prefKeyboardTypeKey.equals(key))
                    {
                        String defaultValue = KeyboardType.TOUCH_KEYBOARD.getValue();

                        key = prefs.getString(key, defaultValue);

                        // This is the parsed keyboard type, not the preference key. A keyboard
                        // controller that already exists is kept even if the type changes.
                        keyboardType = KeyboardType.fromValue(key);
                    }
                }
            }

        };

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onStop() {
        AppLog.info("onStop");

        // The controller is only hidden here: it stays bound to the fields that onCreate watches,
        // and dispose() releases it.
        if (keyboard != null && keyboard.isShowing()) {
            keyboard.hideKeyboard();
        }

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        prefListener = null;

            if (dialogContext != null) {
                dialogContext.dismiss();
            }
        super.onStop();
    }

    @Override
    public void dismiss() {
        // Pauses before the window goes away, so onPause comes before the dialog's own stop
        // handling.
        if (isShowing() && !paused) {
            paused = true;
            AppLog.debug("call UMAPresentation.onPause()");

            onPause();
        }
        super.dismiss();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Do nothing for now.
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // null means render with Base implementation
        return null;
    }

    @Override
    public void onBackPressed() {
        if (isCancelable()) {
            try {
                // A showing keyboard is hidden and the presentation stays. Otherwise the owner is
                // finished and Back is passed to the dialog. An IllegalStateException from either
                // step is swallowed.
                if (keyboard != null && keyboard.isShowing()){
                    keyboard.hideKeyboard();
                }
                else {
                    finish();
                    super.onBackPressed();
                }
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }

    public void onLowMemory() {
        // Do nothing for now.
    }

    /**
     * Called when the presentation is resumed, either by setPaused(false)
     * or when it is shown.
     */
    protected void onResume() {
    }

    /**
     * Called right after {@link #onResume}.
     */
    protected void onPostResume() {
    }

    @Override
    public Bundle onSaveInstanceState() {
        return super.onSaveInstanceState();
    }



    private void configureWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (isMyDisplay(getDisplay())) {
            // Raises the window type only on the display named "MyDisplay"; other displays keep
            // the type set by Presentation.
            if (params.type != 2030) {
                params.type = 2030;
                getWindow().setAttributes(params);
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static Context createWrappedContext(Context outerContext, Display display) {
        if (outerContext == null) {
            throw new IllegalArgumentException("outerContext must not be null");
        }
        if (display == null) {
            throw new IllegalArgumentException("display must not be null");
        }

        Context displayContext = outerContext.createDisplayContext(display);
        final WindowManager wm = (WindowManager)displayContext.getSystemService(outerContext.WINDOW_SERVICE);

        // Forwards every request except WINDOW_SERVICE to the outer context, so only window
        // placement is tied to the target display.
        return new ContextWrapper(outerContext) {
            @Override
            public Object getSystemService(String name) {
                if (WINDOW_SERVICE.equals(name)) {
                    return wm;
                }
                return super.getSystemService(name);
            }
        };
    }

    public Context getDialogContext() {
        if (dialogContext == null) {
            // Created lazily, once per presentation, on the same display, and dismissed in onStop.
            dialogContext = new Presentation(outerContext, getDisplay());
        }
        return dialogContext.getContext();
    }

    private static boolean isMyDisplay(Display display) {
        if (display != null) {
            return "MyDisplay".equals(display.getName());
        }
        return false;
    }

    void setOwnerService(UMAProjectorService service) {
        // Held weakly so that a presentation never keeps its service alive; every caller checks
        // get() for null.
        ownerServiceRef = new WeakReference<>(service);
    }

    public WeakReference<UMAProjectorService> getOwnerServiceRef() { return ownerServiceRef; }

    public void setCancelable(boolean flag) {
        // Keeps a local copy because Dialog exposes no getter for this flag.
        super.setCancelable(flag);
        cancelable = flag;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * Simple version of {@link #showDialog(int, Bundle)} that does not
     * take any arguments.  Simply calls {@link #showDialog(int, Bundle)}
     * with null arguments.
     */
    public final void showDialog(int id) {
        showDialog(id, null);
    }

    /**
     * Show a dialog managed by this presentation.  Dialog.show() is called immediately.
     *
     * If this is called to show a dialog that doesn't already exist, {@link #onCreateDialog(int, Bundle)}
     * will be called. {@link #onPrepareDialog(int, Dialog)} is called every time the dialog is shown.
     *
     * @param id Id of the dialog to be displayed
     * @param args Optional list of arguments to pass to {@link #onCreateDialog(int, Bundle)}
     * @return True if the dialog was shown, false if no dialog was created for the id.
     */
    public final boolean showDialog(int id, Bundle args) {
        Dialog dialogWithShowListener;
        if (dialogs == null) {
            dialogs = new SparseArray<>();
        }
        Dialog dialog = dialogs.get(id);
        // A null result from onCreateDialog is also stored, so onCreateDialog is called again on
        // the next showDialog for that id.
        if (dialog == null) {
            // Let's create the Dialog.
            dialog = onCreateDialog(id, args);
            dialogs.put(id, dialog);
        }

        if (dialog == null) {
            return false;
        }
        else {
            onPrepareDialog(id, dialog);
            dialogWithShowListener = dialog;

            // Listeners are replaced on every show, so any show or dismiss listener set by a
            // subclass is overwritten.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    setDialog(dialogWithShowListener);
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialog(null);
                }
            });

            dialog.show();
            return true;
        }
    }

    /**
     * Dismiss a dialog that was previously shown via {@link #showDialog(int)}.
     *
     * @param id Id of the dialog to be dismissed
     */
    public final void dismissDialog(int id) {
        // Throws a NullPointerException if no dialog has been shown yet, because dialogs is
        // created lazily and cleared on destroy.
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Remove a dialog that was previously managed by this presentation.
     * Subsequent calls to {@link #showDialog(int)} for this ID will result in a new
     * dialog being created.
     *
     * @param id Id of the dialog to be removed
     */
    public final void removeDialog(int id) {
        Dialog dialog = dialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
            dialogs.remove(id);
        }
    }

    /**
     * Old no-arguments version of {@link #onCreateDialog(int, Bundle)}.
     */
    protected @Nullable Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * Callback for creating dialogs that are managed by this presentation.
     *
     * If you use {@link #showDialog(int)}, the presentation will call through to this
     * method the first time, and hang onto it thereafter.
     *
     * @param id The id of the dialog to be created.
     * @param args The arguments passed to {@link #showDialog(int, Bundle)}; may be null.
     *
     * @return The newly created dialog if you would like the presentation
     * to manage it, otherwise null.
     */
    protected @Nullable Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    /**
     * Called every time a managed dialog is about to be shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    }

    /**
     * Dialogs that are already hidden are left alone. The map is dropped, so the next showDialog
     * recreates every dialog.
     */
    private void dismissAllDialogs() {
        if (dialogs != null) {
            int size = dialogs.size();
            for (int i = 0; i < size; i++) {
                Dialog dialog = dialogs.valueAt(i);
                // showDialog can store null when onCreateDialog returns null, so such entries are
                // skipped.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            dialogs = null;
        }
    }
}
