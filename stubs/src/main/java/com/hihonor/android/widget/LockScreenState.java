/*
 * Stand-in for the device's lock-screen credential store (lock settings service and gatekeeper),
 * which belong to the vendor platform. It holds the device state that HwLockPatternUtilsEx,
 * LockPatternCheckerEx and LockPatternUtilsEx answer from; the start and tests set it.
 */

package com.hihonor.android.widget;

import android.app.admin.DevicePolicyManager;
import android.os.SystemClock;

/**
 * Lock-screen state of the single device user: the stored credential, its quality (a
 * DevicePolicyManager PASSWORD_QUALITY_* value) and, after wrong tries, the remaining retry count
 * and lock time. A pattern credential is the string of its cells, one digit '1'..'9' per cell
 * (row * 3 + column + 1), the same form LockPatternUtils.patternToByteArray gives.
 */
public final class LockScreenState {
    /**
     * Default number of wrong tries before the credential is locked.
     */
    public static final int DEFAULT_MAX_RETRIES = 5;

    /**
     * Default lock time after the last allowed wrong try, in milliseconds.
     */
    public static final long DEFAULT_LOCK_MILLIS = 30_000L;

    private static String sCredential;

    private static int sQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

    private static int sMaxRetries = DEFAULT_MAX_RETRIES;

    private static long sLockMillis = DEFAULT_LOCK_MILLIS;

    private static int sFailedTries;

    private static long sLockedUntil;

    private LockScreenState() {
    }

    /**
     * Stores a lock-screen credential. Clears the wrong-try count and any lock.
     *
     * @param quality    DevicePolicyManager.PASSWORD_QUALITY_* (SOMETHING for a pattern, NUMERIC
     *                   for a PIN, ALPHABETIC/ALPHANUMERIC for a password, UNSPECIFIED for none)
     * @param credential the password, the PIN digits or the pattern cells ("1".."9"); null for none
     */
    public static synchronized void setCredential(int quality, String credential) {
        sQuality = credential == null ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : quality;
        sCredential = credential;
        sFailedTries = 0;
        sLockedUntil = 0L;
    }

    /**
     * Sets how many wrong tries are allowed before a lock and how long the lock lasts.
     *
     * @param maxRetries wrong tries allowed
     * @param lockMillis lock time in milliseconds
     */
    public static synchronized void setRetryPolicy(int maxRetries, long lockMillis) {
        sMaxRetries = maxRetries;
        sLockMillis = lockMillis;
    }

    /**
     * Back to a device without a lock-screen credential and the default retry policy.
     */
    public static synchronized void reset() {
        setCredential(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, null);
        setRetryPolicy(DEFAULT_MAX_RETRIES, DEFAULT_LOCK_MILLIS);
    }

    static synchronized int getQuality() {
        return sQuality;
    }

    /**
     * Length of the stored PIN, or 0 when the credential is not a PIN.
     */
    static synchronized int getPinLength() {
        boolean isPin = sQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
            || sQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
        return isPin && sCredential != null ? sCredential.length() : 0;
    }

    /**
     * Checks a guess against the stored credential and counts a wrong one. While locked nothing
     * is compared and the guess fails.
     *
     * @param guess     the entered credential
     * @param isPattern whether the guess was drawn as a pattern
     * @return whether it matched
     */
    static synchronized boolean check(String guess, boolean isPattern) {
        if (getRemainLockedTime() > 0) {
            return false;
        }
        boolean isPatternStored = sQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        boolean matched = sCredential != null && isPattern == isPatternStored && sCredential.equals(guess);
        if (matched) {
            sFailedTries = 0;
        } else {
            sFailedTries++;
            if (sFailedTries >= sMaxRetries) {
                sLockedUntil = SystemClock.elapsedRealtime() + sLockMillis;
            }
        }
        return matched;
    }

    /**
     * Wrong tries left before the lock: 0 while locked; a lock that has run out gives the full
     * count again.
     */
    static synchronized int getRemainAllowedRetryCount() {
        if (sLockedUntil != 0L && getRemainLockedTime() == 0L) {
            sLockedUntil = 0L;
            sFailedTries = 0;
        }
        return Math.max(0, sMaxRetries - sFailedTries);
    }

    /**
     * Lock time left in milliseconds, 0 when not locked.
     */
    static synchronized long getRemainLockedTime() {
        return Math.max(0L, sLockedUntil - SystemClock.elapsedRealtime());
    }

    /**
     * 1 while wrong tries are throttled (a retry limit is set), 0 otherwise.
     */
    static synchronized int getStrongAuthSolution() {
        return sMaxRetries > 0 ? 1 : 0;
    }
}
