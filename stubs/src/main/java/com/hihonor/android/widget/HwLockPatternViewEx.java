/*
 * Stand-in for the vendor platform's HwLockPatternViewEx (lock pattern input view). It wraps the
 * platform's LockPatternView and reports each drawn pattern as its cells, one digit '1'..'9' per
 * cell, which is the form the stored pattern in LockScreenState takes.
 */

package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.android.internal.widget.LockPatternUtils;
import com.android.internal.widget.LockPatternView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Pattern view that fills itself with a LockPatternView (kept in mLockPatternView, which callers
 * reach by reflection for enableInput / disableInput / clearPattern).
 */
public class HwLockPatternViewEx extends FrameLayout {
    private final LockPatternView mLockPatternView;

    private OnPatternDetectListener mOnPatternDetectListener;

    /**
     * Builds the view from XML.
     *
     * @param context context
     * @param attrs   XML attributes
     */
    public HwLockPatternViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLockPatternView = new LockPatternView(context);
        addView(mLockPatternView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                if (mOnPatternDetectListener != null) {
                    mOnPatternDetectListener.onPatternComplete(
                        new String(LockPatternUtils.patternToByteArray(pattern), StandardCharsets.US_ASCII));
                }
            }
        });
        // The platform view's own colours are white, for the dark lock screen; this view shows on light screens,
        // and its drawn path stays until the pattern is cleared.
        setColor(false, android.R.color.holo_blue_dark);
        mLockPatternView.setFadePattern(false);
    }

    /**
     * Sets who hears a completed pattern.
     *
     * @param listener listener, or null
     */
    public void setOnPatterDetectListener(OnPatternDetectListener listener) {
        mOnPatternDetectListener = listener;
    }

    /**
     * Colours the dots and the path: dots not yet drawn stay grey, drawn dots and the path take the colour, and a
     * wrong pattern shows red.
     *
     * @param isColorValue true when color is a colour value, false when it is a colour resource id
     * @param color        the colour value or resource id
     */
    public void setColor(boolean isColorValue, int color) {
        int value = isColorValue ? color : getContext().getColor(color);
        mLockPatternView.setColors(value, value, getContext().getColor(android.R.color.holo_red_light));
        setDotColor("mDotColor", getContext().getColor(android.R.color.darker_gray));
        setDotColor("mDotActivatedColor", value);
    }

    /** The platform view takes its dot colours from its style only; the vendor view sets them in place. */
    private void setDotColor(String field, int color) {
        try {
            Field dotColor = LockPatternView.class.getDeclaredField(field);
            dotColor.setAccessible(true);
            dotColor.setInt(mLockPatternView, color);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mLockPatternView.invalidate();
    }

    /**
     * Enables or disables drawing as well as the view itself.
     *
     * @param enabled whether a pattern can be drawn
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mLockPatternView.setEnabled(enabled);
    }

    /**
     * Sets the display mode of the drawn pattern.
     *
     * @param mode 0 correct, 1 animate, 2 wrong
     */
    public void setDisplayModeEx(int mode) {
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.values()[mode]);
    }

    /**
     * Hears completed patterns.
     */
    public interface OnPatternDetectListener {
        /**
         * Called when a pattern has been drawn.
         *
         * @param pattern the cells, one digit '1'..'9' per cell (row * 3 + column + 1)
         */
        void onPatternComplete(String pattern);
    }
}
