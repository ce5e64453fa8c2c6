/*
 * Reads the biometric id of the fingerprint that matched an authentication by calling the hidden
 * getFingerprint and getBiometricId methods through reflection, and holds a static flag,
 * sHasToRebindFaceId, that other code can set and read. A null result, a null fingerprint, a
 * non-Integer id and the four caught reflection exceptions all yield INVALID_PRINT_ID (-1) instead
 * of an exception.
 */
package com.hihonor.unifiedauthwidget.common.utils;

import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * FingerprintManager biometric id binding utils.
 *
 */
public class BiometricIdBindUtils {
    public static final int GET_FACE_ID_SWITCH = 1;

    public static final int CODE_CALLBACK_FACE_ID = 6;

    public static final int INVALID_PRINT_ID = -1;

    public static final String TAG = "BiometricIdBindUtils";

    /**
     * FaceId changed flag.
     */
    public static boolean sHasToRebindFaceId = false;

    /**
     * Get biometric id from fingerprint AuthenticationResult through reflection.
     *
     * @param authenticationResult FingerprintManager.AuthenticationResult object
     * @return the biometric id, -1 if failed.
     */
    public static int getAuthFingerBiometricId(FingerprintManager.AuthenticationResult authenticationResult) {
        if (authenticationResult == null) {
            return INVALID_PRINT_ID;
        }
        // getDeclaredMethod searches only methods declared on AuthenticationResult itself, while
        // getMethod below searches public methods, inherited ones included.
        try {
            // Get fingerprint object from FingerprintManager.AuthenticationResult.
            Method getFingerprintMethod = FingerprintManager.AuthenticationResult.class.getDeclaredMethod(
                    "getFingerprint");
            Object fingerprint = getFingerprintMethod.invoke(authenticationResult);

            // public int getBiometricId()
            Class<?> fingerprintClazz = Class.forName("android.hardware.fingerprint.Fingerprint");
            Method getBiometricIdMethod = fingerprintClazz.getMethod("getBiometricId");
            // This null check runs after both lookups, so a missing method or class is logged and
            // returns -1 even when there is no fingerprint.
            if (null == fingerprint) {
                return INVALID_PRINT_ID;
            }
            Object id = getBiometricIdMethod.invoke(fingerprint);
            // invoke boxes the int return value as an Integer; any other result falls through to
            // -1.
            if (id instanceof Integer) {
                return (Integer) id;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException
                | ClassNotFoundException e) {
            // Only these four reflection exceptions are caught; any other exception reaches the
            // caller.
            Logger.error(TAG, "getAuthFingerBiometricId failed");
        }
        return INVALID_PRINT_ID;
    }
}
