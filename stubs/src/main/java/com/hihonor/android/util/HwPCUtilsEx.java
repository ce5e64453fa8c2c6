/*
 * Stand-in for the vendor platform's com.hihonor.android.util.HwPCUtilsEx (desktop mode on an external
 * display), which is not available outside the device. It answers from the displays the platform
 * DisplayManager knows: the device is in PC cast mode while an external display is connected.
 */
package com.hihonor.android.util;

import android.app.ActivityThread;
import android.app.Application;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * PC cast mode helpers.
 */
public class HwPCUtilsEx {
    /**
     * Tells whether the device casts a desktop to an external display.
     *
     * @return true while a display other than the built-in one is connected
     */
    public static boolean isPcCastMode() {
        DisplayManager displayManager = displayManager();
        if (displayManager == null) {
            return false;
        }
        for (Display display : displayManager.getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the id names a connected external display.
     *
     * @param displayId display id
     * @return true for a connected display other than the built-in one
     */
    public static boolean isValidExtDisplayId(int displayId) {
        DisplayManager displayManager = displayManager();
        return displayId != Display.DEFAULT_DISPLAY && displayId != Display.INVALID_DISPLAY
                && displayManager != null && displayManager.getDisplay(displayId) != null;
    }

    private static DisplayManager displayManager() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSystemService(DisplayManager.class);
    }
}
