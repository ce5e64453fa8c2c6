/*
 * Stand-in for the vendor platform's com.hihonor.android.view.WindowManagerEx (window extensions), which
 * is not available outside the device. Flags with a platform field go into the wrapped LayoutParams'
 * field; vendor-only flags are kept beside the wrapped LayoutParams (see the top-level LayoutParamsEx).
 */
package com.hihonor.android.view;

import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Window manager extensions.
 */
public class WindowManagerEx {
    /**
     * Vendor extensions of a window's LayoutParams, edited in place.
     */
    public static class LayoutParamsEx extends com.hihonor.android.view.LayoutParamsEx {
        private static final int SECURE_SHOT_FLAG = 0x1000;

        private static final int SECURE_CAP_FLAG = 0x2000;

        private static final Map<WindowManager.LayoutParams, Integer> SIDE_MODES =
                Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Wraps the params; changes go to them.
         *
         * @param attrs window params
         */
        public LayoutParamsEx(WindowManager.LayoutParams attrs) {
            super(attrs);
        }

        /**
         * Adds platform private flags to the params.
         *
         * @param flags private flags
         */
        public void addPrivateFlags(int flags) {
            attrs.privateFlags |= flags;
        }

        /**
         * Sets how the window uses the curved display sides (1 = lays out into them).
         *
         * @param mode side mode
         */
        public void setDisplaySideMode(int mode) {
            SIDE_MODES.put(attrs, mode);
        }

        /**
         * Vendor flag that keeps the window out of screenshots.
         *
         * @return flag
         */
        public static int getSecureShotFlag() {
            return SECURE_SHOT_FLAG;
        }

        /**
         * Vendor flag that keeps the window out of screen recordings.
         *
         * @return flag
         */
        public static int getSecureCapFlag() {
            return SECURE_CAP_FLAG;
        }

        /**
         * Window type for panels shown above the status bar without an activity token.
         *
         * @return window type
         */
        public static int getStatusBarSubPanelType() {
            return WindowManager.LayoutParams.TYPE_STATUS_BAR_SUB_PANEL;
        }

        /**
         * Lets the window always lay out into the display cutout.
         *
         * @param attrs window params
         */
        public static void setDisplayCutoutModeAlways(WindowManager.LayoutParams attrs) {
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }

        /**
         * Returns the curved side region of the display for these insets.
         *
         * @param insets window insets, may be null
         * @return the region, or null when there are no insets or the display has no curved sides
         */
        public static DisplaySideRegionEx getDisplaySideRegion(WindowInsets insets) {
            int[] sides = DisplaySideRegionEx.curvedSides();
            if (insets == null || sides == null) {
                return null;
            }
            return new DisplaySideRegionEx(sides);
        }
    }
}
