/*
 * Stand-in for the vendor platform's com.hihonor.android.view.ExtDisplaySizeUtilEx (safe insets of
 * curved displays), which is not available outside the device.
 */
package com.hihonor.android.view;

import android.graphics.Rect;

/**
 * Display size helpers.
 */
public class ExtDisplaySizeUtilEx {
    /**
     * Returns the display's safe insets: the widths of its curved sides.
     *
     * @return insets in pixels, or null when the display has no curved sides
     */
    public static Rect getDisplaySafeInsets() {
        int[] sides = DisplaySideRegionEx.curvedSides();
        return sides == null ? null : new Rect(sides[0], sides[1], sides[2], sides[3]);
    }
}
