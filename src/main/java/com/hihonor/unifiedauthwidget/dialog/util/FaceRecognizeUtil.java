/*
 * Answers two questions about face unlock: whether the device declares support through a read-only
 * system property (false when the property is unset), and whether face attempts are used up,
 * meaning the authenticator reports exactly zero remaining tries.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorClient;
import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticatorType;

/**
 * 人脸相关接口工具类
 *
 */
public final class FaceRecognizeUtil {
    public static final String FACE_RECOGNIZE_PROPERTY = "ro.config.face_recognition";

    /**
     * 检查设备是否支持人脸识别功能
     * @return 是否支持人脸识别功能
     */
    public static boolean isSupportFaceIdentify() {
        return SystemPropertiesEx.getBoolean(FACE_RECOGNIZE_PROPERTY, false);
    }

    /**
     * 检查当前人脸识别是否被锁定
     * @return true 被锁定
     */
    public static boolean isFaceLocked() {
        return AuthenticatorClient.getDefault().getRemainingNum(AuthenticatorType.FACE) == 0;
    }
}
