/*
 * Stand-in for the vendor UI kit's com.hihonor.android.widget.ErrorTipTextLayout (error tip below an
 * input), which is not available outside the device: a LinearLayout that shows the error text in a
 * TextView of its own.
 */
package com.hihonor.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout showing an error tip.
 */
public class ErrorTipTextLayout extends LinearLayout {
    private TextView mErrorView;

    /**
     * Inflation constructor.
     *
     * @param context context
     * @param attrs XML attributes
     */
    public ErrorTipTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the error text; null or empty hides it.
     *
     * @param error error text
     */
    public void setError(CharSequence error) {
        if (mErrorView == null) {
            mErrorView = new TextView(getContext());
            addView(mErrorView);
        }
        mErrorView.setText(error);
        mErrorView.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    }
}
