/*
 * Reports how many unlock attempts remain by combining an app-level TimeKeeper counter with the
 * system lock screen's retry count and lock time for the current user. With the "_AUTH_LOCK_WORD"
 * suffix only the TimeKeeper is used. Otherwise the result is the smaller of the two counts. The
 * exception is when the system reports zero retries and zero lock time: then the app count wins.
 * The system values are read from HwLockPatternUtilsEx by reflection, and their fallbacks leave
 * the app count in charge when a lookup fails. Observer calls pass straight through to the
 * TimeKeeper.
 */
package com.hihonor.unifiedauthwidget.common.utils.lockscreen;

import android.content.Context;
import android.text.TextUtils;

import coau.LockTimeListener;
import coau.TimeKeeper;
import coau.TimeTick;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.widget.HwLockPatternUtilsEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class AppLockTimeKeeper {
    public static final String TAG = "AppLockTimeKeeper";

    public static final long MILLISECOND_CONVERT_SECOND = 1000L;

    public static final String METHOD_KEY_TEXT_TIME = "getRemainLockedTime";

    public static final String METHOD_KEY_TEXT_COUNT =
        "getRemainAllowedRetryCount";

    /**
     * Obtained under the name formed by the package name plus the suffix.
     */
    public final TimeKeeper mTimeKeeper;

    public final String mSuffix;

    public final HwLockPatternUtilsEx mHwLockPatternUtils;

    public AppLockTimeKeeper(Context context, String suffix) {
        this.mTimeKeeper = TimeKeeper
            .getInstance(context, context.getPackageName() + suffix, 0, 1);
        this.mHwLockPatternUtils = new HwLockPatternUtilsEx(context);
        this.mSuffix = suffix;
    }

    /**
     * 获取计时器
     *
     * @param context context
     * @param suffix  包名后缀
     * @return 计时器
     */
    public static Optional<AppLockTimeKeeper> getTimeKeeper(Context context,
        String suffix) {
        // A null or empty suffix yields no keeper, so callers must handle Optional.empty().
        if (TextUtils.isEmpty(suffix)) {
            return Optional.empty();
        }
        return Optional.of(new AppLockTimeKeeper(context, suffix));
    }

    /**
     * 增加错误次数
     *
     * @return 剩余次数
     */
    public int addErrorCount() {
        // The TimeKeeper is advanced only while it still has chances. At zero or below, the
        // current value is used unchanged.
        int appSizeByChannel = mTimeKeeper.getRemainingChance();
        if (appSizeByChannel > 0) {
            appSizeByChannel = mTimeKeeper.addErrorCount();
        } else {
            Logger.error(TAG, "getRemainingChance is no bigger than 0");
        }
        if ("_AUTH_LOCK_WORD".equals(mSuffix)) {
            return appSizeByChannel;
        }
        int lockScreenLeftTime = getRemainAllowedRetryCount();
        Logger.info(TAG, "addErrorCount: ", appSizeByChannel,
            ", lockScreenLeftTime: ", lockScreenLeftTime);
        // A system count of 0 with no lock time left means no system limit, as in getRemainingChance.
        if (lockScreenLeftTime == 0 && getRemainLockedTime() == 0) {
            return appSizeByChannel;
        }
        // Example: app 3 and system 2 gives 2; app 1 and system 5 gives 1.
        if (appSizeByChannel >= lockScreenLeftTime) {
            return lockScreenLeftTime;
        }
        return appSizeByChannel;
    }

    /**
     * 获取原始计时器
     *
     * @return 计时器
     */
    public TimeKeeper getOriginTimeKeeper() {
        return mTimeKeeper;
    }

    /**
     * get remaining retry count when locked
     *
     * @return result
     */
    public int getRemainAllowedRetryCount() {
        try {
            // getDeclaredMethod searches only the runtime class of the utils object, not its
            // superclasses.
            Method getRemainAllowedRetryCount =
                mHwLockPatternUtils.getClass()
                    .getDeclaredMethod(METHOD_KEY_TEXT_COUNT, int.class);
            Object object = getRemainAllowedRetryCount.invoke(mHwLockPatternUtils,
                UserHandleEx.myUserId());
            if (object instanceof Integer) {
                Logger.info(TAG, "system remaining chance: ", object);
                return (int) object;
            }
        } catch (NoSuchMethodException | IllegalAccessException
            | InvocationTargetException e) {
            Logger.error(TAG, "getRemainAllowedRetryCount Exception");
        }
        // A failed lookup or a non-Integer result gives Integer.MAX_VALUE. That value is never the
        // smaller count, so the app count is returned.
        return Integer.MAX_VALUE;
    }

    /**
     * get remaining time when locked
     *
     * @return result
     */
    public long getRemainLockedTime() {
        try {
            Method getRemainLockedTime =
                mHwLockPatternUtils.getClass()
                    .getDeclaredMethod(METHOD_KEY_TEXT_TIME, int.class);
            Object object = getRemainLockedTime.invoke(mHwLockPatternUtils,
                UserHandleEx.myUserId());
            if (object instanceof Long) {
                Logger.info(TAG, "getSystemRemainLockedTime: ", object);
                return (long) object;
            }
        } catch (NoSuchMethodException | IllegalAccessException
            | InvocationTargetException e) {
            Logger.error(TAG, "getRemainLockedTime Exception");
        }
        // A failed lookup gives 0, which the zero checks treat as no remaining lock time.
        return 0L;
    }

    /**
     * 获取剩余次数
     *
     * @return 剩余次数
     */
    public int getRemainingChance() {
        if ("_AUTH_LOCK_WORD".equals(mSuffix)) {
            return mTimeKeeper.getRemainingChance();
        }
        int timeKeeperChance = mTimeKeeper.getRemainingChance();
        int lockScreenChance = getRemainAllowedRetryCount();
        Logger.info(TAG, "timeKeeperChance: ", timeKeeperChance,
            ", lockScreenChance: ", lockScreenChance);
        // Applies the same rule as addErrorCount without advancing the counter, so calling it only
        // reads the state.
        if (lockScreenChance == 0 && getRemainLockedTime() == 0) {
            return timeKeeperChance;
        }
        if (timeKeeperChance >= lockScreenChance) {
            return lockScreenChance;
        }
        return timeKeeperChance;
    }

    /**
     * 判断监听器是否注册
     *
     * @param observer 监听器
     * @return 是否注册
     */
    public boolean isObserverRegistered(LockTimeListener observer) {
        // A null observer is never reported as registered, and register and unregister ignore it.
        if (observer == null) {
            return false;
        }
        return mTimeKeeper.hasObserver(observer);
    }

    /**
     * 注册计时器监听器
     *
     * @param observer 监听器
     */
    public void registerObserver(LockTimeListener observer) {
        if (observer == null) {
            return;
        }
        mTimeKeeper.registerObserver(observer);
    }

    /**
     * 取消注册计时器监听器
     *
     * @param observer 监听器
     */
    public void unregisterObserver(LockTimeListener observer) {
        if (observer == null) {
            return;
        }
        mTimeKeeper.unregisterObserver(observer);
    }

    /**
     * App计时器
     */
    public static class AppLockTimeTickInfo extends TimeTick {
        /**
         * Only forwards to TimeTick.setTime.
         */
        @Override
        public void setTime(long newTime) {
            super.setTime(newTime);
        }
    }
}
