/*
 * Stand-in for the vendor platform's com.hihonor.android.util.HwNotchSizeUtil (notch query), which is
 * not available outside the device. It answers from the default display's cutout.
 */
package com.hihonor.android.util;

import android.app.ActivityThread;
import android.app.Application;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Notch helpers.
 */
public class HwNotchSizeUtil {
    /**
     * Tells whether the screen has a notch.
     *
     * @return true when the default display has a cutout
     */
    public static boolean hasNotchInScreen() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        return display != null && display.getCutout() != null && !display.getCutout().isEmpty();
    }
}
