/*
 * Stand-in for the vendor platform's com.hihonor.android.fsm.HwFoldScreenManagerEx (foldable screens),
 * which is not available outside the device. The device is foldable when ro.config.hw_fold_disp is set;
 * its display mode is persist.sys.fold_disp_mode (0 unknown, 1 full, 2 main, 3 sub, 4 coordination).
 */
package com.hihonor.android.fsm;

import android.os.SystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fold screen manager.
 */
public class HwFoldScreenManagerEx {
    private static final List<FoldDisplayModeListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Listener of display mode changes.
     */
    public interface FoldDisplayModeListener {
        /**
         * Called when the display mode changes.
         *
         * @param displayMode new display mode
         */
        void onScreenDisplayModeChange(int displayMode);
    }

    /**
     * Tells whether the device folds.
     *
     * @return true for a foldable device
     */
    public static boolean isFoldable() {
        return !SystemProperties.get("ro.config.hw_fold_disp", "").isEmpty();
    }

    /**
     * Returns the current display mode.
     *
     * @return display mode
     */
    public static int getDisplayMode() {
        return SystemProperties.getInt("persist.sys.fold_disp_mode", 0);
    }

    /**
     * Registers a display mode listener.
     *
     * @param listener listener
     * @return true when registered
     */
    public static boolean registerFoldDisplayMode(FoldDisplayModeListener listener) {
        return listener != null && LISTENERS.add(listener);
    }

    /**
     * Unregisters a display mode listener.
     *
     * @param listener listener
     * @return true when it was registered
     */
    public static boolean unregisterFoldDisplayMode(FoldDisplayModeListener listener) {
        return LISTENERS.remove(listener);
    }
}
