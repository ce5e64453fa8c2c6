/*
 * Runs the full-screen unlock view for face plus in-screen fingerprint, extending the face
 * controller with a fingerprint icon placed over the sensor and a tappable hint below it. The
 * constructor reads the sensor centre, icon size and pixel scale once and picks one of two layouts
 * from how low the sensor sits. onBindViews looks up the views, and every later view-touching
 * method returns early through isViewBind until that has happened. The icon and hint show only in
 * portrait outside multi-window; in multi-window a use-fingerprint button takes over while the PIN
 * view is hidden. Icon margins are recomputed on bind, on configuration change and whenever the
 * toolbar container changes height.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.ScreenUtil;
import com.hihonor.unifiedauthwidget.common.utils.accessibility.AccessibilityHelper;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.DoubleClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.AuthViewController;

public class FaceInScreenFingerViewController extends AbstractFaceViewController {

    public static final String TAG = "FaceInScreenFingerViewController";

    /**
     * Looked up in onBindViews; the failure, lockout and layout methods reach it only after
     * isViewBind passes.
     */
    public ImageView mFingerImage;

    public TextView mInScreenHintTv;

    /**
     * Set once in the constructor and passed to calculateFingerprintMargin to convert the sensor
     * position into view margins.
     */
    public float mPixelScale;

    public int mInScreenLogoSize;

    /**
     * Sensor centre in screen coordinates; stays 0 when getInScreenCenterPosition gives no usable
     * pair.
     */
    public int mInScreenLogoCenterX;

    public int mInScreenLogoCenterY;

    /**
     * Fixed in the constructor; chooses the layout id in biometricViewLayoutResId and is passed to
     * registerUsePasswordLayoutListener.
     */
    public boolean mIsInScreenV2 = false;

    /**
     * Puts the normal themed icon back after the failure icon. It is one shared instance so that
     * removeCallbacks can cancel a pending restore.
     */
    public Runnable mInScreenFailedRunnable =
            () -> mFingerImage
                    .setImageResource(mIsBlurTheme ? R.drawable.ic_inscreen_fingerprint_dark_bg
                            : R.drawable.ic_inscreen_fingerprint_light_bg);

    public FaceInScreenFingerViewController(Activity activity, AuthenticationParams params) {
        super(activity, params);
        initPositionAndType();
        initLogoSizeAndScale();
        // Global setting read with 2880 as the fallback when it is absent. initPositionAndType
        // must run first, because the bottom check reads mInScreenLogoCenterY.
        int initWindowHeight = Settings.Global
                .getInt(mAppContext.getContentResolver(), "aps_init_height", 2880);
        // Use the V2 layout when the in-screen sensor sits close to the bottom of the screen
        mIsInScreenV2 = isFingerPosCloseToBottom(mInScreenLogoCenterY, initWindowHeight);
    }

    private void initLogoSizeAndScale() {
        mPixelScale = AuthViewController.getPixelScale(mAppContext);
        mInScreenLogoSize = AuthViewController.getInScreenLogoSize(mAppContext);
    }

    /**
     * Also called on configuration change to refresh the centre. A null array or one whose length
     * is not 2 leaves the previous values in place.
     */
    private void initPositionAndType() {
        int[] inScreenCenterPosition = AuthViewController.getInScreenCenterPosition();
        if (inScreenCenterPosition != null && inScreenCenterPosition.length == 2) {
            mInScreenLogoCenterX = inScreenCenterPosition[0];
            mInScreenLogoCenterY = inScreenCenterPosition[1];
        }
    }

    /**
     * The first flag covers both the icon and its hint; the second covers the password buttons row
     * on its own.
     */
    private void setInScreenFingerLayoutVisible(boolean displayFingerAndHint,
            boolean displayPasswordButton) {
        mFingerImage.setVisibility(displayFingerAndHint ? View.VISIBLE : View.GONE);
        mInScreenHintTv.setVisibility(displayFingerAndHint ? View.VISIBLE : View.GONE);
        mUsePasswordButtonsLayout.setVisibility(displayPasswordButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Clearing the pending restore first restarts the 1000 ms timer on each failure. For example,
     * failures at 0 ms and 600 ms bring the normal icon back at 1600 ms, not at 1000 ms.
     */
    private void showInScreenFingerFail() {
        mFingerImage.setImageResource(R.drawable.ic_fingerprint_inscreen_fail_icon);
        mFingerImage.removeCallbacks(mInScreenFailedRunnable);
        mFingerImage.postDelayed(mInScreenFailedRunnable, 1000L);
    }

    /**
     * Default top offset is the status bar height plus the action bar height; the toolbar listener
     * in onInitViews passes the measured toolbar height instead.
     */
    private void updateBaseElementMargins() {
        updateBaseElementMargins(mStatusBarHeight + ScreenUtil.getActionbarHeight(mAppContext));
    }

    @Override
    public void updateFaceRetryClick(boolean clickable) {
        super.updateFaceRetryClick(clickable);
        if (!isViewBind()) {
            return;
        }
        mInScreenHintTv.setClickable(clickable);
    }

    /**
     * calculateFingerprintMargin returns {start, top}. The icon is made a square of
     * mInScreenLogoSize. Nothing changes if the image's layout params are not margin params.
     */
    private void updateBaseElementMargins(int heightMargin) {
        Logger.info(TAG, "updateBaseElementMargins barHeight=", heightMargin);
        final int[] fingerprintMargin = calculateFingerprintMargin(heightMargin, mInScreenLogoSize,
                mInScreenLogoCenterX, mInScreenLogoCenterY, mPixelScale);
        marginLayoutParams(mFingerImage).ifPresent(fingerprintViewParams -> {
            fingerprintViewParams.height = fingerprintViewParams.width = mInScreenLogoSize;
            fingerprintViewParams.setMarginStart(fingerprintMargin[0]);
            fingerprintViewParams.topMargin = fingerprintMargin[1];
            Logger.info(TAG, "fingerprintViewParams.width = ", fingerprintViewParams.width,
                    ", fingerprintViewParams.height = ", fingerprintViewParams.height);
            mFingerImage.setLayoutParams(fingerprintViewParams);
        });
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
    public void bindListeners(String recognizingHint, final View.OnClickListener backClickListener,
            final View.OnClickListener doubleClickListener) {
        super.bindListeners(recognizingHint, backClickListener, doubleClickListener);
        if (!isViewBind()) {
            return;
        }
        // In multi-window mode visibility is left unchanged here.
        if (!mIsMultiWindow) {
            if (!isLand()) {
                setInScreenFingerLayoutVisible(true, true);
                updateBaseElementMargins();
            } else {
                setInScreenFingerLayoutVisible(false, false);
            }
        }
    }

    @Override
    public void setDefaultBiometricView(boolean isFaceAnimating) {
        Logger.info(TAG, "setDefaultBiometricView");
        if (!isViewBindWithLog(TAG, "setDefaultBiometricView")) {
            return;
        }
        super.setDefaultBiometricView(isFaceAnimating);
        cancelPrintTipCountDown();
        mFingerImage.setEnabled(true);
        mFingerImage.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mFingerImage
                .setImageResource(mIsBlurTheme ? R.drawable.ic_inscreen_fingerprint_dark_bg
                        : R.drawable.ic_inscreen_fingerprint_light_bg);
        updateHintText(R.string.applock_face_hint_recognizing, null, false, isBioViewVisible());
        // The in-screen icon hides whenever the use-fingerprint button is supported, which happens
        // only in multi-window while the PIN view is hidden. The password buttons stay visible
        // either way.
        setInScreenFingerLayoutVisible(!isSupportUseFingerprintButton(), true);
        mFaceLockImage.startAnimation(isFaceAnimating ? 4 : 1, null, true);
        mIsFaceAnimating = isFaceAnimating;
        mAccessibilityCountdown.resetOriginRemainTime();
    }

    @Override
    public void changeToBiometricView() {
        super.changeToBiometricView();
        if (!isViewBind()) {
            return;
        }
        mLockResultImage.setVisibility(View.INVISIBLE);
        mFaceLockImage.setVisibility(View.VISIBLE);
        setInScreenFingerLayoutVisible(!isSupportUseFingerprintButton(), true);
    }

    @Override
    public void changeToPinView() {
        super.changeToPinView();
        if (isViewBind()) {
            mFaceLockImage.stopAllAnimation();
        }
    }

    @Override
    public boolean isSupportUseFingerprintButton() {
        return mIsMultiWindow && !isPinViewVisible();
    }

    /**
     * The button's bottom margin is the smaller of 5% of the window height and the dimen value.
     * For example, a 2000 px window gives 100, and a dimen of 80 gives 80. When mWindowMode is 102
     * and the screen is landscape, the smaller min dimen caps it further.
     */
    private void updateInScreenFingerView(boolean isShowAppLockVerifyBtn) {
        setInScreenFingerLayoutVisible(!isShowAppLockVerifyBtn, true);
        showUseFingerprintButton(isShowAppLockVerifyBtn, true);
        int textAreaHeight = getDimenPixel(R.dimen.use_fingerprint_button_margin_bottom);
        if (mIsMultiWindow) {
            marginLayoutParams(mUseFingerTextView).ifPresent(useFingerprintButtonParams -> {
                int height = (int) (mWindowHeight * 0.05F);
                height = Math.min(height, textAreaHeight);
                if (mWindowMode == 102 && isLand()) {
                    height = Math.min(height, getDimenPixel(
                            R.dimen.use_fingerprint_button_margin_bottom_min));
                }
                useFingerprintButtonParams.bottomMargin = height;
                mUseFingerTextView.setLayoutParams(useFingerprintButtonParams);
            });
        }
    }

    @Override
    public void onBindViews(View container) {
        super.onBindViews(container);
        mUseFingerTextView = (TextView) findViewById(mBiometricView, R.id.applock_click_use_fingerprint);
        mFingerImage = (ImageView) findViewById(mBiometricView, R.id.app_lock_finger_scan_image);
        mInScreenHintTv = (TextView) findViewById(mBiometricView, R.id.app_lock_inscreen_finger_scan_hint);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, int diff) {
        super.onConfigurationChanged(newConfig, diff);
        if (!isViewBind()) {
            return;
        }
        // Runs whether or not the window is in multi-window mode, before the landscape hiding below.
        updateInScreenFingerView(isSupportUseFingerprintButton());
        if (!mIsMultiWindow) {
            if (!isLand()) {
                setInScreenFingerLayoutVisible(true, true);
                // The sensor centre is re-read before the margins are recomputed, so the new
                // orientation's position is used.
                initPositionAndType();
                updateBaseElementMargins();
            } else {
                setInScreenFingerLayoutVisible(false, false);
            }
        }
        if (mIsMultiWindow) {
            updateButtonsLayoutMargin(mBiometricView, usePasswordButtonsLayoutResId(true));
        }
    }

    @Override
    public void onFingerprintAuthLockout() {
        super.onFingerprintAuthLockout();
        if (!isViewBind()) {
            return;
        }
        mFingerImage.setEnabled(false);
        mFingerImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        showUseFingerprintButton(isSupportUseFingerprintButton(), false);
    }

    @Override
    public void onFaceAuthLockout() {
        super.onFaceAuthLockout();
        showUseFingerprintButton(isSupportUseFingerprintButton(), false);
    }

    @Override
    public int getFlag() {
        return 260;
    }

    @Override
    public int biometricViewLayoutResId() {
        // Selects between the two face-with-finger container ids based on mIsInScreenV2.
        return mIsInScreenV2 ? R.id.app_lock_face_screen_finger_auth_layout_v2 :
                R.id.app_lock_face_screen_finger_auth_layout;
    }

    @Override
    public int fingerprintFailedPluralsId(int remainAttempts) {
        return R.plurals.applock_fingerprint_error_try_more;
    }

    @Override
    public int faceLockoutPluralsId() {
        return R.plurals.applock_face_and_finger_error_locked_new;
    }

    @Override
    public int accessAppTitleStringId() {
        return R.string.applock_access_title_with_face_finger;
    }

    @Override
    public int accessAppLockTitleStringId() {
        return R.string.applock_face_and_print_access_applock_title;
    }

    @Override
    public boolean shouldCheckOneHandMode() {
        return true;
    }

    @Override
    public void bindDoubleClickScreenListener(final DoubleClickListener doubleClickListener) {
        super.bindDoubleClickScreenListener(doubleClickListener);
        if (!isViewBind()) {
            return;
        }
        View.OnClickListener hintClickListener =
                AccessibilityHelper.getInstance(mAppContext).isScreenReaderEnable()
                        ? doubleClickListener.getSingleClickListener() : doubleClickListener;
        mInScreenHintTv.setOnClickListener(hintClickListener);
    }

    @Override
    public View fingerprintImageView() {
        return mFingerImage;
    }

    @Override
    public void onInitViews() {
        super.onInitViews();
        setHintTextAlpha(mInScreenHintTv);
        updateFaceRetryClick(true);
        updateInScreenFingerView(isSupportUseFingerprintButton());
        if (mIsMultiWindow) {
            updateButtonsLayoutMargin(mBiometricView, usePasswordButtonsLayoutResId(true));
        }
        // The height is recorded before the listener is added, so the first layout pass recomputes
        // margins only if the height has already changed. Later passes run
        // updateBaseElementMargins only when the height actually changes, with that height as the
        // top offset.
        mLastToolbarContainerHeight = mToolbarContainer.getHeight();
        mToolbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int toolbarContainerHeight = mToolbarContainer.getHeight();
                if (toolbarContainerHeight != mLastToolbarContainerHeight) {
                    updateBaseElementMargins(toolbarContainerHeight);
                    mLastToolbarContainerHeight = toolbarContainerHeight;
                }
            }
        });
        registerUsePasswordLayoutListener(mBiometricView, mIsInScreenV2);
    }
}
