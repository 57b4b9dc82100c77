/*
 * Overlays an on-screen keyboard on a presentation's content and routes its keys either into a
 * private editor whose text is copied back to a target field (FULL_SCREEN) or into the focused
 * EditText (PAN). Watched fields call showForField and hideKeyboard through FieldListener, and
 * onKey either edits text or swaps among four keyboard layouts. In the alternate layout, typed
 * characters gather under an underline span. scheduleTranslation queues that text after a 500 ms
 * delay, TranslationWorker takes it from resultQueue on a pool thread and calls the translation
 * service, and showSuggestions posts the suggestion views back to the UI thread. When a focus root
 * is in use, HID button presses become synthetic touches on the focused key or suggestion.
 */
package uie.multiaccess.widget.internal.touchkeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.input.UMAHIDInputEventListener;
import uie.multiaccess.input.UMASimpleHIDInputCallback;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.view.UMAFocusManager;

/**
 * Controller for the touch keyboard.
 * <p>
 * Shows and hides the keyboard for watched fields, switches between the
 * lowercase, uppercase, symbol and alternate layouts, and shows translation
 * suggestions while the alternate layout is in use.
 */
public final class TouchKeyboardController implements KeyboardView.OnKeyboardActionListener, View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalFocusChangeListener {
    private final Logger logger;

    private UMAPresentation presentation;
    private TranslationService translationService;
    /**
     * Results of the latest translation, one entry per segment; segmentIndex selects the segment
     * whose values are on screen, and onClick advances it as each suggestion is chosen.
     */
    private LabeledValues[] segments;
    private int segmentIndex;
    /**
     * translating is true only while the alternate layout is selected; workerRunning keeps
     * TranslationWorker looping; suppressFocusEvents makes FieldListener ignore focus changes the
     * controller causes itself.
     */
    private boolean translating = false, workerRunning = false, suppressFocusEvents = false;
    /**
     * keyboardEditor lives inside the keyboard layout and takes the typing in FULL_SCREEN mode;
     * targetEditor is the watched field the keyboard was shown for, and hideKeyboard clears it.
     */
    private EditText keyboardEditor, targetEditor;
    /**
     * suggestionHeight starts as 69 px for a 480 px tall screen; the constructor rescales it to
     * the real height.
     */
    private int screenWidth, screenHeight, suggestionHeight = 69;
    /**
     * Zero means not yet computed; addSuggestion fills it from the first suggestion view and
     * reuses it afterwards.
     */
    private float suggestionTextSize = 0;
    private InputLanguage language;
    /**
     * Starts as FULL_SCREEN; no method in this class assigns it afterwards.
     */
    private KeyboardMode mode = KeyboardMode.FULL_SCREEN;
    private View keyboardLayout;
    private UMAKeyboardView keyboardView;
    /**
     * Four layouts built once in the constructor; switchKeyboard compares against them by identity
     * to decide whether translation is on.
     */
    private NavigableKeyboard lowerLayout, upperLayout, symbolLayout, altLayout;
    private ViewTreeObserver treeObserver;
    private LinearLayout suggestionContainer, suggestionRow;
    private HorizontalScrollView suggestionBox;
    private Handler mainHandler;
    private BackgroundColorSpan highlightSpan;
    private UnderlineSpan underlineSpan;
    /**
     * Hands SuggestionEntry requests from the scheduler thread to the TranslationWorker thread.
     */
    private LinkedBlockingQueue<SuggestionEntry> resultQueue;
    /**
     * The cached pool runs a new TranslationWorker each time the alternate layout is selected; the
     * scheduler only delays translation requests.
     */
    private ExecutorService executor;
    private ScheduledExecutorService scheduler;
    private RomajiConverter kanaConverter;
    private UMAHIDInputEventListener hidListener;
    /**
     * The pending delayed request; a newer request cancels it, so only the last keystroke inside
     * the 500 ms window reaches the queue.
     */
    private FutureTask<Void> translationTask;
    /**
     * Null until checkFocusRoot runs the first time the keyboard is shown, then fixed; several
     * methods unbox it as a boolean, so they expect that first show to have happened.
     */
    private Boolean usesFocusRoot;

    /**
     * Suggestion text that, when a result equals it, is tagged so a click asks for more
     * suggestions instead of inserting text.
     */
    private final String continuationText;

    /**
     * Used as a view tag key, not as a dimension: addSuggestion sets it on the continuation view
     * and onClick tests for it.
     */
    private final static int keyHeightRes = R.dimen.key_height;

    /**
     * Enum describing the layout of the keyboard.
     */
    public enum KeyboardMode {
        /** The keyboard edits the focused field directly. */
        PAN,
        /** The keyboard edits a copy of the target field in its own editor. */
        FULL_SCREEN
    }

    /**
     * Builds the whole controller up front: layouts, the inflated keyboard view, spans, threads
     * and the HID callback. The presentation must be non-null, because its views, window and
     * resources are read here without a check. The keyboard view is not attached to the content
     * until showForField.
     */
    @SuppressLint("InflateParams")
    public TouchKeyboardController(UMAPresentation presentation, TranslationService service) {
        super();

        logger = AppLog.getLoggerFor("UMA/Keyboard"); //$NON-NLS-1$
        this.presentation = presentation;
        // Bound to the main looper so showForField can defer its focus work until the current UI
        // work has finished.
        this.mainHandler = new Handler(Looper.getMainLooper());

        /* Set the translation service */
        if (service != null) {
            translationService = service;
        } else if (this.presentation != null) {
            /* No service was given, so use the no-op service */
            translationService = new NoOpTranslationService();
        }

        /* Listen for focus changes anywhere in the content view's hierarchy */
        View androidContent = presentation.findViewById(android.R.id.content);
        // Registers this controller as a global focus listener on the content's root view tree;
        // release removes it again. A ViewTreeObserver that is no longer alive throws on use,
        // hence the isAlive check.
        if (androidContent != null) {
            View root = androidContent.getRootView();
            if (root != null ) {
                treeObserver = root.getViewTreeObserver();
                if (treeObserver.isAlive()) {
                    treeObserver.addOnGlobalFocusChangeListener(this);
                } //if
            } //if
        } //if

        /*
         * Initialize internal variables then create the keyboards. The keyboard layout
         * is based on the height of the screen; short screens use the compact layouts.
         */
        Context pc = this.presentation.getContext();
        DisplayMetrics metrics = pc.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The int product is computed first and then divided as a float; for an 800 px tall
        // screen, 69 * 800 / 480.0 = 115 px.
        suggestionHeight = (int)(suggestionHeight * screenHeight / 480.0f);
        // Screens shorter than 470 px use the compact layouts: a 416 px tall screen gets them, a
        // 480 px one gets the regular ones.
        if (screenHeight < 470) {
            lowerLayout = new NavigableKeyboard(pc, R.xml.qwerty_lower_416, 0, screenWidth, screenHeight);
            upperLayout = new NavigableKeyboard(pc, R.xml.qwerty_upper_416, 0, screenWidth, screenHeight);
            symbolLayout = new NavigableKeyboard(pc, R.xml.symbol_416, 0, screenWidth, screenHeight);
            altLayout = new NavigableKeyboard(pc, R.xml.qwerty_alt_416, 0, screenWidth, screenHeight);
        } else {
            lowerLayout = new NavigableKeyboard(pc, R.xml.qwerty_lower, 0, screenWidth, screenHeight);
            upperLayout = new NavigableKeyboard(pc, R.xml.qwerty_upper, 0, screenWidth, screenHeight);
            symbolLayout = new NavigableKeyboard(pc, R.xml.symbol, 0, screenWidth, screenHeight);
            altLayout = new NavigableKeyboard(pc, R.xml.qwerty_alt, 0, screenWidth, screenHeight);
        } //if-else

        // Inflated without a parent; showForField later attaches it with addContentView and
        // hideKeyboard detaches it.
        keyboardLayout = this.presentation.getLayoutInflater().inflate(R.layout.keyboard_layout, null);
        // onTouch always returns true, so touches on the layout's empty areas are consumed and
        // never reach the content underneath.
        keyboardLayout.setOnTouchListener(this);
        keyboardEditor = (EditText) keyboardLayout.findViewById(R.id.uma_keyboard_editor);
        keyboardEditor.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // onCreateActionMode returns false, so no text selection action mode or menu ever starts
        // on the keyboard editor.
        keyboardEditor.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            } //onCreateActionMode(ActionMode, Menu)

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            } //onPrepareActionMode(ActionMode, Menu)

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            } //onActionItemClicked(ActionMode, MenuItem)

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            } //onDestroyActionMode(ActionMode)
        }); //setCustomSelectionActionModeCallback()
        // Long clicks are disabled and the listener still consumes any that arrive by returning
        // true.
        keyboardEditor.setLongClickable(false);
        keyboardEditor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            } //onLongClick(View)
        }); //setOnLongClickListener
        // From API 26 on, focusing the keyboard editor does not bring up the system soft input.
        if (26 <= Build.VERSION.SDK_INT) {
            keyboardEditor.setShowSoftInputOnFocus(false);
        } //if
        // Scales the editor's current text size by the same screen-height-over-480 ratio used for
        // the suggestion height; getTextSize returns pixels, so the result is passed to
        // setTextSize as a pixel value.
        keyboardEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, keyboardEditor.getTextSize() * screenHeight / 480.0f);

        View keyboard = keyboardLayout.findViewById(R.id.keyboardview);
        suggestionContainer = (LinearLayout) keyboardLayout.findViewById(R.id.suggestion_container);
        // Must run before setTranslationKeyEnabled and switchKeyboard below, because both read
        // language.
        detectLanguage();
        if (keyboard != null) {
            keyboardView = (UMAKeyboardView) keyboard;
            // The translation key is enabled for every detected language except English.
            keyboardView.setTranslationKeyEnabled(language != InputLanguage.ENGLISH);

            // Shows the lowercase layout and highlights key 62000, the key onKey maps back to that
            // layout.
            switchKeyboard(lowerLayout, 62000);
            keyboardView.setPreviewEnabled(false);
            keyboardView.setOnKeyboardActionListener(this);
            keyboardView.setPresentation(this.presentation);

            /* Configure the suggestion box */
            suggestionBox = (HorizontalScrollView) keyboardLayout.findViewById(R.id.keyboard_suggestion_box);
            // The suggestion box stays unfocusable until showSuggestions has something to show.
            setSuggestionFocusable(false);

            final FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, suggestionHeight);

            suggestionRow = new LinearLayout(pc);
            suggestionRow.setOrientation(LinearLayout.HORIZONTAL);
            suggestionRow.setFocusable(false);
            suggestionRow.setFocusableInTouchMode(false);
            // The "keyboard_view" tag marks views as belonging to the keyboard; isSuggestionView
            // checks it so focus moving onto them does not hide the keyboard.
            suggestionRow.setTag("keyboard_view");
            suggestionBox.addView(suggestionRow, rowParams);

            // One highlight span marks the segment now offered; one underline span marks all
            // composing text still to be converted. Setting an existing span again moves it, so an
            // editable carries at most one of each.
            highlightSpan = new BackgroundColorSpan(pc.getResources().getColor(R.color.uma_keyboard_translation_background));
            underlineSpan = new UnderlineSpan();

            resultQueue = new LinkedBlockingQueue<SuggestionEntry>();
            executor = Executors.newCachedThreadPool();
            scheduler = Executors.newSingleThreadScheduledExecutor();

            // Segmented-button drawables for the four layout keys: left for 62000, middle for
            // 62001 and 62002, right for 62003.
            keyboardView.setKeyDrawable(62000, pc.getResources().getDrawable(R.drawable.segmented_button_left));
            keyboardView.setKeyDrawable(62001, pc.getResources().getDrawable(R.drawable.segmented_button_middle));
            keyboardView.setKeyDrawable(62002, pc.getResources().getDrawable(R.drawable.segmented_button_middle));
            keyboardView.setKeyDrawable(62003, pc.getResources().getDrawable(R.drawable.segmented_button_right));

            // Used only by insertKey, and only when the language is Japanese.
            kanaConverter = RomajiConverter.getInstance(pc.getResources());
        } //if

        // Keeps the system soft input hidden for the presentation's window.
        this.presentation.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Created here but registered only while the keyboard shows; showForField adds it and
        // hideKeyboard removes it.
        hidListener = new HidKeyCallback(this.presentation.getFocusManager());
        continuationText = pc.getString(R.string.translation_continuation_text);
    } //TouchKeyboardController(UMAPresentation, TranslationService)

    /**
     * Determine the language used by the device.
     */
    private void detectLanguage() {
        // Maps the default locale's language code to an InputLanguage; anything unmatched falls
        // back to English, which disables translation.
        Locale.US.getLanguage();
        String current = Locale.getDefault().getLanguage();

        // Locale.SIMPLIFIED_CHINESE and Locale.CHINESE both report "zh", so any Chinese locale,
        // traditional included, maps to CHINESE.
        if (Locale.JAPANESE.getLanguage().equals(current)) {
            language = InputLanguage.JAPANESE;
        } else if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(current) ||
                   Locale.CHINESE.getLanguage().equals(current)) {
            language = InputLanguage.CHINESE;
        } else if (current != null && "th".equals(current)) { //$NON-NLS-1$
            language = InputLanguage.THAI;
        } else {
            language = InputLanguage.ENGLISH;
        } // if-else
    } //detectLanguage()

    /**
     * Add a divider to a LinearLayout.
     */
    private void addDivider(LinearLayout parent, Context context) {
        // Appends a 2 dp wide, full-height separator tagged as keyboard content; at a density of
        // 2.0 it is 4 px wide.
        View divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.uma_keyboard_divider));
        divider.setTag("keyboard_view");

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.MATCH_PARENT);

        parent.addView(divider, params);
    } //addDivider(LinearLayout)

    /**
     * Add a suggestion to the suggestion row.
     * @param suggestion the suggestion string
     * @param context the current context
     */
    private void addSuggestion(String suggestion, Context context) {
        // Appends a focusable suggestion view and then a divider, so a row reads divider, s1,
        // divider, s2, divider, and so on. showSuggestions depends on this pairing when it trims
        // the row in append mode.
        TextView view = new SuggestionView(context);

        // Computed once from the first view's default size, scaled by screen height over 480; a 20
        // px default on a 720 px tall screen gives 30 px for every later suggestion.
        if (suggestionTextSize == 0.0f) {
            suggestionTextSize = view.getTextSize() * screenHeight / 480.0f;
        } //if

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, suggestionTextSize);

        view.setBackgroundResource(R.drawable.uma_keyboard_suggestion_background);
        // The minimum height matches the row height set on suggestionRow in the constructor.
        view.setMinimumHeight(suggestionHeight);
        view.setClickable(true);
        view.setLongClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // 15 px of padding at the start and end; the relative form swaps sides in right-to-left
        // layouts.
        view.setPaddingRelative(15, 0, 15, 0);
        view.setGravity(Gravity.CENTER);
        view.setTag("keyboard_view");

        // Only the view whose text equals the continuation string gets the marker tag that onClick
        // checks.
        if (continuationText.equals(suggestion)) {
            view.setTag(keyHeightRes, "42"); //$NON-NLS-1$
        } //if

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                suggestionHeight);
        params.gravity = Gravity.CENTER_VERTICAL;

        view.setText(suggestion);
        view.setOnClickListener(this);
        suggestionRow.addView(view, params);
        addDivider(suggestionRow, context);
    } //addSuggestion(String, Context)

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Click handler for suggestion views. A tagged continuation view requests more results;
        // any other suggestion replaces the highlighted segment in the keyboard editor and moves
        // on to the next segment.
        TextView textView;
        CharSequence text;

        if (v instanceof TextView) {
            textView = (TextView) v;
            text = textView.getText();

            /*
             * A view carrying the continuation tag asks for more suggestions
             * for the current text.
             */
            if (v.getTag(keyHeightRes) != null) {
                EditText edit = null;
                // Prefers the focused EditText's text; in FULL_SCREEN mode with no EditText
                // focused it falls back to the keyboard editor.
                View f = presentation.getCurrentFocus();
                if (f instanceof EditText) {
                    edit = (EditText)f;
                    scheduleTranslation(edit.getText(), true);
                } else if (mode == KeyboardMode.FULL_SCREEN) {
                    scheduleTranslation(keyboardEditor.getText(), true);
                } //if-else
            } else {
                // Always edits the keyboard editor's text, whatever has focus.
                Editable editable = keyboardEditor.getEditableText();
                int start = editable.getSpanStart(highlightSpan);

                // A negative start means no segment is highlighted, so the click changes nothing.
                if (start >= 0) {
                    int end = editable.getSpanEnd(highlightSpan);
                    int utStart, utEnd;

                    editable.replace(start, end, text);
                    suggestionRow.removeAllViews();

                    // With segments left, the underline start moves past the inserted text so only
                    // the unconverted rest stays underlined. For example, if the underline starts
                    // at 4 and a 2-character suggestion is inserted there, it then starts at 6.
                    if (segmentIndex < (segments.length - 1)) {
                        utStart = editable.getSpanStart(underlineSpan);
                        utStart = utStart + text.length();
                        utEnd = editable.getSpanEnd(underlineSpan);
                        editable.setSpan(underlineSpan, utStart, utEnd, Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        segmentIndex += 1;
                        LabeledValues segment = segments[segmentIndex];
                        // append is false, so the row is rebuilt for the next segment, whose label
                        // showSuggestions highlights from the new underline start.
                        showSuggestions(segment.getLabel(), segment.getValues(), false);
                    } else {
                        // The last segment ends the composition: both spans go, the box stops
                        // taking focus and focus returns to the editor or key.
                        editable.removeSpan(underlineSpan);
                        editable.removeSpan(highlightSpan);
                        setSuggestionFocusable(false);
                        restoreFocus();
                    } //if-else
                } //if
            } //if-else
        } //if
    } //onClick(View)

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the keyboard layout's background.
        logger.debug("mKeyboardLayout - onTouch()"); //$NON-NLS-1$

        return true;
    } //onTouch(View, MotionEvent)

    /**
     * Show the keyboard for the given editor.
     * @param editor the editor to show the keyboard
     */
    public synchronized void showForField(EditText editor) {
        // Synchronized with hideKeyboard. In FULL_SCREEN mode with a target already set, a
        // different non-null editor first gets the old target's text committed back, then becomes
        // the target, and its text is copied in if the keyboard is already showing. Otherwise the
        // editor simply becomes the target.
        if (targetEditor != null && mode == KeyboardMode.FULL_SCREEN) {
            if (editor != null && !targetEditor.equals(editor)) {
                /* Commit changes from the keyboard editor to the previous target */
                commitEditorText();
                targetEditor = editor;

                if (isShowing()) {
                    keyboardEditor.setText(targetEditor.getText());
                    int length = keyboardEditor.getEditableText().length();
                    keyboardEditor.setSelection(length);

                    // Focus moves with focus events suppressed, so FieldListener does not react,
                    // and the previous suppression value is put back after.
                    boolean prevCompletion = suppressFocusEvents;
                    suppressFocusEvents = true;
                    keyboardEditor.requestFocus();
                    suppressFocusEvents = prevCompletion;
                } //if
            } //if
        } else {
            targetEditor = editor;
        } //if

        // Only the first show of a cycle attaches the layout, registers HID input and schedules
        // the focus work; calls while showing only change the target.
        if (!isShowing()) {
            // In FULL_SCREEN mode focus events stay suppressed until hideKeyboard resets the flag,
            // so focus moving between the editor and keys cannot hide or re-show the keyboard.
            suppressFocusEvents = (mode == KeyboardMode.FULL_SCREEN);

            /* Add the keyboard layout to the top of the application content view. */
            if (keyboardLayout.getParent() == null) {
                // hideKeyboard detaches the layout, so each new show cycle attaches it again.
                presentation.addContentView(keyboardLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } //if

            keyboardLayout.bringToFront();
            presentation.addHIDInputEventListener(hidListener);

            // isShowing tests this view's visibility, so from here on the keyboard counts as
            // showing.
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setEnabled(true);

            final UMAFocusManager focusManager = presentation.getFocusManager();
            // Decides once, on the first show, whether a focus root is used; the posted runnable,
            // hideKeyboard and the HID callback all rely on that result.
            checkFocusRoot(focusManager);

            /* Give the editor focus after the current code block has run. */
            mainHandler.postDelayed(new Runnable() {
                // Runs 10 ms later on the main thread and rechecks isShowing, because the keyboard
                // may have been hidden in between.
                @Override
                    public void run() {
                        if (isShowing()) {
                            /*
                             * In full-screen mode the keyboard editor gets the focus and a
                             * copy of the target editor's text. In panning mode the focus
                             * goes to the keyboard view when a focus root is used.
                             */
                            int length;
                            if (mode == KeyboardMode.FULL_SCREEN) {
                                keyboardEditor.setVisibility(View.VISIBLE);
                                // pushState here is matched by popState in hideKeyboard, which
                                // gives the caller's focus root back.
                                if (usesFocusRoot) {
                                    // push the state of the current focus root and set
                                    // the focus root to the root of the keyboard
                                    // layout, then set the focus to the keyboard editor

                                    focusManager.pushState();
                                    focusManager.setFocusRoot((ViewGroup) keyboardLayout);
                                    focusManager.requestFocusForView(keyboardEditor);
                                } else {
                                    keyboardEditor.requestFocus();
                                } //if-else

                                /*
                                 * Copy the contents of the target editor to
                                 * the keyboard editor
                                 */
                                if (targetEditor != null) {
                                    // The target's text is copied in with the caret at its end;
                                    // with no target the editor starts empty.
                                    keyboardEditor.setText(targetEditor.getText());
                                    length = keyboardEditor.getEditableText().length();
                                    keyboardEditor.setSelection(length);
                                } else {
                                    keyboardEditor.setText("");
                                } //if-else
                            } else {
                                if (usesFocusRoot) {
                                    focusManager.pushState();
                                    focusManager.setFocusRoot((ViewGroup) keyboardLayout);
                                    keyboardView.setFocus(focusManager);
                                } //if
                            } //if-else
                        } //if
                    } //run()
            }, 10L);

            // Hides any system soft input open for the field's window.
            if (editor != null) {
                InputMethodManager imm = (InputMethodManager) presentation.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            } //if
        } //if
    } //showForField(EditText)

    /**
     * Determine once whether the Presentation's focus manager uses a focus root
     * that is visible and belongs to the same window as the content view.
     */
    private void checkFocusRoot(UMAFocusManager fm) {
        // Caches the answer the first time only. It is true only if the focus manager has a root
        // whose root view is visible and is the same view as the content's root view; a root in
        // another window gives false.
        if (usesFocusRoot == null) {
            if (fm != null) {
                View root = fm.getFocusRoot();
                View cv = presentation.findViewById(android.R.id.content);
                if (root != null) {
                    View rv = root.getRootView();
                    usesFocusRoot = (rv.getVisibility() == View.VISIBLE) && rv.equals(cv.getRootView());
                } else {
                    usesFocusRoot = false;
                } //if-else
            } else {
                usesFocusRoot = false;
            } //if-else
        } //if
    } //checkFocusRoot(UMAFocusManager)

    /**
     * Hide the keyboard.
     */
    public synchronized void hideKeyboard() {
        // Synchronized with showForField, and does nothing when already hidden. The steps run in
        // order: stop HID routing, detach the layout, hide the view (which makes isShowing false),
        // restore the focus root, then commit the text in FULL_SCREEN mode.
        if (isShowing()) {
            presentation.removeHIDInputEventListener(hidListener);

            ViewGroup grp = (ViewGroup) keyboardLayout.getParent();
            if (grp != null) {
                grp.removeView(keyboardLayout);
            } //if

            keyboardView.setVisibility(View.GONE);
            keyboardView.setEnabled(false);

            // Suppression is on during popState, so the focus change it causes does not reach
            // FieldListener's show or hide logic.
            if (usesFocusRoot) {
                /*
                 * Restore the previous focus root. Setting the suppress
                 * focus flag keeps the focus change from being handled.
                 */
                boolean pfe = suppressFocusEvents;
                suppressFocusEvents = true;
                presentation.getFocusManager().popState();
                suppressFocusEvents = pfe;
            } //if

            // Suppression stays on while the target regains focus, so that focus gain does not
            // reopen the keyboard.
            if (mode == KeyboardMode.FULL_SCREEN) {
                suppressFocusEvents = true;
                keyboardEditor.setVisibility(View.INVISIBLE);

                /*
                 * If a focus root is used, the focus has already been restored
                 * with the previous focus root. Otherwise set the focus to the
                 * target editor.
                 */
                if (targetEditor != null) {
                    commitEditorText();

                    // With a focus root, popState has already restored focus, so only the plain
                    // case requests focus on the target.
                    if (!usesFocusRoot) {
                        targetEditor.requestFocus();
                    } //if
                } //if
            } //if

            // Clears the flag and the target, so the next showForField starts a fresh cycle.
            suppressFocusEvents = false;
            targetEditor = null;
        } //if
    } //hideKeyboard()

    /**
     * Indicate whether the keyboard is showing or not.
     */
    public boolean isShowing() {
        // Based only on the keyboard view's visibility, not on whether the layout is attached.
        return keyboardView.getVisibility() == View.VISIBLE;
    } //isShowing()

    /**
     * Register a field to automatically show the keyboard whenever
     * the field gains focus or is clicked.
     */
    public void watchField(EditText editor) {
        // The FieldListener constructor installs itself on the editor as its focus, click and
        // touch listener, replacing any set before; the editor's references keep it alive.
        new FieldListener(editor);
    } //watchField(EditText)

    /**
     * Watch a field and attach the listener to call when the keyboard's enter key
     * triggers an editor action on the field.
     */
    public void watchFieldWithListener(EditText editor, TextView.OnEditorActionListener listener) {
        // handleEditorAction reads this tag when the enter key triggers an editor action on the
        // field.
        editor.setTag(R.id.tag_kb_listener, listener);
        new FieldListener(editor);
    } //watchFieldWithListener(EditText, OnEditorActionListener)

    /**
     * Change the keyboard being displayed.
     */
    private void switchKeyboard(Keyboard k, int keyCode) {
        // Layout changes happen only when k differs from the current layout; the key highlight is
        // applied in every case.
        if (keyboardView.getKeyboard() != k) {
            java.util.List<Keyboard.Key> keys = k.getKeys();

            // Relabels the key with code 62002 on the layout about to show, using a label chosen
            // per language; for Thai the label is left as defined.
            for (Keyboard.Key key : keys) {
                if (key.codes.length > 0 && key.codes[0] == 62002) {
                    if (language == InputLanguage.ENGLISH) {
                        key.label = "\u3000";
                    } else if (language == InputLanguage.JAPANESE) {
                        key.label = "\u3041\u3043\u3045";
                    } else if (language == InputLanguage.CHINESE) {
                        key.label = "\u62fc\u97f3";
                    } //if-else
                } //if
            } //for

            keyboardView.setKeyboard(k);

            // Selecting the alternate layout turns translation on and starts a new
            // TranslationWorker; any other layout turns it off, and the running worker exits at
            // its next poll timeout.
            if (k == altLayout) {
                suggestionRow.removeAllViews();
                setSuggestionFocusable(false);
                suggestionContainer.setVisibility(View.VISIBLE);

                translating = true;
                workerRunning = true;
                executor.execute(new TranslationWorker());
            } else {
                // INVISIBLE hides the suggestion area but keeps its space in the layout.
                suggestionContainer.setVisibility(View.INVISIBLE);

                translating = false;
                workerRunning = false;
                clearSuggestions(keyboardEditor.getEditableText());
            } //if-else

            // A new layout brings new key views, so the focus root is reset to the keyboard layout
            // and focus placed on the editor or the key view.
            if (isShowing() && usesFocusRoot) {
                /*
                 * Point the focus root at this keyboard's layout and move
                 * the focus onto it after the keyboard change.
                 */
                UMAFocusManager fm = presentation.getFocusManager();
                fm.setFocusRoot((ViewGroup) keyboardLayout);
                if (mode == KeyboardMode.FULL_SCREEN) {
                    fm.requestFocusForView(keyboardEditor);
                } else {
                    keyboardView.setFocus(fm);
                } //if-else
            } //if
        } //if

        keyboardView.highlightKey(keyCode);
    } //switchKeyboard(Keyboard, int)

    /** Handle deleting the selected text on the underlying EditText's content */
    private void deleteSelection(EditText view, Editable edit) {
        // A selection is deleted whole; a bare caret deletes the character before it; a caret at 0
        // does nothing. Selection 3..7 removes four characters, and caret 5 removes the one at
        // index 4.
        int startSel = view.getSelectionStart();
        int endSel = view.getSelectionEnd();

        if (endSel > startSel) {
            edit.delete(startSel, endSel);
        } else if (startSel > 0) {
            edit.delete(startSel - 1, startSel);
        } //if-else
    } //deleteSelection(EditText, Editable)

    /* ------------- KeyboardView.OnKeyboardActionListener interface -------------- */
    @Override
    public void onPress(int primaryCode) {
        // Ignore

    } //onPress(int)

    @Override
    public void onRelease(int primaryCode) {
        // Ignore

    } //onRelease(int)

    /**
     * Handles each key from the keyboard view. It edits the focused EditText, or the keyboard
     * editor in FULL_SCREEN mode when no EditText has focus; in PAN mode with no EditText focused,
     * text stays null and only the layout keys act.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        EditText editor = null;
        Editable text = null;
        int startPos = 0;
        View currentFocus = presentation.getCurrentFocus();

        if (currentFocus instanceof EditText) {
            editor = (EditText) currentFocus;
            text = editor.getText();
            startPos = editor.getSelectionStart();
        } else if (mode == KeyboardMode.FULL_SCREEN) {
            editor = keyboardEditor;
            text = keyboardEditor.getText();
            startPos = keyboardEditor.getSelectionStart();
        } //if-else

        if (logger.isDebugEnabled()) {
            // Codes 33 to 255 are also logged as characters.
            if (primaryCode > 32 && primaryCode < 256) {
                logger.debug("onKey({} [{}])", primaryCode, Character.toString((char) primaryCode)); //$NON-NLS-1$
            } else {
                logger.debug("onKey({})", primaryCode); //$NON-NLS-1$
            } //if-else
        } //if

        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                if (text != null) {
                    deleteSelection(editor, text);

                    // While composing, insertKey gets the delete code: it inserts nothing and only
                    // reschedules translation for the shorter underlined text.
                    if (translating) {
                        insertKey(text, startPos, primaryCode);
                    } //if
                } //if

                break;

            // Code 10 is the newline character, used as the enter key; it acts only while a target
            // field is set.
            case 10:
                if (targetEditor != null) {
                    // The underline start is read before clearSuggestions removes the span, so an
                    // enter that ends a composition does nothing more.
                    int spanStart = text.getSpanStart(underlineSpan);

                    if (translating) {
                        if (text != null) {
                            clearSuggestions(text);
                        } //if
                    } //if

                    if (spanStart < 0) {
                        // A multi-line target receives a plain enter key event; any other target
                        // goes through its editor action.
                        if (editor != null && (targetEditor.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
                            sendEnter(editor);
                        } else {
                            handleEditorAction(editor);
                        } //if-else
                    } //if
                } //if

                break;

            case 62000:
                switchKeyboard(lowerLayout, primaryCode);
                break;

            case 62002:
                // Outside English this key opens the alternate layout; in English it only
                // highlights the key of the layout already showing.
                if (language != InputLanguage.ENGLISH) {
                    switchKeyboard(altLayout, primaryCode);
                } else {
                    Keyboard k = keyboardView.getKeyboard();
                    if (k == upperLayout) {
                        keyboardView.highlightKey(62001);
                    } else if (k == symbolLayout) {
                        keyboardView.highlightKey(62003);
                    } else {
                        keyboardView.highlightKey(62000);
                    } //if-else
                } //if

                break;

            case 62001:
                switchKeyboard(upperLayout, primaryCode);
                break;

            case 62003:
                switchKeyboard(symbolLayout, primaryCode);
                break;

            default:
                // Every other code is inserted at the caret as a single char, or added to the
                // composition while translating.
                if (text != null) {
                    String code = Character.toString((char) primaryCode);

                    if (translating) {
                        insertKey(text, startPos, primaryCode);
                    } else {
                        text.insert(startPos, code);
                    } //if-else
                } //if

                break;
        } //switch
    } //onKey()

    /**
     * Runs the target field's editor action. A listener stored under tag_kb_listener is called
     * first, after the text is committed so it sees the current text. If it does not handle the
     * action, the action type decides; anything still unhandled becomes a plain enter on the
     * editor.
     */
    private void handleEditorAction(EditText editor) {
        boolean handled = false;
        TextView.OnEditorActionListener listener = null;
        int intAction = targetEditor.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        listener = (TextView.OnEditorActionListener) targetEditor.getTag(R.id.tag_kb_listener);

        if (listener != null) {
            int actionCode = intAction;
            targetEditor.getImeActionId();
            if (actionCode == EditorInfo.IME_ACTION_UNSPECIFIED) {
                actionCode = targetEditor.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            } //if
            // A key event is supplied only for IME_ACTION_NONE; for other actions the listener
            // receives null.
            KeyEvent event = null;
            if (actionCode == EditorInfo.IME_ACTION_NONE) {
                event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            } //if

            commitEditorText();
            handled = listener.onEditorAction(targetEditor, actionCode, event);
        } //if

        // GO, SEARCH and SEND only commit the text; DONE commits and hides the keyboard.
        if (!handled) {
            switch (intAction) {
                case EditorInfo.IME_ACTION_GO:
                    commitEditorText();
                    handled = true;
                    break;

                case EditorInfo.IME_ACTION_DONE:
                    commitEditorText();
                    hideKeyboard();
                    handled = true;
                    break;

                case EditorInfo.IME_ACTION_SEARCH:
                    commitEditorText();
                    handled = true;
                    break;

                case EditorInfo.IME_ACTION_SEND:
                    commitEditorText();
                    handled = true;
                    break;

                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_PREVIOUS:
                    // Figure out what view should be focused next, searching
                    // down for "next" and up for "previous"
                    View nextView = targetEditor;
                    // focusSearch walks down for NEXT and up for PREVIOUS, skipping views that are
                    // not EditText, until an EditText is found or the search returns null.
                    boolean forward = intAction == EditorInfo.IME_ACTION_NEXT;

                    while (nextView != null) {
                        if (forward) {
                            nextView = nextView.focusSearch(View.FOCUS_DOWN);
                        } else {
                            nextView = nextView.focusSearch(View.FOCUS_UP);
                        } //if-else

                        if (nextView instanceof EditText) {
                            commitEditorText();

                            // Suppression is lifted for this request, so the new field's
                            // FieldListener sees the focus gain and re-targets the keyboard with
                            // showForField.
                            boolean prevSuppress = suppressFocusEvents;
                            suppressFocusEvents = false;
                            nextView.requestFocus();
                            suppressFocusEvents = prevSuppress;

                            nextView = null;
                            handled = true;
                        }
                    } //while

                    break;

                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NONE:
                default:
                    break;
            } //switch
        } //if

        if (!handled) {
            sendEnter(editor);
        } //if
    } //handleEditorAction(EditText)

    /**
     * Copies the keyboard editor's text to the target with the caret at its end; in PAN mode
     * typing already goes straight into the field, so nothing is copied.
     */
    private void commitEditorText() {
        /*
         * When full-screen mode is used the keyboardEditor's content is committed to
         * the target editor.
         */
        if (mode == KeyboardMode.FULL_SCREEN && targetEditor != null) {
            targetEditor.setText(keyboardEditor.getText());
            targetEditor.setSelection(targetEditor.getEditableText().length());
        } //if
    } //commitEditorText()

    /**
     * Sends a full enter press, a down event followed by an up event, to the editor.
     */
    private void sendEnter(EditText editor) {
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    } //sendEnter(EditText)

    /**
     * Keeps the composition under the underline span. The first character goes in at the caret and
     * starts the span; later ones go in at the span's end, wherever the caret is, and the
     * inclusive end widens the span. In Japanese the whole underlined text is then passed through
     * the converter.
     */
    private void insertKey(Editable edit, int pos, int code) {
        int start = edit.getSpanStart(underlineSpan);

        if (code != Keyboard.KEYCODE_DELETE) {
            if (start < 0) {
                start = pos;
                edit.insert(pos, Character.toString((char) code));
                edit.setSpan(underlineSpan, pos, pos + 1, Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                edit.insert(edit.getSpanEnd(underlineSpan), Character.toString((char) code));
            } //if-else

            if (language == InputLanguage.JAPANESE) {
                int end = edit.getSpanEnd(underlineSpan);
                String text = edit.toString().substring(start, end);
                // After two letters the underline covers both, and the converter's output for them
                // replaces that range.
                edit.replace(start, end, kanaConverter.convert(text));

                end = edit.getSpanEnd(underlineSpan);
                // Re-applies the span over start to the new end, so the underline covers exactly
                // the converted text.
                edit.setSpan(underlineSpan, start, end, Spanned.SPAN_COMPOSING | Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } //if
        } //if

        scheduleTranslation(edit, false);
    } //insertKey(Editable, int, int)

    /**
     * Debounces translation. Each call cancels the pending request and schedules a new one 500 ms
     * out, so keys at 0, 200 and 400 ms produce one request at 900 ms. The underlined characters
     * are copied now, so later edits do not change the request. With no non-empty underline, the
     * composition is cleared instead.
     */
    private void scheduleTranslation(final Editable editable, final boolean append) {
        if (translationTask != null) {
            translationTask.cancel(false);
        } //if

        int start = editable.getSpanStart(underlineSpan);
        int end = editable.getSpanEnd(underlineSpan);

        if (start >= 0 && end > start) {
            final char[] chars = new char[end - start];
            editable.getChars(start, end, chars, 0);

            translationTask = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    SuggestionEntry entry = new SuggestionEntry();
                    entry.append = append;
                    entry.text = new String(chars);
                    resultQueue.offer(entry);

                    translationTask = null;
                } //run()
            }, null);

            scheduler.schedule(translationTask, 500L, TimeUnit.MILLISECONDS);
        } else {
            clearSuggestions(editable);
        } //if-else
    } //scheduleTranslation(Editable, boolean)

    /**
     * Ends any composition without changing the text: both spans and the suggestions are removed
     * and focus is restored. With no underline span it does nothing.
     */
    private void clearSuggestions(Editable editable) {
        int start = editable.getSpanStart(underlineSpan);

        if (start >= 0) {
            editable.removeSpan(underlineSpan);
            editable.removeSpan(highlightSpan);
            suggestionRow.removeAllViews();

            setSuggestionFocusable(false);
            restoreFocus();
        } //if
    } //clearSuggestions(Editable)

    /**
     * The text should be put into the console.  For dead keys it should be
     * the fully combined text.
     *
     */
    @Override
    public void onText(CharSequence text) {
        // Ignore

    } //onText(CharSequence)

    /**
     * A left swipe occurred.
     *
     */
    @Override
    public void swipeLeft() {
        // Ignore

    } //swipeLeft()

    /**
     * A right swipe occurred.
     *
     */
    @Override
    public void swipeRight() {
        // Ignore

    } //swipeRight()

    /**
     * A down swipe occurred.
     *
     */
    @Override
    public void swipeDown() {
        // Ignore

    } //swipeDown()

    /**
     * An up swipe occurred.
     *
     */
    @Override
    public void swipeUp() {
        // Ignore
    } //swipeUp()

    /**
     * Only logs the old and new focus; no showing or hiding depends on it.
     */
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (logger.isDebugEnabled()) {
            logger.debug("old focus: {} {}", oldFocus == null ? "null" : oldFocus.getClass().getName(), oldFocus == null ? "" : oldFocus.hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
            logger.debug("new focus: {} {}", newFocus == null ? "null" : newFocus.getClass().getName(), newFocus == null ? "" : newFocus.hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
        } //if
    } //onGlobalFocusChanged(View oldFocus, View newFocus)

    /**
     * Release used resources (listener, threads, pending translation task).
     */
    public void release() {
        // Removes the focus listener, stops the worker and shuts down both executors; shutdownNow
        // interrupts the worker's poll. A shut-down executor rejects new tasks, so selecting the
        // alternate layout after this call fails.
        if (treeObserver != null) {
            if (treeObserver.isAlive()) {
                treeObserver.removeOnGlobalFocusChangeListener(this);
            } //if
        } //if

        workerRunning = false;
        executor.shutdownNow();
        if (translationTask != null) {
            translationTask.cancel(true);
            translationTask = null;
        } //if
        scheduler.shutdownNow();
    } //release()

    /**
     * Runs on the worker thread, so translate blocks that thread and not the UI. A null or empty
     * result clears the suggestions; otherwise the result becomes the segment list and its first
     * segment is shown.
     */
    private void handleResult(SuggestionEntry entry) {
        if (entry.text != null) {
            LabeledValues[] results = translationService.translate(entry.text, language, null);
            if (results == null || results.length <= 0) {
                showNoSuggestions();
            } else {
                segments = results;
                segmentIndex = 0;

                if (segments != null && segments.length > 0) {
                    LabeledValues segment = segments[segmentIndex];
                    showSuggestions(segment.getLabel(), segment.getValues(), entry.append);
                } //if
            } //if
        } //if
    } //handleResult(SuggestionEntry)

    /**
     * Runs on the UI thread. Replace mode clears the row, scrolls to the start and adds the
     * leading divider; append mode drops the final continuation view and its divider. It then
     * highlights the label's length from the underline start and adds one view per value.
     */
    private void showSuggestions(final String label, final String[] results, final boolean append) {
        presentation.getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = presentation.getContext();

                if (!append) {
                    suggestionRow.removeAllViews();
                    suggestionRow.setScrollX(0);
                    addDivider(suggestionRow, context);
                } else {
                    int count = suggestionRow.getChildCount();
                    // Append mode removes the continuation view and its divider at the end of the
                    // row; a row with fewer than two children has none to remove.
                    if (count >= 2) {
                        suggestionRow.removeViews(count - 2, 2);
                    } //if
                } //if-else

                Editable edit = keyboardEditor.getEditableText();
                int start = edit.getSpanStart(underlineSpan);
                int end = start + label.length();

                // Results are shown only if the label fits in the text: an underline starting at 3
                // with a 2-character label in 4 characters of text gives end 5, so nothing is
                // highlighted or added, though the box still becomes focusable.
                if (start >= 0 && end <= edit.length() && end > start) {
                    edit.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    for (String result : results) {
                        addSuggestion(result, context);
                    } //for
                } //if

                setSuggestionFocusable(true);
                restoreFocus();
            } //run()
        });
    } //showSuggestions(String, String[], boolean)

    /**
     * Clears the segment state on the calling worker thread and posts the view changes to the UI
     * thread.
     */
    private void showNoSuggestions() {
        segments = null;
        segmentIndex = 0;

        presentation.getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                suggestionRow.removeAllViews();
                setSuggestionFocusable(false);
                restoreFocus();
            } //run()
        });
    } //showNoSuggestions()

    /**
     * True for the keyboard editor in FULL_SCREEN mode and for key views; for any other non-null
     * view, true when it carries the keyboard tag; false for null. FieldListener uses it so focus
     * moving into the keyboard neither hides nor re-targets it.
     */
    private boolean isKeyboardTarget(View view) {
        boolean controlInLayout = (view == keyboardEditor && mode == KeyboardMode.FULL_SCREEN) ||
                                  (view instanceof UMAKeyboardView.KeyView);

        return !controlInLayout && view != null ? isSuggestionView(view) : controlInLayout;
    } //isKeyboardTarget(View)

    /**
     * Matches every view tagged "keyboard_view", which includes dividers and the suggestion row,
     * not only the suggestion views.
     */
    private boolean isSuggestionView(View view) {
        boolean result = false;
        Object tag = view.getTag();

        if (tag != null) {
            result = "keyboard_view".equals(tag);
        } //if

        return result;
    } //isSuggestionView(View)

    /**
     * Restore the focus to its prior value based on the current presentation mode
     * (pan mode or full-screen mode) and whether an alternate focus root is being
     * used.
     */
    private void restoreFocus() {
        // With a focus root, it points the root back at the keyboard layout, keeps the current
        // focus if that view is still shown, and otherwise falls back to the editor or the key
        // view; without one, it requests focus on the editor or the target directly.
        View prevFocus;
        if (usesFocusRoot) {
            UMAFocusManager fm = presentation.getFocusManager();
            prevFocus = fm.getCurrentFocus();

            fm.setFocusRoot((ViewGroup) keyboardLayout);
            if (prevFocus.isShown()) {
                fm.requestFocusForView(prevFocus);
            } else {
                if (mode == KeyboardMode.FULL_SCREEN) {
                    fm.requestFocusForView(keyboardEditor);
                } else {
                    keyboardView.setFocus(fm);
                } //if-else
            } //if-else
        } else {
            if (mode == KeyboardMode.FULL_SCREEN) {
                keyboardEditor.requestFocus();
            } else {
                targetEditor.requestFocus();
            } //if-else
        } //if-else
    } //restoreFocus()

    /**
     * The box can take focus only while it holds suggestions; it is switched off whenever they are
     * cleared.
     */
    private void setSuggestionFocusable(boolean focusable) {
        suggestionBox.setFocusable(focusable);
        suggestionBox.setFocusableInTouchMode(focusable);
    } //setSuggestionFocusable(boolean)

    /**
     * One per watched field, holding that field. It shows the keyboard on focus gain, click or
     * touch release, and hides it when focus leaves for a view outside the keyboard. Its
     * constructor adds the no-suggestions flag to the field's input type.
     */
    private class FieldListener implements View.OnFocusChangeListener, View.OnClickListener, View.OnTouchListener {
        private EditText editor;

        public FieldListener(EditText editor) {
            super();

            this.editor = editor;

            editor.setOnFocusChangeListener(this);
            editor.setOnClickListener(this);
            editor.setOnTouchListener(this);

            int flags = editor.getInputType();
            editor.setInputType(flags | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } //FieldListener(EditText)

        @Override
        public void onFocusChange(View view, boolean gainedFocus) {
            if (logger.isDebugEnabled()) {
                if (view != null) {
                    logger.debug("onFocusChanged({} [{}], {}) ignoring = {}", view.getClass().getSimpleName(), view.hashCode(), gainedFocus, suppressFocusEvents); //$NON-NLS-1$
                } else {
                    logger.debug("onFocusChanged(null, {}) ignoring = ", gainedFocus, suppressFocusEvents); //$NON-NLS-1$
                } //if-else
            } //if

            // All focus changes are ignored while suppression is on. A gain by a field other than
            // the current target shows the keyboard for it; a loss hides it unless the new focus
            // is a keyboard view.
            if (!suppressFocusEvents) {
                if (gainedFocus) {
                    if (view != targetEditor) {
                        if (!isKeyboardTarget(view)) {
                            logger.debug("    showing keyboard for field {}", view != null ? view.hashCode() : "null"); //$NON-NLS-1$ //$NON-NLS-2$
                            showForField((EditText) view);
                        } //if
                    } //if
                } else {
                    View currentFocus = presentation.getCurrentFocus();

                    if (!isKeyboardTarget(currentFocus)) {
                        logger.debug("    hiding keyboard for field {}", view != null ? view.hashCode() : "null"); //$NON-NLS-1$ //$NON-NLS-2$
                        hideKeyboard();
                    } //if
                } //if-else
            } //if
        } //onFocusChange(View, boolean)

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = true;

            logger.debug("onTouch()"); //$NON-NLS-1$

            // The field handles the touch itself while its input type is TYPE_NULL, then gets its
            // original flags back. The listener returns true, so normal dispatch does not repeat
            // the touch; the keyboard opens on ACTION_UP if it is hidden.
            if (view.equals(editor)) {
                int flags = editor.getInputType();
                editor.setInputType(InputType.TYPE_NULL);
                editor.onTouchEvent(event);
                editor.setInputType(flags);

                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (!isShowing()) {
                        logger.debug("    showing keyboard for field {}", view.hashCode()); //$NON-NLS-1$
                        showForField(editor);
                    } //if
                } //if
            } else {
                handled = false;
            } //if-else

            return handled;
        } //onTouch(View, MotionEvent)

        @Override
        public void onClick(View view) {
            logger.debug("onClick()"); //$NON-NLS-1$
            if (view.equals(editor)) {
                logger.debug("    showing keyboard for field {}", view.hashCode()); //$NON-NLS-1$
                showForField((EditText) view);
            } //if
        } //onClick(View)

    }; //FieldListener

    /**
     * A suggestion view that takes focus on ACTION_DOWN before normal touch handling, so
     * focus-based navigation follows the touched suggestion.
     */
    private class SuggestionView extends TextView {
        private SuggestionView(Context context) {
            super(context);
        } //SuggestionView(Context)

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                if (!isFocused()) {
                    requestFocus();
                } //if
            } //if

            return super.onTouchEvent(event);
        } //onTouchEvent(MotionEvent)

    } //SuggestionView

    /**
     * Converts the main HID button into synthetic touches on the focus manager's current view, but
     * only when a focus root is used. downTime and pressedView record an open press; a downTime of
     * 0 means no press is open.
     */
    private class HidKeyCallback extends UMASimpleHIDInputCallback {
        private long downTime;
        private View pressedView;
        private UMAFocusManager focusManager;

        public HidKeyCallback(UMAFocusManager focusManager) {
            super();
            this.focusManager = focusManager;
        } //HidKeyCallback(UMAFocusManager)

        @Override
        public boolean onPressDownButton(int buttonId) {
            boolean handled = false;
            logger.debug("got HID event DOWN for button {}", buttonId); //$NON-NLS-1$

            if (usesFocusRoot) {
                View currentFocus = focusManager.getCurrentFocus();

                switch (buttonId) {
                    case BUTTON_MAIN:
                        handled = pressView(currentFocus);
                        break;

                    default:
                        break;
                } //switch
            } //if

            return handled;
        } //onPressDownButton(int)

        @Override
        public boolean onPressUpButton(int buttonId) {
            boolean handled = false;
            logger.debug("got HID event UP for button {}", buttonId); //$NON-NLS-1$

            if (usesFocusRoot) {
                switch (buttonId) {
                    case BUTTON_MAIN:
                        handled = releaseView(focusManager.getCurrentFocus());
                        break;

                    default:
                        break;
                } //switch
            } //if

            return handled;
        } //onPressUpButton(int)

        @Override
        public boolean onTranslate(int x, int y) {
            logger.debug("got HID event TRANSLATE at ({}, {})", x, y); //$NON-NLS-1$
            return super.onTranslate(x, y);
        } //onTranslate(int, int)

        @Override
        public void onDoubleClickButton(int buttonId) {
            logger.debug("got HID event DOUBLE_CLICK for button {}", buttonId); //$NON-NLS-1$
            super.onDoubleClickButton(buttonId);
        } //onDoubleClickButton()

        @Override
        public void onLongPressButton(int buttonId) {
            logger.debug("got HID event LONG_PRESS for button {}", buttonId); //$NON-NLS-1$
            super.onLongPressButton(buttonId);
        } //onLongPressButton(int)

        /**
         * Any press still open is released first. Only key and suggestion views get a synthetic
         * ACTION_DOWN at their center; for other views the record is cleared and the event is
         * reported unhandled.
         */
        private boolean pressView(View view) {
            boolean handled = false;

            if (pressedView != null) {
                /*
                 * A view that was pressed but not released gets a release event
                 * before the given view is pressed.
                 */
                if (downTime != 0) {
                    cancelPress(pressedView);
                } //if
            } //if

            /*
             * Only keys and suggestions receive the synthesized touch events. For
             * any other view the pressed-button record is cleared.
             */
            if ((view instanceof UMAKeyboardView.KeyView) ||
                (view instanceof SuggestionView)) {
                // getX is relative to the parent and the width is halved in integer math: a key at
                // x 100 with width 61 gives 130.
                float x = view.getX() + view.getWidth() / 2;
                float y = view.getY() + view.getHeight() / 2;

                downTime = SystemClock.uptimeMillis();

                // Key views are not sent the event themselves; the keyboard view gets it instead.
                // The event is recycled after dispatch, so no receiver may keep it.
                MotionEvent event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
                if (view instanceof UMAKeyboardView.KeyView) {
                    /* Key events are dispatched to the keyboard view */
                    keyboardView.onTouchEvent(event);
                } else {
                    view.onTouchEvent(event);
                } //if-else

                event.recycle();
                pressedView = view;
                handled = true;
            } else {
                pressedView = null;
                downTime = 0;
            } //if-else

            return handled;
        } //pressView(View)

        /**
         * If focus moved since the press, the new view is pressed first (which releases the old
         * one), so the UP matches a DOWN on the same view. The UP keeps the press's downTime, so
         * the gesture lasts from press to release. The record is always cleared at the end.
         */
        private boolean releaseView(View view) {
            boolean handled = false;

            if ((view instanceof UMAKeyboardView.KeyView) ||
                (view instanceof SuggestionView)) {
                /*
                 * If the focus moved to another view since the press, that view is
                 * pressed first so the release matches it.
                 */
                if (view != pressedView) {
                    pressView(view);
                } //if

                float x = view.getX() + view.getWidth() / 2;
                float y = view.getY() + view.getHeight() / 2;

                MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                if (view instanceof UMAKeyboardView.KeyView) {
                    /* Key events are dispatched to the keyboard view */
                    keyboardView.onTouchEvent(event);
                } else {
                    view.onTouchEvent(event);
                } //if-else

                event.recycle();
                handled = true;
            } else {
                // A release over a view that is neither a key nor a suggestion still ends the open
                // press on the view that was pressed.
                if (pressedView != null && downTime > 0) {
                    /* Release the previously pressed view before clearing the record */
                    cancelPress(pressedView);
                } //if
            } //if-else

            pressedView = null;
            downTime = 0;

            return handled;
        } //releaseView(View)

        /**
         * Ends an open press by sending an ACTION_UP at the view's center through the same route
         * as pressView, then clears the record.
         */
        private void cancelPress(View view) {
            if (view instanceof UMAKeyboardView.KeyView ||
                view instanceof SuggestionView) {

                float x = view.getX() + view.getWidth() / 2;
                float y = view.getY() + view.getHeight() / 2;
                MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);

                if (view instanceof UMAKeyboardView.KeyView) {
                    /* Key events are dispatched to the keyboard view */
                    keyboardView.onTouchEvent(event);
                } else {
                    view.onTouchEvent(event);
                } //if-else

                event.recycle();
                downTime = 0;
                pressedView = null;
            } //if
        } //cancelPress(View)

    } //HidKeyCallback

    /**
     * One translation request: the underlined text copied at scheduling time, and whether the
     * results append to the row (continuation) or replace it.
     */
    private class SuggestionEntry {
        String text;
        boolean append;
    } //SuggestionEntry

    private class TranslationWorker implements Runnable {

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // Loops while workerRunning is set, waiting up to 600 ms per poll, so it exits within
            // about 600 ms of the flag being cleared. An interrupt only ends the current wait, and
            // the flag is checked again.
            SuggestionEntry entry;

            while (workerRunning) {
                entry = null;
                try {
                    /* Wait with a timeout so the running flag is checked regularly */
                    entry = resultQueue.poll(600L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    /* Ignore this error */
                } //try-catch

                if (entry != null) {
                    handleResult(entry);
                }
            } //while
        } //run()

    } //TranslationWorker

} //TouchKeyboardController
