/*
 * Runs the face-only unlock view on top of the shared face controller. It supplies a fixed layout
 * id and its string and plurals resources. It also keeps the password buttons row registered and
 * re-margined after binding and after each configuration change. Its default view resets the
 * recognizing hint, shows the face image and restarts its animation.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

public class FaceViewController extends AbstractFaceViewController {

    public static final String TAG = "FaceViewController";

    public FaceViewController(Activity activity, AuthenticationParams params) {
        super(activity, params);
    }

    @Override
    public void onBindViews(View container) {
        super.onBindViews(container);
        registerUsePasswordLayoutListener(mBiometricView, false);
        updateButtonsLayoutMargin(mBiometricView, usePasswordButtonsLayoutResId(false));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, int diff) {
        super.onConfigurationChanged(newConfig, diff);
        updateButtonsLayoutMargin(mBiometricView, usePasswordButtonsLayoutResId(false));
    }

    @Override
    public void setDefaultBiometricView(boolean isFaceAnimating) {
        Logger.info(TAG, "setDefaultBiometricView");
        if (!isViewBindWithLog(TAG, "setDefaultBiometricView")) {
            return;
        }
        super.setDefaultBiometricView(isFaceAnimating);
        cancelPrintTipCountDown();
        updateHintText(R.string.applock_face_hint_recognizing, null, false, isBioViewVisible());
        mLockResultImage.setVisibility(View.INVISIBLE);
        mFaceLockImage.setVisibility(View.VISIBLE);
        mFaceLockImage
                .startAnimation(isFaceAnimating ? 4 : 1,
                        null, true);
        mIsFaceAnimating = isFaceAnimating;
        mAccessibilityCountdown.resetOriginRemainTime();
    }

    @Override
    public int getFlag() {
        return 256;
    }

    @Override
    public int biometricViewLayoutResId() {
        return R.id.app_lock_face_auth_layout;
    }

    @Override
    public int fingerprintFailedPluralsId(int remainAttempts) {
        return remainAttempts == 4
                ? R.plurals.applock_title_hint_finger_mismatch_notclean_tips
                : R.plurals.applock_fingerprint_error_try_more;
    }

    @Override
    public int faceLockoutPluralsId() {
        return R.plurals.applock_face_error_locked_new;
    }

    @Override
    public int accessAppTitleStringId() {
        return R.string.applock_access_title_with_face;
    }

    @Override
    public int accessAppLockTitleStringId() {
        return R.string.applock_face_access_applock_title;
    }

    @Override
    public boolean shouldCheckOneHandMode() {
        return false;
    }
}
