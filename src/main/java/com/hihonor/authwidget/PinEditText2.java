/*
 * Draws a fixed row of PIN slots instead of visible text: each typed character fills one dot,
 * while empty slots show a dot background over a row background and, when the error flag is set,
 * an error border. init converts the dp defaults to pixels and applies XML attributes.
 * setBackgroundBounds then lays out one dot rectangle per slot, which onDraw reads, so it has to
 * run (via onSizeChanged, clearText or setPinType) before drawing. Measurement ignores the
 * parent's specs and uses the row width, and a posted checkExcessWidth shrinks the blocks when the
 * row overflows its parent. The selection is pinned to the end of the text, copy menus are
 * suppressed, and editor actions reach the client listener only once every slot is filled.
 */
package com.hihonor.authwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.hihonor.authwidget.util.HwLogUtil;

/**
 * Implements OnEditorActionListener so that setOnEditorActionListener can place this view between
 * the input method and the client's listener.
 */
public class PinEditText2 extends EditText implements TextView.OnEditorActionListener {
    public static final float DEFAULT_BLOCK_SIZE = 54.0f;

    public static final float DEFAULT_DOT_SIZE = 16.0f;

    public static final float DEFAULT_HALF_SCREEN = 0.5f;

    public static final float DEFAULT_PIN_HEIGHT = 32.0f;

    /**
     * Values accepted by setPinType; any other value keeps the current slot count, block size and
     * drawables.
     */
    public static final int PIN_TYPE_FOUR = 0;

    public static final int PIN_TYPE_SIX = 1;

    public static final String TAG = "PinEditText";

    public static final int LENGTH_PIN_FOUR = 4;

    public static final int LENGTH_PIN_SIX = 6;

    public static final float DEF_SPI_SCALE = 1.0f;

    /**
     * Client listener stored by setOnEditorActionListener; onEditorAction calls it only when the
     * text has reached mMaxLength.
     */
    public TextView.OnEditorActionListener mEditorListener;

    /**
     * Looked up and cached by showInputKeyboardWhenFocused on first use.
     */
    public InputMethodManager mInputMethodManager;

    public int mPinType = PIN_TYPE_SIX;

    /**
     * Gap between blocks; it starts in dp, becomes pixels in init and is then truncated to a whole
     * number.
     */
    public float mSpace = 0.5f;

    /**
     * Width of one slot in pixels after init; setPinType replaces it with a dimension resource and
     * checkExcessWidth can shrink it.
     */
    public float mBlockSize = 54;

    public float mDotSize = 16;

    /**
     * Measured height; init scales it by density, but it is not read from XML attributes.
     */
    public float mHeight = 32;

    /**
     * Number of slots drawn and the cap on counted characters; setPinType sets it to 4 or 6.
     */
    public int mMaxLength = 6;

    /**
     * When true, onDraw adds the error border; setError(false) clears it on every selection
     * change.
     */
    public boolean mHasError = false;

    public Drawable mPinBackground;

    public Drawable mPinErrorBounder;

    public Drawable mDot;

    public Drawable mDotBackground;

    /**
     * One rectangle per slot, filled by setBackgroundBounds and indexed from 0 to mMaxLength - 1
     * by onDraw.
     */
    public RectF[] mDotRect = null;

    public PinEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PinEditText2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public PinEditText2(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    /**
     * Shrinks every block when both this view and the ideal row are wider than the parent,
     * spreading the overflow plus one pixel over all slots. Example: six 162px blocks with 1px
     * gaps give a 977px row; in a 900px parent each block loses (977 - 900 + 1) / 6 = 13px and
     * becomes 149px, and a new layout is requested. A parent that is not a View skips the check.
     */
    private void checkExcessWidth() {
        ViewParent viewParent = getParent();
        if (!(viewParent instanceof View)) {
            return;
        }
        int parentWidth = ((View) viewParent).getWidth();
        int rowWidth = Float.valueOf(mMaxLength * mBlockSize + (mMaxLength - 1) * mSpace).intValue();
        if (this.getWidth() > parentWidth && rowWidth > parentWidth) {
            mBlockSize -= Float.valueOf((this.getWidth() - parentWidth + 1f) / mMaxLength).intValue();
            requestLayout();
            invalidate();
        }
    }

    /**
     * Hides the cursor, installs a callback that blocks the selection menu, and filters touches;
     * super.setCustomSelectionActionModeCallback is needed because this class's override only
     * logs.
     */
    private void forbiddenCopy() {
        setCursorVisible(false);
        super.setCustomSelectionActionModeCallback(new ActionModeCallback());
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // UP, CANCEL and OUTSIDE are passed on (return false) after the keyboard is
                // requested, and UP takes focus first; every other action, such as DOWN or MOVE,
                // is consumed, so the EditText's own touch handling does not receive it.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                        // fall-through
                    case MotionEvent.ACTION_OUTSIDE:
                        // fall-through
                    case MotionEvent.ACTION_UP:
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            view.requestFocus();
                        }
                        showInputKeyboardWhenFocused();
                        return false;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The defaults are converted from dp to pixels first so they serve as fallbacks in the same
     * unit that getDimension returns for XML values; at density 2 the block default becomes 108px
     * unless the blockSize attribute gives another size.
     */
    private void init(Context context, AttributeSet attrs) {
        if (context == null) {
            HwLogUtil.w(TAG, "context is null!");
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        mSpace *= density;
        mBlockSize *= density;
        mHeight *= density;
        mDotSize *= density;

        // Load styled attributes (xml)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinEditText2, 0, 0);
        try {
            // The density-scaled values are used only when an attribute is absent; missing
            // drawables stay null, and onDraw then skips them.
            mSpace = a.getDimension(R.styleable.PinEditText2_pinSpacing, mSpace);
            mBlockSize = a.getDimension(R.styleable.PinEditText2_blockSize, mBlockSize);
            mDotSize = a.getDimension(R.styleable.PinEditText2_dotSize, mDotSize);
            mPinBackground = a.getDrawable(R.styleable.PinEditText2_pinBackground);
            mPinErrorBounder = a.getDrawable(R.styleable.PinEditText2_pinErrorBounder);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        float defDpiScale = getDefDpiScale();
        // Dividing by the 1.0 scale and then truncating rounds down to whole pixels; for example,
        // 1.5px of spacing at density 3 becomes 1.
        mBlockSize = Float.valueOf(mBlockSize / defDpiScale).intValue();
        mSpace = Float.valueOf(mSpace / defDpiScale).intValue();
        mDot = context.getDrawable(R.drawable.img_unlock_password_inputting);
        mDotBackground = context.getDrawable(R.drawable.img_dot_background);
        forbiddenCopy();
    }

    /**
     * Computes the shared bounds of the row drawables and one centred dot rectangle per slot from
     * the measured size.
     */
    private void setBackgroundBounds() {
        // give padding to 0 because we draw the Drawable itself
        setPadding(0, 0, 0, 0);

        // Padding was just set to zero, so this rectangle spans the whole measured view.
        Rect rect = new Rect(0, getPaddingTop(), getMeasuredWidth(), getMeasuredHeight() - getPaddingBottom());
        if (mPinBackground != null) {
            mPinBackground.setBounds(rect);
        }
        if (mPinErrorBounder != null) {
            mPinErrorBounder.setBounds(rect);
        }

        // The array is reused when it already has enough slots, so switching from six slots to
        // four keeps the longer array.
        if (mDotRect == null || mDotRect.length < mMaxLength) {
            mDotRect = new RectF[mMaxLength];
        }

        // Horizontal inset that centres a dot in its block: with a 54px block and a 16px dot, (54
        // - 16) >> 1 = 19, which leaves a 16px-wide dot.
        int blockPadding = (Float.valueOf(mBlockSize - mDotSize).intValue() >> 1);
        // Vertical inset: with a 32px height and a 16px dot it is 8, so the dots span y from 8 to
        // 24.
        int dotPaddingH = ((rect.bottom - rect.top - Float.valueOf(mDotSize).intValue()) >> 1);
        int dotTop = rect.top + dotPaddingH;
        int dotBottom = rect.bottom - dotPaddingH;

        int offset = getPaddingStart();
        for (int i = 0; i < mMaxLength; i++) {
            mDotRect[i] = new RectF(offset + blockPadding, dotTop, offset + mBlockSize - blockPadding, dotBottom);
            // Each slot starts one block plus one gap after the previous one, truncated to whole
            // pixels at every step.
            offset += Float.valueOf(mBlockSize + mSpace).intValue();
        }
    }

    /**
     * Empties the text and recomputes the slot rectangles so onDraw has bounds for the current
     * mMaxLength.
     */
    public void clearText() {
        setText(null);
        setBackgroundBounds();
    }

    /**
     * Does not call super, so typed characters are never rendered; it paints the row background,
     * the optional error border, every empty slot and then one filled dot per typed character, in
     * that order.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Editable text = getText();
        int textLength = text.length();

        // Clamped so the filled-dot loop never indexes past the mMaxLength slots.
        textLength = (textLength > mMaxLength) ? mMaxLength : textLength;

        if (mPinBackground != null) {
            mPinBackground.draw(canvas);
        }

        if (mHasError) {
            if (mPinErrorBounder != null) {
                mPinErrorBounder.draw(canvas);
            }
        }

        for (int i = 0; i < mMaxLength; i++) {
            // Float bounds are truncated because Drawable bounds take integers.
            mDotBackground.setBounds(Float.valueOf(mDotRect[i].left).intValue(), Float.valueOf(mDotRect[i].top).intValue(),
                    Float.valueOf(mDotRect[i].right).intValue(), Float.valueOf(mDotRect[i].bottom).intValue());
            mDotBackground.draw(canvas);
        }
        // draw text
        for (int i = 0; i < textLength; i++) {
            mDot.setBounds(Float.valueOf(mDotRect[i].left).intValue(), Float.valueOf(mDotRect[i].top).intValue(), Float.valueOf(mDotRect[i].right)
                    .intValue(), Float.valueOf(mDotRect[i].bottom).intValue());
            mDot.draw(canvas);
        }

    }

    /**
     * Always 1.0, so the divisions by it in init and the scale check in setPinType change nothing
     * beyond truncation.
     */
    public static float getDefDpiScale() {
        return DEF_SPI_SCALE;
    }

    /**
     * Acts only on IME_NULL, DONE and NEXT. With fewer than mMaxLength characters it returns true
     * and consumes the action, so four digits in six-slot mode are held back; once every slot is
     * full it forwards the action and returns false, whatever the client listener returns.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            if (getText().length() < mMaxLength) {
                return true;
            }
            if (mEditorListener != null) {
                mEditorListener.onEditorAction(v, actionId, event);
            }
        }
        return false;
    }

    /**
     * Width is mMaxLength blocks plus mMaxLength - 1 gaps, for example 6 * 54 + 5 * 0 = 324 at
     * density 1 after the spacing truncates to 0, and height is mHeight; the overflow check is
     * posted so it runs once getWidth and the parent's width are known.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Float.valueOf(mMaxLength * mBlockSize + (mMaxLength - 1) * mSpace).intValue(),
                Float.valueOf(mHeight).intValue());
        post(() -> checkExcessWidth());
    }

    /**
     * Returns true so drawing always proceeds.
     */
    @Override
    public boolean onPreDraw() {
        return true;
    }

    /**
     * Any selection change clears the error border. A caret or range that is not at the end is
     * moved there; that setSelection call re-enters this method with end positions, and only that
     * call reaches super.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        setError(false);
        CharSequence text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * The slot rectangles depend on the measured size, so they are rebuilt on every size change
     * before the overflow check is queued.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        setBackgroundBounds();
        post(() -> checkExcessWidth());
    }

    /**
     * Public callers cannot replace the selection callback, and the call is only logged;
     * forbiddenCopy uses super to get past this.
     */
    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        HwLogUtil.e(TAG, "setCustomSelectionActionModeCallback: Not supported.");
    }

    /**
     * Keeps this view as the registered listener and stores the caller's, so onEditorAction can
     * hold back actions on incomplete input; with null, nothing is forwarded, but short input is
     * still consumed.
     */
    @Override
    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        super.setOnEditorActionListener(this);
        mEditorListener = l;
    }

    /**
     * Switching type resets the input: it sets the slot count, length filter, block size and
     * drawables from resources, clears the text and then rebuilds the slot rectangles, while
     * calling it with the current type does nothing. The second setFilters call repeats the filter
     * for mMaxLength, so an unknown type still gets a filter for the old length.
     */
    public void setPinType(int type) {
        if (mPinType == type) {
            return;
        }

        mPinType = type;

        switch (mPinType) {
            case PIN_TYPE_FOUR:
                mMaxLength = LENGTH_PIN_FOUR;
                setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(LENGTH_PIN_FOUR) });
                mBlockSize = getResources().getDimensionPixelOffset(R.dimen.pin_block_size_in_four);
                mPinBackground = getResources().getDrawable(R.drawable.pinedit_figure4_backgroud);
                mPinErrorBounder = getResources().getDrawable(R.drawable.bg_border);
                break;
            case PIN_TYPE_SIX:
                mMaxLength = LENGTH_PIN_SIX;
                setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(LENGTH_PIN_SIX) });
                mBlockSize = getResources().getDimensionPixelOffset(R.dimen.pin_block_size_in_six);

                mPinBackground = getResources().getDrawable(R.drawable.pinedit_figure6_backgroud);
                mPinErrorBounder = getResources().getDrawable(R.drawable.bg_border);
                break;

            default:
                break;
        }

        setText(null);

        setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(mMaxLength) });

        float defDpiScale = getDefDpiScale();
        if (defDpiScale != 1) {
            mBlockSize /= defDpiScale;
            this.requestLayout();
            this.invalidate();
        } else {
            setBackgroundBounds();
        }
    }

    /**
     * Looks up and caches the input method service on first use, then asks it to show the keyboard
     * for this view; if the service is unavailable, nothing is shown.
     */
    public void showInputKeyboardWhenFocused() {
        Context context = getContext();
        if (context == null) {
            HwLogUtil.e(TAG, "showInputKeyboardWhenFocused context is null");
            return;
        }

        if (mInputMethodManager == null) {
            Object obj = context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (obj instanceof InputMethodManager) {
                mInputMethodManager = (InputMethodManager) obj;
            }
        }
        if (mInputMethodManager != null) {
            mInputMethodManager.showSoftInput(this, 0);
            HwLogUtil.i(TAG, "Show soft input method.");
        }
    }

    /**
     * Redraws only when the flag actually changes.
     */
    private void setError(boolean b) {
        if (mHasError != b) {
            mHasError = b;
            invalidate();
        }
    }

    /**
     * onCreateActionMode returns false, so the action mode is not started and no cut, copy or
     * paste menu appears; the private constructor means only this class creates it.
     */
    public static class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

}
