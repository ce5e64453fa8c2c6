/*
 * Stand-in for the vendor UI kit's com.hihonor.android.widget.HwToolbar, which is not available outside
 * the device: the platform Toolbar.
 */
package com.hihonor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

/**
 * Toolbar.
 */
public class HwToolbar extends Toolbar {
    /**
     * Inflation constructor.
     *
     * @param context context
     * @param attrs XML attributes
     */
    public HwToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
