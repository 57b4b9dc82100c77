package uie.multiaccess.app;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uie.multiaccess.app.util.HUKeyboardUtil;
import uie.multiaccess.widget.UMASoftwareKeyboard;
import uie.multiaccess.widget.UMASoftwareKeyboardListener;
import uie.multiaccess.widget.internal.touchkeyboard.InputLanguage;

/**
 * Singleton that routes text input for a TextView to a touch keyboard on the presentation, a dial
 * software keyboard, or the HU native keyboard.
 */
public class UMAKeyboardInputManager {
  // singleton instance
  private static UMAKeyboardInputManager instance = null;

  // keyboard properties
  private UMAPresentation.KeyboardType keyboardType;
  private String editorTitle;
  private EditText editText;
  private TextView textField;
  private InputLanguage keyboardLanguage;
  private UMAKeyboardInputManagerListener listener;
  private Integer dialThemeResId;

  // dial UI
  private uie.multiaccess.widget.UMASoftwareKeyboard softwareKeyboard;

  // refs to external objects
  private WeakReference<UMAProjectorService> projectorServiceRef;
  private WeakReference<UMAPresentation> presentationRef;
  private WeakReference<Context> contextRef;

  /**
   * Returns an instance of UMAKeyboardInputManager. The local object keeps a weak reference to these objects
   * and reinitializes itself on every later call.
   * 
   * @param context
   *          Context of the Activity/Service
   * @param projectorService
   *          Projector service object
   * @return The instance.
   */
  static UMAKeyboardInputManager getInstance(Context context, UMAProjectorService projectorService) {
    // Every call after the first resets all per-input state. Callers must set the presentation,
    // listener, title and language again, then call initialize.
    if (instance == null) {
      instance = new UMAKeyboardInputManager(context, projectorService);
    } else {
      instance.reset(context, projectorService);
    }
    return instance;
  }

  private UMAKeyboardInputManager(Context context, UMAProjectorService projectorService) {
    projectorServiceRef = new WeakReference<UMAProjectorService>(projectorService);
    contextRef = new WeakReference<Context>(context);
    // The language starts from the system locale. setLanguage can override it afterwards.
    initLanguageFromLocale();
  }

  private void initLanguageFromLocale() {
    // guess language from the currently set system locale
    Locale locale = Locale.getDefault();
    if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
      keyboardLanguage = InputLanguage.JAPANESE;
    } else if (Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale) || Locale.SIMPLIFIED_CHINESE.equals(locale)
        || Locale.TRADITIONAL_CHINESE.equals(locale)) {
      keyboardLanguage = InputLanguage.CHINESE;
    } else {
      // fall back on English
      keyboardLanguage = InputLanguage.ENGLISH;
    }
  }

  /**
   * Dismisses any visible dial keyboard before its reference is cleared; otherwise the view would
   * stay attached to its parent.
   */
  private void reset(Context context, UMAProjectorService projectorService) {
    keyboardType = null;
    editorTitle = null;
    editText = null;
    textField = null;
    // Cleared here but always set again by initLanguageFromLocale at the end, so showKeyboard
    // never sees it null after a reset.
    keyboardLanguage = null;
    listener = null;
    dialThemeResId = null;
    if (softwareKeyboard != null) {
      dismissSoftwareKeyboard();
    }
    softwareKeyboard = null;
    // Dropping the cached presentation makes getPresentation fetch the current one from the new
    // projector service.
    presentationRef = null;
    projectorServiceRef = new WeakReference<UMAProjectorService>(projectorService);
    contextRef = new WeakReference<Context>(context);
    initLanguageFromLocale();
  }

  /**
   * Sets the associated UMAPresentation object.
   * 
   * @param presentationParam
   *          the presentation used to show the keyboard
   */
  public void setPresentation(UMAPresentation presentationParam) {
    presentationRef = new WeakReference<UMAPresentation>(presentationParam);
  }

  /**
   * Sets the title for the next input request.
   * 
   * @param title
   *          the title
   */
  public void setTitle(String title) {
    this.editorTitle = title;
  }

  /**
   * Sets the input language.
   * 
   * @param language
   *          one of the UMAInputLanguage values
   */
  public void setLanguage(UMAInputLanguage language) {
    switch (language) {
    case Chinese:
      this.keyboardLanguage = InputLanguage.CHINESE;
      break;
    case Japanese:
      this.keyboardLanguage = InputLanguage.JAPANESE;
      break;
    case Thai:
      this.keyboardLanguage = InputLanguage.THAI;
      break;
    default:
      this.keyboardLanguage = InputLanguage.ENGLISH;
      break;
    }
  }

  /**
   * The method can be used to change the UI theme resource id. The new resource id is
   * used only for dial software keyboards. It will be passed to the UMASoftwareKeyboard constructor when creating
   * a new instance of the class.
   * 
   * @param themeResId
   *          Theme resource identifier
   */
  public void setDialKeyboardTheme(int themeResId) {
    dialThemeResId = themeResId;
  }

  /**
   * Register a listener interface for listening keyboard input events
   * 
   * @param listener
   *          the listener to be registered
   */
  public void setUMAKeyboardInputManagerListener(UMAKeyboardInputManagerListener listener) {
    this.listener = listener;
  }

  /**
   * Initializes keyboard input manager with the given control and keyboard type.
   * 
   * @param control
   *          the new text field
   * @param keyboardType
   *          selects among touch, dial and HU keyboards
   */
  public void initialize(TextView control, UMAPresentation.KeyboardType keyboardType) {
    // Touch mode needs an EditText. Any other combination clears editText, so showKeyboard will
    // not open the touch keyboard for it.
    if (keyboardType == UMAPresentation.KeyboardType.TOUCH_KEYBOARD && control instanceof EditText) {
      // Touch keyboard only works with simple text edit views
      EditText editControl = (EditText) control;
      UMAPresentation presentation = getPresentation();
      // Without a presentation, the field is not registered and no long-click or selection
      // blocking is installed.
      if (presentation != null) {
        // disable long clicks and text selection actions on the field
        control.setOnLongClickListener(new LongClickBlocker());
        control.setLongClickable(false);
        control.setCustomSelectionActionModeCallback(new SelectionActionCallback());
        // Have presentation forward clicks to the keyboard
        presentation.registerEditFieldForKeyboard(editControl);
      }
      // The most recent touch-mode EditText is kept until a non-touch initialize or reset clears
      // it.
      if (this.editText != editControl) {
        // need to keep one EditText ref for touch keyboard
        this.editText = editControl;
      }
    } else {
      this.editText = null;
    }
    // textField is required by every keyboard path, so initialize must run before showKeyboard.
    this.textField = control;
    this.keyboardType = keyboardType;
  }

  /**
   * Shows touch, dial, or HU native keyboard depending on previous call to {@link #initialize(TextView, UMAPresentation.KeyboardType)}.
   */
  public void showKeyboard() {
    UMAPresentation presentation = getPresentation();
    if (presentation != null) {
      // Send runtime info to keyboard classes.
      Intent runtimeInfo = presentation.getOwnerActivity().getIntent();
      // The keyboard classes read the language from the owner activity's intent, so it has to be
      // set before any keyboard is shown.
      runtimeInfo.putExtra("selectedLanguage", keyboardLanguage.getLanguageCode());
      // A null keyboardType, as left by reset before initialize, would throw here.
      switch (this.keyboardType) {
      case TOUCH_KEYBOARD:
        if (editText != null) {
          presentation.showKeyboard(editText);
        }
        break;
      case ROTARY_KEYBOARD:
        showSoftwareKeyboard();
        break;
      case HU_NATIVE_KEYBOARD:
        showHuKeyboard();
        break;
      }
    }
  }

  private void showSoftwareKeyboard() {
    Context context = contextRef.get();
    UMAPresentation presentation = getPresentation();
    if (context != null && presentation != null) {
      dismissSoftwareKeyboard();
      // The custom theme is used only when setDialKeyboardTheme was called since the last reset.
      if (dialThemeResId == null) {
        softwareKeyboard = new UMASoftwareKeyboard(presentation, context);
      } else {
        softwareKeyboard = new UMASoftwareKeyboard(presentation, context, dialThemeResId.intValue());
      }
      // The dial keyboard starts with the field's current text.
      softwareKeyboard.setText(textField.getText().toString());
      softwareKeyboard.setListener(new SoftwareKeyboardHandler());
      softwareKeyboard.show();
    }
  }

  private void showHuKeyboard() {
    UMAProjectorService projectorService = projectorServiceRef.get();
    if (projectorService != null) {
      // The full input type is passed on, so both the class and the variation bits can be derived
      // from it.
      int editTextType = textField.getInputType();
      HUKeyboardUtil.KeyboardType keyboardType = toKeyboardType(editTextType);
      HUKeyboardUtil.KeyboardFlag[] flags = buildKeyboardFlags(keyboardType, editTextType);
      projectorService.requestHUKeyboard(new EditResponseHandler(), editorTitle, textField.getText().toString(), keyboardType, flags);
    }
  }

  private HUKeyboardUtil.KeyboardType toKeyboardType(int androidAttr) {
    HUKeyboardUtil.KeyboardType keyboardType;
    // Only the class bits decide the type. For example, TYPE_CLASS_NUMBER |
    // TYPE_NUMBER_VARIATION_PASSWORD yields NUMERIC. Unknown classes fall back to TEXT.
    switch (androidAttr & InputType.TYPE_MASK_CLASS) {
    case InputType.TYPE_CLASS_TEXT:
    	keyboardType = HUKeyboardUtil.KeyboardType.TEXT;
      break;
    case InputType.TYPE_CLASS_NUMBER:
      keyboardType = HUKeyboardUtil.KeyboardType.NUMERIC;
      break;
    case InputType.TYPE_CLASS_PHONE:
    	keyboardType = HUKeyboardUtil.KeyboardType.PHONE;
      break;
    default:
      return HUKeyboardUtil.KeyboardType.TEXT;
    }
    return keyboardType;
  }

  private HUKeyboardUtil.KeyboardFlag[] buildKeyboardFlags(HUKeyboardUtil.KeyboardType keyboardType, int editTextType) {
    List<HUKeyboardUtil.KeyboardFlag> keyboardFlags = new ArrayList<HUKeyboardUtil.KeyboardFlag>();
    int textVariation = editTextType & InputType.TYPE_MASK_VARIATION;
    int textFlags = editTextType & InputType.TYPE_MASK_FLAGS;
    // Flags are derived only for TEXT and NUMERIC. PHONE never gets any.
    if (keyboardType == HUKeyboardUtil.KeyboardType.TEXT) {
      if (textVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
        keyboardFlags.add(HUKeyboardUtil.KeyboardFlag.EMAIL);
      }
      if ((textFlags & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
        keyboardFlags.add(HUKeyboardUtil.KeyboardFlag.DO_NOT_SUGGEST);
      }
      if (textVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
        keyboardFlags.add(HUKeyboardUtil.KeyboardFlag.PASSWORD);
      }
    } else if (keyboardType == HUKeyboardUtil.KeyboardType.NUMERIC) {
      if ((textVariation & InputType.TYPE_NUMBER_VARIATION_PASSWORD) == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
        keyboardFlags.add(HUKeyboardUtil.KeyboardFlag.PASSWORD);
      }
    }

    // Returns null rather than an empty array when no flag applies.
    HUKeyboardUtil.KeyboardFlag[] flagsArray = null;
    if (keyboardFlags.size() > 0) {
      flagsArray = new HUKeyboardUtil.KeyboardFlag[keyboardFlags.size()];
      keyboardFlags.toArray(flagsArray);
    }
    return flagsArray;
  }

  /**
   * Hides keyboard in case of touch and dial keyboard modes. It has no effect for HU keyboard.
   */
  public void hideKeyboard() {
    // HU_NATIVE_KEYBOARD has no case, so it is left to the head unit. A null keyboardType throws,
    // as in showKeyboard.
    switch (keyboardType) {
    case TOUCH_KEYBOARD:
      UMAPresentation presentation = getPresentation();
      if (presentation != null) {
        presentation.hideKeyboard();
      }
      break;
    case ROTARY_KEYBOARD:
      dismissSoftwareKeyboard();
      break;
    }
  }

  private void dismissSoftwareKeyboard() {
    if (softwareKeyboard != null) {
      // The keyboard is removed from its parent only if it is attached. The reference is dropped
      // either way, so a later show creates a new instance.
      ViewGroup parent = (ViewGroup) softwareKeyboard.getParent();
      if (parent != null) {
        parent.removeView(softwareKeyboard);
      }
      softwareKeyboard = null;
    }
  }

  // retrieve and set cached presentation of the current activity
  private UMAPresentation getPresentation() {
    UMAProjectorService projectorService = projectorServiceRef.get();
    // Refetches when nothing is cached or the weak reference was cleared. The result may still be
    // null if the service is gone or has no presentation.
    if ((presentationRef == null || presentationRef.get() == null) && projectorService != null) {
      presentationRef = new WeakReference<UMAPresentation>(projectorService.getPresentation());
    }
    return presentationRef != null ? presentationRef.get() : null;
  }

  private class EditResponseHandler implements HUKeyboardUtil.EditResponseListener {

    public void editingComplete(String text) {
      if (listener != null) {
        // A null result from the head unit is reported as an empty string, never as null.
        listener.inputFinished(textField, text == null ? "" : text);
      }
    }

    public void editingCanceled(int errorCode, String reason, String invalidEntry) {
      if (listener != null) {
        if (invalidEntry == null) {
          listener.inputError(textField, errorCode, reason);
        } else {
          // When an offending entry is given, it is appended to the reason after a space.
          String errorMessage = reason + " " + invalidEntry;
          listener.inputError(textField, errorCode, errorMessage);
        }
      }
    }
  }

  private class SoftwareKeyboardHandler implements UMASoftwareKeyboardListener {

    public void onStateChanged(int eventType, Object eventData) {
      // Event types other than 3 and 4 are ignored, and no event reaches anyone when no listener
      // is registered.
      if (listener != null) {
        switch (eventType) {
        case STATE_DISMISS:
          // input finished with the entered text
          listener.inputFinished(textField, eventData != null ? eventData.toString() : "");
          break;
        case STATE_GO_BACK:
          // input finished keeping the field's current text
          listener.inputFinished(textField, textField.getText().toString());
          break;
        default:
          break;
        }
      }
    }
  }

  private class SelectionActionCallback implements ActionMode.Callback {

    /**
     * Returning false prevents the selection action mode from starting, so no cut/copy/paste menu
     * appears on the field.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return false;
    }

    public void onDestroyActionMode(ActionMode mode) {
    }
  }

  private class LongClickBlocker implements View.OnLongClickListener {
    public boolean onLongClick(View view) {
      // Returning true consumes the long click, so the default long-press handling never runs.
      return true;
    }
  }

  /**
   * Text input languages
   */
  public enum UMAInputLanguage {
    /**
     * English
     */
    English,
    /**
     * Chinese
     */
    Chinese,
    /**
     * Japanese
     */
    Japanese,
    /**
     * Thai
     */
    Thai
  }

  /**
   * Interface to listen for changes in input state.
   */
  public interface UMAKeyboardInputManagerListener {

    /**
     * Called when input is terminated.
     * 
     * @param control
     *          the field that changed
     * @param text
     *          new content
     */
    public void inputFinished(TextView control, String text);


    /**
     * Called when input fails to complete.
     * 
     * @param control
     *          current edited text view
     * @param reasonCode
     *          failure code
     * @param description
     *          additional description
     */
    public void inputError(TextView control, int reasonCode, String description);
  }
}
