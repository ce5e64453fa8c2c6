/*
 * Adapts a TimeKeeper that counts wrong credential attempts and lock-outs, together with a
 * TimeKeeperV2 retry counter. The constructor uses the AppLockTimeKeeper keeper for the current
 * lock-screen suffix when one exists, and otherwise one built for modeKey. getRemainingChance
 * takes the smaller of the two counts unless the password-length rule is on. Error counting, reset
 * and observer registration go to mTimeKeeper after isAvailable. getTimeToLock maps the error
 * count to lock minutes. newInstance returns null for a null context or an empty mode key.
 */
package com.hihonor.unifiedauthwidget.dialog;

import android.content.Context;
import android.text.TextUtils;

import coau.LockTimeListener;
import coau.TimeKeeper;
import coau.TimeTick;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.AppLockTimeKeeper;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;

public class TimeKeeperAdapter {
    /**
     * default value
     */
    public static final int DEFAULT_VALUE = -1;
    /**
     * second turn to millisecond
     */
    public static final long MILLISECOND_TO_SECOND = 1000L;
    /**
     * perioddata error count
     */
    public static final int ERROR_COUNT_STAGE1 = 5;
    /**
     * perioddata error count
     */
    public static final int ERROR_COUNT_STAGE2 = 8;
    /**
     * perioddata error count
     */
    public static final int ERROR_COUNT_STAGE3 = 11;
    /**
     * period lock time
     */
    public static final int LOCK_MINUTE_STAGE1 = 1;
    /**
     * period lock time
     */
    public static final int LOCK_MINUTE_STAGE2 = 10;
    /**
     * period lock time
     */
    public static final int LOCK_MINUTE_STAGE3 = 30;
    /**
     * period lock time
     */
    public static final int LOCK_MINUTE_STAGE4 = 60;
    /**
     * Tag
     */
    public static final String TAG = "PermissionVerifyTimeKeeperAdapter";
    /**
     * value for different mode
     */
    public static final int SECURITY_LOW = 0;
    /**
     * make up for error
     */
    public static final int MAKE_UP_FOR_ERROR = 1;
    /**
     * time to changed second and minute
     */
    public static final int TIME_UNIT_CONVERSION = 60;
    /**
     * whether the password length rule is used
     */
    public static final boolean ENHANCED_GK_RULE =
            SystemPropertiesEx.getBoolean("ro.config.use_passwd_length_rule", false);
    /**
     * Save mode passed to TimeKeeper.getInstance when no AppLockTimeKeeper is available.
     */
    public static final int SAVE_MODE_SECURE_TABLE = 1;
    public TimeKeeperV2 mTimeKeeperV2;
    public TimeKeeper mTimeKeeper;
    /**
     * The constructor overwrites this with the given observer, which is null when the two-argument
     * newInstance is used. registerObserver then only logs.
     */
    public LockTimeListener mObserver = new EmptyTimeObserver();

    public TimeKeeperAdapter(Context context, String modeKey, final LockTimeListener observer) {
        // Optional.orElse evaluates its argument eagerly, so TimeKeeper.getInstance runs even when
        // an AppLockTimeKeeper exists; its result is then discarded.
        mTimeKeeper = (TimeKeeper) AppLockTimeKeeper.getTimeKeeper(context, AuthRetryUtils.getLockScreenSuffix(
                LockPatternHelper.getInstance(context).getPasswordAttr()))
                .map(AppLockTimeKeeper::getOriginTimeKeeper)
                .orElse(TimeKeeper.getInstance(context.getApplicationContext(), modeKey, SECURITY_LOW,
                        SAVE_MODE_SECURE_TABLE));
        mTimeKeeperV2 = new TimeKeeperV2(context);
        mObserver = observer;
    }

    /**
     * Converts the remaining milliseconds into hours, minutes and seconds
     *
     * @param ticks remaining milliseconds
     * @return TimeTick
     */
    private TimeTick getTimeTickInfoV2(long ticks) {
        long ticksTmp = ticks;
        int hours;
        int minutes;
        int seconds;
        // Remaining minutes are rounded up by adding one after integer division. For example,
        // 150000 ms gives 150 s, 2 min + 1 = 3, so 0 h 3 m. 4000000 ms gives 66 + 1 = 67, so 1 h 7
        // m. 50000 ms gives 0 + 1 = 1, which takes the seconds branch: 50 s.
        int remainTime = Long.valueOf((ticksTmp / MILLISECOND_TO_SECOND / TIME_UNIT_CONVERSION) + 1).intValue();
        if (remainTime > LOCK_MINUTE_STAGE1) {
            // LOCK_MINUTE_STAGE4 (60) serves here as minutes per hour.
            hours = (remainTime / LOCK_MINUTE_STAGE4);
            minutes = (remainTime % LOCK_MINUTE_STAGE4);
            seconds = 0;
        } else {
            minutes = 0;
            hours = 0;
            seconds = Long.valueOf(ticksTmp / MILLISECOND_TO_SECOND).intValue();
        }
        Logger.info(TAG,
                "getTimeTickInfoV2: remain " + hours + " h " + minutes + " m " + seconds + " s.");
        return new TimeTick(hours, minutes, seconds);
    }

    private boolean isAvailable() {
        // Only mTimeKeeper is checked. mTimeKeeperV2 is always constructed directly.
        if (mTimeKeeper == null) {
            Logger.error(TAG, "mTimeTicker is null.");
            return false;
        }
        return true;
    }

    /**
     * get remaining times
     *
     * @return The remaining chance
     */
    public int getRemainingChance() {
        if (!isAvailable()) {
            Logger.error(TAG, "getRemainingChance: it is not available!");
            // Reports 0 when unavailable, which is the same value as having no chances left.
            return 0;
        }
        int remainingChance = mTimeKeeper.getRemainingChance();
        // With the length rule off, the count is capped by the V2 count for the current user. For
        // example, keeper 5 and V2 3 give 3.
        if (!ENHANCED_GK_RULE) {
            int r = mTimeKeeperV2.getRemainAllowedRetryCount(UserHandleEx.myUserId());
            if (remainingChance >= r) {
                remainingChance = r;
            }
        }
        Logger.info(TAG, "getRemainingChance: Remaining chance is: " + remainingChance);
        return remainingChance;
    }

    /**
     * get time keeper adapter
     *
     * @param context Context
     * @param modeKey modeKey
     * @return TimeKeeperAdapter
     */
    public static TimeKeeperAdapter newInstance(Context context, String modeKey) {
        return newInstance(context, modeKey, null);
    }

    /**
     * Add the error count
     *
     * @return The remaining chance after adding the error count
     */
    public int addErrorCount() {
        int count = 0;
        if (!isAvailable()) {
            Logger.warn(TAG, "addErrorCount: is not available!");
            return count;
        }
        try {
            // If IllegalStateException is thrown, the returned count stays 0.
            count = mTimeKeeper.addErrorCount();
            Logger.info(TAG, "addErrorCount: Remaining chance after adding error count is:" + count);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "addErrorCount: IllegalStateException.");
        }
        return count;
    }

    /**
     * get time tick info
     *
     * @return TimeTick
     */
    public TimeTick getTimeTickInfo() {
        // Has no availability check, so mTimeKeeper must be non-null before this is called.
        return mTimeKeeper.getTimeTickInfo();
    }

    /**
     * register observer
     */
    public void registerObserver() {
        if (!isAvailable()) {
            Logger.error(TAG, "registerObserver: It is not available.");
            return;
        }
        if (mObserver == null) {
            Logger.error(TAG, "registerObserver: mObserver is null.");
            return;
        }
        // Skips an observer that is already registered, so repeated calls do not add it twice.
        if (mTimeKeeper.hasObserver(mObserver)) {
            return;
        }
        mTimeKeeper.registerObserver(mObserver);
        Logger.info(TAG, "registerObserver: mObserver register.");
    }

    /**
     * unregister observer
     */
    public void unregisterObserver() {
        if (!isAvailable()) {
            Logger.error(TAG, "unregisterObserver: It is not available.");
            return;
        }

        // Unregisters only if the observer is registered. The log line is written either way.
        if (mTimeKeeper.hasObserver(mObserver)) {
            mTimeKeeper.unregisterObserver(mObserver);
        }
        Logger.info(TAG, "unregisterObserver: mObserver unregister.");
    }

    /**
     * reset error count
     *
     * @param context context
     */
    public void resetErrorCount(Context context) {
        if (context == null) {
            Logger.warn(TAG, "resetErrorCount: Context is null!");
            return;
        }
        if (!isAvailable()) {
            Logger.error(TAG, "resetErrorCount: It is not available.");
            return;
        }
        mTimeKeeper.resetErrorCount(context);
        Logger.info(TAG, "resetErrorCount: Reset error count.");
        // Zero or fewer chances right after a reset means it did not take effect. This is only
        // logged.
        if (getRemainingChance() <= 0) {
            Logger.error(TAG, "resetErrorCount: Reset failed.");
        }
    }

    /**
     * get time to lock
     *
     * @return int
     */
    public int getTimeToLock() {
        // The bounds are inclusive. For example, 5 errors give 1 minute, 6 give 10, 9 give 30 and
        // 12 give 60.
        int adapterCount = mTimeKeeper.getErrorCount();
        if (adapterCount <= ERROR_COUNT_STAGE1) {
            return LOCK_MINUTE_STAGE1;
        }
        if (adapterCount <= ERROR_COUNT_STAGE2) {
            return LOCK_MINUTE_STAGE2;
        }
        if (adapterCount <= ERROR_COUNT_STAGE3) {
            return LOCK_MINUTE_STAGE3;
        }
        return LOCK_MINUTE_STAGE4;
    }

    /**
     * newInstance in TimeKeeperAdapter
     *
     * @param context context
     * @param modeKey modeKey
     * @param observer observer
     * @return TimeKeeperAdapter
     */
    public static TimeKeeperAdapter newInstance(Context context, String modeKey, LockTimeListener observer) {
        // Returns null here, so callers must check the result.
        if (context == null || TextUtils.isEmpty(modeKey)) {
            Logger.error(TAG, "newInstance: Illegal params.");
            return null;
        }
        return new TimeKeeperAdapter(context, modeKey, observer);
    }

    public static class EmptyTimeObserver implements LockTimeListener {
        /**
         * The private constructor means that only TimeKeeperAdapter creates this no-op listener.
         */
        private EmptyTimeObserver() {
        }

        @Override
        public void onTimeTick(TimeTick timeTicks) {
            // do nothing
        }

        @Override
        public void onTimeFinish() {
            // do nothing
        }
    }

    /**
     * Remaining time message with its string resource id
     */
    public static class TimerRemainMsg {
        /**
         * Both fields start at DEFAULT_VALUE (-1), but the constructor always overwrites them.
         */
        public int mStringResourceId = DEFAULT_VALUE;

        public int mRemainTime = DEFAULT_VALUE;

        public TimerRemainMsg(int stringResourceId, int remainTime) {
            mStringResourceId = stringResourceId;
            mRemainTime = remainTime;
        }

        public int getRemainTime() {
            return mRemainTime;
        }

        public int getStringResourceId() {
            return mStringResourceId;
        }
    }
}
