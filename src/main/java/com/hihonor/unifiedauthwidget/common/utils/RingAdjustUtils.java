/*
 * Pads a view sideways so its content clears the curved side edges of a ring display, and does
 * nothing on other devices. IS_RING is fixed when the class loads, from whether the system
 * property msc.config.curved_side_disp is non-empty. setRingViewPadding pads at once from the
 * display's safe insets. adjustRingPadding instead installs an insets listener on the window's
 * root view, which pads once when a non-zero left side width arrives. Both paths first set the
 * window's display side mode and record their state in the shared static flag sHasStartRingAdapt,
 * which setStartRingFlag can overwrite.
 */
package com.hihonor.unifiedauthwidget.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.view.DisplaySideRegionEx;
import com.hihonor.android.view.ExtDisplaySizeUtilEx;
import com.hihonor.android.view.WindowManagerEx;

/**
 * RingAdjust display
 *
 */
public class RingAdjustUtils {
    public static final String TAG = "RingAdjustUtils";

    public static final String SURFACE_INFO = SystemPropertiesEx.get(
        "msc.config.curved_side_disp", "");

    /**
     * The property is read once, so a change after the class loads is not seen.
     */
    public static final boolean IS_RING = !TextUtils.isEmpty(SURFACE_INFO);

    /**
     * setRingViewPadding sets this only when it applies padding, but setRingWindowSide sets it as
     * soon as the listener is installed, before any insets arrive.
     */
    public static boolean sHasStartRingAdapt = false;

    /**
     * Per-instance guard: insets are dispatched repeatedly, and without it each dispatch would add
     * the side widths to the padding again.
     */
    public boolean mHasAlreadyEntered;

    public RingAdjustUtils() {
        this.mHasAlreadyEntered = false;
    }

    /**
     * RingAdjust convert
     *
     * @param window Window
     */
    public static void adjustRingPadding(Window window) {
        // A new instance on each call gives each window its own once-only guard.
        RingAdjustUtils listener = new RingAdjustUtils();
        listener.setRingWindowSide(window);
    }

    private void applyWindowInsets(View view, WindowInsets insets) {
        if (view == null || insets == null) {
            Logger.error(TAG, "View is null");
            return;
        }
        DisplaySideRegionEx displaySideRegionEx = WindowManagerEx.LayoutParamsEx
            .getDisplaySideRegion(insets);
        if (displaySideRegionEx != null) {
            // side 0 is left, side 2 is right
            int leftSideWidth = displaySideRegionEx.getSideWidth(0);
            int rightSideWidth = displaySideRegionEx.getSideWidth(2);
            Logger.info(TAG, "Ring leftSideWidth:", leftSideWidth,
                ", rightSideWidth:", rightSideWidth,
                ",had entered the same interface:", mHasAlreadyEntered);
            // Only the left width gates the padding, so a zero left width with a non-zero right
            // width pads nothing. Example: a left padding of 16 with side widths of 40 and 40
            // becomes 56, and the right padding also grows by 40.
            if (leftSideWidth != 0 && !mHasAlreadyEntered) {
                mHasAlreadyEntered = true;
                view.setPadding(view.getPaddingLeft() + leftSideWidth,
                    view.getPaddingTop(),
                    view.getPaddingRight() + rightSideWidth,
                    view.getPaddingBottom());
                Logger.info(TAG, "Ring Adaptation completed");
            }
        }
    }

    /**
     * Get DisplaySafeInsets
     *
     * @return Rect DisplaySafeInsets
     */
    public static Rect getDisplaySafeInsets() {
        // setRingViewPadding treats a null result as no adaptation.
        return ExtDisplaySizeUtilEx.getDisplaySafeInsets();
    }

    /**
     * isStartRingAdapter
     *
     * @return boolean get StartRingAdapt
     */
    public static boolean isStartRingAdapter() {
        return sHasStartRingAdapt;
    }

    /**
     * setRingSideMode
     *
     * @param window Window
     */
    public static void setRingSideMode(Window window) {
        if (!IS_RING) {
            Logger.info(TAG, "setRingSideMode not adapt");
            return;
        }
        // Returns without logging, unlike the other null checks.
        if (window == null) {
            return;
        }
        WindowManagerEx.LayoutParamsEx layoutParams = new WindowManagerEx.LayoutParamsEx(
            window.getAttributes());
        layoutParams.setDisplaySideMode(1);
    }

    /**
     * 真机真实弧屏适配
     *
     * @param activity Activity
     * @param view     View
     */
    public static void setRingViewPadding(Activity activity, View view) {
        if (!IS_RING) {
            Logger.info(TAG, "setRingViewPadding not adapt");
            return;
        }
        if (activity == null) {
            Logger.error(TAG, "Activity is null");
            return;
        }
        Window window = activity.getWindow();
        if (window == null || view == null) {
            Logger.error(TAG, "Window or view is null");
            return;
        }
        // The side mode is set before the insets are read, and it stays set even when no padding
        // follows.
        setRingSideMode(window);
        Rect safeInsets = getDisplaySafeInsets();
        // A zero left inset leaves both the view's padding and the flag unchanged. Example: a left
        // inset of 40 and a right inset of 40 add 40 to each side.
        if (safeInsets != null && safeInsets.left != 0) {
            Logger.info(TAG, "safeInsets.left:", safeInsets.left, ",right:", safeInsets.right);
            sHasStartRingAdapt = true;
            view.setPadding(view.getPaddingLeft() + safeInsets.left,
                view.getPaddingTop(),
                view.getPaddingRight() + safeInsets.right,
                view.getPaddingBottom());
        }
    }

    /**
     * Padding is deferred to applyWindowInsets, which runs each time the root view receives
     * insets.
     */
    private void setRingWindowSide(Window window) {
        if (!IS_RING) {
            Logger.info(TAG, "setRingWindowSide not adapt");
            return;
        }
        if (window == null) {
            Logger.warn(TAG, "Window is null.");
            return;
        }
        setRingSideMode(window);
        sHasStartRingAdapt = true;
        View decorView = window.getDecorView().getRootView();
        if (decorView != null) {
            // Setting this listener replaces the root view's own insets handling, and the insets
            // are returned unchanged.
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    applyWindowInsets(view, insets);
                    return insets;
                }
            });
        }
    }

    /**
     * setStartRingFlag
     *
     * @param hasStartRingAdapt boolean
     */
    public static void setStartRingFlag(boolean hasStartRingAdapt) {
        // Overwrites the flag that both padding paths set; isStartRingAdapter reports the new
        // value.
        sHasStartRingAdapt = hasStartRingAdapt;
    }
}
