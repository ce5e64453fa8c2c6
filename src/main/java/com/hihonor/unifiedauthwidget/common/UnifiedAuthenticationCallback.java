package com.hihonor.unifiedauthwidget.common;

/**
 * 回调信息
 *
 */
public interface UnifiedAuthenticationCallback {
    /**
     * 认证开始
     *
     * @param token 认证信息，参见{@link UnifiedAuthToken}
     */
    void onAuthStart(UnifiedAuthToken token);

    /**
     * 认证过程上报，使用自定义认证时回调
     *
     * @param resultCode 结果码，取值{@link UnifiedResultCode}
     * @param token 认证信息，参见{@link UnifiedAuthToken}
     */
    void onAuthProcess(int resultCode, UnifiedAuthToken token);

    /**
     * 认证结束或取消
     *
     * @param resultCode 结果码，取值{@link UnifiedResultCode}
     * @param token 认证信息，参见{@link UnifiedAuthToken}
     */
    void onAuthFinish(int resultCode, UnifiedAuthToken token);
}
