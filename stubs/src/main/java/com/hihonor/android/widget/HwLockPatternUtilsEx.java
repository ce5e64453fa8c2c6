/*
 * Stand-in for the vendor platform's HwLockPatternUtilsEx (lock-screen credential queries). It
 * answers from the device state in LockScreenState.
 */

package com.hihonor.android.widget;

import android.content.Context;

/**
 * Lock-screen quality, pattern check and the gatekeeper's retry count and lock time. The user id
 * is accepted and ignored: the device has one user.
 */
public class HwLockPatternUtilsEx {
    /**
     * Builds the helper.
     *
     * @param context context
     */
    public HwLockPatternUtilsEx(Context context) {
    }

    /**
     * Quality of the stored credential.
     *
     * @param userId user id
     * @return a DevicePolicyManager.PASSWORD_QUALITY_* value
     */
    public int getKeyguardStoredPasswordQuality(int userId) {
        return LockScreenState.getQuality();
    }

    /**
     * Checks a drawn pattern (cells "1".."9") against the stored pattern; a wrong one counts as a
     * wrong try.
     *
     * @param pattern the drawn cells
     * @param userId  user id
     * @return whether it matched
     */
    public boolean checkPattern(String pattern, int userId) {
        return LockScreenState.check(pattern, true);
    }

    /**
     * Wrong tries left before the lock (0 while locked).
     *
     * @param userId user id
     * @return retry count
     */
    public int getRemainAllowedRetryCount(int userId) {
        return LockScreenState.getRemainAllowedRetryCount();
    }

    /**
     * Lock time left.
     *
     * @param userId user id
     * @return milliseconds, 0 when not locked
     */
    public long getRemainLockedTime(int userId) {
        return LockScreenState.getRemainLockedTime();
    }

    /**
     * Strong-auth solution in force.
     *
     * @param userId user id
     * @return 1 while wrong tries are throttled, 0 otherwise
     */
    public int getStrongAuthSolution(int userId) {
        return LockScreenState.getStrongAuthSolution();
    }
}
