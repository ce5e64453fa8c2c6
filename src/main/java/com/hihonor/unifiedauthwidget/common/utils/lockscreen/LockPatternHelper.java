/*
 * Checks the current user's lock-screen password or pattern and reports what kind of credential is
 * set. checkPassword reaches LockPatternCheckerEx.checkPassword by reflection, passing a
 * LockPatternUtilsEx object built reflectively in the constructor. checkPattern runs
 * HwLockPatternUtilsEx.checkPattern on an AsyncTask. Both report through OnCheckCallback, and on a
 * match they clear the input and call AuthRetryUtils.resetPasswordTimeKeeper. getPasswordAttr
 * turns the stored password quality into an integer code, asking getPinAttr for the numeric kinds.
 */
package com.hihonor.unifiedauthwidget.common.utils.lockscreen;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;

import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.widget.HwLockPatternUtilsEx;
import com.hihonor.android.widget.LockPatternCheckerEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.password.AppLockPwdUtils;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LockPatternHelper {
    public static final String TAG = "LockPatternHelper";

    /**
     * Key read through LockPatternUtils.getLong to tell four-digit, six-digit and other PINs
     * apart.
     */
    public static final String KEY_PIN_TYPE = "lockscreen.pin_type";

    /**
     * Guards creation of sInstance. Every getInstance call takes this lock, not only the first.
     */
    public static final Object CLASS_LOCK = new Object();

    public static final long TYPE_FOUR_PIN = 0;

    public static final long TYPE_SIX_PIN = 1;

    /**
     * Default passed to getLong, so a missing key reads as -1 and maps to code 2.
     */
    public static final long TYPE_NORMAL_PIN = -1;

    public static LockPatternHelper sInstance;

    public Context mContext = null;

    public HwLockPatternUtilsEx mHwLockPatternUtils = null;

    /**
     * Stays null if the reflective construction fails. checkPassword then fails at once, and
     * getPinAttr returns 0.
     */
    public Object mLockPatternUtilsEx = null;

    public LockPatternHelper(Context context) {
        mContext = context;

        mHwLockPatternUtils = new HwLockPatternUtilsEx(context);

        try {
            // Each failure below is only logged and leaves mLockPatternUtilsEx null; construction
            // still completes.
            Class<?> lockPatternUtilsExClass =
                Class.forName("com.hihonor.android.widget.LockPatternUtilsEx");
            Constructor<?> constructor =
                lockPatternUtilsExClass.getConstructor(Context.class);
            mLockPatternUtilsEx =
                constructor.newInstance(context);
        } catch (NoSuchMethodException exception) {
            Logger.error(TAG, "constructor no such method");
        } catch (ClassNotFoundException exception) {
            Logger.error(TAG, "constructor no such class");
        } catch (IllegalAccessException exception) {
            Logger.error(TAG, "constructor IllegalAccessException");
        } catch (InstantiationException exception) {
            Logger.error(TAG, "constructor InstantiationException");
        } catch (InvocationTargetException exception) {
            Logger.error(TAG, "constructor InvocationTargetException");
        }
    }

    public static LockPatternHelper getInstance(Context context) {
        // The first caller's context is the one kept; contexts passed later are ignored.
        synchronized (CLASS_LOCK) {
            if (sInstance == null) {
                sInstance = new LockPatternHelper(context);
            }
            return sInstance;
        }
    }

    private int getPinAttr() {
        int userId = UserHandleEx.myUserId();
        if (null == mLockPatternUtilsEx) {
            Logger.error(TAG, "getPinType null object");
            return 0;
        }
        try {
            Class<?> lockPatternUtilsClass =
                Class.forName("com.android.internal.widget.LockPatternUtils");
            // getLong is looked up on the framework LockPatternUtils class and made accessible,
            // then invoked on the LockPatternUtilsEx object, so that object has to be a
            // LockPatternUtils.
            Method getLong =
                lockPatternUtilsClass.getDeclaredMethod("getLong",
                    String.class, long.class, int.class);
            getLong.setAccessible(true);
            Object pinType =
                getLong.invoke(mLockPatternUtilsEx, KEY_PIN_TYPE,
                    TYPE_NORMAL_PIN, userId);
            // A non-Long result falls through to return 0, the same value every caught failure
            // gives.
            if (pinType instanceof Long) {
                // 3：四位PIN，4：六位PIN，2：其他PIN
                if ((long) pinType == TYPE_FOUR_PIN) {
                    return 3;
                } else if ((long) pinType == TYPE_SIX_PIN) {
                    return 4;
                } else {
                    return 2;
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "getPinType ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "getPinType NoSuchMethodException");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "getPinType InvocationTargetException");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "getPinType IllegalAccessException");
        }
        return 0;
    }

    /**
     * check whether the password same to the saved password
     *
     * @param password         password
     * @param onCheckedCallback onCheckedCallback
     */
    public void checkPassword(String password,
        OnCheckCallback onCheckedCallback) {
        if (mLockPatternUtilsEx == null) {
            Logger.error(TAG, "checkPassword null object");
            notifyCheckFailed(onCheckedCallback);
            return;
        }
        final int userId = UserHandleEx.myUserId();
        Class<?> lockPatternUtilsExClass;
        // Each caught failure below reports (false, 0) through notifyCheckFailed right away.
        try {
            lockPatternUtilsExClass =
                Class.forName("com.android.internal.widget.LockPatternUtils");
            Method checkPassword =
                LockPatternCheckerEx.class.getDeclaredMethod(
                    "checkPassword", lockPatternUtilsExClass,
                    String.class, int.class, LockPatternCheckerEx.OnCheckCallback.class);
            // Wraps the caller's callback. On a match, the password is cleared and the retry
            // counter reset before the caller is told. A mismatch passes through with its throttle
            // value unchanged.
            LockPatternCheckerEx.OnCheckCallback callback = (matched, throttleTimeoutMs) -> {
                if (matched) {
                    AppLockPwdUtils.clearString(password);
                    AuthRetryUtils
                        .resetPasswordTimeKeeper(2);
                }
                if (onCheckedCallback != null) {
                    onCheckedCallback.onChecked(matched, throttleTimeoutMs);
                }
            };

            // checkPassword is static, hence the null target. The callback is invoked by
            // LockPatternCheckerEx, not here.
            checkPassword.invoke(null,
                mLockPatternUtilsEx, password, userId, callback);
        } catch (ClassNotFoundException exception) {
            Logger.error(TAG, "no such class");
            notifyCheckFailed(onCheckedCallback);
        } catch (IllegalAccessException exception) {
            Logger.error(TAG, "IllegalAccessException");
            notifyCheckFailed(onCheckedCallback);
        } catch (NoSuchMethodException exception) {
            Logger.error(TAG, "NoSuchMethodException");
            notifyCheckFailed(onCheckedCallback);
        } catch (IllegalArgumentException exception) {
            Logger.error(TAG, "IllegalArgumentException");
            notifyCheckFailed(onCheckedCallback);
        } catch (InvocationTargetException exception) {
            Logger.error(TAG, "InvocationTargetException");
            notifyCheckFailed(onCheckedCallback);
        }
    }

    /**
     * Reports a mismatch with no throttle time. A null callback means nothing is reported.
     */
    private static void notifyCheckFailed(OnCheckCallback onCheckedCallback) {
        if (onCheckedCallback != null) {
            onCheckedCallback.onChecked(false, 0);
        }
    }

    /**
     * check whether the pattern same to the saved pattern
     *
     * @param patternsOfString patternsOfString
     * @param onCheckedCallback onCheckedCallback
     * @return asyncTask
     */
    public AsyncTask<?, ?, ?> checkPattern(String patternsOfString,
        OnCheckCallback onCheckedCallback) {
        // The user id is read on the calling thread before the task starts.
        final int userId = UserHandleEx.myUserId();
        AsyncTask<Void, Void, Boolean> asyncTask =
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Void... args) {
                    // Runs on the AsyncTask background thread; only the boolean result crosses
                    // back.
                    return mHwLockPatternUtils
                        .checkPattern(patternsOfString, userId);
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // onPostExecute runs on the main thread, so the callback arrives there, always
                    // with 0 as the throttle value.
                    if (result) {
                        AppLockPwdUtils.clearString(patternsOfString);
                        AuthRetryUtils.resetPasswordTimeKeeper(2);
                    }
                    if (null != onCheckedCallback) {
                        onCheckedCallback.onChecked(result, 0);
                    }
                }
            };
        // execute() has to be called from the main thread. The returned task lets the caller
        // cancel the check.
        asyncTask.execute();
        return asyncTask;
    }

    /**
     * 获取当前用户锁屏类型
     *
     * @return 锁屏类型
     */
    public int getPasswordAttr() {
        final int userId = UserHandleEx.myUserId();
        int passwordType =
            mHwLockPatternUtils.getKeyguardStoredPasswordQuality(userId);
        int currentType = 0;
        // Example: SOMETHING gives 5; the numeric qualities give getPinAttr's 3, 4, 2 or 0;
        // alphabetic, alphanumeric and complex give 1; anything else, including no lock, gives 0.
        switch (passwordType) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                currentType = 5;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
                currentType = getPinAttr();
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                currentType = 1;
                break;
            default:
                break;
        }
        Logger.info(TAG, "password type=", currentType);
        return currentType;
    }

    public boolean hasPasswordOrPatternLock() {
        final int userId = UserHandleEx.myUserId();
        // Every quality from SOMETHING upward counts. Unspecified (0) and the biometric-weak value
        // below SOMETHING do not.
        return mHwLockPatternUtils
            .getKeyguardStoredPasswordQuality(userId)
            >= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
    }

    public boolean hasPatternLock() {
        final int userId = UserHandleEx.myUserId();
        int passwordQuality =
            mHwLockPatternUtils.getKeyguardStoredPasswordQuality(userId);
        // Only qualities in [SOMETHING, NUMERIC) pass, which among the standard constants is
        // SOMETHING alone.
        return (passwordQuality < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
            && (passwordQuality >= DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
    }

    /**
     * the callback interface when check password or pattern
     */
    public interface OnCheckCallback {
        /**
         * the callback of the check result
         *
         * @param matched           whether it's match with saved password
         * @param throttleTimeoutMs the second value reported by the check
         */
        void onChecked(boolean matched, int throttleTimeoutMs);
    }
}
