/*
 * Provides retry and lockout helpers built on TimeKeeper counters kept per authentication
 * scenario. Each counter is keyed by the app's package name plus a suffix from TimeKeeperSuffix,
 * so getTimeKeeper, isTimeKeeperLocking and the reset methods reach the same counter when given
 * the same suffix. getLockScreenSuffix maps a lock-screen password type to its suffix.
 * getRemainingLockoutTime turns a TimeTick into a localized plural message.
 */
package com.hihonor.unifiedauthwidget.common.utils.password;

import android.content.Context;
import android.text.TextUtils;

import coau.TimeTick;
import coau.TimeKeeper;

import com.hihonor.unifiedauthwidget.R;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * 重试相关公共方法
 *
 */
public final class AuthRetryUtils {
    public static final String TAG = "AuthRetryUtils";

    public static final String ERROR_MSG = "null param";

    /**
     * 获取剩余的锁定时间
     *
     * @param context 上下文
     * @param ticker  加锁信息
     * @return 锁定时间
     */
    public static String getRemainingLockoutTime(Context context, TimeTick ticker) {
        String waitTime;
        // A null ticker is logged and yields an empty string, so the caller shows no wait text.
        if (ticker == null) {
            Logger.error(TAG, ERROR_MSG);
            return "";
        }

        // Only the largest non-zero unit is shown: with 1 hour 20 minutes the hour plural is used
        // and the minutes are dropped. Seconds are used only when hours and minutes are both zero.
        // The count is passed twice, once to pick the plural form and once as the format argument.
        if (ticker.getHour() > 0) {
            waitTime = context.getResources().getQuantityString(R.plurals.applock_lockout_remaining_hour,
                    ticker.getHour(), ticker.getHour());
        } else if (ticker.getMinute() > 0) {
            waitTime = context.getResources().getQuantityString(R.plurals.applock_lockout_remaining_minute,
                    ticker.getMinute(), ticker.getMinute());
        } else {
            waitTime = context.getResources().getQuantityString(R.plurals.applock_lockout_remaining_second,
                    ticker.getSecond(), ticker.getSecond());
        }
        return waitTime;
    }

    /**
     * 不同场景需要特定的prefs
     */
    public static class TimeKeeperSuffix {
        /**
         * 安全问题后缀
         */
        public static final String SUFFIX_APPLOCK_ANSWER = "_APPLOCK_ANSWER";
        /**
         * 密码后缀
         */
        public static final String SUFFIX_AUTH_LOCK_WORD = "_AUTH_LOCK_WORD";

        /**
         * 锁屏无密码后缀
         */
        public static final String SUFFIX_LOCKSCREEN_FIXED = "_LOCKSCREEN_FIXED";

        /**
         * 锁屏数字密码后缀
         */
        public static final String SUFFIX_LOCKSCREEN_NUMBER = "_LOCKSCREEN_NUMBER";

        /**
         * 锁屏图案密码后缀
         */
        public static final String SUFFIX_LOCKSCREEN_PATTERN = "_LOCKSCREEN_PATTERN";

        /**
         * 锁屏PIN4密码后缀
         */
        public static final String SUFFIX_LOCKSCREEN_PIN4 = "_LOCKSCREEN_PIN4";

        /**
         * 锁屏PIN6密码后缀
         */
        public static final String SUFFIX_LOCKSCREEN_PIN6 = "_LOCKSCREEN_PIN6";
    }

    public static TimeKeeper getTimeKeeper(Context context, String suffix) {
        // For example, package "com.example.app" with SUFFIX_AUTH_LOCK_WORD gives the key
        // "com.example.app_AUTH_LOCK_WORD", so different suffixes keep separate counters within
        // one app.
        String tokenKey = context.getPackageName() + suffix;
        return TimeKeeper.getInstance(context, tokenKey, 0, 1);
    }

    /**
     * 是否处于锁定状态
     *
     * @param context Context
     * @param suffix  计时器后缀
     * @return true 已锁定/false 未锁定
     */
    public static boolean isTimeKeeperLocking(Context context, String suffix) {
        // Locked means the counter reports exactly zero remaining chances; any other count is
        // treated as not locked.
        return (AuthRetryUtils.getTimeKeeper(context, suffix).getRemainingChance() == 0);
    }

    /**
     * 重置对应密码类型的所有计时器
     *
     * @param pwdType 密码类型
     */
    public static void resetPasswordTimeKeeper(int pwdType) {
        // Uses the global context rather than one from a caller, so keys are built from that
        // context's package name.
        Context context = GlobalContext.getContext();
        // 锁屏密码
        if (pwdType == 2) {
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_LOCKSCREEN_FIXED);
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_LOCKSCREEN_NUMBER);
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PATTERN);
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PIN4);
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PIN6);
        }
        // 隐私密码
        if (pwdType == 1) {
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_AUTH_LOCK_WORD);
            resetTimeKeeper(context, TimeKeeperSuffix.SUFFIX_APPLOCK_ANSWER);
        }
    }

    public static void resetTimeKeeper(Context context, String suffix) {
        // An empty or null suffix is skipped, so a counter keyed by the bare package name is never
        // reset here.
        if (TextUtils.isEmpty(suffix)) {
            return;
        }
        AuthRetryUtils.getTimeKeeper(context, suffix).resetErrorCount(context);
    }

    /**
     * 获取锁屏密码所对应的锁屏后缀
     *
     * @param pwdType 密码type
     * @return 锁屏后缀
     */
    public static String getLockScreenSuffix(int pwdType) {
        // Types 2 to 5 map to number, PIN4, PIN6 and pattern. Every other value, including 0, 1
        // and negatives, falls back to the fixed (no-password) suffix.
        switch (pwdType) {
            case 2: {
                return AuthRetryUtils.TimeKeeperSuffix.SUFFIX_LOCKSCREEN_NUMBER;
            }
            case 3: {
                return AuthRetryUtils.TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PIN4;
            }
            case 4: {
                return AuthRetryUtils.TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PIN6;
            }
            case 5: {
                return AuthRetryUtils.TimeKeeperSuffix.SUFFIX_LOCKSCREEN_PATTERN;
            }
            default: {
                return AuthRetryUtils.TimeKeeperSuffix.SUFFIX_LOCKSCREEN_FIXED;
            }
        }
    }
}
