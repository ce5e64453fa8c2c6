/*
 * Drives the full-screen auth view for an in-screen fingerprint sensor, placing the fingerprint
 * icon over the sensor position reported by AuthViewController and swapping in a pin view with a
 * use-fingerprint button when the view starts in multi-window mode. The constructor reads the
 * sensor centre, logo size and pixel scale, and from these picks the v2 layout and back-finger
 * support. onBindViews, then onInitViews, fix the multi-window state and the first icon position;
 * configuration changes and toolbar layout changes recompute the margins. Auth callbacks swap the
 * icon, hint text and button state, and the icon's failure look is restored after a delay.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.AuthViewController;

/**
 * 单指纹in-screen控制器
 */
public class InScreenFingerViewController extends FingerViewController {
    public static final String TAG = "InScreenFingerViewController";

    // 指纹图标居中的位置
    public static final float LANDSCAPE_W_POSITION = 0.5f;

    /**
     * Fractions of screen width and height (0.5 and 0.6) used by setFingerImagePositionDefault to
     * place the icon when the sensor position is not used.
     */
    public static final float LANDSCAPE_H_POSITION = 0.6f;

    public static final float ROUND_FACTOR = 0.5f;

    public static final int SCALE_FACTOR_HALF = 2;

    // inscreen 初始位置的无效值
    public static final int INIT_POSITION_VALUE = -1;

    // -1: 初始值,无效值
    public int mFingerprintCenterX = INIT_POSITION_VALUE;

    /**
     * Both centre coordinates stay at -1 when AuthViewController does not return a two-element
     * position.
     */
    public int mFingerprintCenterY = INIT_POSITION_VALUE;

    /**
     * Side length in pixels of the square fingerprint icon; both the default and sensor-based
     * placement force width and height to this value.
     */
    public int mInScreenLogoSize;

    public float mPixelScale;

    /**
     * Set once in the constructor from isFingerPosCloseToBottom and used to choose between the two
     * biometric layouts.
     */
    public boolean mIsInScreenV2 = false;

    // DCD 识别功能
    public boolean mIsSupportBackFinger = false;

    // 初始化视图时是否处于多窗口模式
    public boolean mIsInitMultiWindow = false;

    // 是否为独立全屏视图
    public final boolean mIsIndependentFullView;


    /**
     * Kept so initUseFingerprintButton can attach it to the numpad cancel button, which the base
     * class does not bind.
     */
    public View.OnClickListener mCancelFingerprintListener;

    public View.OnClickListener mUseFingerprintListener;

    /**
     * Restores the normal icon, dark or light to match the blur theme, after
     * showInScreenFingerFail has shown the failure icon.
     */
    public Runnable mInScreenFailedRunnable = () -> mFingerImage.setImageResource(
            mIsBlurTheme ? R.drawable.ic_inscreen_fingerprint_dark_bg
                    : R.drawable.ic_inscreen_fingerprint_light_bg);

    public InScreenFingerViewController(Activity activity, AuthenticationParams authParams, boolean isIndependentFullView) {
        super(activity, authParams);
        mIsIndependentFullView = isIndependentFullView;
        // The sensor position must be read before the isFingerPosCloseToBottom check below, which
        // reads mFingerprintCenterY.
        initInScreenLogoPosition();
        initLogoSizeAndScale();
        // Falls back to 2880 when the global setting is absent.
        int fullHeight = Settings.Global.getInt(mAppContext.getContentResolver(),
                "aps_init_height", 2880);
        mIsInScreenV2 = isFingerPosCloseToBottom(mFingerprintCenterY, fullHeight);
        // Back-finger support is only queried on devices reporting double fingerprint support;
        // otherwise it stays false.
        if (BiometricApiManager.isSupportDoubleFingerprint()) {
            mIsSupportBackFinger =
                    BiometricApiManager.hasEnrolledFingerprintsFromDualDevice(mActivityContext, 0);
        }
    }

    private void initInScreenLogoPosition() {
        int[] position = AuthViewController.getInScreenCenterPosition();
        if (position != null && position.length == 2) {
            mFingerprintCenterX = position[0];
            mFingerprintCenterY = position[1];
        }
    }

    private void initLogoSizeAndScale() {
        mPixelScale = AuthViewController.getPixelScale(mAppContext);
        mInScreenLogoSize = AuthViewController.getInScreenLogoSize(mAppContext);
    }

    @Override
    public int biometricViewLayoutResId() {
        return mIsInScreenV2
                ? R.id.app_lock_screen_finger_auth_layout_v2
                : R.id.app_lock_screen_finger_auth_layout;
    }

    @Override
    public View fingerprintImageView() {
        return mFingerImage;
    }

    @Override
    public FaceView faceImageView() {
        return null;
    }

    @Override
    public int getFlag() {
        return mIsSupportBackFinger ? 5 : 4;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, int displayId) {
        super.onConfigurationChanged(newConfig, displayId);
        if (!isViewBind()) {
            return;
        }
        // Runs before the margin updates because it may switch to the pin view, and the
        // use-fingerprint checks below depend on pin view visibility.
        adaptConfiguration();
        int marginTop = mStatusBarHeight + ScreenUtil.getActionbarHeight(mAppContext);
        int toolbarVisibility = mToolbarContainer.getVisibility();
        // With the toolbar gone the icon offset is measured from the top of the content, so the
        // status bar and action bar heights are dropped.
        marginTop = toolbarVisibility == View.GONE ? 0 : marginTop;
        updateFingerImagePosIfNeed(marginTop);
        updateButtonsLayoutMargin(mPinView, R.id
                .applock_lockscreen_numpad_buttons_layout);
        boolean isUseFingerBtnVisible = isSupportUseFingerprintButton();
        updateUseFingerTextMargin(isUseFingerBtnVisible);
    }

    @Override
    public void onBindViews(View rootView) {
        // In an independent full view the use-password layout is hidden and the single cancel
        // column is shown instead; otherwise the reverse.
        super.onBindViews(rootView);
        ((LinearLayout) findViewById(mBiometricView, usePasswordButtonsLayoutResId(false))).setVisibility(mIsIndependentFullView ? View.GONE : View.VISIBLE);
        LinearLayout cancelBtn = (LinearLayout) findViewById(mBiometricView, R.id.app_lock_cancel_btn_in_screen_column);
        cancelBtn.setVisibility(mIsIndependentFullView ? View.VISIBLE : View.GONE);
        if (mIsIndependentFullView) {
            // Rebinds mCancelButton to the single cancel button so later cancel handling targets
            // the visible control.
            mCancelButton = (Button) findViewById(cancelBtn, R.id.app_lock_cancel_btn_single);
            initIndependentViewTheme();
        }
    }

    private void initIndependentViewTheme() {
        mBioTitleTextView.setTextColor(getAttrColor(android.R.attr.textColorPrimaryInverse));
        mBioScanHintTextView.setTextColor(getAttrColor(android.R.attr.textColorSecondaryInverse));
    }

    /**
     * Resolves a theme attribute to a color: if it points at a color resource that resource is
     * loaded, otherwise the attribute's inline data is the color value itself.
     */
    private int getAttrColor(int resId) {
        TypedValue typedValue = new TypedValue();
        mAppContext.getTheme().resolveAttribute(resId, typedValue, true);
        if (typedValue.resourceId != 0) {
            return mAppContext.getColor(typedValue.resourceId);
        }
        return typedValue.data;
    }

    @Override
    public void onInitViews() {
        super.onInitViews();
        // toolbar布局变化时，需监听toolbar变化重新调整指纹位置
        mToolbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int barHeight = mToolbarContainer.getVisibility() == View.GONE ? 0 : mToolbarContainer.getHeight();
                        if (barHeight != mLastToolbarContainerHeight) {
                            updateBaseElementMargins(barHeight);
                            mLastToolbarContainerHeight = barHeight;
                        }

                    }
                });

        // Multi-window state is captured once here, so later window changes do not alter which
        // mode adaptConfiguration, the lockout handler or the button checks use.
        mIsInitMultiWindow = mIsMultiWindow;
        if (!mIsIndependentFullView) {
            registerUsePasswordLayoutListener(mFingerViewContent, mIsInScreenV2);
        }
        if (!mIsMultiWindow) {
            int marginTop = mStatusBarHeight + ScreenUtil.getActionbarHeight(mAppContext);
            int toolbarVisibility = mToolbarContainer.getVisibility();
            marginTop = toolbarVisibility == View.GONE ? 0 : marginTop;
            updateFingerImagePosIfNeed(marginTop);
        } else {
            // In multi-window mode a zero offset is passed, though updateFingerImagePosIfNeed
            // returns at once unless the view is independent.
            updateFingerImagePosIfNeed(0);
        }
        updateButtonsLayoutMargin(mPinView, R.id
                .applock_lockscreen_numpad_buttons_layout);
        boolean isUseFingerBtnVisible = isSupportUseFingerprintButton();
        updateUseFingerTextMargin(isUseFingerBtnVisible);
        adaptConfiguration();
    }

    @Override
    public void bindListeners(String backText, View.OnClickListener deleteOnClickListener,
            View.OnClickListener cancelListener) {
        super.bindListeners(backText, deleteOnClickListener, cancelListener);
        mCancelFingerprintListener = cancelListener;
    }

    @Override
    public void bindUseFingerprintListener(View.OnClickListener clickListener) {
        super.bindUseFingerprintListener(clickListener);
        mUseFingerprintListener = clickListener;
    }

    @Override
    public boolean isNeedAdjustView() {
        if (mIsIndependentFullView) {
            return false;
        }
        return super.isNeedAdjustView();
    }

    @Override
    public void showUseFingerprintButton(final boolean isShow, boolean isEnabled) {
        if (!isViewBindWithLog(TAG, "showUseFingerprintButton")) {
            return;
        }
        if (mPasswordType == 1) {
            super.showUseFingerprintButton(false, true);
            initUseFingerprintButton(isShow, isEnabled);
        } else {
            super.showUseFingerprintButton(isShow, isEnabled);
        }
    }

    @Override
    public void updateFingerprintCountDownText(int second) {
        boolean isUseFingerBtnVisible = isSupportUseFingerprintButton();
        if (!isUseFingerBtnVisible) {
            super.updateFingerprintCountDownText(second);
        }
    }

    @Override
    public void onFingerprintAuthFailed() {
        super.onFingerprintAuthFailed();
        if (!isViewBind()) {
            return;
        }
        showInScreenFingerFail();
    }

    @Override
    public void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult successResult) {
        showFingerprintHintText(successResult);
    }

    @Override
    public void onFingerprintAuthLockout() {
        Logger.info(TAG, "onFingerprintAuthLockout");
        if (!isViewBindWithLog(TAG, "onFingerprintAuthLockout")) {
            return;
        }
        // The remaining time is divided by 1000 and truncated, e.g. 29500 gives 29, which also
        // selects the plural form.
        int second = (int) (mAuthClient.getRemainingTime(AuthenticatorType.FINGERPRINT) / 1000);
        // In full-screen mode the lock message is shown and the icon disabled; in multi-window
        // mode the icon is not used, so the use-fingerprint button is disabled instead.
        if (!mIsInitMultiWindow) {
            updateHintText(0,
                    getAppResources().getQuantityString(
                            R.plurals.applock_fingerprint_error_locked, second,
                            second), true, false);
            mFingerImage.setEnabled(false);
            mFingerImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            boolean isUseFingerBtnVisible = isSupportUseFingerprintButton();
            showUseFingerprintButton(isUseFingerBtnVisible, false);
        }
    }

    @Override
    public void setDefaultBiometricView(boolean refreshIsFail) {
        Logger.info(TAG, "setDefaultBiometricView");
        if (!isViewBindWithLog(TAG, "setDefaultBiometricView")) {
            return;
        }
        // 强制切换为竖屏。
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        adaptConfiguration();
        // The icon is only reset when it is the active control, that is outside multi-window or in
        // an independent full view.
        if (!mIsInitMultiWindow || mIsIndependentFullView) {
            mFingerImage.setEnabled(true);
            mFingerImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mFingerImage.setImageResource(mIsBlurTheme
                    ? R.drawable.ic_inscreen_fingerprint_dark_bg
                    : R.drawable.ic_inscreen_fingerprint_light_bg);
            if (mIsSupportBackFinger) {
                updateHintText(R.string.fingerprint_dual_fp_hint, null, false, isBioViewVisible());
            } else {
                updateHintText(R.string.applock_fingerprint_inscreen_hint, null, false, isBioViewVisible());
            }
        }
    }

    @Override
    public boolean isSupportUseFingerprintButton() {
        return mIsInitMultiWindow && !mIsIndependentFullView && isPinViewVisible();
    }

    @Override
    public boolean shouldCheckOneHandMode() {
        return true;
    }

    /**
     * Full-screen or independent: hides the use-fingerprint button and clears the content top
     * margin. Multi-window: switches to the pin view and shows the button if the pin view is not
     * yet showing.
     */
    private void adaptConfiguration() {
        if (!mIsInitMultiWindow || mIsIndependentFullView) {
            showUseFingerprintButton(false, true);
            marginLayoutParams(mFingerViewContent).ifPresent(layoutParams -> {
                layoutParams.topMargin = 0;
                mFingerViewContent.setLayoutParams(layoutParams);
            });
        } else {
            if (!isPinViewVisible()) {
                changeToPinView();
                showUseFingerprintButton(true, true);
            }
        }

        if (mIsIndependentFullView) {
            mToolbarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early in multi-window mode when not independent, since the icon is then replaced by
     * the pin view.
     */
    private void updateFingerImagePosIfNeed(int barHeight) {
        if (mIsInitMultiWindow && !mIsIndependentFullView) {
            return;
        }

        // True unless the view is non-independent and landscape; e.g. a non-independent view in
        // landscape uses the default position, while an independent view always uses the sensor
        // position with no toolbar offset.
        boolean valueCondition = !mIsIndependentFullView && isLand() ? false : true;
        if (valueCondition) {
            updateBaseElementMargins(mIsIndependentFullView ? 0 : barHeight);
        } else {
            setFingerImagePositionDefault();
        }
    }

    /**
     * Places the icon centred horizontally, either near the bottom or at 60% of the screen height,
     * measured below the status bar and action bar. Example away from the bottom: width 1080,
     * height 2400, bars 300, logo 200 gives start 540-100=440 and top 1440-300-100=1040.
     */
    private void setFingerImagePositionDefault() {
        int screenHeight = ScreenUtil.getScreenHeightByDisplayMetrics(mAppContext);
        int screenWeight = ScreenUtil.getScreenWidthByDisplayMetrics(mAppContext);
        int actionbarHeight = ScreenUtil.getStatusBarHeight(mAppContext) + ScreenUtil.getActionbarHeight(mAppContext);
        int fullHeight = Settings.Global.getInt(mAppContext.getContentResolver(), "aps_init_height", 2880);
        int fingerMarginStart;
        int fingerMarginTop;
        if (isFingerPosCloseToBottom(mFingerprintCenterY, fullHeight)) {
            int bottomMargin = getDimenPixel(R.dimen.inscreen_fingerimage_bottom_margin_default_v2);
            // 默认点显示在屏幕宽度1/2处的指纹中心 - in屏指纹图像宽度的一半
            fingerMarginStart = (int) (screenWeight * LANDSCAPE_W_POSITION) - mInScreenLogoSize / 2;
            // 手机屏幕高度 - 距离底部高度 - in屏指纹图像高度 - toolbar栏的高度
            fingerMarginTop = screenHeight - bottomMargin - mInScreenLogoSize - actionbarHeight;
        } else {
            // 默认点显示在屏幕宽度1/2处的指纹中心 - in屏指纹图像宽度的一半
            fingerMarginStart = (int) (screenWeight * LANDSCAPE_W_POSITION) - mInScreenLogoSize / 2;
            // 默认点显示在屏幕高度3/5处的指纹中心 - in屏指纹图像高度的一半 - toolbar栏的高度
            fingerMarginTop =
                    (int) (screenHeight * LANDSCAPE_H_POSITION) - actionbarHeight - mInScreenLogoSize
                            / 2;
        }

        final int finalMarginStart = fingerMarginStart;
        final int finalMarginTop = fingerMarginTop;
        marginLayoutParams(mFingerImage).ifPresent(fingerprintViewParams -> {
            fingerprintViewParams.height = fingerprintViewParams.width = mInScreenLogoSize;
            fingerprintViewParams.setMarginStart(finalMarginStart);
            fingerprintViewParams.topMargin = finalMarginTop;
            mFingerImage.setLayoutParams(fingerprintViewParams);
        });
    }

    /**
     * Removing the pending restore before posting a new one means repeated failures restart the
     * one-second delay instead of stacking several restores.
     */
    private void showInScreenFingerFail() {
        mFingerImage.setImageResource(R.drawable.ic_fingerprint_inscreen_fail_icon);
        mFingerImage.removeCallbacks(mInScreenFailedRunnable);
        mFingerImage.postDelayed(mInScreenFailedRunnable, 1000L);
    }

    /**
     * calculateFingerprintMargin returns the start and top margins as a two-element array, derived
     * from the sensor centre, logo size, pixel scale and the toolbar height passed in.
     */
    private void updateBaseElementMargins(int barHeight) {
        // 0.0 init margin info
        Logger.info(TAG, "updateBaseElementMargins barHeight=", barHeight);
        final int[] margin = calculateFingerprintMargin(barHeight, mInScreenLogoSize,
                mFingerprintCenterX, mFingerprintCenterY, mPixelScale);
        // 1.0 update fingerprint logo position
        marginLayoutParams(mFingerImage).ifPresent(fingerprintViewParams -> {
            fingerprintViewParams.height = fingerprintViewParams.width = mInScreenLogoSize;
            fingerprintViewParams.setMarginStart(margin[0]);
            fingerprintViewParams.topMargin = margin[1];
            Logger.info(TAG, "fingerprintViewParams.width = ", fingerprintViewParams.width,
                    ", fingerprintViewParams.height = ", fingerprintViewParams.height);
            mFingerImage.setLayoutParams(fingerprintViewParams);
        });
    }

    /**
     * Reuses the numpad buttons layout: the start button becomes cancel and the end button is
     * relabeled as use-fingerprint, enabled or disabled as requested.
     */
    private void initUseFingerprintButton(boolean isShow, boolean isEnabled) {
        LinearLayout useFingerprintButtonsLayout = (LinearLayout) findViewById(mContentView, R.id.applock_lockscreen_numpad_buttons_layout);
        useFingerprintButtonsLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);

        if (isShow) {
            Button cancelButton = (Button) findViewById(useFingerprintButtonsLayout, R.id.app_lock_lockscreen_password_start);
            Button useFingerPrintButton = (Button) findViewById(useFingerprintButtonsLayout, R.id.app_lock_lockscreen_password_end);
            useFingerPrintButton.setText(R.string.applock_button_text_use_fingerprint);
            cancelButton.setOnClickListener(mCancelFingerprintListener);
            useFingerPrintButton.setOnClickListener(mUseFingerprintListener);
            useFingerPrintButton.setEnabled(isEnabled);
        }
    }

    private void updateUseFingerTextMargin(boolean isUseFingerBtnVisible) {
        if (!isUseFingerBtnVisible) {
            return;
        }
        // The smaller top margin is used only in landscape when mWindowMode is 102; otherwise the
        // standard hint margin applies.
        marginLayoutParams(mUseFingerTextView).ifPresent(layoutParams -> {
            int topMargin = getDimenPixel(R.dimen.hint_margin_top);
            layoutParams.topMargin = mWindowMode == 102
                    && isLand() ? getDimenPixel(R.dimen.use_fingerprint_text_margin_top_min)
                    : topMargin;
            mUseFingerTextView.setLayoutParams(layoutParams);
        });
    }

}
