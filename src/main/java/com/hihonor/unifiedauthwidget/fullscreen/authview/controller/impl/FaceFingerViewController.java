/*
 * Face controller variant that uses combined face-and-fingerprint lockout and title strings and
 * reports a flag chosen from the device's fingerprint properties.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.AuthenticationParams;

/**
 * 人脸和指纹view的controller
 */
public class FaceFingerViewController extends FaceViewController {
    public static final String TAG = "FaceFingerViewController";

    public FaceFingerViewController(Activity activity, AuthenticationParams authenticationParams) {
        super(activity, authenticationParams);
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
    public int getFlag() {
        // Side-fingerprint support is checked first and takes precedence. Otherwise the flag
        // follows IS_SUPPORT_FP, which is read once when the class loads.
        if (isSupportSideFp()) {
            return 264;
        }
        return IS_SUPPORT_FP ? 258 : 257;
    }
}
