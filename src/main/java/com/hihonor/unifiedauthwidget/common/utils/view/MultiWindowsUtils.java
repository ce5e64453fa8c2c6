package com.hihonor.unifiedauthwidget.common.utils.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.widget.HwToolbar;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * multi window utils
 *
 */
public class MultiWindowsUtils {
    public static final String TAG = "MultiWindowsUtils";

    // Undefined window mode.
    public static final int WINDOWING_MODE_UNDEFINED = 0;

    // The default window mode of the device without a split screen or freeform.
    public static final int WINDOWING_MODE_FULLSCREEN = 1;

    // Windows mode of the primary device window when split screen
    public static final int HW_MULTI_WINDOWING_MODE_PRIMARY = 100;

    // Windows mode of the secondary device window when split screen
    public static final int HW_MULTI_WINDOWING_MODE_SECONDARY = 101;

    // Windows mode of the device window when freeform
    public static final int HW_MULTI_WINDOWING_MODE_FREEFORM = 102;

    // hw_multi_windows activity windows mode key value
    public static final String KEY_ACTIVITY_WINDOW_MODE = "android.activity.windowingMode";

    // options key
    public static final String KEY_OPTIONS = "options";

    /**
     * Read once when the class loads; it falls back to false when the property is absent. Changing
     * it later has no effect until the process restarts.
     */
    public static final boolean IS_HW_MULTI_WINDOW_SUPPORTED =
            SystemPropertiesEx.getBoolean("msc.config.multiwindow_optimization", false);

    // Control whether the multi window is turned on or off
    public static final boolean IS_SUPPORT_MULTI_WINDOW = IS_HW_MULTI_WINDOW_SUPPORTED;

    // Default toolbar top margin in full screen.
    public static final int DEFAULT_MARGIN_FULL_SCREEN = 0;

    // getActivityWindowMode reflects the corresponding method name
    public static final String METHOD_GET_WINDOW_MODE = "getActivityWindowMode";

    // app lock multi window flag
    public static final String KEY_APP_LOCK_MULTI_WINDOW = "applock_multi_window";

    /**
     * Adjusts the top margin of the hwToolbar according to the window mode of the activity.
     *
     * @param activity current Activity
     * @param toolbar  hwToolbar
     */
    public static void adjustHwToolbarInMultiWindow(Activity activity, HwToolbar toolbar) {
        if (toolbar == null || activity == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;

        // Modes not listed below, including undefined (0), leave the current top margin as it is.
        int windowingMode = getActivityWindowMode(activity);
        switch (windowingMode) {
            case WINDOWING_MODE_FULLSCREEN:
                marginLayoutParams.topMargin = ScreenUtil.getStatusBarHeight(activity);
                break;
            case HW_MULTI_WINDOWING_MODE_FREEFORM:
                marginLayoutParams.topMargin = 0;
                break;
            case HW_MULTI_WINDOWING_MODE_PRIMARY:
            case HW_MULTI_WINDOWING_MODE_SECONDARY:
                marginLayoutParams.topMargin = ScreenUtil.getStatusBarHeight(activity);
                break;
            default:
        }
        // The params are set again even when no case matched, which still triggers a new layout
        // pass.
        toolbar.setLayoutParams(marginLayoutParams);
    }

    /**
     * Get the window mode of the activity.
     *
     * @param activity Current Activity task
     * @return The multi window mode, 0: undefined window mode, 1: The default window mode of the device without a split screen or freeform
     */
    public static int getActivityWindowMode(Activity activity) {
        if (activity == null) {
            return WINDOWING_MODE_UNDEFINED;
        }
        try {
            // The lookup runs on every call. The method is static, so it is invoked with a null
            // receiver.
            Method method = ActivityManagerEx.class.getMethod(METHOD_GET_WINDOW_MODE, Activity.class);
            Object result = method.invoke(null, activity);
            // A result that is not an Integer falls through to the fullscreen default.
            if (result instanceof Integer) {
                return (int) result;
            }
        } catch (NoSuchMethodException noSuch) {
            Logger.error(TAG, "getActivityWindowMode no such method");
        } catch (IllegalAccessException illegalAccess) {
            Logger.error(TAG, "getActivityWindowMode illegal access");
        } catch (InvocationTargetException invocationTarget) {
            Logger.error(TAG, "getActivityWindowMode invocation exception");
        }
        // A null activity gives undefined (0), but a reflection failure gives fullscreen (1).
        // isMultiWindowMode treats these two results oppositely.
        return WINDOWING_MODE_FULLSCREEN;
    }

    /**
     * Get the view width.
     *
     * @param context        context
     * @param parentDimension parent view width
     * @return edit view width in multi window mode
     */
    public static int getViewWidth(Context context, int parentDimension) {
        TypedValue startValue = new TypedValue();
        // The theme dimensions below are converted with the display's own density.
        DisplayMetrics metrics = ScreenUtil.getDisplayMetrics(context);

        // start padding theme attribute
        context.getTheme().resolveAttribute(33620168, startValue, true);
        int startPadding = TypedValue.complexToDimensionPixelSize(startValue.data, metrics);

        // end padding theme attribute
        context.getTheme().resolveAttribute(33620170, startValue, true);
        // startValue is reused here, so it now holds the end padding attribute.
        int endPadding = TypedValue.complexToDimensionPixelSize(startValue.data, metrics);

        // the layout calculation is controlled not lower than 0
        int width = parentDimension - startPadding - endPadding <= 0 ?
                0 : parentDimension - startPadding - endPadding;
        return width;
    }

    /**
     * Check whether the activity is in a freeform window.
     *
     * @param activity activity
     * @return {@code true} freeform window {@code false} non-freeform window
     */
    public static boolean isFreeFormWindow(Activity activity) {
        int windowingMode = getActivityWindowMode(activity);
        return windowingMode == HW_MULTI_WINDOWING_MODE_FREEFORM;
    }

    /**
     * Check whether the activity is in multi window mode.
     *
     * @param activity activity
     * @return {@code true} non-fullscreen window
     * {@code false} fullscreen window or multi window not supported
     */
    public static boolean isInMultiWindowMode(Activity activity) {
        // When unsupported, this returns false without calling the reflective lookup.
        if (!isSupportMultiWindow()) {
            return false;
        }
        int windowMode = getActivityWindowMode(activity);
        // Only fullscreen counts as non-multi-window. A null activity yields undefined (0), which
        // therefore counts as multi window here.
        return isMultiWindowMode(windowMode);
    }

    /**
     * here is for primary or second window
     *
     * @param activity activity
     * @return {@code true} is split window {@code false} is non-split window
     */
    public static boolean isSplitWindow(Activity activity) {
        int windowingMode = getActivityWindowMode(activity);
        return windowingMode == HW_MULTI_WINDOWING_MODE_PRIMARY
                || windowingMode == HW_MULTI_WINDOWING_MODE_SECONDARY;
    }

    /**
     * is support multi windows
     *
     * @return result
     */
    public static boolean isSupportMultiWindow() {
        return IS_SUPPORT_MULTI_WINDOW;
    }

    /**
     * Puts the window mode of the current activity into the options bundle.
     *
     * @param currentActivity current activity
     * @param bundle bundle
     * @return bundle with window mode
     */
    public static Optional<Bundle> makeOptionsWithWindowMode(Activity currentActivity, Bundle bundle) {
        if (!isSupportMultiWindow()) {
            // When unsupported, the caller's bundle is returned unchanged, or empty if it was
            // null.
            return Optional.ofNullable(bundle);
        }
        if (currentActivity == null) {
            // A null activity gives an empty result even when a bundle was passed in.
            return Optional.empty();
        }
        int windowMode = getActivityWindowMode(currentActivity);
        if (bundle != null) {
            // The caller's bundle is modified in place, and that same instance is returned.
            bundle.putInt(KEY_ACTIVITY_WINDOW_MODE, windowMode);
            return Optional.of(bundle);
        }
        Bundle options = new Bundle();
        options.putInt(KEY_ACTIVITY_WINDOW_MODE, windowMode);
        return Optional.of(options);
    }

    /**
     * Any value other than 1 is treated as multi window, including undefined and unknown modes.
     */
    public static boolean isMultiWindowMode(int mode) {
        return mode != WINDOWING_MODE_FULLSCREEN;
    }
}
