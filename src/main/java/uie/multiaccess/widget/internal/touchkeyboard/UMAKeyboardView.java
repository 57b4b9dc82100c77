package uie.multiaccess.widget.internal.touchkeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import uie.multiaccess.R;
import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.view.UMAFocusManager;

/**
 * Keyboard View with support of
 * custom background drawables,
 * transparent colors,
 * manageable focus of keys.
 */
public class UMAKeyboardView extends KeyboardView {
    /** the maximum alpha value of the area shaded when some key is long pressed. */
    private float dimAlpha;
    /** a background drawable. */
    private Drawable keyBackground;
    /** the padding of the key background drawable. */
    private Rect keyBackgroundPadding = new Rect();
    /** a paint object for drawing the keys. */
    private Paint labelPaint = new Paint();
    /** a color of the key labels.  */
    private int keyTextColor = -1;
    /** the size of the text in characters. */
    private int keyTextSize = 33;
    /** a height scale of the drawing. */
    private float scale = 1.0f;
    /** a size of the text in the label. */
    private int labelTextSize = 21;
    /** a Canvas for the keyboard background and the key labels. */
    private Canvas bitmapCanvas;
    /** a Bitmap for drawing the keyboard background and the key labels. */
    private Bitmap keyboardBitmap;
    /** a flag indicating that a long press popup key view is been shown. */
    private boolean longPressed;
    /** a half-transparent black color. */
    private static final int TRANSPARENT_BLACK = 0x80000000;
    /** a view of the enter key. */
    private KeyView enterKeyView;
    /** a background color of the keyboard grid. */
    private int backgroundColor;
    /** a view of the shift key. */
    private KeyView shiftKeyView;
    /** a listener the key events are forwarded to. */
    private KeyboardView.OnKeyboardActionListener actionListener;
    // Variables for invalidating part of keyboard bitmap
    /** a key to be updated next. */
    private Key invalidatedKey;
    /** drawables by key code, drawn instead of the key background. */
    private SparseArray<Drawable> keyDrawables;
    /** the indices of the special keys. */
    private HashMap<Key, Integer> keyIndices = new HashMap<Key, Integer>();
    /** a part of the View to be drawn. */
    private Rect dirtyRect = new Rect();
    /** a clip rectangle for clipping if drawing the whole bitmap and not just individual keys. */
    private Rect clipRect = new Rect(0, 0, 0, 0);
    /** a flag indicating that the bitmap has to be checked and redrawn for a new keyboard. */
    private boolean bitmapDirty;
    /** a flag indicating that all keys have to be redrawn. */
    private boolean allKeysInvalid;
    /** knowledge of a grid to know which parts have to be redrawn. */
    private NavigableKeyboard keyboard;
    /** the parent layout holding the key views. */
    private RelativeLayout keyboardRoot;
    /** Metrics of the screen. */
    private DisplayMetrics displayMetrics;
    /** a shadow color of the letters. */
    private int shadowColor = 0xbb000000;
    /** a shadow radius of the letters. */
    private float shadowRadius = 2.75f;
    /** whether the translation key works as such, otherwise it acts as the shift key. */
    private boolean translationKeyEnabled = true;
    /** focusable views overlaid over individual keys. */
    private Map<Key, KeyView> keyViews = new HashMap<Key, KeyView>();
    /** a layered view controller. */
    private UMAPresentation presentation;
    /** a logger. */
    private final Logger logger = AppLog.getLoggerFor("UMA/Keyboard");

    /**
     * a listener forwarding the key events, passing the translation key
     * as the shift key when the translation key is disabled.
     */
    private class ForwardingListener implements OnKeyboardActionListener {
        @Override
        public void onPress(int primaryCode) {
            if (actionListener != null) {
                if (translationKeyEnabled) {
                    actionListener.onPress(primaryCode);
                } else {
                    switch (primaryCode) {
                    // With translation disabled, the translation key (62002) is reported as shift
                    // (62003) and the real shift key is swallowed, so listeners see a single
                    // shift.
                    case 62002:
                        actionListener.onPress(62003);
                        break;
                    case 62003:
                        break;
                    default:
                        actionListener.onPress(primaryCode);
                        break;
                    }
                }
            }
        }

        @Override
        public void onRelease(int primaryCode) {
            if (actionListener != null) {
                if (translationKeyEnabled) {
                    actionListener.onRelease(primaryCode);
                } else {
                    switch (primaryCode) {
                    case 62002:
                        actionListener.onRelease(62003);
                        break;
                    case 62003:
                        break;
                    default:
                        actionListener.onRelease(primaryCode);
                        break;
                    }
                }
            }
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (actionListener != null) {
                if (translationKeyEnabled) {
                    actionListener.onKey(primaryCode, keyCodes);
                } else {
                    switch (primaryCode) {
                    case 62002:
                        actionListener.onKey(62003, keyCodes);
                        break;
                    case 62003:
                        break;
                    default:
                        actionListener.onKey(primaryCode, keyCodes);
                        break;
                    }
                }
            }
            // Any key commit ends the long-press dimming drawn in drawKeys.
            longPressed = false;
        }

        @Override
        public void onText(CharSequence text) {
            if (actionListener != null) {
                actionListener.onText(text);
            }
            longPressed = false;
        }

        @Override
        public void swipeLeft() {
            if (actionListener != null) {
                actionListener.swipeLeft();
            }
        }

        @Override
        public void swipeRight() {
            if (actionListener != null) {
                actionListener.swipeRight();
            }
        }

        @Override
        public void swipeDown() {
            if (actionListener != null) {
                actionListener.swipeDown();
            }
        }

        @Override
        public void swipeUp() {
            if (actionListener != null) {
                actionListener.swipeUp();
            }
        }
    }

    /**
     * An empty view to be put over the key with the focus capabilities.
     *
     */
    static class KeyView extends View {
        /** A default style for painting the outline of the view. */
        private static Paint keyPaint;

        /** Whether {@link KeyView#onDraw(Canvas)} should draw itself. */
        private boolean enabled = true;

        /** The keyboard view the key belongs to. */
        private UMAKeyboardView keyboardView;

        /** A logger for this View. */
        private final Logger logger = AppLog.getLoggerFor("UMA/KeyView");

        /**
         * Creates a key view with a generated id.
         *
         * @param context
         */
        public KeyView(Context context) {
            super(context);
            initPaint();
        }

        /**
         * Enables or disables this view
         * for input by changing whether it is focusable.
         * This also changes the drawing operation.
         *
         * {@inheritDoc}
         */
        @Override
        public void setEnabled(boolean enabled) {
            // Focusability follows the enabled flag so disabled keys are skipped during focus
            // navigation.
            this.enabled = enabled;
            super.setFocusable(this.enabled);
            super.setFocusableInTouchMode(this.enabled);
        }

        /**
         * Initialize a default normal paint for this view instance.
         */
        private void initPaint() {
            setId(View.generateViewId());
            // The paint is static and shared by all key views; it is set up once for the first
            // instance.
            if (keyPaint == null) {
                keyPaint = new Paint();
                keyPaint.setStrokeWidth(1.5f);
                keyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                keyPaint.setColor(Color.argb(Color.alpha(TRANSPARENT_BLACK),
                                             Color.red(TRANSPARENT_BLACK),
                                             Color.green(TRANSPARENT_BLACK),
                                             Color.blue(TRANSPARENT_BLACK)));
            }
        }

        /**
         * Overridden to handle disabled view behavior.
         *
         * {@inheritDoc}
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (logger.isDebugEnabled()) {
                // The copy is shifted by the view position to log coordinates in the parent's
                // space, and recycled so the pool is not drained.
                MotionEvent copy = MotionEvent.obtain(event);
                logger.debug("onTouchEvent() event: {}", event.toString());
                copy.offsetLocation(getX(), getY());
                logger.debug("other event: {}", copy.toString());
                copy.recycle();
            }
            if (!enabled) {
                // Consumes the event so a disabled key does not pass the touch through to the
                // keyboard beneath.
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        }

        /**
         * Visualize the key view, if not enabled.
         *
         * {@inheritDoc}
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!enabled) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), keyPaint);
            }
            else if (logger.isTraceEnabled()) {
                // Trace mode temporarily reuses the shared paint for a yellow outline and must
                // restore fill and color, since the disabled path draws with it.
                keyPaint.setStyle(Paint.Style.STROKE);
                keyPaint.setColor(Color.YELLOW);
                canvas.drawRect(0, 0, getWidth(), getHeight(), keyPaint);
                keyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                keyPaint.setColor(Color.argb(Color.alpha(TRANSPARENT_BLACK),
                                             Color.red(TRANSPARENT_BLACK),
                                             Color.green(TRANSPARENT_BLACK),
                                             Color.blue(TRANSPARENT_BLACK)));
            }
        }
    }

    /**
     * Constructs a UMAKeyboardView with a default style.
     *
     * @param context
     * @param attrs
     */
    public UMAKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    /**
     * Constructs a UMAKeyboardView with a style defined by itself or the other Views.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public UMAKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, context);
    }

    /**
     * Assigns a drawable to be drawn instead of the key background for the keys with the given code.
     */
    public void setKeyDrawable(int keyCode, Drawable drawable) {
        if (keyDrawables == null) {
            // Created lazily; a null drawable is ignored rather than clearing an existing entry.
            keyDrawables = new SparseArray<Drawable>(4);
        }

        if (drawable != null) {
            keyDrawables.put(keyCode, drawable);
        }
    }

    /**
     * Changes the state of the special keys, highlighting the key with the given code.
     *
     * @param primaryCode is the code of the key to highlight.
     */
    public void highlightKey(int primaryCode) {
        for (Key k : keyIndices.keySet()) {
            if (k.codes[0] == primaryCode) {
                // A key already pressed is pressed again only if it is sticky and not yet on.
                if (!k.pressed || !k.on && k.sticky) {
                    k.pressed = true;
                }
                if (k.sticky) {
                    k.on = true;
                }
                invalidateKey(keyIndices.get(k));
            } else if (k.on || k.pressed) {
                k.pressed = false;
                if (k.sticky) {
                    k.on = false;
                }
                invalidateKey(keyIndices.get(k));
            }
        }
    }

    /**
     * Set to be in the identical mode as a regular keyboard view,
     * if off, otherwise, it's not.
     *
     * @param translationKey
     */
    public void setTranslationKeyEnabled(boolean translationKey) {
        translationKeyEnabled = translationKey;
    }

    /**
     * Remembers the parent layout of the key views,
     * removing the key views from the previous parent.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // The key views live in the parent layout, so moving to a new RelativeLayout parent must
        // drop the views held by the old one.
        if (parent instanceof RelativeLayout && parent != keyboardRoot) {
            if (keyboardRoot != null) {
                removeKeyViews();
            }
            keyboardRoot = (RelativeLayout) parent;
        }
    }

    /**
     * Initialize common attributes for Views.
     *
     * @param attrs
     */
    private void init(AttributeSet attrs, Context context) {
        // The superclass gets a forwarding listener; setOnKeyboardActionListener below only
        // replaces its target, so the translation-to-shift mapping stays in place.
        super.setOnKeyboardActionListener(new ForwardingListener());
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(0);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAlpha(255);
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        if (attrs != null) {
            TypedArray a =
                context.obtainStyledAttributes(
                            attrs,
                            new int[] { android.R.attr.shadowColor, android.R.attr.shadowRadius,
                                        android.R.attr.keyBackground,
                                        android.R.attr.keyTextSize,
                                        android.R.attr.labelTextSize,
                                        android.R.attr.keyTextColor,
                                        android.R.attr.keyPreviewLayout,
                                        android.R.attr.keyPreviewOffset,
                                        android.R.attr.keyPreviewHeight,
                                        android.R.attr.verticalCorrection,
                                        android.R.attr.popupLayout,
                                        android.R.attr.letterSpacing },
                            android.R.attr.letterSpacing, 0);

            final int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                // indices into the attribute array above
                switch (attr) {
                case 0: // shadowColor
                    shadowColor = a.getColor(attr, shadowColor);
                    break;
                case 1: // shadowRadius
                    // The current shadowColor is passed as the fallback value here, not the
                    // current shadowRadius.
                    shadowRadius = a.getFloat(attr, shadowColor);
                    break;
                case 2: // keyBackground
                    keyBackground = a.getDrawable(attr);
                    int alpha = 0x80;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // On KitKat and later the drawable's own alpha is kept if it is above
                        // 0x80; below that the alpha is forced to 0x80.
                        alpha = Math.max(keyBackground.getAlpha(), alpha);
                    }
                    keyBackground.setAlpha(alpha);
                    break;
                case 3: // keyTextSize
                    keyTextSize = a.getDimensionPixelSize(attr, keyTextSize);
                    break;
                case 4: // labelTextSize
                    labelTextSize = a.getDimensionPixelSize(attr, labelTextSize);
                    break;
                case 5: // keyTextColor
                    keyTextColor = a.getColor(attr, keyTextColor);
                    break;
                }
            }
            a.recycle();
            if (keyBackground != null) {
                // Padding is read once here and used to centre labels and icons inside every key.
                keyBackground.getPadding(keyBackgroundPadding);
            }
            dimAlpha = 0.5f;
        }
        // Text sizes are scaled relative to a 480 pixel tall screen; for example a height of 960
        // doubles keyTextSize 33 to 66.
        scale = displayMetrics.heightPixels / 480f;
        backgroundColor = getResources().getColor(R.color.uma_keyboard_background);
    }

    /**
     * An injection method to this View.
     *
     * {@inheritDoc}
     */
    @Override
    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        actionListener = listener;
    }

    /**
     * Marks the whole view to be redrawn into the bitmap.
     *
     * {@inheritDoc}
     */
    @Override
    public void invalidateAllKeys() {
        super.invalidateAllKeys();
        // Widens the area that drawKeys redraws into the cached bitmap; the rectangle is cleared
        // only after drawing.
        dirtyRect.union(0, 0, getWidth(), getHeight());
        allKeysInvalid = true;
    }

    /**
     * Marks the area of the key to be redrawn into the bitmap.
     *
     * {@inheritDoc}
     */
    @Override
    public void invalidateKey(int keyIndex) {
        super.invalidateKey(keyIndex);
        List<Key> keys = getKeyboard().getKeys();
        if (keys == null || keys.size() == 0) {
            return;
        }
        // Out-of-range indices are ignored after the superclass call, so only the bitmap region
        // stays untouched.
        if (keyIndex < 0 || keyIndex >= keys.size()) {
            return;
        }
        final Key key = keys.get(keyIndex);
        // Remembers the last key only; if several keys are marked, the union rectangle no longer
        // fits one key and drawKeys redraws all of them.
        invalidatedKey = key;
        dirtyRect.union(key.x + getPaddingLeft(),
                        key.y + getPaddingTop(),
                        key.x + key.width + getPaddingLeft(),
                        key.y + key.height + getPaddingTop());
        if (!translationKeyEnabled && key.codes.length > 0
                && (key.codes[0] == 62002 || key.codes[0] == 62003)) {
            // The shift key is shown at the translation key's spot, which a redraw of either key
            // alone misses, so the whole keyboard is redrawn.
            invalidateAllKeys();
        }
    }

    /**
     * Destroy any seen cached drawings of the keys.
     *
     * {@inheritDoc}
     */
    @Override
    public void closing() {
        super.closing();
        // Dropping the bitmap forces onDraw to rebuild it on the next draw.
        keyboardBitmap = null;
        bitmapCanvas = null;
        longPressed = false;
    }

    /**
     * A method to draw the keyboard from the cache or recreate it when a key update asks it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawKeys must run before drawBitmap whenever the bitmap is missing, since drawBitmap
        // needs a non-null bitmap.
        if (allKeysInvalid || keyboardBitmap == null || bitmapDirty) {
            drawKeys();
        }

        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(keyboardBitmap, 0, 0, null);
    }

    /**
     * Draws the invalidated keys onto the cached bitmap, creating the bitmap if needed.
     */
    private void drawKeys() {
        if (keyboardBitmap == null || bitmapDirty) {
            // The bitmap is reallocated only when missing or when a new keyboard changed the view
            // size; otherwise it is reused and fully repainted.
            if (keyboardBitmap == null
                || bitmapDirty && (keyboardBitmap.getWidth() != getWidth()
                                    || keyboardBitmap.getHeight() != getHeight())) {
                // Width and height are kept at least 1 because a bitmap cannot have a zero size
                // before layout.
                int width = Math.max(1, getWidth());
                int height = Math.max(1, getHeight());
                keyboardBitmap = Bitmap.createBitmap(displayMetrics, width, height, Bitmap.Config.ARGB_8888);
                bitmapCanvas = new Canvas(keyboardBitmap);
            }
            invalidateAllKeys();
            bitmapDirty = false;
        }

        /** A reusable {@link Canvas} to draw onto. */
        Canvas canvas = bitmapCanvas;
        // The clip is limited to the dirty area and restored afterwards, so pixels outside it keep
        // their cached contents.
        canvas.save();
        canvas.clipRect(dirtyRect);

        // Returns after clipping, so with no keyboard the bitmap is left as it was and the dirty
        // state is not reset.
        if (keyboard == null) {
            canvas.restore();
            return;
        }

        /** A reusable {@link Paint}. */
        final Paint paint = labelPaint;
        /**
         * A reusable {@link Drawable} for the keyboard.
         */
        final Drawable keyDrawable = keyBackground;

        /** A reusable {@link Rect} clipping rectangle cache. */
        final Rect clipRect = this.clipRect;

        /** A reusable {@link Rect} drawable padding cache. */
        final Rect padding = keyBackgroundPadding;
        final int keyPaddingLeft = getPaddingLeft();
        final int keyPaddingTop = getPaddingTop();

        /** A reusable list of keys of the grid. */
        final List<Key> keys = getKeyboard().getKeys();

        /** A reusable key updated next. */
        final Key invalidKey = invalidatedKey;


        /** A key to skip drawing in favor of drawing the same key on separate location. */
        Key skipKey = null;

        paint.setColor(keyTextColor);
        boolean drawSingleKey = false;
        // Job of one key updating is drawing it alone, instead of everything.
        if (invalidatedKey != null && canvas.getClipBounds(clipRect)) {
            final int left = keyPaddingLeft;
            final int top = keyPaddingTop;
          // The key has proper bounds within given rectangle?
            if (invalidKey.x + left - 1 <= clipRect.left
                    && invalidKey.y + top - 1 <= clipRect.top
                    && invalidKey.x + invalidKey.width + left + 1 >= clipRect.right
                    && invalidKey.y + invalidKey.height + top + 1 >= clipRect.bottom) {
                drawSingleKey = true;
            }
        }
        // Clears only the clipped area to transparent, so the background color drawn in onDraw
        // shows through.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        final float labelTextSize = this.labelTextSize * scale;
        final float keyTextSize = this.keyTextSize  * scale;

        for (final Key key : keys) {
            if (drawSingleKey && invalidKey != key) {
                continue;
            }
            if (keyboard.isBlank(key)) {
                continue;
            }
            String label;
            /** A key's primary code to be redrawn with a separate drawable. */
            final int keyCode = key.codes.length == 1 ? key.codes[0] : 0;
            Drawable drawable;
            if (keyDrawables != null && keyDrawables.get(keyCode) != null) {
                drawable = keyDrawables.get(keyCode);
            } else {
                drawable = keyDrawable;
            }
            final int[] drawableState = key.getCurrentDrawableState();
            drawable.setState(drawableState);

            label = key.label == null ? null : shiftLabel(key.label).toString();

            // Bounds for the drawable
            final Rect bounds = drawable.getBounds();
            final int width = key.width;
            final int height = key.height;
            final int paddingLeft = keyPaddingLeft;
            final int paddingTop = keyPaddingTop;
            // The drawable is drawn at the origin of a canvas already translated to the key, so
            // its bounds need only the key size.
            if (width != bounds.right || height != bounds.bottom) {
                drawable.setBounds(0, 0, width, height);
            }
            final int drawableX = 0;
            final int drawableY = 0;

            // This relies on the translation key coming before the shift key in the key list;
            // otherwise skipKey is still null when shift is drawn.
            if (keyCode == 62002 && !translationKeyEnabled) {
                // If translation key is disabled, its background is not drawn;
                // the shift key's background is drawn in its place.
                canvas.translate(key.x + paddingLeft, key.y + paddingTop);
                skipKey = key;
            } else {
                if (keyCode == 62003 && skipKey != null) {
                    // Draw the shift key at the location of the skipped translation key.
                    canvas.translate(skipKey.x + paddingLeft, skipKey.y + paddingTop);
                } else {
                    canvas.translate(key.x + paddingLeft, key.y + paddingTop);
                }

                drawable.draw(canvas);
            }

            if (label != null) {
                // For characters, use large font. For labels like "Done", use small
                // font.
                if (label.length() > 1 && key.codes.length < 2) {
                    paint.setTextSize(labelTextSize);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    paint.setTextSize(keyTextSize);
                    paint.setTypeface(Typeface.DEFAULT);
                }
                // Draw a drop shadow for the text
                paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

                // Center the label within the padded key
                final int labelX = (width - padding.left - padding.right) / 2 + padding.left;
                // Adds half of text size minus descent so the glyphs sit vertically centred
                // instead of on the baseline.
                final float labelY =
                                   (height - padding.top - padding.bottom) / 2
                                       + (paint.getTextSize() - paint.descent()) / 2 + padding.top;
                // Draw key labels
                canvas.drawText(label, labelX, labelY, paint);
                // Turn off drop shadow
                paint.setShadowLayer(0, 0, 0, 0);
            } else if (key.icon != null) {
                final int iconX = (width - padding.left - padding.right - key.icon.getIntrinsicWidth()) / 2
                                    + padding.left;
                final int iconY = (height - padding.top - padding.bottom - key.icon.getIntrinsicHeight())
                                    / 2 + padding.top;
                canvas.translate(iconX, iconY);
                key.icon.setBounds(drawableX, drawableY,
                                   drawableX + key.icon.getIntrinsicWidth(),
                                   drawableY + key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
                // The icon offset is undone before the key translation is undone below, keeping
                // the canvas back at the origin.
                canvas.translate(-iconX, -iconY);
            }

            // Restore the canvas translation.
            if (keyCode == 62003 && skipKey != null) {
                canvas.translate(-skipKey.x - paddingLeft, -skipKey.y - paddingTop);
            } else {
                canvas.translate(-key.x - paddingLeft, -key.y - paddingTop);
            }
        }
        invalidatedKey = null;
        if (longPressed) {
            // Builds a black color with only the alpha set; 0.5 gives alpha 127.
            paint.setColor((int)(dimAlpha  * 255) << 24);
            canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
        }
        allKeysInvalid = false;
        dirtyRect.setEmpty();
        canvas.restore();
    }

    /**
     * A function to get a shifted label, if any. The label becomes upper cased.
     *
     * @param label a label to be uppercased if shift is pressed.
     * @return the same label or uppercased label based on the keyboard state.
     */
    private CharSequence shiftLabel(CharSequence label) {
        // Only labels of one or two characters starting with a lower-case letter are upper-cased,
        // so word labels such as "Done" stay as they are.
        if (keyboard.isShifted() && label != null && label.length() < 3
                && Character.isLowerCase(label.charAt(0))) {
            label = label.toString().toUpperCase();
        }
        return label;
    }

    /**
     * Sets the keyboard, recreates the key views and indexes the special keys.
     *
     * {@inheritDoc}
     */
    @Override
    public void setKeyboard(Keyboard keyboard) {
        // The cast requires every keyboard given to this view to be a NavigableKeyboard; the field
        // is set first because the steps below read it.
        this.keyboard = (NavigableKeyboard) keyboard;
        super.setKeyboard(keyboard);
        logger.trace("setKeyboard()");
        removeKeyViews();
        createKeyViews();
        indexSpecialKeys();
        // The bitmap is rebuilt on the next draw because the key layout and maybe the view size
        // have changed.
        bitmapDirty = true; // redraw the whole bitmap for the new keyboard.
    }

    /** Indexes the special keys so they can be highlighted. */
    private void indexSpecialKeys() {
        keyIndices.clear();
        List<Key> keys = getKeyboard().getKeys();
        for (Key key : keys) {
            // Only the codes 62000 to 62003 are tracked for highlightKey.
            if (key.codes[0] != 62000
                && key.codes[0] != 62001
                && key.codes[0] != 62002
                && key.codes[0] != 62003) {
                continue;
            }
            // indexOf returns the first equal key, which is the index invalidateKey expects.
            keyIndices.put(key, keys.indexOf(key));
        }
    }

    /**
     * Logs the layout changes.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        logger.trace("onLayout() changed: {}", changed);
    }

    /**
     * Creates a focusable view over each key that is not blank.
     */
    private void createKeyViews() {

        if (keyboard != null) {

            final List<Key> keys = keyboard.getKeys();
            final int keyPaddingLeft = getPaddingLeft();
            final int keyPaddingTop = getPaddingTop();
            final int keyPaddingRight = getPaddingRight();
            final int keyPaddingBottom = getPaddingBottom();
            logger.trace("View: ({}, {}) ({}, {})", getLeft(), getTop(),
                                                    getRight(), getBottom());
            logger.trace("View padding: ({}, {}) ({}, {})",keyPaddingLeft, keyPaddingTop,
                                                            keyPaddingRight,
                                                            keyPaddingBottom);
            logger.trace("key background padding: ({}, {}) ({}, {})",keyBackgroundPadding.left,
                                                                        keyBackgroundPadding.top,
                                                                        keyBackgroundPadding.right,
                                                                        keyBackgroundPadding.bottom);

            // Key views are added to the view found by R.id.keyboardroot, while removeKeyViews
            // removes them from keyboardRoot, the direct parent.
            final RelativeLayout viewRoot = (RelativeLayout) getRootView().findViewById(R.id.keyboardroot);

            for (final Key key : keys) {
                // no view for the blank keys.
                if (!keyboard.isBlank(key)) {
                    RelativeLayout.LayoutParams lp =
                                                     new RelativeLayout.LayoutParams(key.width,
                                                                                     key.height);
                    // Aligning to the keyboard view and offsetting by the key position plus view
                    // padding places each overlay exactly over its key.
                    lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.keyboardview);
                    lp.addRule(RelativeLayout.ALIGN_TOP, R.id.keyboardview);
                    lp.setMargins(key.x + keyPaddingLeft,
                                  key.y + keyPaddingTop,
                                  0,
                                  0);

                    KeyView keyView = new KeyView(getContext());
                    keyView.setFocusable(true);
                    keyView.setFocusableInTouchMode(true);
                    keyView.keyboardView = this;
                    keyView.setLayoutParams(lp);
                    viewRoot.addView(keyView, lp);
                    keyViews.put(key, keyView);
                    if (key.codes.length > 0) {
                        switch (key.codes[0]) {
                        case 10: // enter
                            enterKeyView = keyView;
                            break;
                        // The key with the translation code 62002 is what is stored as
                        // shiftKeyView.
                        case 62002:
                            shiftKeyView = keyView;
                            break;
                        }
                    }
                }
            }
            // Focus links are set after all views exist, since each link needs the id of a
            // neighbour's view.
            linkFocusOrder();
        }
    }

    /**
     * Links the Keyboard relative positions of the keys to the Views to maintain consistent focus navigation.
     */
    private void linkFocusOrder() {
        if (keyboard == null) {
            return;
        }

        for (final Key key : keyViews.keySet()) {
            Key around = keyboard.getKeyAbove(key);
            View keyView = keyViews.get(key);
            if (around != null) {
                // A neighbour returned by the keyboard must also have a view, so it must not be a
                // blank key, or the lookup here yields null.
                keyView.setNextFocusUpId(keyViews.get(around).getId());
            }
            around = keyboard.getKeyBelow(key);
            if (around != null) {
                keyView.setNextFocusDownId(keyViews.get(around).getId());
            }
            around = keyboard.getPreviousKey(key);
            if (around != null) {
                keyView.setNextFocusLeftId(keyViews.get(around).getId());
            }
            around = keyboard.getNextKey(key);
            if (around != null) {
                View nextView = keyViews.get(around);
                keyView.setNextFocusRightId(nextView.getId());
                keyView.setNextFocusForwardId(nextView.getId());
            }
        }
    }

    /**
     * Removes the key views from the parent layout.
     */
    private void removeKeyViews() {
        for (View view : keyViews.values()) {
            // Requires keyboardRoot to be set whenever key views exist; setKeyboard before the
            // view is attached would fail here.
            keyboardRoot.removeView(view);
        }
        keyViews.clear();
        // shiftKeyView is not reset here and keeps the view from the previous keyboard until a new
        // one replaces it.
        enterKeyView = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onLongPress(Key popupKey) {
        logger.trace("onLongPress({})", popupKey != null ? popupKey.label : "null");
        final boolean longPress = super.onLongPress(popupKey);
        if (longPress) {
            // Turns on the dimming overlay; it is turned off by a key or text commit, a click, a
            // cancel or back.
            longPressed = true;
        }
        return longPress;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        logger.trace("onClick({} - {})", view != null ? view.getClass().getSimpleName() : "null", view != null ? view.getId() : "");
        longPressed = false;
        super.onClick(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logger.trace("onTouchEvent({})", event != null ? event.toString() : "null");
        // A cancelled gesture ends any long-press dimming.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            longPressed = false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performClick() {
        logger.trace("performClick()");
        return super.performClick();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean callOnClick() {
        logger.trace("callOnClick()");
        return super.callOnClick();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleBack() {
        logger.trace("handleBack()");
        longPressed = false;
        return super.handleBack();
    }

    public void setPresentation(UMAPresentation presentation) {
        this.presentation = presentation;
    }

    public void setFocus(UMAFocusManager fm) {
        // Focus is requested only once a presentation has been set; this method does not use it
        // otherwise.
        if (presentation == null) {
            return;
        }

        if (enterKeyView != null) {
            fm.requestFocusForView(enterKeyView);
        }
    }
}
