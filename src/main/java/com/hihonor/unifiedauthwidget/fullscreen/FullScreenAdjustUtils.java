/*
 * Keeps an activity's content clear of the soft keyboard and navigation bar. Each instance adds a
 * global-layout listener on the android.R.id.content frame. On each layout pass,
 * resizeChildOfContent measures the visible display frame and acts only when that height has
 * changed. When the decor view has no fullscreen flags, it only switches the window's soft input
 * mode. Otherwise it sets either the content frame's height or a target view's bottom margin,
 * chosen once by shouldResizeBottom, and tells keyboard changes from navigation bar toggles by how
 * much the height moved. mUsableHeightPrevious carries the last measured height from one pass to
 * the next.
 */
package com.hihonor.unifiedauthwidget.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.view.MultiWindowsUtils;

/**
 * FullScreenAdjustUtiles
 */
public class FullScreenAdjustUtils {
    public static final String TAG = "FullScreenAdjustUtils";

    /**
     * Tolerance in pixels when matching a height change to the navigation bar height.
     */
    public static final int EQUALS_RANGE = 1;

    /**
     * A visible-height loss larger than screenHeight / DIFF_FACTOR, a fifth of the root view, is
     * treated as a keyboard.
     */
    public static final int DIFF_FACTOR = 5;

    /**
     * Value of the NAVIGATION_BAR_IS_MIN global setting that means the bar is displayed; the -1
     * default used when unset counts as not shown.
     */
    public static final int NAVIGATION_BAR_IS_DISPLAY = 0;

    public static final String NAVIGATION_BAR_IS_MIN = "navigationbar_is_min";

    public static final int NAVIGATION_BAR_IS_MIN_DEFAULT = -1;

    /**
     * Usable-to-screen ratios strictly between 0.5 and 0.8 select ADJUST_RESIZE, and ratios below
     * ADJUST_PAN_RATIO select ADJUST_PAN.
     */
    public static final float ADJUST_RESIZE_RATIO_MAX = 0.8f;

    public static final float ADJUST_RESIZE_RATIO_MIN = 0.5f;

    public static final float ADJUST_PAN_RATIO = 0.45f;

    public static final int INVALID_HEIGHT = -1;

    /**
     * Holds the android.R.id.content frame itself, whose layout params are edited in height mode.
     */
    public View mChildOfContent;

    /**
     * Starts at 0, so the first layout pass proceeds unless the measured height is also 0.
     */
    public int mUsableHeightPrevious;

    public ViewGroup.LayoutParams mFrameLayoutParams;

    /**
     * True moves the target view up through its bottom margin; false sets the content frame's
     * height.
     */
    public boolean mShouldResizeBottom;

    public ViewGroup.MarginLayoutParams mMarginLayoutParams;

    public Activity mActivity;

    public View mTargetView;

    /**
     * Margin the target had at construction; every adjustment adds to this base rather than to the
     * current margin, so repeated passes never accumulate.
     */
    public int mOldBottomMargin;

    public FullScreenAdjustUtils(Activity activity, View targetView, ViewGroup layout,
            boolean shouldResizeBottom) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Without a content frame, nothing is registered and the instance stays inert.
        if (content == null) {
            Logger.error(TAG, "content or targetView is null");
            return;
        }

        mActivity = activity;
        mChildOfContent = content;
        mShouldResizeBottom = shouldResizeBottom;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            resizeChildOfContent();
        });

        // Height mode needs only the frame's params, so targetView and layout are unused and may
        // be null, as adjustResizeActivityHeight passes them.
        if (!shouldResizeBottom) {
            mFrameLayoutParams = mChildOfContent.getLayoutParams();
            return;
        }

        mTargetView = targetView;
        // For the two supported parents the view's own params object is cast and edited directly;
        // any other parent gets a new MarginLayoutParams built from them, which setLayoutParams
        // later installs.
        if (layout instanceof RelativeLayout
                && targetView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            mMarginLayoutParams = (RelativeLayout.LayoutParams)targetView.getLayoutParams();
        } else if (layout instanceof LinearLayout
                && targetView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            mMarginLayoutParams = (LinearLayout.LayoutParams)targetView.getLayoutParams();
        } else {
            Logger.error(TAG,
                    "IllegalArgumentException, only support LinearLayout or RelativeLayout");
            mMarginLayoutParams = new ViewGroup.MarginLayoutParams(targetView.getLayoutParams());
        }
        mOldBottomMargin = mMarginLayoutParams.bottomMargin;
    }

    /**
     * Adjusts the layout while the soft keyboard is shown.
     *
     * @param relativeUseHeightRate relativeUseHeightRate
     * @param usableHeightNow usePasswordViewHeight
     * @param keyboardHeight keyboardHeight
     * @param screenHeight screenHeight
     * @param windowState windowState
     */
    private void adjustKeyboardShown(float relativeUseHeightRate, int usableHeightNow,
            int keyboardHeight, int screenHeight, int windowState) {
        // A keyboard that leaves less than 45% of the root height usable causes no change.
        if (relativeUseHeightRate < ADJUST_PAN_RATIO) {
            Logger.info(TAG, "adjustKeyboardShown ratio=", relativeUseHeightRate);
            return;
        }

        if (mShouldResizeBottom) {
            // With multi-window support, these two password-area views keep their margin while the
            // keyboard shows.
            boolean isTabletMultiWindow = MultiWindowsUtils.isSupportMultiWindow()
                    && (mTargetView.getId() == R.id.applock_usepassword_bottom_layout
                    || mTargetView.getId() == R.id.ll_app_lock_password_input_numPad);

            if (isTabletMultiWindow) {
                Logger.info(TAG, "no adjustments required for this target view");
            } else {
                // Lifts the target by the keyboard height minus the status bar height, on top of
                // the original margin. E.g. keyboard 900, status bar 80 and original margin 40
                // give a bottomMargin of 860.
                mMarginLayoutParams.bottomMargin = keyboardHeight
                        - ScreenUtil.getStatusBarHeight(mActivity) + mOldBottomMargin;
                mTargetView.setLayoutParams(mMarginLayoutParams);
            }
        } else {
            // E.g. screen 2400, keyboard 900 and status bar 80 give a frame height of 1580.
            mFrameLayoutParams.height = screenHeight - keyboardHeight
                    + ScreenUtil.getStatusBarHeight(mActivity);
        }
    }

    /**
     * adjustNavibarHidShow
     *
     * @param usableHeightNow usePasswordViewHeight
     * @param screenHeight screenHeight
     * @param navigationBarHeight navigationBarHeight
     * @param windowState windowState
     */
    private void adjustNavibarHidShow(int usableHeightNow, int screenHeight,
            int navigationBarHeight, int windowState) {
        // A drop in usable height means the bar appeared, so its height is reserved; otherwise it
        // was hidden and the original margin or full height is restored. In multi-window mode the
        // measured height is used directly.
        if (usableHeightNow < mUsableHeightPrevious) {
            if (mShouldResizeBottom) {
                mMarginLayoutParams.bottomMargin = navigationBarHeight + mOldBottomMargin;
                mTargetView.setLayoutParams(mMarginLayoutParams);
            } else {
                if (MultiWindowsUtils.isMultiWindowMode(windowState)) {
                    mFrameLayoutParams.height = usableHeightNow;
                } else {
                    mFrameLayoutParams.height = screenHeight - navigationBarHeight;
                }
            }
        } else {
            if (mShouldResizeBottom) {
                mMarginLayoutParams.bottomMargin = mOldBottomMargin;
                mTargetView.setLayoutParams(mMarginLayoutParams);
            } else {
                mFrameLayoutParams.height = screenHeight;
            }
        }
    }

    /**
     * Runs when the change is neither keyboard-sized nor equal to the bar height, such as the
     * first pass measured against mUsableHeightPrevious of 0. It sizes from the global setting
     * instead of the measured change.
     */
    private void adjustOnCreate(int screenHeight, int windowState) {
        boolean isNavigationBarShow = isNavigationBarShown(mActivity);
        int navigationBarHeight = isNavigationBarShow ? getNavigationBarHeight(mActivity) : 0;

        if (mShouldResizeBottom) {
            mMarginLayoutParams.bottomMargin = navigationBarHeight + mOldBottomMargin;
            mTargetView.setLayoutParams(mMarginLayoutParams);
        } else {
            int navigate = 0;
            // The navigation bar is subtracted only outside multi-window mode.
            if (!MultiWindowsUtils.isMultiWindowMode(windowState)) {
                navigate = navigationBarHeight;
            }
            mFrameLayoutParams.height = screenHeight - navigate;
        }
    }

    /***
     * Adjusts the height of the activity content view.
     * @param activity Activity
     */
    public static void adjustResizeActivityHeight(Activity activity) {
        new FullScreenAdjustUtils(activity, null, null, false);
    }

    /**
     * Adjusts the bottom margin of the target view.
     *
     * @param activity Activity
     * @param targetView targetView
     * @param layout the root layout.
     */
    public static void adjustResizeMarginBottom(Activity activity, View targetView,
            ViewGroup layout) {
        new FullScreenAdjustUtils(activity, targetView, layout, true);
    }

    /**
     * The visible display frame shrinks when the keyboard or system bars cover part of the window,
     * so its height is what content can use.
     */
    private int computeUsableHeight() {
        Rect rect = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    /***
     * getNavigationBarHeight
     *
     * @param context context
     * @return int
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform dimension by name; a 0 id means the platform lacks it, and this
        // module's navigationbar_height is used.
        int resourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return resources.getDimensionPixelSize(R.dimen.navigationbar_height);
        }
    }

    /**
     * isNavigationBarShow
     *
     * @param context context
     * @return boolean
     */
    public static boolean isNavigationBarShown(Context context) {
        int navigationBarStatus = Settings.Global.getInt(context.getContentResolver(),
                NAVIGATION_BAR_IS_MIN, NAVIGATION_BAR_IS_MIN_DEFAULT);
        Logger.info(TAG, "navigation bar status: ", navigationBarStatus);
        return navigationBarStatus == NAVIGATION_BAR_IS_DISPLAY;
    }

    private boolean needAdjustBySelf() {
        // Only windows laid out with fullscreen flags are adjusted by hand; others rely on the
        // soft input mode.
        int view = mActivity.getWindow().getDecorView().getSystemUiVisibility();
        return (view & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)) != 0;
    }

    private void resizeChildOfContent() {
        int windowState = MultiWindowsUtils.getActivityWindowMode(mActivity);
        int usableHeightNow = computeUsableHeight();
        // Skips passes where the height is unchanged, which also ends the cycle started by
        // requestLayout below.
        if (usableHeightNow == mUsableHeightPrevious) {
            return;
        }

        int screenHeight = mChildOfContent.getRootView().getHeight();
        // E.g. usable 1500 on a 2400 root gives 0.625.
        float relativeUseHeightRate = (float)usableHeightNow / screenHeight;
        if (!needAdjustBySelf()) {
            if (updateWindowSoftInputModeIfNeeded(relativeUseHeightRate, windowState)) {
                mChildOfContent.requestLayout();
            }
            mUsableHeightPrevious = usableHeightNow;
            return;
        }

        Logger.info(TAG, "Get height of Root View =", screenHeight);
        // All lost height counts as keyboard before classification. E.g. screen 2400 with usable
        // 1500 gives 900, above 480, so the keyboard path runs. With usable 2274, previous 2400
        // and a 126 bar, the loss of 126 is not above 480, and |126 - 126| = 0 falls within
        // EQUALS_RANGE.
        int keyboardHeight = screenHeight - usableHeightNow;
        if (keyboardHeight > screenHeight / DIFF_FACTOR) {
            adjustKeyboardShown(relativeUseHeightRate, usableHeightNow, keyboardHeight, screenHeight,
                    windowState);
        } else {
            int navigationBarHeight = getNavigationBarHeight(mActivity);
            if (Math.abs(
                    Math.abs(usableHeightNow - mUsableHeightPrevious) - navigationBarHeight)
                    <= EQUALS_RANGE) {
                adjustNavibarHidShow(usableHeightNow, screenHeight, navigationBarHeight, windowState);
            } else {
                adjustOnCreate(screenHeight, windowState);
            }
        }
        // In height mode the frame's params were edited in place, so this request is what applies
        // them.
        mChildOfContent.requestLayout();
        mUsableHeightPrevious = usableHeightNow;
    }

    private boolean updateWindowSoftInputModeIfNeeded(float relativeUsableHeight,
            int windowState) {
        // Returns true only when the mode actually changes, so the caller requests a layout just
        // then. Ratios from 0.45 through 0.5, and from 0.8 up, keep the current mode.
        boolean updateSoftInput = false;
        int curSoftInputMode = mActivity.getWindow().getAttributes().softInputMode;
        int orientation = mActivity.getApplicationContext().getResources().getConfiguration().orientation;

        // Portrait multi-window resizes whatever the ratio.
        boolean isPortraitMultiWindow =
                orientation == Configuration.ORIENTATION_PORTRAIT && MultiWindowsUtils
                        .isMultiWindowMode(windowState);

        // window mode 102 always resizes for the soft input
        if (windowState == 102 || isPortraitMultiWindow) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            if (curSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                updateSoftInput = true;
            }
        } else if (relativeUsableHeight > ADJUST_RESIZE_RATIO_MIN
                && relativeUsableHeight < ADJUST_RESIZE_RATIO_MAX) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            if (curSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                updateSoftInput = true;
            }
        } else if (relativeUsableHeight < ADJUST_PAN_RATIO) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            if (curSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                updateSoftInput = true;
            }
        }

        return updateSoftInput;
    }
}
