/*
 * Fingerprint controller variant that supplies the background-finger panel, scan-hint and bottom
 * button-row ids. After the parent's binding it attaches the bottom-margin adjustment to its
 * button row. The default view shows the press hint and picks a dark/blur or light fingerprint
 * icon, and a successful match shows the scan-success text.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.widget.ThemeUtils;

/**
 * 背部指纹view的controller
 */
public class BackFingerViewController extends FingerViewController {
    public static final String TAG = "BackFingerViewController";

    @Override
    public int usePasswordButtonsLayoutResId(boolean supportAuth) {
        return R.id.applock_usepassword_bottom_layout;
    }

    public BackFingerViewController(Activity activity, AuthenticationParams authenticationParams) {
        super(activity, authenticationParams);
    }

    @Override
    public int biometricViewLayoutResId() {
        return R.id.app_lock_background_finger_auth_layout;
    }

    @Override
    public int bioScanHintResId() {
        return R.id.app_lock_background_finger_scan_hint;
    }

    @Override
    public void onBindViews(View contentView) {
        // The parent binding runs first. Passing false sends the panel container to the
        // FullScreenAdjustUtils adjustment instead of the global-layout listener.
        super.onBindViews(contentView);
        LinearLayout biometricContainer = findViewById(mContentView, biometricViewLayoutResId());
        registerUsePasswordLayoutListener(biometricContainer, false);
    }

    @Override
    public int getFlag() {
        return 1;
    }

    @Override
    public void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult result) {
        showFingerprintHintText(result);
    }

    @Override
    public void setDefaultBiometricView(boolean canUsePassword) {
        Logger.info(TAG, "setDefaultBiometricView");
        if (!isViewBindWithLog(TAG, "setDefaultBiometricView")) {
            return;
        }
        // The hint is announced only while the biometric panel is visible, so it stays silent
        // behind the PIN panel.
        updateHintText(R.string.applock_fingerprint_press_background_hint, null, false, isBioViewVisible());
        boolean isDarkOrBlur = ThemeUtils.isBlurOrDarkTheme(mIsBlurTheme,mAppContext);
        int imageRes = isDarkOrBlur ? R.drawable.ic_applock_fingerprint_back_dark
                : R.drawable.ic_applock_fingerprint_back_light;
        mFingerImage.setImageResource(imageRes);
    }

    @Override
    public boolean shouldCheckOneHandMode() {
        return false;
    }
}
