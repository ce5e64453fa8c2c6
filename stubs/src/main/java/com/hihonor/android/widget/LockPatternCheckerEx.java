/*
 * Stand-in for the vendor platform's LockPatternCheckerEx (asynchronous lock-screen password
 * check). It checks against the device state in LockScreenState.
 */

package com.hihonor.android.widget;

import android.os.Handler;
import android.os.Looper;

import com.android.internal.widget.LockPatternUtils;

/**
 * Checks a PIN or password against the stored credential; the result arrives on the main looper
 * after checkPassword has returned.
 */
public final class LockPatternCheckerEx {
    private LockPatternCheckerEx() {
    }

    /**
     * Checks a PIN or password; a wrong one counts as a wrong try.
     *
     * @param utils    the caller's lock pattern utils
     * @param password the entered PIN or password
     * @param userId   user id
     * @param callback receives the result on the main looper
     */
    public static void checkPassword(LockPatternUtils utils, String password, int userId,
        OnCheckCallback callback) {
        boolean matched = LockScreenState.check(password, false);
        int throttleTimeoutMs = matched ? 0 : (int) LockScreenState.getRemainLockedTime();
        new Handler(Looper.getMainLooper()).post(() -> callback.onChecked(matched, throttleTimeoutMs));
    }

    /**
     * Result of a check.
     */
    public interface OnCheckCallback {
        /**
         * Called with the result of a check.
         *
         * @param matched           whether the credential matched
         * @param throttleTimeoutMs lock time left after a wrong try, in milliseconds
         */
        void onChecked(boolean matched, int throttleTimeoutMs);
    }
}
