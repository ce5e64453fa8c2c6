/*
 * Stand-in for the vendor platform's FingerprintManagerEx (fingerprint extras). Enrolled fingers
 * and the sensor come from the platform FingerprintManager (under Robolectric its shadow); the
 * in-screen sensor, dual-sensor support and the wrong-try lockout are device state set here by
 * the start and tests.
 */

package com.hihonor.android.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Fingerprint ids, lockout counters and sensor layout of the device.
 */
public class FingerprintManagerEx {
    /**
     * Wrong tries before the sensor locks.
     */
    public static final int MAX_FAILED_ATTEMPTS = 5;

    /**
     * Lock time after the last allowed wrong try, in milliseconds.
     */
    public static final long LOCKOUT_MILLIS = 30_000L;

    /**
     * Device id of the sensor outside the screen (back, front or side).
     */
    public static final int DEVICE_BACK = 0;

    /**
     * Device id of the in-screen sensor.
     */
    public static final int DEVICE_IN_SCREEN = 1;

    private static int[] sInScreenPosition;

    private static boolean sIsDualSensor;

    private static int sFailedAttempts;

    private static long sLockedUntil;

    private final FingerprintManager mFingerprintManager;

    /**
     * Builds the manager on the platform FingerprintManager.
     *
     * @param context context
     */
    public FingerprintManagerEx(Context context) {
        mFingerprintManager = context.getSystemService(FingerprintManager.class);
    }

    /**
     * Gives the device an in-screen sensor, or takes it away.
     *
     * @param position the sensor's {left, top, right, bottom} in screen pixels; null for none
     */
    public static synchronized void setInScreenSensor(int[] position) {
        sInScreenPosition = position == null ? null : position.clone();
    }

    /**
     * Says whether the device has a sensor outside the screen besides the in-screen one.
     *
     * @param isDual whether both sensors are present
     */
    public static synchronized void setDualFingerprint(boolean isDual) {
        sIsDualSensor = isDual;
    }

    /**
     * Records a finger the person presented: a match clears the wrong-try count, a mismatch
     * counts one and locks the sensor after MAX_FAILED_ATTEMPTS. The start calls it beside the
     * platform FingerprintManager's result (authenticationSucceeds / authenticationFails).
     *
     * @param isMatched whether the finger matched an enrolled one
     */
    public static synchronized void recordAttempt(boolean isMatched) {
        if (isMatched) {
            sFailedAttempts = 0;
            return;
        }
        sFailedAttempts++;
        if (sFailedAttempts >= MAX_FAILED_ATTEMPTS) {
            sLockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MILLIS;
        }
    }

    /**
     * Back to a device with no in-screen sensor, a single sensor and no lockout.
     */
    public static synchronized void reset() {
        sInScreenPosition = null;
        sIsDualSensor = false;
        sFailedAttempts = 0;
        sLockedUntil = 0L;
    }

    /**
     * Whether the device has an in-screen sensor.
     *
     * @return true with an in-screen sensor
     */
    public static synchronized boolean hasFingerprintInScreen() {
        return sInScreenPosition != null;
    }

    /**
     * Whether the device has both an in-screen sensor and one outside the screen.
     *
     * @return true with two sensors
     */
    public static synchronized boolean isSupportDualFingerprint() {
        return sIsDualSensor;
    }

    /**
     * Position of the in-screen sensor.
     *
     * @return {left, top, right, bottom}, or an empty array without an in-screen sensor
     */
    public static synchronized int[] getHardwarePosition() {
        return sInScreenPosition == null ? new int[0] : sInScreenPosition.clone();
    }

    /**
     * Radius of the in-screen sensor's logo: half the sensor's width.
     *
     * @return radius in pixels, or -1 without an in-screen sensor
     */
    public static synchronized int getFingerLogoRadius() {
        return sInScreenPosition == null ? -1 : (sInScreenPosition[2] - sInScreenPosition[0]) / 2;
    }

    /**
     * Suspends or resumes the in-screen authentication of other clients. The stand-in device has
     * no other client, so there is nothing to suspend.
     *
     * @param suspend non-zero to suspend, 0 to resume
     */
    public static void suspendAuthentication(int suspend) {
    }

    /**
     * Ids of the enrolled fingers.
     *
     * @return biometric ids, empty without a fingerprint service
     */
    public List<Integer> getFingerIds() {
        List<Integer> ids = new ArrayList<>();
        if (mFingerprintManager != null) {
            for (Fingerprint fingerprint : mFingerprintManager.getEnrolledFingerprints()) {
                ids.add(fingerprint.getBiometricId());
            }
        }
        return ids;
    }

    /**
     * Wrong tries left before the lockout; a lockout that has run out gives the full count again.
     *
     * @return 0 while locked out
     */
    public int getRemainingNum() {
        synchronized (FingerprintManagerEx.class) {
            if (sLockedUntil != 0L && getRemainingTime() == 0L) {
                sLockedUntil = 0L;
                sFailedAttempts = 0;
            }
            return Math.max(0, MAX_FAILED_ATTEMPTS - sFailedAttempts);
        }
    }

    /**
     * Lockout time left.
     *
     * @return milliseconds, 0 when not locked out
     */
    public long getRemainingTime() {
        synchronized (FingerprintManagerEx.class) {
            return Math.max(0L, sLockedUntil - SystemClock.elapsedRealtime());
        }
    }

    /**
     * Ends the lockout and clears the wrong-try count.
     */
    public void resetFingerprintTimeout() {
        synchronized (FingerprintManagerEx.class) {
            sFailedAttempts = 0;
            sLockedUntil = 0L;
        }
    }

    /**
     * Whether the platform detects a fingerprint sensor.
     *
     * @return true with a sensor
     */
    public boolean isFingerSensorDetected() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }

    /**
     * Whether any finger is enrolled.
     *
     * @return true with enrolled fingers
     */
    public boolean hasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Whether fingers are enrolled on one sensor. The enrolled fingers belong to every sensor the
     * device has.
     *
     * @param device DEVICE_BACK or DEVICE_IN_SCREEN
     * @return true when that sensor exists and fingers are enrolled
     */
    public boolean hasEnrolledFingerprints(int device) {
        boolean hasSensor = device == DEVICE_IN_SCREEN ? hasFingerprintInScreen()
            : !hasFingerprintInScreen() || isSupportDualFingerprint();
        return hasSensor && hasEnrolledFingerprints();
    }
}
