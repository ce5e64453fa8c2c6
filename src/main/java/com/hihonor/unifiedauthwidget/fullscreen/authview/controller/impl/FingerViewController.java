/*
 * Drives the fingerprint screen of the full-screen auth UI on top of AbstractViewController. It
 * picks the sensor guide image by sensor position and theme, sizes the image and its container to
 * the window height, and turns fingerprint results into hint text and icon changes. onBindViews
 * must run first, because onInitViews, onConfigurationChanged and the result callbacks all write
 * mFingerImage or mFingerViewContent; the result callbacks guard with isViewBindWithLog.
 * updateView switches to an enlarged pad layout. The face callbacks are empty and faceImageView
 * returns null.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.password.AbsPasswordUtils;
import com.hihonor.unifiedauthwidget.common.widget.FaceView;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.DoubleClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.OnFaceAnimEndListener;

/**
 * Finger view controller.
 *
 */
public class FingerViewController extends AbstractViewController {
    /**
     * Log tag, also passed to isViewBindWithLog so a skipped callback is logged under this
     * controller.
     */
    public static final String TAG = "FingerViewController";

    /**
     * Sensor guide image, looked up by onBindViews under mBiometricView. Its drawable is replaced
     * for the default, success, lockout and pad states.
     */
    public ImageView mFingerImage;
    /**
     * Container whose top margin initFingerContentViewMargin sets; looked up by onBindViews.
     */
    public View mFingerViewContent;

    /**
     * FingerViewController constructor.
     *
     * @param activity activity
     * @param params authentication params
     */
    public FingerViewController(Activity activity, AuthenticationParams params) {
        super(activity, params);
    }

    /**
     * Re-lays the finger image, its container and the use-password buttons for the current window.
     * With this class's getFlag, which yields 8, 2 or 1, the early return depends in practice on
     * the PIN view: a visible PIN layout is left untouched. Runs from onInitViews and on each
     * configuration change.
     */
    private void adjustViewIfNeed() {
        if (getFlag() == 0 || isPinViewVisible()) {
            return;
        }
        initFingerContentViewMargin();
        initFingerImageSizeAndMargin();
        // 横竖切换时调整usePasswordButton layout
        updateButtonsLayoutMargin(mBiometricView, usePasswordButtonsLayoutResId(false));
    }

    /**
     * Checks the side sensor first, so it wins even when IS_SUPPORT_FP is also true. A device with
     * neither gets the back-sensor image. When isBlurOrDarkTheme returns true, the _dark resource
     * is the one returned; otherwise the _light one is.
     */
    private int getFingerImageId() {
        boolean isLightStyle = ThemeUtils.isBlurOrDarkTheme(this.mIsBlurTheme, mAppContext);
        if (isSupportSideFp()) {
            return isLightStyle ? R.drawable.ic_applock_fingerprint_side_dark :
                    R.drawable.ic_applock_fingerprint_side_light;
        }
        if (IS_SUPPORT_FP) {
            return isLightStyle ? R.drawable.ic_applock_fingerprint_front_dark :
                    R.drawable.ic_applock_fingerprint_front_light;
        }
        return isLightStyle ? R.drawable.ic_applock_fingerprint_back_dark :
                R.drawable.ic_applock_fingerprint_back_light;
    }

    /**
     * The top margin is 0 when isNeedAdjustView reports that space must be saved, and the toolbar
     * spacing dimension otherwise. Nothing is written unless marginLayoutParams yields a value.
     */
    private void initFingerContentViewMargin() {
        int topToToolbarMarginPx = getDimenPixel(R.dimen.applock_margin_top_to_toolbar);
        marginLayoutParams(mFingerViewContent)
                .ifPresent(
                        params -> {
                            params.topMargin = isNeedAdjustView() ? 0 : topToToolbarMarginPx;
                            mFingerViewContent.setLayoutParams(params);
                        });
    }

    /**
     * The image is square and capped at 30% of mWindowHeight. A 400px width dimension in a 1000px
     * window gives min(400, 300) = 300. When isNeedAdjustView is true, the top margin is also
     * capped at 7% of the window: a 100px dimension becomes min(100, 70) = 70. Otherwise the
     * dimension is used unchanged.
     */
    private void initFingerImageSizeAndMargin() {
        int fingerGuideImageWidth = getDimenPixel(R.dimen.applock_finger_guide_image_width);
        int fingerGuideImageMarginTop =
                getDimenPixel(R.dimen.applock_finger_guide_image_margin_top);
        int fingerGuideImageSizeAndMarginTop =
                (int) Math.min(fingerGuideImageWidth, mWindowHeight * 0.3F);
        marginLayoutParams(mFingerImage)
                .ifPresent(
                        params -> {
                            params.width = fingerGuideImageSizeAndMarginTop;
                            params.height = fingerGuideImageSizeAndMarginTop;
                            params.topMargin =
                                    isNeedAdjustView()
                                            ? (int) Math.min(fingerGuideImageMarginTop, mWindowHeight * 0.07F)
                                            : fingerGuideImageMarginTop;
                            mFingerImage.setLayoutParams(params);
                        });
    }

    /**
     * Returns the view's own params when they are margin params. Otherwise it logs an error and
     * returns a new, unattached MarginLayoutParams so callers can still write margins.
     * updatePadView later passes that object to setLayoutParams, so the view then takes its sizes.
     */
    private ViewGroup.MarginLayoutParams toMarginLayout(ViewGroup.LayoutParams layout) {
        if (layout instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) layout;
        }
        Logger.error(TAG, "IllegalArgumentException");
        return new ViewGroup.MarginLayoutParams(2880, 2880);
    }

    /**
     * Applies only when the biometric view is the fingerprint layout. Width is a share of the
     * display width minus 24dp: half in landscape and three quarters in portrait. A 2000px-wide
     * portrait display gives 1500px minus 24dp. The content's bottom margin is 60dp in landscape
     * and 122dp in portrait. The hint gets a 16dp top gap, and the title and hint grow to 24sp and
     * 18sp.
     */
    private void updatePadView() {
        if (mBiometricView.getId() != R.id.app_lock_finger_auth_layout) {
            return;
        }
        DisplayMetrics metrics = ScreenUtil.getDisplayMetrics(mAppContext);
        int width = metrics.widthPixels;
        ViewGroup.MarginLayoutParams biometricLayoutParams =
                toMarginLayout(mBiometricView.getLayoutParams());
        ViewGroup.MarginLayoutParams bioScanHintTextViewLayoutParams =
                toMarginLayout(mBioScanHintTextView.getLayoutParams());
        View fingerContentLayout =
                mBiometricView.findViewById(R.id.applock_finger_content_layout);
        ViewGroup.MarginLayoutParams contentLayoutParams =
                toMarginLayout(fingerContentLayout.getLayoutParams());
        if (isLand()) {
            biometricLayoutParams.width =
                    (int) (width * 0.5F) - AbsPasswordUtils.dipToPx(24.0F);
            contentLayoutParams.bottomMargin = AbsPasswordUtils.dipToPx(60.0F);
        } else {
            biometricLayoutParams.width =
                    (int) (width * 0.75F) - AbsPasswordUtils.dipToPx(24.0F);
            contentLayoutParams.bottomMargin = AbsPasswordUtils.dipToPx(122.0F);
        }
        bioScanHintTextViewLayoutParams.topMargin = AbsPasswordUtils.dipToPx(16.0F);
        mBioTitleTextView.setTextSize(24.0F);
        mBioScanHintTextView.setTextSize(18.0F);
        View fingerView = mBiometricView.findViewById(R.id.app_lock_finger);
        ViewGroup.MarginLayoutParams fingerLayoutParams =
                toMarginLayout(fingerView.getLayoutParams());
        // Lets the finger view size to its content.
        fingerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Reads the pad sensor image from the WhiteTheme attributes of the view's theme; if the
        // attribute is unset, the current image stays. The TypedArray is recycled right after the
        // read, as the platform requires.
        TypedArray themeTypedArray =
                mBiometricView.getContext().obtainStyledAttributes(R.styleable.WhiteTheme);
        Drawable ic_fingerprint_pad =
                themeTypedArray.getDrawable(R.styleable.WhiteTheme_ic_fingerprint_pad);
        if (ic_fingerprint_pad != null) {
            mFingerImage.setImageDrawable(ic_fingerprint_pad);
        }
        themeTypedArray.recycle();
        // All four param objects were edited in place; setting them back is what makes the views
        // lay out again.
        mBiometricView.setLayoutParams(biometricLayoutParams);
        mBioScanHintTextView.setLayoutParams(bioScanHintTextViewLayoutParams);
        fingerContentLayout.setLayoutParams(contentLayoutParams);
        fingerView.setLayoutParams(fingerLayoutParams);
    }

    @Override
    public void onBindViews(View view) {
        // Both lookups are scoped to mBiometricView, so the biometric layout must already be
        // resolved when this runs.
        mFingerImage = (ImageView) findViewById(mBiometricView, R.id.app_lock_finger_scan_image);
        mFingerViewContent = findViewById(mBiometricView, R.id.applock_finger_content_layout);
    }

    @Override
    public int accessAppLockTitleStringId() {
        return R.string.applock_accessapplock_title_with_fingerprint;
    }

    @Override
    public int accessAppTitleStringId() {
        return R.string.applock_access_title_with_fingerprint;
    }

    @Override
    public void bindListeners(String hintText, View.OnClickListener changeViewListener,
                              View.OnClickListener usePasswordListener) {
        super.bindListeners(hintText, changeViewListener, usePasswordListener);
    }

    @Override
    public int bioErrorHintResId() {
        return R.id.app_lock_finger_scan_error_hint;
    }

    @Override
    public int bioScanHintResId() {
        return R.id.app_lock_finger_scan_hint;
    }

    @Override
    public int bioTitleResId() {
        return R.id.app_lock_finger_scan_title;
    }

    @Override
    public int biometricViewLayoutResId() {
        return R.id.app_lock_finger_auth_layout;
    }

    @Override
    public void bindUseFingerprintListener(View.OnClickListener listener) {
        if (mUseFingerTextView != null) {
            mUseFingerTextView.setOnClickListener(listener);
        }
    }

    @Override
    public void bindDoubleClickScreenListener(DoubleClickListener doubleClickScreenListener) {
        // 指纹锁屏页面不需要双击屏幕的逻辑
    }

    @Override
    public View fingerprintImageView() {
        return mFingerImage;
    }

    @Override
    public FaceView faceImageView() {
        return null;
    }

    /**
     * Sensor code in the same order as getFingerImageId: 8 for side, 2 for front (IS_SUPPORT_FP)
     * and 1 otherwise. adjustViewIfNeed skips work when this is 0.
     */
    @Override
    public int getFlag() {
        return isSupportSideFp() ? 8
                : (IS_SUPPORT_FP ? 2
                : 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, int changedType) {
        super.onConfigurationChanged(newConfig, changedType);
        // The base class handles the change first. The re-layout waits until views are bound,
        // because adjustViewIfNeed writes the fields set in onBindViews.
        if (!isViewBind()) {
            return;
        }
        adjustViewIfNeed();
    }

    @Override
    public void onFaceAuthFailed() {
    }

    @Override
    public void onFaceAuthLockout() {
    }

    @Override
    public void onFaceAuthSuccess(OnFaceAnimEndListener listener,
                                  AuthenticationResult.SuccessResult result) {
    }

    @Override
    public void onFingerprintAuthFailed() {
        Logger.info(TAG, "onFingerprintAuthFailed");
        if (!isViewBindWithLog(TAG, "onFingerprintAuthFailed")) {
            return;
        }
        // The remaining attempt count picks the message and is also the plural quantity and format
        // argument. At exactly 4 left, the not-clean-finger wording is shown; any other count gets
        // the generic try-again text. Both branches pass the formatted string with resource id 0.
        int remainingCount = mAuthClient.getRemainingNum(AuthenticatorType.FINGERPRINT);
        if (remainingCount == 4) {
            // 剩余4次时使用手指不洁的提示语
            String errorHint = getAppResources().getQuantityString(
                    R.plurals.applock_title_hint_finger_mismatch_notclean_tips,
                    remainingCount, remainingCount);
            updateHintText(0, errorHint, true, true);
        } else {
            String errorHint = getAppResources().getQuantityString(
                    R.plurals.applock_fingerprint_error_try_more, remainingCount, remainingCount);
            updateHintText(0, errorHint, true, true);
        }
    }

    @Override
    public void onFingerprintAuthLockout() {
        Logger.info(TAG, "onFingerprintAuthLockout");
        if (!isViewBindWithLog(TAG, "onFingerprintAuthLockout")) {
            return;
        }
        // On lockout the sensor image becomes the prohibit icon, using the white variant on the
        // blur theme.
        mFingerImage.setImageResource(
                mIsBlurTheme ? R.drawable.ic_verify_prohibit_white : R.drawable.ic_verify_prohibit);

        long remainingTime = mAuthClient.getRemainingTime(AuthenticatorType.FINGERPRINT);
        // The remaining time is in milliseconds, and integer division drops the fraction: 29,500
        // ms shows as 29 seconds.
        int countDownSecond = (int) (remainingTime / 1000L);
        String countDownHintText = getAppResources().getQuantityString(
                R.plurals.applock_fingerprint_error_locked, countDownSecond, countDownSecond);
        // updateFingerprintCountDownText later rewrites this same hint with the same arguments on
        // each tick.
        updateHintText(0, countDownHintText, true, false);
    }

    @Override
    public void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult result) {
        Logger.info(TAG, "onFingerprintAuthSuccess");
        if (!isViewBindWithLog(TAG, "onFingerprintAuthSuccess")) {
            return;
        }
        // The hint comes from the shared showFingerprintHintText, and then the icon switches to
        // the success image, white on the blur theme.
        showFingerprintHintText(result);
        mFingerImage.setImageResource(
                mIsBlurTheme ? R.drawable.ic_touchid_ic_ok_white : R.drawable.ic_touchid_ic_ok);
    }

    @Override
    public void onInitViews() {
        // super runs first so the base views exist before adjustViewIfNeed sizes them.
        super.onInitViews();
        adjustViewIfNeed();
        registerUsePasswordLayoutListener(mBiometricView, false);
    }

    @Override
    public boolean shouldCheckOneHandMode() {
        return false;
    }

    @Override
    public int pinViewLayoutResId() {
        return R.id.app_lock_pin_auth_layout;
    }

    @Override
    public void updateFaceCountDownText(int countDownSecond) {
    }

    /**
     * Called on each countdown tick. The accessibility announcement goes out only while the
     * biometric view is visible; it receives both the second count and the text.
     */
    @Override
    public void updateFingerprintCountDownText(int countDownSecond) {
        String countDownHintText = getAppResources().getQuantityString(
                R.plurals.applock_fingerprint_error_locked, countDownSecond, countDownSecond);
        updateHintText(0, countDownHintText, true, false);
        if (isBioViewVisible()) {
            mAccessibilityCountdown.sendAnnouncementEventIfTick(mAppContext, countDownSecond,
                    countDownHintText);
        }
    }

    /**
     * Resets to the idle state: the scan-finger prompt from resources, with null text, and the
     * image chosen by getFingerImageId.
     */
    @Override
    public void setDefaultBiometricView(boolean isShowAlertDialog) {
        Logger.info(TAG, "setDefaultBiometricView");
        if (!isViewBindWithLog(TAG, "setDefaultBiometricView")) {
            return;
        }
        // update hint and visibility
        updateHintText(R.string.applock_fingerprint_scan_finger_hint, null, false,
                isBioViewVisible());
        // update image
        mFingerImage.setImageResource(getFingerImageId());
    }

    @Override
    public void updateView() {
        if (!isViewBindWithLog(TAG, "updateView")) {
            return;
        }
        updatePadView();
    }

    /**
     * The same bottom button layout is returned for both orientations, whatever isLand is.
     */
    @Override
    public int usePasswordButtonsLayoutResId(boolean isLand) {
        return R.id.applock_usepassword_bottom_layout;
    }
}
