/*
 * Holds the options for one authentication request and carries them across a Bundle. Callers
 * either assemble an instance with Builder and call build, or rebuild one from a received Bundle
 * with parse. makeBundle writes the same fields back under the same keys that parse reads. build,
 * parse and makeBundle each run checkParamsIsValid first and refuse when it returns a non-empty
 * message: build throws an exception, while parse and makeBundle return null. BiometricType values
 * are single bits meant to be combined with |, while PasswordType, PasswordAttr and Theme are
 * plain enumerated codes.
 */
package com.hihonor.unifiedauthwidget.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 *
 * 认证协议参数类
 *
 */

public class AuthenticationParams {

    /**
     * AuthId无效值
     */
    public static final long INVALID_AUTH_ID = -1L;

    /**
     * These Bundle keys are shared by makeBundle and parse, so sender and receiver must use
     * identical strings, or parse falls back to its defaults and may then reject the bundle.
     */
    public static final String KEY_AUTH_ID = "auth_id";

    public static final String KEY_AUTH_LOCK_ATTR = "auth_lockAttr";

    public static final String KEY_AUTH_LOCK_TYPE = "auth_lockType";

    public static final String KEY_AUTH_PARAMS = "auth_params";

    public static final String KEY_BIOMETRIC_TYPE = "auth_biometricType";

    public static final String KEY_CALLER_PACKAGE = "auth_caller";

    public static final String KEY_CUSTOM_BUTTON_TEXT = "auth_customButtonText";

    public static final String KEY_CUSTOM_PHASESALT1 = "custom_phaseSalt1";

    public static final String KEY_CUSTOM_PHASESALT2 = "custom_phaseSalt2";

    public static final String KEY_CUSTOM_PHASE_ITERATION_COUNT = "custom_phaseIterationCount";

    public static final String KEY_HINT = "auth_hint";

    public static final String KEY_THEME = "auth_theme";

    public static final String KEY_TITLE = "auth_title";

    public static final String TAG = "AuthenticationParams";

    /**
     * 生物认证类型
     */
    public static final class BiometricType {
        /**
         * 使用PIN认证选项
         */
        public static final int PIN = 0x01;

        /**
         * 使用人脸认证选项
         */
        public static final int FACE = 0x02;

        /**
         * 使用指纹认证选项
         */
        public static final int FINGERPRINT = 0x04;
    }

    /**
     * 识别页面主题样式
     */
    public static class Theme {

        /**
         * 标准模式
         */
        public static final int THEME_NORMAL = 0x01;

        /**
         * 毛玻璃模式（虚化背景）
         */
        public static final int THEME_BLUR = 0x02;
    }

    /**
     * 识别密码取值来源类型
     */
    public static final class PasswordType {
        /**
         * 无密码选项
         */
        public static final int NONE = 0x00;

        /**
         * 使用客户提供的密码
         */
        public static final int CUSTOM = 0x01;

        /**
         * 使用锁屏密码
         */
        public static final int LOCK_SCREEN = 0x02;
    }

    /**
     * 识别密码属性，用于PasswordType为Custom时
     * 决定界面密码输入框的类型
     */
    public static final class PasswordAttr {

        /**
         * 无要求
         */
        public static final int NONE = 0x00;

        /**
         * 字符+符号+数字
         */
        public static final int MIXED = 0x01;

        /**
         * 仅纯数字
         */
        public static final int NUMBER = 0x02;

        /**
         * Pin码（4位纯数字）
         */
        public static final int PIN_FOUR = 0x03;

        /**
         * Pin码（6位纯数字）
         */
        public static final int PIN_SIX = 0x04;

        /**
         * 手势密码
         */
        public static final int PATTERN = 0x05;
    }

    /**
     * 参数构建器
     */
    public static class Builder {
        /** 参数 */
        public final AuthenticationParams mAuthenticationParams;

        /**
         * 构造参数构造器
         * 设置认证过程中必须的包名以及标题
         * @param callerPackageName 调用方包名
         * @param title 认证界面标题
         */
        public Builder(String callerPackageName, String title) {
            // The builder owns one instance from the start and changes it in place, so build
            // returns this same object, and any setter called after build also changes the params
            // already returned.
            mAuthenticationParams = new AuthenticationParams();
            mAuthenticationParams.mCallerPackageName = callerPackageName;
            mAuthenticationParams.mTitle = title;
        }

        /**
         * 构建器，进行参数检查
         * 参数不合法会抛出异常
         *
         * @return 认证协议参数
         */
        public AuthenticationParams build() {
            // An empty string means valid; any other text is the reason and becomes the exception
            // message, e.g. a null title gives "caller or title cannot be empty!".
            String message = mAuthenticationParams.checkParamsIsValid();
            if (!TextUtils.isEmpty(message)) {
                throw new IllegalArgumentException(message);
            }
            return mAuthenticationParams;
        }

        /**
         * 设置认证AuthId
         * @param authId 认证AuthId
         * @return 对象自身
         */
        public Builder setAuthId(long authId) {
            mAuthenticationParams.mAuthId = authId;
            return this;
        }

        /**
         * 设置生物识别类型（PIN、FACE、FINGERPRINT），生物识别可多选
         * @param biometricType 生物识别类型，传可多个类型通过|拼接
         * @return 对象自身
         */
        public Builder setBiometricType(int biometricType) {
            // Values are bit flags: FACE | FINGERPRINT is 2 | 4 = 6. checkParamsIsValid compares
            // the whole value only with PIN (1), so 6 passes even with PasswordType.NONE, while 1
            // alone does not.
            mAuthenticationParams.mBiometricType = biometricType;
            return this;
        }

        /**
         * 设置调用方包名
         *
         * @param callerPackageName 调用方的包名
         * @return 对象自身
         */
        public Builder setCallerPackage(String callerPackageName) {
            mAuthenticationParams.mCallerPackageName = callerPackageName;
            return this;
        }

        /**
         * 设置Custom模式下界面上操作按钮的文本内容
         *
         * @param text 操作按钮文本内容
         * @return 对象自身
         */
        public Builder setCustomButtonText(String text) {
            mAuthenticationParams.mCustomButtonText = text;
            return this;
        }

        /**
         * 设置认证界面提示文本
         *
         * @param hint 提示文本
         * @return 对象自身
         */
        public Builder setHint(String hint) {
            mAuthenticationParams.mHint = hint;
            return this;
        }

        /**
         * 设置密码属性（位数和类型）
         *
         * @param pwdAttr 密码属性，在{@link PasswordAttr}中定义
         * @return 对象自身
         */
        public Builder setPasswordAttr(int pwdAttr) {
            // Only checked when the password type is CUSTOM, where it must lie in MIXED..PATTERN,
            // that is 1 to 5.
            mAuthenticationParams.mPasswordAttr = pwdAttr;
            return this;
        }

        /**
         * 设置密码来源类型
         *
         * @param pwdType 密码来源类型，在{@link PasswordType}中定义
         * @return 对象自身
         */
        public Builder setPasswordType(int pwdType) {
            mAuthenticationParams.mPasswordType = pwdType;
            return this;
        }

        /**
         * 设置Custom模式下的迭代次数
         *
         * @param iterationCount 迭代次数
         * @return 对象自身
         */
        public Builder setPhaseIterationCount(int iterationCount) {
            mAuthenticationParams.mPhaseIterationCount = iterationCount;
            return this;
        }

        /**
         * 设置Custom模式的第一Salt值
         *
         * @param salt1 第一Salt值
         * @return 对象自身
         */
        public Builder setPhaseSalt1(byte[] salt1) {
            // The array reference is stored as given, not copied, so later changes to the caller's
            // array show up in these params.
            mAuthenticationParams.mPhaseSalt1 = salt1;
            return this;
        }

        /**
         * 设置Custom模式的第二Salt值
         *
         * @param salt2 第二Salt值
         * @return 对象自身
         */
        public Builder setPhaseSalt2(byte[] salt2) {
            mAuthenticationParams.mPhaseSalt2 = salt2;
            return this;
        }

        /**
         * 设置界面主题(正常模式/虚化模式）
         * @param value 界面主题，取值{@link Theme}
         * @return 对象自身
         */
        public Builder setTheme(int value) {
            mAuthenticationParams.mTheme = value;
            return this;
        }

        /**
         * 设置认证界面标题
         * @param title 标题
         * @return 对象自身
         */
        public Builder setTitle(String title) {
            mAuthenticationParams.mTitle = title;
            return this;
        }
    }

    /**
     * 调用方包名
     */
    public String mCallerPackageName;

    /**
     * 认证界面标题
     */
    public String mTitle;

    /**
     * 认证界面密码提示文本
     */
    public String mHint;

    /**
     * Custom模式下界面上操作按钮文本内容
     */
    public String mCustomButtonText;

    /**
     * 密码来源（锁屏密码/客户提供密码）
     */
    public int mPasswordType = PasswordType.LOCK_SCREEN;

    /**
     * 密码属性，用于指示密码类型和位数，决定界面密码输入框的类型
     */
    public int mPasswordAttr = PasswordAttr.NONE;

    /**
     * 生物识别类型（PIN、FACE、FINGERPRINT），生物识别可多选
     */
    public int mBiometricType = BiometricType.PIN;

    /**
     * Custom模式下的迭代次数
     */
    public int mPhaseIterationCount;

    /**
     * 认证界面主题类型（普通模式/虚化模式）
     */
    public int mTheme;

    /**
     * Custom模式下的第一Salt值
     */
    public byte[] mPhaseSalt1;

    /**
     * Custom模式下的第二Salt值
     */
    public byte[] mPhaseSalt2;

    /**
     * 认证AuthId
     */
    public long mAuthId;

    /**
     * Private, so instances come only from Builder or parse; a builder-made object keeps the field
     * initializers (password type LOCK_SCREEN, biometric PIN, theme 0, auth id 0) unless setters
     * change them.
     */
    private AuthenticationParams() {
    }

    /**
     * 解析认证相关参数
     *
     * @param params 调用参数（Bundle格式）
     * @return 认证参数对象
     */
    public static AuthenticationParams parse(Bundle params) {
        // The defaults in parse differ from the field initializers: a missing lock type becomes
        // NONE, a missing theme THEME_NORMAL and a missing auth id INVALID_AUTH_ID (-1).
        AuthenticationParams authParams = new AuthenticationParams();

        // A null bundle and an invalid bundle both give null, so the result alone does not tell
        // them apart; only the log line differs.
        if (params == null) {
            Logger.error(TAG, "param bundle is null");
            return null;
        }

        authParams.mCallerPackageName = params.getString(KEY_CALLER_PACKAGE, "");
        authParams.mTitle = params.getString(KEY_TITLE, "");
        authParams.mHint = params.getString(KEY_HINT, "");
        authParams.mCustomButtonText = params.getString(KEY_CUSTOM_BUTTON_TEXT, "");
        // A missing lock type defaults to NONE and a missing biometric type to PIN, so a bundle
        // lacking both keys fails the second validity rule and parse returns null.
        authParams.mPasswordType = params.getInt(KEY_AUTH_LOCK_TYPE,
            PasswordType.NONE);
        authParams.mPasswordAttr = params.getInt(KEY_AUTH_LOCK_ATTR, PasswordAttr.NONE);
        authParams.mBiometricType = params.getInt(KEY_BIOMETRIC_TYPE, BiometricType.PIN);
        authParams.mTheme = params.getInt(KEY_THEME, Theme.THEME_NORMAL);
        // If reading a salt throws, the exception is logged and swallowed; any salt not yet read
        // stays null and parsing continues.
        try {
            authParams.mPhaseSalt1 = params.getByteArray(KEY_CUSTOM_PHASESALT1);
            authParams.mPhaseSalt2 = params.getByteArray(KEY_CUSTOM_PHASESALT2);
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.error(TAG, "bundle get byte array out of bounds exception");
        }
        // No default is passed here, so an absent iteration count reads as 0.
        authParams.mPhaseIterationCount = params.getInt(KEY_CUSTOM_PHASE_ITERATION_COUNT);
        authParams.mAuthId = params.getLong(KEY_AUTH_ID, INVALID_AUTH_ID);

        // Validation runs on the fully populated object, with the same check that build and
        // makeBundle use.
        String message = authParams.checkParamsIsValid();
        if (!TextUtils.isEmpty(message)) {
            Logger.error(TAG, "param not valid");
            return null;
        }

        return authParams;
    }

    /**
     * 检查参数是否合法
     *
     * @return 非空则不合法，内容为原因
     */
    public String checkParamsIsValid() {
        // 基本校验规则检查
        if (TextUtils.isEmpty(mTitle) || TextUtils.isEmpty(mCallerPackageName)) {
            return "caller or title cannot be empty!";
        }
        // A lock type of NONE together with exactly PIN leaves nothing to authenticate with. PIN
        // combined with another bit, e.g. 1 | 2 = 3, is accepted.
        if (mPasswordType == PasswordType.NONE && mBiometricType == BiometricType.PIN) {
            return "must set password type type!";
        }
        if (mPasswordType == PasswordType.CUSTOM) {
            // For CUSTOM, an attribute outside 1..5 is rejected, e.g. NONE (0) or 6. For
            // LOCK_SCREEN and NONE the attribute is not checked at all.
            if (mPasswordAttr <= PasswordAttr.NONE
                || mPasswordAttr > PasswordAttr.PATTERN) {
                return "custom password attribute is not valid!";
            }
        }
        // The empty string signals valid, and callers test the result with TextUtils.isEmpty.
        return "";
    }

    /**
     * 获取认证AuthId
     *
     * @return 认证AuthId
     */
    public long getAuthId() {
        return mAuthId;
    }

    public int getBiometricType() {
        return mBiometricType;
    }

    public String getCallerPackageName() {
        return mCallerPackageName;
    }

    public String getCustomButtonText() {
        return mCustomButtonText;
    }

    public String getHint() {
        return mHint;
    }

    public int getPasswordAttr() {
        return mPasswordAttr;
    }

    public int getPasswordType() {
        return mPasswordType;
    }

    public int getPhaseIterationCount() {
        return mPhaseIterationCount;
    }

    public byte[] getPhaseSalt1() {
        return mPhaseSalt1;
    }

    public byte[] getPhaseSalt2() {
        return mPhaseSalt2;
    }

    public int getTheme() {
        return mTheme;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * 将参数转换成Bundle
     *
     * @param bundle 要输出到的Bundle，为空输出到新Bundle
     * @return 输出到的Bundle
     */
    public Bundle makeBundle(Bundle bundle) {
        // An invalid object yields null and leaves a caller-supplied bundle untouched, because the
        // check runs before anything is put.
        if (!TextUtils.isEmpty(checkParamsIsValid())) {
            return null;
        }

        // Writing into a given bundle overwrites any values already stored under these keys and
        // keeps its other entries.
        Bundle out = bundle != null ? bundle : new Bundle();
        out.putString(KEY_CALLER_PACKAGE, mCallerPackageName);
        out.putString(KEY_TITLE, mTitle);
        out.putString(KEY_HINT, mHint);
        out.putString(KEY_CUSTOM_BUTTON_TEXT, mCustomButtonText);
        out.putInt(KEY_AUTH_LOCK_TYPE, mPasswordType);
        out.putInt(KEY_AUTH_LOCK_ATTR, mPasswordAttr);
        out.putInt(KEY_BIOMETRIC_TYPE, mBiometricType);
        out.putInt(KEY_THEME, mTheme);
        // Null salts are written as null entries, and parse reads them back as null.
        out.putByteArray(KEY_CUSTOM_PHASESALT1, mPhaseSalt1);
        out.putByteArray(KEY_CUSTOM_PHASESALT2, mPhaseSalt2);
        out.putInt(KEY_CUSTOM_PHASE_ITERATION_COUNT, mPhaseIterationCount);
        // The auth id is written as it stands, so a builder-made object without setAuthId sends 0,
        // not INVALID_AUTH_ID.
        out.putLong(KEY_AUTH_ID, mAuthId);
        return out;
    }
}
