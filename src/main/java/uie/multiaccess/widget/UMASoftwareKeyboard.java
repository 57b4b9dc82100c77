/*
 * A dial-driven on-screen keyboard view that is attached either through a presentation's
 * window-manager service or as full-screen content of an activity. HID rotate and translate events
 * act on whichever of three views has focus: the key dial, the type list or the candidate list. A
 * button press inserts the key at dial position 180 into the EditText. In kana or pinyin mode,
 * typed text is kept under an underline span and converted from romaji for Japanese, then queued
 * 500 ms later for a TranslationWorker thread, whose candidates are posted back to the main
 * looper. Call show before input events arrive; dismiss detaches the view after the exit animation
 * and passes the final text to the listener.
 */
package uie.multiaccess.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAApplicationActivity;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.input.UMASimpleHIDInputCallback;
import uie.multiaccess.service.UMAWindowManager;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.view.UMAFocusManager;
import uie.multiaccess.widget.internal.touchkeyboard.InputLanguage;
import uie.multiaccess.widget.internal.touchkeyboard.LabeledValues;
import uie.multiaccess.widget.internal.touchkeyboard.RomajiConverter;
import uie.multiaccess.widget.internal.touchkeyboard.TranslationService;
import uie.multiaccess.widget.internal.touchkeyboard.TranslationServiceFactory;

public class UMASoftwareKeyboard extends FrameLayout {
    /**
     * Passes -1 as the theme, which makes the main constructor use the default alpha enter and
     * exit animations.
     */
    public UMASoftwareKeyboard(UMAPresentation presentation, Context context) {
        this(presentation, null, context, -1);
    }

    /**
     * Creates new instance of UMASoftwareKeyboard.
     *
     * @param presentation {@link UMAPresentation} instance.
     * @param context {@link Context} instance.
     * @param theme Resource id for theme.
     */
    public UMASoftwareKeyboard(UMAPresentation presentation, Context context, int theme) {
        this(presentation, null, context, theme);
    }

    /**
     * Activity-hosted variant; the keyboard is added as content of this activity instead of
     * through a window manager.
     */
    public UMASoftwareKeyboard(UMAApplicationActivity activity, Context context) {
        this(null, activity, context, -1);
    }

    public UMASoftwareKeyboard(UMAApplicationActivity activity, Context context, int theme) {
        this(null, activity, context, theme);
    }

    /**
     * At least one host is required. When both are given, only the presentation is stored and
     * activity stays null, so every later branch takes the presentation path.
     */
    public UMASoftwareKeyboard(UMAPresentation presentation, UMAApplicationActivity activity, Context context, int theme) {
        super(context);
        if ((presentation== null) && (activity == null)) {
            throw new InvalidParameterException("presentation or activity must not be null");
        }

        this.context = context;
        if (presentation != null) {
            this.presentation = presentation;
        } else {
            this.activity = activity;
        }
        // -1 is the sentinel for no theme; a themed keyboard reads both animation ids from the
        // style and falls back to the alpha animations for any attribute it does not set.
        if (theme == -1) {
            enterAnimation = R.anim.alpha_window_enter;
            exitAnimation = R.anim.alpha_window_exit;
        } else {
            TypedArray a = this.context.obtainStyledAttributes(null,
                    R.styleable.SoftwareKeyboardTheme, 0, theme);
            enterAnimation = a.getResourceId(R.styleable.SoftwareKeyboardTheme_windowEnterAnimation,
                    R.anim.alpha_window_enter);
            exitAnimation = a.getResourceId(R.styleable.SoftwareKeyboardTheme_windowExitAnimation,
                    R.anim.alpha_window_exit);
            a.recycle();
        }
        LayoutInflater inflater = (LayoutInflater)
                this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.skb, this, true);
        // 2 is Configuration.ORIENTATION_LANDSCAPE. The flag is read once here and later decides
        // whether onTranslate swaps its X and Y distances.
        if (this.context.getResources().getConfiguration().orientation == 2) {
            landscape = true;
        }

        // These objects are created once per instance and reused across show and dismiss: the
        // cached pool runs translation workers, and the single-thread scheduler delays translation
        // requests.
        translationService = TranslationServiceFactory.createTranslationService(this.context);
        underlineSpan = new UnderlineSpan();
        highlightSpan = new BackgroundColorSpan(
                this.context.getResources().getColor(R.color.uma_dial_keyboard_translation_background));
        translationQueue = new LinkedBlockingQueue<UMASoftwareKeyboard.TranslationRequest>();
        executor = Executors.newCachedThreadPool();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        converter = RomajiConverter.getInstance(this.context.getResources());

        // Language is fixed from the default locale at construction; it decides whether show
        // offers a kana or pinyin entry and whether updateComposition converts romaji.
        updateLanguage();
    }

    public void show() {
        show(null);
    }

    /**
     * Looks up the EditText itself so it also works before the first show, then moves the caret to
     * the end of the new text.
     */
    public void setText(String text) {
        editText = (EditText) findViewById(R.id.skb_edit_text);
        editText.setText(text, TextView.BufferType.NORMAL);
        editText.setSelection(text.length());
    }

    /**
     * Displays {@link UMASoftwareKeyboard}.
     *
     * @param animListener listener for the enter animation, may be null.
     */
    public void show(Animation.AnimationListener animListener) {
        // A non-null parent means the keyboard is attached, so repeat calls do nothing; dismiss
        // detaches only when its exit animation ends, so show during that animation is also
        // ignored.
        if (this.getParent() == null) {
            // Register HID Input Event Listener.
            if (presentation != null) {
                presentation.addHIDInputEventListener(hidCallback);
            } else {
                activity.addHIDInputEventListener(hidCallback);
            }

            // Setup type selection list.
            typeList = (UMASoftwareKeyboardListView) findViewById(R.id.type_list);
            // Items are lowercase, uppercase, kana for Japanese or pinyin for Chinese, number and
            // symbol. The HID handlers pick the dial by comparing label strings, not by position,
            // so the order matters only for scrolling.
            ArrayList<String> typeItems = new ArrayList<String>();
            typeItems.add(context.getString(R.string.skb_type_label_lowercase));
            typeItems.add(context.getString(R.string.skb_type_label_uppercase));
            if (language == InputLanguage.JAPANESE) {
                typeItems.add(context.getString(R.string.skb_type_label_kana));
            } else if (language == InputLanguage.CHINESE) {
                typeItems.add(context.getString(R.string.skb_type_label_pinyin));
            }
            typeItems.add(context.getString(R.string.skb_type_label_number));
            typeItems.add(context.getString(R.string.skb_type_label_symbol));
            typeList.clear();
            typeList.addItems(typeItems);

            // Setup translation selection list.
            candidateList = (UMASoftwareKeyboardListView) findViewById(R.id.candidate_list);
            // The candidate list always starts with just the Done item; showCandidates replaces it
            // while a translation is offered.
            candidateList.clear();
            candidateList.addItem(context.getString(R.string.skb_done_button_label));

            centerKeyText = (TextView) findViewById(R.id.skb_text_view_center_key);
            editText = (EditText) findViewById(R.id.skb_edit_text);

            // Find dials.
            dialLower = (UMADialView) findViewById(R.id.dial_view_abc);
            dialUpper = (UMADialView) findViewById(R.id.dial_view_ABC);
            dialKana = (UMADialView) findViewById(R.id.dial_view_kana);
            dial123 = (UMADialView) findViewById(R.id.dial_view_123);
            dialSymbol = (UMADialView) findViewById(R.id.dial_view_SPC);
            // currentDial survives dismiss, so reopening restores the last dial and shows its key
            // at 180; on the first show it is null and the lowercase dial is chosen with "a" as
            // its label.
            if (currentDial != null) {
                centerKeyText.setText(currentDial.getKeyAt(180));
            } else {
                currentDial = dialLower;
                centerKeyText.setText("a");
            }
            // dismiss sets translating to false, which ends any worker, so a session reopened on
            // the kana dial needs a new worker to process requests.
            if (currentDial == dialKana) {
                translating = true;
                executor.execute(new TranslationWorker());
            }

            // Setup UMA service.
            if (presentation != null) {
                ownerActivity = (UMAApplicationActivity) presentation.getOwnerActivity();
                UMAWindowManager windowManager = (UMAWindowManager)ownerActivity.getUMAService(
                        "window-manager");
                windowManager.addView(this);
            } else {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                activity.addContentView(this, params);
            }
            // In both branches focus is limited to skb_layout and starts on the key-select view,
            // which is the first focused view the HID handlers see.
            if (ownerActivity != null) {
                focusManager = (UMAFocusManager)ownerActivity.getUMAService(
                        "focus-manager");
                focusManager.setFocusRoot((ViewGroup)findViewById(R.id.skb_layout));
                focusManager.requestFocusForView(findViewById(R.id.skb_text_view_key_select));
                focusManager.setVisibility(View.VISIBLE);
            } else {
                focusManager = activity.getFocusManager();
                focusManager.setFocusRoot((ViewGroup)findViewById(R.id.skb_layout));
                focusManager.requestFocusForView(findViewById(R.id.skb_text_view_key_select));
                focusManager.setVisibility(View.VISIBLE);
            }
            Animation anim = AnimationUtils.loadAnimation(context, enterAnimation);
            if (animListener != null) {
                anim.setAnimationListener(animListener);
            }
            startAnimation(anim);

            // Simulate taps
            editText.setBackgroundResource(R.drawable.edit_text);
            MotionEvent event = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_DOWN,
                    editText.getMeasuredWidth(), 10, 0);
            editText.dispatchTouchEvent(event);
            event = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_UP,
                    editText.getMeasuredWidth(), 10, 0);
            editText.dispatchTouchEvent(event);

            // The listener receives STATE_SHOWING with null text; only dismissal passes text.
            if (listener != null) {
                listener.onStateChanged(UMASoftwareKeyboardListener.STATE_SHOWING, null);
            }
        }
    }

    /**
     * Hides {@link UMASoftwareKeyboard}.
     *
     * @param state state passed to the listener.
     */
    private void dismiss(final int state) {
        // The HID callback is removed at once so no input reaches the keyboard during the exit
        // animation; clearing translating stops the worker within its 600 ms poll timeout.
        if (this.getParent() != null) {
            // Unregister HID Input Event Listener.
            if (this.presentation != null) {
                presentation.removeHIDInputEventListener(hidCallback);
            } else {
                activity.removeHIDInputEventListener(hidCallback);
            }
            translating = false;

            Animation anim = AnimationUtils.loadAnimation(context, exitAnimation);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                // The view is removed and the listener called only after the animation ends, so
                // the reported text includes any edits up to that moment.
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup)UMASoftwareKeyboard.this.getParent()).removeView(UMASoftwareKeyboard.this);
                    if (listener != null) {
                        listener.onStateChanged(state, editText.getText().toString());
                    }
                }
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);
            // The focus indicator is hidden immediately, before the view is detached.
            focusManager.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only one listener is held; a new call replaces it and null disables notifications.
     */
    public void setListener(UMASoftwareKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Every handler reads the id of the currently focused view to choose what to act on; only
     * onTranslate moves focus horizontally.
     */
    private UMASimpleHIDInputCallback hidCallback = new UMASimpleHIDInputCallback() {
        @Override
        public boolean onRotate(int distance, int direction) {
            AppLog.info("onRotate(%d)(%d)", distance, direction);
            int id = focusManager.getCurrentFocus().getId();
            if (id == R.id.skb_text_view_key_select) {
                // Rotation repeats until the key at 180 is not empty, skipping blank slots, so
                // each dial is expected to hold a non-empty key. Lowercase and uppercase dials
                // turn together, so switching case keeps the same letter in the center.
                do {
                    // Direction 1 turns forward; any other value turns backward.
                    if (direction == 1) {
                        currentDial.rotateForward();
                        if (currentDial == dialLower) {
                            dialUpper.rotateForward();
                        }
                        if (currentDial == dialUpper) {
                            dialLower.rotateForward();
                        }
                    } else {
                        currentDial.rotateBackward();
                        if (currentDial == dialLower) {
                            dialUpper.rotateBackward();
                        }
                        if (currentDial == dialUpper) {
                            dialLower.rotateBackward();
                        }
                    }
                } while (currentDial.getKeyAt(180).equals(""));
            } else if (id == R.id.skb_text_view_type_select) {
                if (direction == 1) {
                    // selectNext and selectPrevious return false at the ends of the list; the
                    // event is then consumed without resetting the translation or changing dial.
                    if (!typeList.selectNext()) {
                        return true;
                    }
                } else {
                    if (!typeList.selectPrevious()) {
                        return true;
                    }
                }
                // Switch to selected language
                clearTranslationSpan(editText.getText());
                translating = false;
                if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_lowercase))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialLower;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_uppercase))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialUpper;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_kana))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialKana;
                    currentDial.setVisibility(View.VISIBLE);

                    // Kana and pinyin share dialKana. The new worker sets activeWorker when it
                    // starts, so an older worker that has not yet exited stops at its next loop
                    // check.
                    translating = true;
                    executor.execute(new TranslationWorker());
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_pinyin))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialKana;
                    currentDial.setVisibility(View.VISIBLE);

                    translating = true;
                    executor.execute(new TranslationWorker());
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_number))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dial123;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_symbol))) {
					currentDial.setVisibility(View.INVISIBLE);
					currentDial = dialSymbol;
					currentDial.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.skb_text_view_candidate_select) {
                // Candidate scrolling only moves the selection; the choice is applied by
                // onPressUpButton.
                if (direction == 1) {
                    if (!candidateList.selectNext()) {
                        return true;
                    }
                } else {
                    if (!candidateList.selectPrevious()) {
                        return true;
                    }
                }
            }
            // Refreshes the center display after every handled event, including candidate
            // scrolling, where the key is unchanged.
            updateCenterKey();
            return true;
        }

        @Override
        public boolean onTranslate(int distanceX, int distanceY) {
        	AppLog.info("onTranslate(%d)(%d)", distanceX, distanceY);
            // Outside landscape the axes are swapped, so from here on distanceY drives dials and
            // lists and distanceX moves focus. For example, a portrait gesture of (0, 5) becomes X
            // 5 and Y 0, which rotates nothing and calls moveFocus(1, 2).
            if (!landscape) {
                int tmp = distanceX;
                distanceX = distanceY;
                distanceY = tmp;
            }
            int id = focusManager.getCurrentFocus().getId();
            if (id == R.id.skb_text_view_key_select) {
                // With distanceY equal to 0 nothing turns, and the loop ends after one pass
                // because the current key is already non-empty.
                do {
                    if (distanceY > 0) {
                        currentDial.rotateForward();
                        if (currentDial == dialLower) {
                            dialUpper.rotateForward();
                        }
                        if (currentDial == dialUpper) {
                            dialLower.rotateForward();
                        }
                    }
                    else if (distanceY < 0) {
                        currentDial.rotateBackward();
                        if (currentDial == dialLower) {
                            dialUpper.rotateBackward();
                        }
                        if (currentDial == dialUpper) {
                            dialLower.rotateBackward();
                        }
                    }
                } while (currentDial.getKeyAt(180).equals(""));
            } else if (id == R.id.skb_text_view_type_select) {
                // A zero distanceY still falls through: the translation is cleared and the
                // selected dial is chosen again, starting a fresh worker in kana or pinyin mode.
                if (distanceY > 0) {
                    if (!typeList.selectNext()) {
                        return true;
                    }
                } else if (distanceY < 0) {
                    if (!typeList.selectPrevious()) {
                        return true;
                    }
                }
                // Switch to selected language
                clearTranslationSpan(editText.getText());
                translating = false;
                if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_lowercase))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialLower;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_uppercase))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialUpper;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_kana))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialKana;
                    currentDial.setVisibility(View.VISIBLE);

                    translating = true;
                    executor.execute(new TranslationWorker());
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_pinyin))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dialKana;
                    currentDial.setVisibility(View.VISIBLE);

                    translating = true;
                    executor.execute(new TranslationWorker());
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_number))) {
                    currentDial.setVisibility(View.INVISIBLE);
                    currentDial = dial123;
                    currentDial.setVisibility(View.VISIBLE);
                } else if (typeList.getSelectedText().equals(
                        context.getString(R.string.skb_type_label_symbol))) {
					currentDial.setVisibility(View.INVISIBLE);
					currentDial = dialSymbol;
					currentDial.setVisibility(View.VISIBLE);
                }
            } else if (id == R.id.skb_text_view_candidate_select) {
                if (distanceY > 0) {
                    if (!candidateList.selectNext()) {
                        return true;
                    }
                } else if (distanceY < 0) {
                    if (!candidateList.selectPrevious()) {
                        return true;
                    }
                }
            }
            // A return at the end of a list skips both this refresh and the focus move below, so a
            // combined diagonal gesture loses its horizontal part.
            updateCenterKey();

            // Negative X calls moveFocus(1, 1) and positive X calls moveFocus(1, 2).
            if (distanceX < 0) {
                focusManager.moveFocus(1, 1);
            } else if (distanceX > 0) {
                focusManager.moveFocus(1, 2);
            }

            return true;
        }

        @Override
        public boolean onPressUpButton(int button) {
            // The button number is ignored; the action depends only on the focused view. On the
            // type list, a press moves focus exactly as a positive horizontal gesture does.
            int id = focusManager.getCurrentFocus().getId();
            if (id == R.id.skb_text_view_type_select) {
                focusManager.moveFocus(1, 2);
            } else if (id == R.id.skb_text_view_key_select) {
                String text = editText.getText().toString();
                Editable textEditable = editText.getText();
                int selectionStart = editText.getSelectionStart();
                int selectionEnd = editText.getSelectionEnd();

                // "BS" deletes the selection if there is one, otherwise the character before the
                // caret; for example "ab" with the caret at 2 becomes "a". Any other key is
                // inserted at the selection start without replacing selected text. Only an
                // insertion sets clearUnderlineSpan.
                String val = currentDial.getKeyAt(180);
                boolean clearUnderlineSpan = true;
                if (val.equals("BS")) {
                    if (textEditable.length() > 0) {
                        if (selectionEnd > selectionStart) {
                            textEditable.delete(selectionStart, selectionEnd);
                            clearUnderlineSpan = false;
                        } else if (selectionStart > 0) {
                            textEditable.delete(selectionStart - 1, selectionStart);
                            clearUnderlineSpan = false;
                        } else {
                            clearUnderlineSpan = false;
                        }
                    } else {
                        clearUnderlineSpan = false;
                    }
                } else {
                    textEditable.insert(selectionStart, val);
                    clearUnderlineSpan = true;
                }
                // Only the kana dial composes. After a deletion clear is false, so no romaji
                // conversion runs, but the translation is rescheduled, and an emptied underline
                // then clears the candidates.
                if (currentDial == dialKana) {
                    updateComposition(textEditable, selectionStart, clearUnderlineSpan);
                }
            } else if (id == R.id.skb_text_view_candidate_select) {
                // Done closes the keyboard only when no translation segments are pending; while
                // segments exist the selected item is handled as a candidate.
                if (candidateList.getSelectedText().equals(
                        context.getString(R.string.skb_done_button_label)) &&
                        (translationSegments == null)) {
                    dismiss(UMASoftwareKeyboardListener.STATE_DISMISS);
                } else {
                    String candidate = candidateList.getSelectedText();
                    Editable textEditable = editText.getEditableText();

                    // The continuation item asks again for the underlined text with replace set,
                    // so showCandidates removes the last list item and appends the new values
                    // instead of rebuilding the list.
                    if (candidate.equals(
                            context.getString(R.string.translation_continuation_text))) {
                        scheduleTranslation(textEditable, true);
                    } else {
                        // The highlight marks the current segment's source text; a negative start
                        // means no segment is highlighted and the press does nothing.
                        int start = textEditable.getSpanStart(highlightSpan);
                        if (start >= 0) {
                            int end = textEditable.getSpanEnd(highlightSpan);
                            textEditable.replace(start, end, candidate);
                            resetCandidates(true);

                            // The underline start moves past the inserted candidate so it covers
                            // only untranslated text. For example, with the underline at 4 and a
                            // two-character candidate, it now starts at 6, and the next segment's
                            // candidates are shown.
                            if (segmentIndex < translationSegments.length - 1) {
                                int ustart = textEditable.getSpanStart(underlineSpan);
                                ustart += candidate.length();
                                int uend = textEditable.getSpanEnd(underlineSpan);

                                textEditable.setSpan(underlineSpan, ustart, uend,
                                        Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                                segmentIndex++;
                                LabeledValues segment = translationSegments[segmentIndex];
                                showCandidates(segment.getLabel(), segment.getValues(), false);
                            } else {
                                // After the last segment both spans are removed and focus returns
                                // to the key dial, which ends the composition.
                                textEditable.removeSpan(underlineSpan);
                                textEditable.removeSpan(highlightSpan);
                                translationSegments = null;

                                focusManager.requestFocusForView(
                                        findViewById(R.id.skb_text_view_key_select));
                            }
                        }
                    }
                }
            }

            // Unlike onRotate and onTranslate, this handler always returns false.
            return false;
        }

        @Override
        public void onDoubleClickButton(int button) {
            // A double click on any button closes with STATE_GO_BACK; the listener still receives
            // the current text.
            dismiss(UMASoftwareKeyboardListener.STATE_GO_BACK);
        }

        // "BS" and " " are shown by dedicated views instead of the text view; any other key value
        // is shown as text.
        private void updateCenterKey() {
            String val = currentDial.getKeyAt(180);
            if (val.equals("BS")) {
                centerKeyText.setVisibility(View.INVISIBLE);
                findViewById(R.id.skb_center_key_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.skb_center_key_backspace).setVisibility(View.VISIBLE);
            } else if (val.equals(" ")) {
                centerKeyText.setVisibility(View.INVISIBLE);
                findViewById(R.id.skb_center_key_space).setVisibility(View.VISIBLE);
                findViewById(R.id.skb_center_key_backspace).setVisibility(View.INVISIBLE);
            } else {
                centerKeyText.setVisibility(View.VISIBLE);
                findViewById(R.id.skb_center_key_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.skb_center_key_backspace).setVisibility(View.INVISIBLE);
                centerKeyText.setText(val);
            }
        }
    };

    /**
     * Runs on the cached pool until translating turns false or a newer worker starts; the 600 ms
     * poll timeout bounds how long a worker lingers after that. Each switch to kana or pinyin
     * starts another worker, which makes the older ones exit.
     */
    private class TranslationWorker implements Runnable {
        public void run() {
            // The worker claims itself as active before looping; a later worker overwriting this
            // volatile field is how older workers learn to exit.
            activeWorker = this;
            while (translating && (activeWorker == this)) {
                TranslationRequest request = null;
                try {
                    // poll returns null after 600 ms with no request, so the loop rechecks both
                    // exit conditions at least that often; an interrupt is ignored and handled the
                    // same way.
                    request = translationQueue.poll(600, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                if (request != null) {
                    applyTranslation(request);
                }
            }
        }
    }

    /**
     * A snapshot of the underlined text taken when the request was scheduled, plus the replace
     * flag that showCandidates uses to append candidates instead of rebuilding the list.
     */
    private class TranslationRequest {
        String text;
        boolean replace;
    }

    private Context context;
    /**
     * Animation resource ids resolved from the theme, or the alpha defaults.
     */
    private int enterAnimation;
    private int exitAnimation;

    private UMASoftwareKeyboardListener listener;

    /**
     * Non-null while candidates are being picked segment by segment; it is set by applyTranslation
     * on a worker thread and cleared on the main thread.
     */
    private LabeledValues[] translationSegments;
    /**
     * Index into translationSegments of the segment whose candidates are shown; it starts at 0 for
     * each translation result.
     */
    private int segmentIndex;

    private UMADialView dialLower;
    private UMADialView dialUpper;
    private UMADialView dialKana;
    private UMADialView dial123;
    private UMADialView dialSymbol;
    /**
     * The visible dial; null until the first show, and kept across dismiss.
     */
    private UMADialView currentDial;

    private UMASoftwareKeyboardListView typeList;
    private UMASoftwareKeyboardListView candidateList;
    private EditText editText;
    private TextView centerKeyText;

    private UMAPresentation presentation;
    private UMAFocusManager focusManager;
    /**
     * Set only on the presentation path, where it supplies the window-manager and focus-manager
     * services.
     */
    private UMAApplicationActivity ownerActivity;
    private UMAApplicationActivity activity;

    private InputLanguage language;
    private boolean landscape = false;

    private UnderlineSpan underlineSpan;
    private BackgroundColorSpan highlightSpan;
    /**
     * Read by worker threads in their loop condition; setting it to false ends all workers.
     */
    private volatile boolean translating = false;
    private volatile TranslationWorker activeWorker;
    /**
     * Unbounded hand-off from the scheduler thread to the worker.
     */
    private LinkedBlockingQueue<TranslationRequest> translationQueue;
    /**
     * At most one delayed request is pending. A new keystroke within 500 ms cancels it, so three
     * keys typed 200 ms apart produce one request, 500 ms after the last key.
     */
    private FutureTask<Void> pendingTranslation;

    /**
     * Cached pool that runs one TranslationWorker per switch into kana or pinyin.
     */
    private ExecutorService executor;
    private ScheduledExecutorService scheduler;

    private TranslationService translationService;
    private RomajiConverter converter;

    /**
     * Only the language code is compared: SIMPLIFIED_CHINESE and CHINESE both use "zh", so every
     * Chinese locale maps to CHINESE, "th" maps to THAI, and any other language falls back to
     * ENGLISH.
     */
    private void updateLanguage() {
        String lang = Locale.getDefault().getLanguage();
        if (Locale.JAPANESE.getLanguage().equals(lang)) {
            language = InputLanguage.JAPANESE;
        } else if ((Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)) ||
                (Locale.CHINESE.getLanguage().equals(lang))){
            language = InputLanguage.CHINESE;
        } else if (lang != null &&
                ("th".equals(lang))) {
            language = InputLanguage.THAI;
        } else {
            // Fallback to English
            language = InputLanguage.ENGLISH;
        }
    }

    private void updateComposition(Editable textEditable, int start, boolean clear) {
        // clear is true only after an insertion. Without an underline, a new one starts at the
        // insertion point and runs to the end of the text; SPAN_EXCLUSIVE_INCLUSIVE lets text
        // typed at its end extend it.
        if (clear) {
            int ustart = textEditable.getSpanStart(underlineSpan);
            if (ustart < 0) {
                ustart = start;
                int uend = textEditable.length();
                textEditable.setSpan(underlineSpan, ustart, uend,
                        Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            // For Japanese, the whole underlined romaji is converted on each insertion. The end is
            // read again after replace because the converted text can differ in length, and the
            // span is set again to cover exactly the new text.
            if ((currentDial == dialKana) && (language == InputLanguage.JAPANESE)) {
                int uend = textEditable.getSpanEnd(underlineSpan);
                String romaji = textEditable.toString().substring(ustart, uend);
                textEditable.replace(ustart, uend, converter.convert(romaji));
                uend = textEditable.getSpanEnd(underlineSpan);
                textEditable.setSpan(underlineSpan, ustart, uend,
                        Spannable.SPAN_COMPOSING | Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        // Runs after every kana edit, deletions included, so the request always reflects the
        // latest underline.
        scheduleTranslation(textEditable, false);
    }

    private void scheduleTranslation(Editable textEditable, final boolean replace) {
        // cancel(false) stops a request that has not yet been queued but does not interrupt one
        // already running.
        if (pendingTranslation != null) {
            pendingTranslation.cancel(false);
        }
        int ustart = textEditable.getSpanStart(underlineSpan);
        int uend = textEditable.getSpanEnd(underlineSpan);
        if ((ustart >= 0) && (uend > ustart)) {
            // The characters are copied now, so edits made during the 500 ms delay do not change
            // this request.
            final char[] chars = new char[uend - ustart];
            textEditable.getChars(ustart, uend, chars, 0);
            pendingTranslation = new FutureTask<Void>(new Runnable() {
                public void run() {
                    TranslationRequest request = new TranslationRequest();
                    request.replace = replace;
                    request.text = new String(chars);
                    translationQueue.offer(request);
                    // Cleared on the scheduler thread once the request is queued, so the next call
                    // has nothing to cancel.
                    pendingTranslation = null;
                }
            }, null);
            scheduler.schedule(pendingTranslation, 500, TimeUnit.MILLISECONDS);
        } else {
            // A missing or empty underline ends the composition instead of sending an empty
            // request.
            clearTranslationSpan(textEditable);
        }
    }

    /**
     * Candidates are reset only when an underline existed, but pending segments are always
     * dropped.
     */
    private void clearTranslationSpan(Editable textEditable) {
        int ustart = textEditable.getSpanStart(underlineSpan);
        if (ustart >= 0) {
            textEditable.removeSpan(underlineSpan);
            textEditable.removeSpan(highlightSpan);
            resetCandidates(true);
        }
        translationSegments = null;
    }

    /**
     * Runs on a worker thread. A null or empty result clears the candidates and highlight;
     * otherwise the first segment is offered.
     */
    private void applyTranslation(TranslationRequest request) {
        if (request.text != null) {
            LabeledValues[] segments = translationService.translate(request.text, language, null);
            if ((segments != null) && (segments.length > 0)) {
                translationSegments = segments;
                segmentIndex = 0;
                if ((translationSegments != null) && (translationSegments.length > 0)) {
                    LabeledValues segment = translationSegments[segmentIndex];
                    showCandidates(segment.getLabel(), segment.getValues(), request.replace);
                }
            } else {
                clearTranslation();
            }
        }
    }

    /**
     * Posts to the main looper because it is called from the worker and from the press handler.
     * The highlight covers the segment label's length from the underline start; for example, an
     * underline at 3 and a two-character label give a highlight from 3 to 5. If that range does
     * not fit, the list is still reset or trimmed, but no highlight or candidates are added.
     */
    private void showCandidates(final String text, final String[] values,
            final boolean replace) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!replace) {
                    resetCandidates(false);
                } else {
                    candidateList.removeItem(candidateList.getChildCount() - 1);
                }
                Editable editable = editText.getEditableText();
                int start = editable.getSpanStart(underlineSpan);
                int end = start + text.length();
                if ((start >= 0) && (end <= editable.length()) && (end > start)) {
                    editable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    candidateList.addItems(new ArrayList<String>(Arrays.asList(values)));
                }
            }
        });
    }

    /**
     * May run on a worker thread; the candidates are reset and the span is removed on the main
     * looper.
     */
    private void clearTranslation() {
        translationSegments = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                resetCandidates(true);
                editText.getEditableText().removeSpan(highlightSpan);
            }
        });
    }

    /**
     * The list is either emptied, or emptied and given only the Done item.
     */
    private void resetCandidates(boolean addDoneButton) {
        candidateList.clear();
        if (addDoneButton) {
            candidateList.addItem(context.getString(R.string.skb_done_button_label));
        }
    }
}
