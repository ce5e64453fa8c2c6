package com.hihonor.unifiedauthwidget.dialog;

import android.content.Context;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.widget.HwLockPatternUtilsEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * Interact with TEE to get related data needed.
 * Lock-out time for password or pattern is processed here.
 */
public final class TimeKeeperV2 {
    public static final String TAG = "TimeKeeperV2";

    /**
     * Every getter returns this when no context was given. getRemainLockedTime widens it to -1L.
     */
    public static final int ERROR_CODE_EXCEPTION = -1;

    /**
     * Stays null when the constructor receives a null context, so each getter checks it before
     * use.
     */
    public HwLockPatternUtilsEx mLockPatternUtilsEx;

    /**
     * TimeKeeperV2 constructor
     *
     * @param context app context
     */
    public TimeKeeperV2(Context context) {
        if (context != null) {
            mLockPatternUtilsEx = new HwLockPatternUtilsEx(context);
            // The result is discarded. This call only logs the strong auth solution version for
            // the calling user once, at construction.
            getStrongAuthSolution(UserHandleEx.myUserId());
        } else {
            Logger.warn(TAG, "context is null!");
        }
    }

    /**
     * Get the count that pin code/pattern can Unlock phone
     *
     * @param userId userId
     * @return count
     */
    public int getRemainAllowedRetryCount(int userId) {
        if (mLockPatternUtilsEx == null) {
            Logger.error(TAG, "getRemainAllowedRetryCount: The mLockPatternUtilsEx is null!");
            return ERROR_CODE_EXCEPTION;
        }
        // The helper's value is passed through unchanged, with no range check.
        int retryCount = mLockPatternUtilsEx.getRemainAllowedRetryCount(userId);
        Logger.info(TAG, "getRemainAllowedRetryCount: Retry count from tee:" + retryCount);
        return retryCount;
    }

    /**
     * Get the remain locked time for current lock-out time
     *
     * @param userId userId
     * @return remainedTime
     */
    public long getRemainLockedTime(int userId) {
        if (mLockPatternUtilsEx == null) {
            Logger.error(TAG, "getRemainLockedTime: The mLockPatternUtilsEx is null!");
            return ERROR_CODE_EXCEPTION;
        }
        long lockTime = mLockPatternUtilsEx.getRemainLockedTime(userId);
        Logger.info(TAG, "getRemainAllowedRetryCount: Lock time from tee:" + lockTime);
        return lockTime;
    }

    /**
     * Get the current strong auth solution version
     *
     * @param userId userId
     * @return the solution number
     */
    public int getStrongAuthSolution(int userId) {
        if (mLockPatternUtilsEx == null) {
            Logger.error(TAG, "getStrongAuthSolution: The mLockPatternUtilsEx is null!");
            return ERROR_CODE_EXCEPTION;
        }
        int solution = mLockPatternUtilsEx.getStrongAuthSolution(userId);
        Logger.info(TAG, "getStrongAuthSolution: Current solution version is: " + solution);
        return solution;
    }
}
