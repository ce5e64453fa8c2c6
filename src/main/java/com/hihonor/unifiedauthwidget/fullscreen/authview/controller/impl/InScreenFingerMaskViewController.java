/*
 * Shows the in-screen fingerprint prompt as a separate full-screen window over a blurred
 * screenshot, with the prompt content driven by an inner InScreenFingerViewController. Calls must
 * follow the order initView, then showView. showView only starts a WindowBlur; its onBlurFinish
 * callback is what adds the window and marks it shown. The static sIsInScreenMaskViewShownGlobal
 * and the per-instance mIsViewShownBySelf together gate every add and remove: no instance can add
 * while another's overlay is up, and only the adding instance removes it. Results are forwarded
 * only while this instance's window is shown; success and lockout close it immediately.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.view.BlurUtils;
import com.hihonor.unifiedauthwidget.common.utils.view.WindowBlur;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.IndependentViewController;

/**
 * Inscreen finger mask view controller.
 *
 */
public class InScreenFingerMaskViewController implements IndependentViewController,
        WindowBlur.OnBlurObserver {
    public static final String TAG = "InScreenFingerMaskViewController";

    /**
     * Screenshot scale used by getBaseBitmap for the blur source.
     */
    public static final float SCALE_SCREEN_BITMAP_FOR_VIEW = 0.2f;

    /**
     * Radius set on each WindowBlur that showView starts.
     */
    public static final int BLUR_RADIUS_FOR_PAD = 25;

    /**
     * ARGB value: alpha 0x7F (127 of 255) over black, painted on the layer between the blurred
     * background and the prompt.
     */
    public static final int MASK_COLOR = 0x7F000000;

    /**
     * Set at the end of initView; showView does nothing until then.
     */
    public boolean mIsViewInit = false;

    /**
     * True only between this instance's add in onBlurFinish and its removeView; it gates every
     * forwarded callback.
     */
    public boolean mIsViewShownBySelf = false;

    /**
     * Shared by all instances and true while any instance's overlay is added, so showView and
     * onBlurFinish refuse to add a second one.
     */
    public static boolean sIsInScreenMaskViewShownGlobal;

    public final Activity mActivity;

    public final ViewChangeCallback mViewChangeCallback;

    public AuthenticationParams mAuthenticationParams;

    /**
     * Owns the inflated prompt views and receives the forwarded results.
     */
    public final InScreenFingerViewController mInScreenFingerViewController;

    /**
     * Stays null if the system service is not a WindowManager.
     */
    public WindowManager mWindowManager;

    /**
     * Root of the overlay. Its children, in add order, are the mask layer and then the prompt; the
     * blurred bitmap is set later as its background.
     */
    public FrameLayout mInScreenFingerParentView;

    /**
     * Built once in initView and reused for every addView and updateViewLayout.
     */
    public WindowManager.LayoutParams mInScreenParentLayoutParams;

    /**
     * InScreenFingerMaskViewController constructor.
     *
     * @param activity activity
     * @param callback view change callback
     * @param params authentication params
     */
    public InScreenFingerMaskViewController(Activity activity, ViewChangeCallback callback,
                                            AuthenticationParams params) {
        mActivity = activity;
        mViewChangeCallback = callback;
        mAuthenticationParams = params;
        mInScreenFingerViewController = new InScreenFingerViewController(activity, params,
                true);
        if (activity.getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
            mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Creates a new WindowBlur per show, with this object as observer, so the result arrives in
     * onBlurFinish.
     */
    private void startBlurBackground() {
        WindowBlur mWindowBlurBackground = new WindowBlur(mActivity);
        mWindowBlurBackground.setOnBlurObserver(this);
        mWindowBlurBackground.setBlurRadius(BLUR_RADIUS_FOR_PAD);
        mWindowBlurBackground.start();
    }

    /**
     * Re-applies the stored window params to the added overlay so changed content is laid out
     * again. It does nothing unless this instance added the overlay.
     */
    private void updateInScreenFullView() {
        if (!mIsViewShownBySelf) {
            return;
        }
        if (mInScreenFingerParentView != null && mInScreenParentLayoutParams != null
                && mWindowManager != null) {
            mWindowManager.updateViewLayout(mInScreenFingerParentView, mInScreenParentLayoutParams);
        }
    }
    /**
     * Blur source: a screenshot of the launcher area at SCALE_SCREEN_BITMAP_FOR_VIEW.
     */
    @Override
    public Bitmap getBaseBitmap() {
        return BlurUtils.screenShotLauncherArea(mActivity, SCALE_SCREEN_BITMAP_FOR_VIEW, true);
    }

    /**
     * Each part is built only while it is still null. Calling initView again keeps the first views
     * and listeners and only sets mIsViewInit once more.
     */
    @Override
    public void initView(String hintText, View.OnClickListener changeViewListener,
                         View.OnClickListener usePasswordListener) {
        if (mInScreenFingerParentView == null) {
            mInScreenFingerParentView = new FrameLayout(mActivity);
            FrameLayout.LayoutParams mInScreenFingerParentViewParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            mInScreenFingerParentView.setLayoutParams(mInScreenFingerParentViewParams);
            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout linearLayout = new LinearLayout(mActivity);
            linearLayout.setLayoutParams(frameLayoutParams);
            // semi-transparent mask over the blurred background
            linearLayout.setBackground(new ColorDrawable(MASK_COLOR));
            linearLayout.setClickable(false);
            mInScreenFingerParentView.addView(linearLayout);
            //app_lock_login_auth
            View inScreenFingerView = mActivity.getLayoutInflater().inflate(
                    R.layout.app_lock_login_auth, null);
            mInScreenFingerViewController.bindAndInitViews(inScreenFingerView,
                    mAuthenticationParams);
            // A use-password click first removes the overlay with a non-immediate removal, then
            // runs the caller's listener if one was given.
            mInScreenFingerViewController.bindListeners(hintText, changeViewListener,
                    view -> {
                        removeView(false);
                        if (usePasswordListener != null) {
                            usePasswordListener.onClick(view);
                        }
                    });
            mInScreenFingerParentView.addView(inScreenFingerView);
        }
        if (mInScreenParentLayoutParams == null) {
            mInScreenParentLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            WindowManagerEx.LayoutParamsEx.setDisplayCutoutModeAlways(mInScreenParentLayoutParams);
            // FLAG_NOT_FOCUSABLE keeps key input and focus with the windows beneath. The
            // translucent-bar, fullscreen and FLAG_LAYOUT_NO_LIMITS flags let the mask extend over
            // the status and navigation bar areas.
            mInScreenParentLayoutParams.flags =
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mInScreenParentLayoutParams.flags = mInScreenParentLayoutParams.flags
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            // A translucent pixel format lets the mask's alpha show what lies beneath the window.
            mInScreenParentLayoutParams.format = PixelFormat.TRANSLUCENT;
            mInScreenParentLayoutParams.screenOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            WindowManagerEx.LayoutParamsEx mInScreenParentLayoutParamsEx =
                    new WindowManagerEx.LayoutParamsEx(mInScreenParentLayoutParams);
            mInScreenParentLayoutParamsEx.setDisplaySideMode(1);
            mInScreenParentLayoutParams.type = WindowManagerEx.LayoutParamsEx.getStatusBarSubPanelType();
        }
        mIsViewInit = true;
    }

    @Override
    public boolean isGlobalShown() {
        return sIsInScreenMaskViewShownGlobal;
    }

    @Override
    public boolean isShown() {
        return mIsViewShownBySelf;
    }

    @Override
    public boolean isSupportUseFingerprintButton() {
        return false;
    }

    @Override
    public void onBlurFinish(Bitmap background) {
        // The blurred bitmap becomes the background even when the early return below follows. The
        // window is added only if no overlay is up, after the inner controller is reset to its
        // biometric view and default state.
        if (mInScreenFingerParentView == null) {
            return;
        }
        mInScreenFingerParentView.setBackground(
                new BitmapDrawable(mActivity.getResources(), background));
        if (sIsInScreenMaskViewShownGlobal || mIsViewShownBySelf) {
            Logger.warn(TAG, "onBlurFinish full view is already shown");
            return;
        }
        mInScreenFingerViewController.changeToBiometricView();
        mInScreenFingerViewController.setDefaultBiometricView(false);
        mWindowManager.addView(mInScreenFingerParentView, mInScreenParentLayoutParams);
        // These two flags are set together only here and cleared together only in removeView.
        sIsInScreenMaskViewShownGlobal = true;
        mIsViewShownBySelf = true;
        if (mViewChangeCallback != null) {
            mViewChangeCallback.onShow();
        }
    }

    @Override
    public void onFingerprintAuthFailed() {
        if (!mIsViewShownBySelf) {
            return;
        }
        if (mInScreenFingerViewController != null) {
            mInScreenFingerViewController.onFingerprintAuthFailed();
        }
    }

    /**
     * Lockout closes the overlay at once and is not passed on to the inner controller.
     */
    @Override
    public void onFingerprintAuthLockout() {
        if (!mIsViewShownBySelf) {
            return;
        }
        removeView(true);
    }

    @Override
    public void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult successResult) {
        if (!mIsViewShownBySelf) {
            return;
        }
        // The overlay is removed synchronously first; the success result then goes to the inner
        // controller, whose views are no longer in a window.
        removeView(true);
        if (mInScreenFingerViewController != null) {
            mInScreenFingerViewController.onFingerprintAuthSuccess(successResult);
        }
    }

    @Override
    public void removeView(boolean isImmediately) {
        // Acts only when an overlay is up and this instance added it, so repeated calls do
        // nothing. removeViewImmediate removes synchronously, while removeView does not. Both
        // paths clear the flags and notify onRemove.
        if (sIsInScreenMaskViewShownGlobal && mIsViewShownBySelf) {
            if (isImmediately) {
                mWindowManager.removeViewImmediate(mInScreenFingerParentView);
            } else {
                mWindowManager.removeView(mInScreenFingerParentView);
            }
            sIsInScreenMaskViewShownGlobal = false;
            mIsViewShownBySelf = false;
            if (mViewChangeCallback != null) {
                mViewChangeCallback.onRemove();
            }
        }
    }

    @Override
    public void showUseFingerprintButton(boolean isLand, boolean isVisible) {
        // 屏幕界面不需要使用指纹按钮
    }

    @Override
    public void showView() {
        // Requires initView, and no overlay shown by any instance.
        if (!mIsViewInit) {
            Logger.warn(TAG, "view not init");
            return;
        }
        if (sIsInScreenMaskViewShownGlobal || mIsViewShownBySelf) {
            Logger.warn(TAG, "full view is already shown");
            return;
        }
        // the view is added once the background blur has finished
        startBlurBackground();
    }

    @Override
    public void updateFingerprintCountDownText(int countDownSecond) {
        if (!mIsViewShownBySelf) {
            return;
        }
        // After the inner text changes, the window layout is refreshed so the new countdown is
        // laid out.
        if (mInScreenFingerViewController != null) {
            mInScreenFingerViewController.updateFingerprintCountDownText(countDownSecond);
            updateInScreenFullView();
        }
    }

    @Override
    public void bindUseFingerprintListener(View.OnClickListener useFingerprintListener) {
        // 屏幕界面不需要绑定使用指纹按钮
    }

}
