/*
 * Chooses the auth view controller for a request from the policy's PC mode, the face and
 * fingerprint bits of the biometric type, one-hand mode, in-screen sensor hardware and dual
 * fingerprint support. Checks run in a fixed order, and the first match returns. Independent views
 * always get the in-screen fingerprint mask controller.
 */
package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.impl;

import android.app.Activity;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.unifiedauthwidget.common.biometric.BiometricApiManager;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.ViewControllerPolicy;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.AuthViewController;
import com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api.IndependentViewController;

public class ViewControllerFactory {
    public static AuthViewController generateAuthViewController(Activity activity, ViewControllerPolicy viewControllerPolicy) {
        // In PC mode the plain fingerprint controller is used whatever the biometric bits say.
        if (viewControllerPolicy.isInPcMode()) {
            return new FingerViewController(activity, viewControllerPolicy.getAuthenticationParams());
        } else {
            int biometricType = viewControllerPolicy.getAuthenticationParams().getBiometricType();
            // bit 2: 人脸, bit 4: 指纹
            boolean isFaceOn = (biometricType & 2) != 0;
            boolean isFingerPrintOn = (biometricType & 4) != 0;

            // One-hand mode with face enabled returns the face controller before any fingerprint
            // hardware is queried.
            if (viewControllerPolicy.isForOneHandMode() && isFaceOn) {
                return new FaceViewController(activity, viewControllerPolicy.getAuthenticationParams());
            }

            boolean isSupportInScreenFinger = FingerprintManagerEx.hasFingerprintInScreen();

            if (isFaceOn) {
                if (isSupportInScreenFinger && isFingerPrintOn) {
                    return new FaceInScreenFingerViewController(activity, viewControllerPolicy.getAuthenticationParams());
                }
                if (isFingerPrintOn) {
                    return new FaceFingerViewController(activity, viewControllerPolicy.getAuthenticationParams());
                }
                return new FaceViewController(activity, viewControllerPolicy.getAuthenticationParams());
            } else {
                // On dual-fingerprint devices the enrollment check on device 1 decides alone, with
                // the fingerprint bit and the in-screen check skipped: enrolled gives the
                // in-screen controller, otherwise the back-finger controller.
                if (BiometricApiManager.isSupportDoubleFingerprint()) {
                    // 支持DCD，是否有录入DCD指纹
                    if (BiometricApiManager.hasEnrolledFingerprintsFromDualDevice(activity, 1)) {
                        return new InScreenFingerViewController(activity, viewControllerPolicy.getAuthenticationParams(), false);
                    } else {
                        return new BackFingerViewController(activity, viewControllerPolicy.getAuthenticationParams());
                    }
                }
                if (isSupportInScreenFinger && isFingerPrintOn) {
                    return new InScreenFingerViewController(activity, viewControllerPolicy.getAuthenticationParams(), false);
                }
                // Fallback when neither dual support nor an in-screen sensor with fingerprint
                // enabled applies.
                return new FingerViewController(activity, viewControllerPolicy.getAuthenticationParams());
            }
        }
    }

    public static IndependentViewController generateIndependentViewController(
            Activity activity, IndependentViewController.ViewChangeCallback callback,
            ViewControllerPolicy viewControllerPolicy) {
        return new InScreenFingerMaskViewController(activity, callback, viewControllerPolicy.getAuthenticationParams());
    }
}
