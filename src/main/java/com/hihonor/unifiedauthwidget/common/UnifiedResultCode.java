package com.hihonor.unifiedauthwidget.common;

/**
 * 认证结果码
 *
 */
public class UnifiedResultCode {

    // 身份认证成功
    public static final int AUTH_SUCCESS = 0;

    // 初始化默认值
    public static final int ERROR_DEFAULT_INIT = 10000;

    // 不支持的生物类型
    public static final int ERROR_TYPE_NOT_SUPPORT = 10001;

    // 用户点击取消或返回
    public static final int ERROR_USER_CANCEL = 10002;

    // 未知错误
    public static final int ERROR_UNKNOWN = 10003;

    // 忘记密码
    public static final int FORGET_CUSTOM_WORD = 20000;
}
