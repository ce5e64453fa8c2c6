package com.hihonor.unifiedauthwidget.common;

/**
 * 命令和参数相关键值
 *
 */
public final class Extra {
    /**
     * Keys and command names for the intents broadcast between the widget and this client. Both
     * directions require the USE_WIDGET_AUTH permission defined at the end of this class. These
     * keys are separate from the AuthenticationParams bundle keys even where the meaning matches,
     * e.g. AUTH_ID.
     */
    public static final String ACQUIRE_INFO = "acquireInfo";

    /**
     * 认证令牌
     */
    public static final String AUTH_TOKEN = "authToken";

    /**
     * 认证类型
     * type: {@code int}
     */
    public static final String AUTH_TYPE = "authType";

    /**
     * 加密数据
     * type: {@code byte array}
     */
    public static final String ENCRYPT_PLAINTEXT = "encryptPlaintext";

    /**
     * 模板ID
     * type: {@code int}
     */
    public static final String TEMPLATE_ID = "templateId";

    /**
     * PIN码认证原文，仅在Custom模式下使用
     */
    public static final String PLAIN_TEXT = "plainText";

    /**
     * 唯一标识一次认证
     * type: {@code long}
     */
    public static final String AUTH_ID = "authId";

    /**
     * 生物特征ID
     */
    public static final String BIOMETRIC_ID = "biometricId";

    /**
     * 生物特征ID类型
     */
    public static final String BIOMETRIC_ID_TYPE = "biometricIdType";

    /**
     * 命令名
     * type: {@code String}
     */
    public static final String KEY_CMD_NAME = "cmdName";

    /**
     * 调用方取消命令名
     * type: {@code String}
     */
    public static final String CALLER_CANCEL = "callerCancel";

    /**
     * 自定义PIN认证结果命令名
     * type: {@code String}
     */
    public static final String CUSTOM_PIN_RESULT = "customPinResult";

    public static final String IS_FROM_KG = "isFromKg";

    /**
     * 指纹认证类型
     */
    public static final String FINGERPRINT_AUTH_TYPE = "fingerprintAuthType";

    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "packageName";

    /**
     * 本地数据
     */
    public static final String LOCAL_DATA = "localData";

    /**
     * 顶层任务ID
     */
    public static final String TOP_TASK_ID = "topTaskId";

    public static final String UNLOCK_TYPE = "unlockType";

    /**
     * 用户id
     */
    public static final String USER_ID = "userId";

    // 返回码数据
    public static final String RESULT_CODE = "resultCode";

    // 认证开始命令名
    public static final String ON_AUTH_START = "onAuthStart";

    // 自定义密码认证上报
    public static final String ON_AUTH_PROCESS = "onAuthProcess";

    // 认证结束命令名
    public static final String ON_AUTH_FINISH = "onAuthFinish";

    // 是否锁定
    public static final String IS_LOCKED = "isLocked";

    /**
     * 使用认证界面相关权限
     */
    public static final String USE_WIDGET_AUTH = "com.hihonor.permission.authwidget.USE_WIDGET_AUTH";
}
