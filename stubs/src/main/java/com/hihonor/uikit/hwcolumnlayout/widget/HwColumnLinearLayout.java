/*
 * Stand-in for the vendor UI kit's com.hihonor.uikit.hwcolumnlayout.widget.HwColumnLinearLayout
 * (a LinearLayout sized to a column grid), which is not available outside the device. On a phone screen
 * the column grid spans the whole width, so it lays out as a plain LinearLayout.
 */
package com.hihonor.uikit.hwcolumnlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Column-grid LinearLayout.
 */
public class HwColumnLinearLayout extends LinearLayout {
    /**
     * Inflation constructor.
     *
     * @param context context
     * @param attrs XML attributes
     */
    public HwColumnLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the column type used to size the layout.
     *
     * @param columnType column type
     */
    public void setColumnType(int columnType) {
        requestLayout();
    }

    /**
     * Configures the columns for the available area and lays out again.
     *
     * @param width available width in pixels
     * @param height available height in pixels
     * @param density screen density
     */
    public void b(int width, int height, float density) {
        requestLayout();
    }
}
