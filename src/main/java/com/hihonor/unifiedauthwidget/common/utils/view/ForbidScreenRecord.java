/*
 * Toggles capture protection on an activity window by wrapping the given layout params in
 * WindowManagerEx.LayoutParamsEx. forbidScreenRecord adds the secure-shot and secure-capture
 * flags, and agreeScreenRecord clears them. disableOverlayWindow adds a private flag that hides
 * non-system overlay windows over the activity.
 */
package com.hihonor.unifiedauthwidget.common.utils.view;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * 禁止录屏
 *
 */
public class ForbidScreenRecord {
    public static final String TAG = "ForbidScreenRecord";

    /**
     * Private window flag value added by disableOverlayWindow through LayoutParamsEx rather than
     * through the public flags field.
     */
    public static final int PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS = 0x00080000;

    /**
     * 禁止录屏
     *
     * @param activity     activity
     * @param layoutParams layoutParams
     */
    public static void forbidScreenRecord(Activity activity, WindowManager.LayoutParams layoutParams) {
        if (activity == null || layoutParams == null) {
            Logger.error(TAG, "layoutParams or activity is null");
            return;
        }

        // Changes go through the wrapper onto the params object the caller passed;
        // agreeScreenRecord clears exactly the two flags added here.
        WindowManagerEx.LayoutParamsEx wm = new WindowManagerEx.LayoutParamsEx(layoutParams);
        // 实现截屏灰屏
        wm.addHwFlags(WindowManagerEx.LayoutParamsEx.getSecureShotFlag());
        // 实现录屏黑屏
        wm.addHwFlags(WindowManagerEx.LayoutParamsEx.getSecureCapFlag());

        activity.getWindow().clearFlags(0);
    }

    /**
     * 允许录屏
     *
     * @param activity     activity
     * @param layoutParams layoutParams
     */
    public static void agreeScreenRecord(Activity activity, WindowManager.LayoutParams layoutParams) {
        if (activity == null || layoutParams == null) {
            Logger.error(TAG, "layoutParams or activity is null");
            return;
        }

        WindowManagerEx.LayoutParamsEx wm = new WindowManagerEx.LayoutParamsEx(layoutParams);
        // 取消截屏灰屏
        wm.clearHwFlags(WindowManagerEx.LayoutParamsEx.getSecureShotFlag());
        // 取消录屏黑屏
        wm.clearHwFlags(WindowManagerEx.LayoutParamsEx.getSecureCapFlag());

        activity.getWindow().clearFlags(0);
    }

    /**
     * 禁止弹窗工具
     *
     * @param activity activity
     */
    public static void disableOverlayWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            // Works on the window's current attributes object; a null window is skipped without
            // logging.
            WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx.LayoutParamsEx(window.getAttributes());
            layoutParamsEx.addPrivateFlags(PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
        }
    }
}
