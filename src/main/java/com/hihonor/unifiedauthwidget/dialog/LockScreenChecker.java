/*
 * Checks a lock-screen credential off the main thread and reads the PIN type setting. The
 * constructor builds a platform LockPatternUtils instance by reflection and gets the shared
 * LockPatternHelper. checkPassword runs an AsyncTask that chooses a pattern or a password check
 * from the helper's password attribute. It then relays the helper's verdict through
 * PasswordCheckCallback to the caller's OnCheckCallback. getPinType calls the getLong method of
 * the reflected object. With a null context, all three fields stay null and checkPassword never
 * calls back.
 */
package com.hihonor.unifiedauthwidget.dialog;

import android.content.Context;
import android.os.AsyncTask;

import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.LockPatternHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class LockScreenChecker {
    /**
     * 指纹最大数量
     */
    public static final int FINGERPRINT_MAX_NUM = 5;

    /**
     * PIN码类型：普通PIN码
     */
    public static final long TYPE_NORMAL_PIN = -1L;

    public static final String TAG = "LockScreenChecker";

    /**
     * 存储PIN码类型的字段
     */
    public static final String KEY_PIN_TYPE = "lockscreen.pin_type";

    /**
     * 人脸识别的系统属性名。
     */
    public static final String FACE_RECOGNIZE_PROPERTY = "ro.config.face_recognition";

    /**
     * 锁屏工具类的校验锁屏密码的方法名。
     */
    public static final String METHOD_CHECK_SCREEN_LOCK = "checkPassword";

    /**
     * 锁屏工具类类的获取PIN码类型的方法名。
     */
    public static final String METHOD_GET_LONG = "getLong";

    /**
     * 锁屏工具类的全限定名。
     */
    public static final String CLASS_CHECK_PATTERN = "com.android.internal.widget.LockPatternUtils";
    /**
     * Holds the reflected LockPatternUtils instance. It stays null if the context was null or
     * construction failed. checkPassword retries creating it; getPinType does not.
     */
    public Object mLockPatternUtilsObj;

    /**
     * 密码工具类，用于解锁密码校验。
     */
    public LockPatternHelper mLockPatternHelper = null;

    /**
     * Call Context
     */
    public volatile Context mContext;

    /**
     * init data
     *
     * @param context context
     */
    public LockScreenChecker(final Context context) {
        if (context != null) {
            mContext = context;
            createLockPatternUtilsObj(mContext);
            mLockPatternHelper = LockPatternHelper.getInstance(mContext);
        } else {
            Logger.warn(TAG, "context is null!");
        }
    }

    /**
     * 校验锁屏密码
     *
     * @param passWord 待校验的密码
     * @param userId 密码所属的用户ID
     * @param checkCallback 密码校验回调接口
     * @return task 异步任务句柄
     */
    public AsyncTask<?, ?, ?> checkPassword(
            final String passWord, final int userId, final OnCheckCallback checkCallback) {
        // The verdict reaches the caller only through checkCallback. The task's Boolean result is
        // always false and says nothing about the password.
        final AsyncTask<Void, Void, Boolean> checkTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                if (mContext == null) {
                    return false;
                }
                if (mLockPatternUtilsObj == null) {
                    // Retries the reflective construction if it failed in the constructor.
                    createLockPatternUtilsObj(mContext);
                }

                int lockType = LockPatternHelper.getInstance(mContext).getPasswordAttr();
                // 密码属性为5时按图案密码校验
                if (lockType == 5) {
                    mLockPatternHelper.checkPattern(passWord,
                            new PasswordCheckCallback(checkCallback));
                } else {
                    // Any password attribute other than 5 is verified as a password or PIN.
                    mLockPatternHelper.checkPassword(passWord,
                            new PasswordCheckCallback(checkCallback));
                }
                return false;
            }

            @Override
            public void onPostExecute(Boolean isLegalPassword) {

            }
        };
        // The handle is returned so that callers can cancel or query the task.
        checkTask.execute();
        return checkTask;
    }

    /**
     * 查询PIN码类型。
     *
     * @param userId 密码所属的用户ID
     * @return PIN码类型，查询失败时返回TYPE_NORMAL_PIN，结果类型不对时返回0
     */
    public long getPinType(int userId) {
        // Result cases: -1 when the reflected object is missing or a caught reflection error
        // occurs, the stored value on success, and 0 when the call returns something that is not a
        // Long.
        long pinType = TYPE_NORMAL_PIN;
        Object tempPinType;
        try {
            if (mLockPatternUtilsObj == null) {
                Logger.error(TAG, "getPinType: The mLockPatternUtilsObj is null!");
                return pinType;
            }

            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            // setAccessible is needed because the method may be non-public.
            Method getLong = mLockPatternUtilsObj.getClass().getDeclaredMethod(METHOD_GET_LONG,
                            String.class, long.class, int.class);
            getLong.setAccessible(true);
            tempPinType =
                    getLong.invoke(mLockPatternUtilsObj, KEY_PIN_TYPE, TYPE_NORMAL_PIN, userId);
            if (tempPinType instanceof Long) {
                pinType = (Long) tempPinType;
            } else {
                Logger.error(TAG, "getPinType: Result is not Long type.");
                pinType = 0L;
            }
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "getPinType: NoSuchMethodException.");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "getPinType: InvocationTargetException.");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "getPinType: IllegalAccessException.");
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "getPinType: IllegalArgumentException.");
        } catch (SecurityException e) {
            Logger.error(TAG, "getPinType: SecurityException.");
        }
        return pinType;
    }

    private void createLockPatternUtilsObj(Context context) {
        try {
            // Needs a public constructor taking a Context. On any caught failure, the field keeps
            // its previous value.
            Constructor lockPatternConstruct = Class
                    .forName(CLASS_CHECK_PATTERN)
                    .getConstructor(Context.class);
            if (lockPatternConstruct != null) {
                mLockPatternUtilsObj = lockPatternConstruct.newInstance(context);
            }
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, "createLockPatternUtilsObj: ClassNotFoundException.");
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "createLockPatternUtilsObj: NoSuchMethodException.");
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "createLockPatternUtilsObj: IllegalAccessException.");
        } catch (InstantiationException e) {
            Logger.error(TAG, "createLockPatternUtilsObj: InstantiationException.");
        } catch (InvocationTargetException e) {
            Logger.error(TAG, "createLockPatternUtilsObj: InvocationTargetException.");
        }
    }

    /**
     * 校验锁屏密码回调接口
     */
    public interface OnCheckCallback {
        /**
         * The password checked.
         *
         * @param isLegalPassword true-正确，false-错误
         */
        void onChecked(boolean isLegalPassword);
    }

    /**
     * Adapts the helper's callback to OnCheckCallback. It forwards only the match result, drops
     * throttleTimeout, and ignores a null target callback.
     */
    public class PasswordCheckCallback implements LockPatternHelper.OnCheckCallback {
        public OnCheckCallback mCallback;

        public PasswordCheckCallback(final OnCheckCallback checkCallback) {
            mCallback = checkCallback;
        }

        @Override
        public void onChecked(boolean matched, int throttleTimeout) {
            if (mCallback == null) {
                return;
            }
            if (matched) {
                mCallback.onChecked(true);
            } else {
                mCallback.onChecked(false);
            }
        }
    }
}
