/*
 * A TextView that scrolls its own text vertically once the line count passes maxLines. It also
 * shrinks its text while it is taller than a set dimension. initView registers the view as its own
 * global layout listener. On each layout pass, onGlobalLayout shrinks the text, records the line
 * count in mCurLineCount and resets the scroll when needed. While the text overflows, touch
 * handling keeps the last raw Y in mLastScrollY, and handleActionMove lets the parent intercept a
 * drag only once the text is at its top or bottom edge.
 */
package com.hihonor.unifiedauthwidget.common.widget;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;

public class VerticalScrollTextView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {
    public static final int TEXT_SIZE_SUB_FACTOR = 3;
    public static final int DEVIATION = 5;
    /**
     * Line count from the previous layout pass. It is used to detect that the text has changed its
     * wrapping.
     */
    public int mCurLineCount = 0;
    public float mLastScrollY = 0;

    public VerticalScrollTextView(Context context) {
        super(context);
        initView();
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When all lines fit, touches get default TextView handling with no interception changes.
        if (getLineCount() <= getMaxLines()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                break;
            case MotionEvent.ACTION_DOWN:
                mLastScrollY = event.getRawY();
                break;
            default:
                // On up, cancel and any other action, interception is handed back to the parent.
                getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onGlobalLayout() {
        int pixelSize = getResources().getDimensionPixelSize(R.dimen.applock_title_max_height);
        if (getHeight() > pixelSize) {
            // Each pass takes 3 px off the text size. The change triggers another layout, so a 48
            // px size goes to 45, 42 and so on until the height is within the dimension.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - TEXT_SIZE_SUB_FACTOR);
        }

        int lastLineCount = mCurLineCount;
        mCurLineCount = getLineCount();

        // Jumps back to the top when the text fits, or when the line count differs from the last
        // pass, as after new text is set.
        if (mCurLineCount <= getMaxLines() || mCurLineCount != lastLineCount) {
            scrollTo(0, 0);
        }

    }

    private void handleActionMove(MotionEvent event) {
        float dis = mLastScrollY - event.getRawY();

        int offsetTemp = getLineHeight();
        // Maximum scroll offset: the lines beyond maxLines times the line height. For example, 6
        // lines with maxLines 4 and a 50 px line height give 100 px.
        int mLineOffset = getLineCount() * offsetTemp - offsetTemp * getMaxLines();

        // A finger moving up scrolls toward the end. Within 5 px of the bottom offset, the parent
        // may take the gesture.
        if (dis > 0) {
            if (Math.abs(mLineOffset - getScrollY()) < DEVIATION) {
                getParent().requestDisallowInterceptTouchEvent(false);
            } else {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        // A finger moving down at the very top gives the gesture to the parent. Otherwise the view
        // keeps it.
        if (dis < 0) {
            if (getScrollY() == 0) {
                getParent().requestDisallowInterceptTouchEvent(false);
            } else {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        mLastScrollY = event.getRawY();
    }

    private void initView() {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        AccessibilityHelper accessibilityHelper = AccessibilityHelper.getInstance(getContext());
        // The scrolling movement method and the scroll bar are set up only when no screen reader
        // is active.
        if (!accessibilityHelper.isScreenReaderEnable()) {
            setMovementMethod(ScrollingMovementMethod.getInstance());
            setVerticalScrollBarEnabled(true);
            setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }
    }
}
