/*
 * Stand-in for the vendor platform's com.hihonor.android.app.ActivityManagerEx (activity window modes),
 * which is not available outside the device. The window mode is computed from the activity's platform
 * windowing state and given in the vendor's numbering.
 */
package com.hihonor.android.app;

import android.app.Activity;
import android.app.WindowConfiguration;

/**
 * Activity manager extensions.
 */
public class ActivityManagerEx {
    private static final int WINDOWING_MODE_FULLSCREEN = 1;

    private static final int MULTI_WINDOWING_MODE_PRIMARY = 100;

    private static final int MULTI_WINDOWING_MODE_FREEFORM = 102;

    /**
     * Returns the window mode of the activity: 102 freeform, 100 split screen, otherwise 1 full screen.
     *
     * @param activity activity
     * @return window mode
     */
    public static int getActivityWindowMode(Activity activity) {
        int mode = activity.getResources().getConfiguration().windowConfiguration.getWindowingMode();
        if (mode == WindowConfiguration.WINDOWING_MODE_FREEFORM) {
            return MULTI_WINDOWING_MODE_FREEFORM;
        }
        if (activity.isInMultiWindowMode()) {
            return MULTI_WINDOWING_MODE_PRIMARY;
        }
        return WINDOWING_MODE_FULLSCREEN;
    }
}
