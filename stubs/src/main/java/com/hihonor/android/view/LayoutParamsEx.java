/*
 * Stand-in for the vendor platform's com.hihonor.android.view.LayoutParamsEx (vendor window flags on
 * WindowManager.LayoutParams), which is not available outside the device. The platform LayoutParams has
 * no field for the vendor flags, so they are kept beside the wrapped LayoutParams object itself: every
 * wrapper of the same LayoutParams sees the same flags.
 */
package com.hihonor.android.view;

import android.view.WindowManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Edits the vendor flags of a window's LayoutParams in place.
 */
public class LayoutParamsEx {
    private static final Map<WindowManager.LayoutParams, int[]> HW_FLAGS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The wrapped params.
     */
    protected final WindowManager.LayoutParams attrs;

    /**
     * Wraps the params; changes go to them.
     *
     * @param attrs window params
     */
    public LayoutParamsEx(WindowManager.LayoutParams attrs) {
        this.attrs = attrs;
    }

    /**
     * Adds vendor flags.
     *
     * @param flags flags to add
     */
    public void addHwFlags(int flags) {
        hwFlags()[0] |= flags;
    }

    /**
     * Clears vendor flags.
     *
     * @param flags flags to clear
     */
    public void clearHwFlags(int flags) {
        hwFlags()[0] &= ~flags;
    }

    private int[] hwFlags() {
        return HW_FLAGS.computeIfAbsent(attrs, key -> new int[1]);
    }
}
