package com.hihonor.unifiedauthwidget.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.android.widget.HwLockPatternViewEx;

/**
 * Pattern view of the unified widget. It draws and detects like HwLockPatternViewEx and also
 * shows every touch event to an extra listener, which sees the events without consuming them.
 */
public class LockPatternView extends HwLockPatternViewEx {
    /**
     * Listener that sees the touch events of this view, or null.
     */
    public View.OnTouchListener mPatternViewOnTouchListener;

    /**
     * Creates the view from a layout.
     *
     * @param context Context
     * @param attrs   attributes of the XML tag
     */
    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener that sees every touch event before the pattern view handles it. Its
     * return value is ignored: the pattern view always gets the event too.
     *
     * @param listener the listener, or null to remove it
     */
    public void setPatternViewOnTouchListener(View.OnTouchListener listener) {
        mPatternViewOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mPatternViewOnTouchListener != null) {
            mPatternViewOnTouchListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }
}
