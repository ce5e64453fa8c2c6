/*
 * Static helpers for biometric authentication: they vibrate after a failed fingerprint match and
 * report whether face or fingerprint support is present and enrolled. Each query first checks for
 * a non-null context and a device capability, either the package-manager fingerprint feature or a
 * face-recognition system property. Enrollment questions then go to the shared
 * AuthenticatorClient, or to FingerprintManagerEx for one specific sensor. No state is kept
 * between calls.
 */
package com.hihonor.unifiedauthwidget.common.biometric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.hihonor.android.hardware.fingerprint.FingerprintManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.VibratorEx;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BiometricApiManager {

    public static final String TAG = "BiometricApiManager";

    /**
     * Duration in milliseconds passed to VibrationEffect.createOneShot in the fallback vibration.
     */
    public static final long DEFAULT_VIBRATE_TIME = 60;

    public static final int REMAIN_NUMS_FINGERPRINT_NOT_CLEAN_TIP = 4;

    /**
     * 后置指纹
     */
    public static final int BACKGROUND_FINGER_DEVICE = 0;

    /**
     * 屏幕内指纹
     */
    public static final int IN_SCREEN_FINGER_DEVICE = 1;

    /**
     * 默认值
     */
    public static final int DEFAULT_SUPPORT_UD_FINGER = -1;

    public static final int DEFAULT_ERR_LOCKOUT_TIME = 500;

    /**
     * 是否支持人脸鉴权
     */
    public static final boolean IS_SUPPORT_FACE_RECOGNITION
            = SystemPropertiesEx.getBoolean("ro.config.face_recognition", false);

    /**
     * Audio attributes given to the fallback vibration, marking it as an assistance sonification.
     */
    public static final AudioAttributes FINGERPRINT_SONFICATION_ATTRIBUTES =
            new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();

    /**
     * 指纹鉴权错误震动
     */
    public static void errorAuthVibrate() {
        VibratorEx hwVibrator = new VibratorEx();
        // Uses the vendor haptic pattern by name; only when the device reports no support for it
        // does the code fall back to a plain vibration.
        if (hwVibrator.isSupportHwVibrator("haptic.common.fail_pattern2")) {
            hwVibrator.setHwVibrator("haptic.common.fail_pattern2");
        } else {
            Logger.info(TAG, "not support HwVibrator, use vibrator instead");
            // Fallback: a 60 ms one-shot at amplitude 1, the lowest value in VibrationEffect's 1
            // to 255 amplitude range.
            Object service =
                    GlobalContext.getContext().getSystemService(Vibrator.class);
            // The instanceof test also rejects a null service, so the method logs and returns
            // without vibrating.
            if (!(service instanceof Vibrator)) {
                Logger.error(TAG, "get Vibrator class error.");
                return;
            }
            ((Vibrator) service).vibrate(VibrationEffect.createOneShot(DEFAULT_VIBRATE_TIME,
                    1), FINGERPRINT_SONFICATION_ATTRIBUTES);
        }
    }

    /**
     * 获取用户人脸信息
     *
     * @param context context
     * @return 人脸id列表
     */
    public static List<Integer> getFaceBiometricId(Context context) {
        // The context is only checked for presence here; the enrolled IDs come from
        // AuthenticatorClient, not from this context.
        if (context == null) {
            return new ArrayList<>();
        }
        // The list is returned exactly as the client gives it; the log counts a null list as size
        // 0 but does not replace it, unlike the empty list returned on the early exit.
        List<Integer> biometricIds = AuthenticatorClient.getDefault().getEnrolledIds(AuthenticatorType.FACE);
        Logger.info(TAG, "getFaceBiometricId: size = ", (biometricIds != null) ? biometricIds.size() : 0);
        return biometricIds;
    }


    /**
     * 获取用户指纹信息
     *
     * @param context context
     * @return 指纹id列表
     */
    public static List<Integer> getFingerBiometricId(Context context) {
        // Also checks the fingerprint system feature, so a device without it gets an empty list
        // without the client being queried.
        if (!hasFingerprintFeature(context)) {
            Logger.info(TAG, "getFingerBiometricId no fingerprint");
            return new ArrayList<>();
        }
        List<Integer> biometricIds = AuthenticatorClient.getDefault().getEnrolledIds(AuthenticatorType.FINGERPRINT);
        Logger.info(TAG, "getFingerBiometricId: size = ", ((biometricIds != null) ? biometricIds.size() : 0));
        return biometricIds;
    }

    /**
     * 查询指定指纹设备是否已注册指纹
     *
     * @param context context
     * @param targetDevice 指纹设备
     * @return 是否已注册指纹
     */
    public static boolean hasEnrolledFingerprintsFromDualDevice(Context context, int targetDevice) {
        if (context == null) {
            Logger.error(TAG, "fingerprint context is null");
            return false;
        }
        // Asks about one sensor chosen by targetDevice, e.g. BACKGROUND_FINGER_DEVICE (0) or
        // IN_SCREEN_FINGER_DEVICE (1), through FingerprintManagerEx instead of
        // AuthenticatorClient.
        boolean isEnrolled = new FingerprintManagerEx(context).hasEnrolledFingerprints(targetDevice);
        Logger.info(TAG, "hasEnrolledFingerprintsFromDualDevice targetDevice=", targetDevice,
                " has Enrolled ? ", isEnrolled);
        return isEnrolled;
    }

    /**
     * 查询是否配置指纹
     *
     * @param context context
     * @return 指纹是否都注册
     */
    public static boolean isFingerReady(Context context) {
        // hasFingerprintFeature also returns false for a null context, so no separate null check
        // is needed here.
        if (!hasFingerprintFeature(context)) {
            Logger.info(TAG, "isFingerReady no fingerprint");
            return false;
        }
        return  AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FINGERPRINT);
    }

    /**
     * 查询是否配置人脸数据
     *
     * @param context context
     * @return 人脸是否都注册
     */
    public static boolean isFaceReady(Context context) {
        // The property is read once when the class loads, so face support stays fixed for the
        // process; this check comes before the null-context check.
        if (!BiometricApiManager.IS_SUPPORT_FACE_RECOGNITION) {
            return false;
        }
        if (context == null) {
            Logger.error(TAG, "face context is null");
            return false;
        }
        return AuthenticatorClient.getDefault().hasEnrolledData(AuthenticatorType.FACE);
    }

    /**
     * 是否支持多指
     *
     * @return 是否支持多指
     */
    public static boolean isSupportDoubleFingerprint() {
        return FingerprintManagerEx.isSupportDualFingerprint();
    }

    /**
     * Returns true only when a context and its PackageManager both exist and the system declares
     * FEATURE_FINGERPRINT; every other path returns false.
     */
    public static boolean hasFingerprintFeature(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }

        return false;
    }

}
