/*
 * Carries the data of one authentication event to UnifiedAuthenticationCallback. The manager
 * creates a fresh token for each accepted broadcast and sets only what that command provides, so
 * unset fields keep 0 or null.
 */
package com.hihonor.unifiedauthwidget.common;

/**
 * 统一鉴权认证信息
 *
 */
public class UnifiedAuthToken {
    /**
     * 唯一标识一次认证
     */
    public long mAuthId;

    /**
     * 认证类型
     */
    public int mAuthType;

    /**
     * 认证模板ID
     */
    public String mTemplateId;

    /**
     * 加密数据
     */
    public byte[] mEncryptPlaintext;

    public long getAuthId() {
        return mAuthId;
    }

    public int getAuthType() {
        return mAuthType;
    }

    public byte[] getEncryptPlaintext() {
        return mEncryptPlaintext;
    }

    public String getTemplateId() {
        return mTemplateId;
    }

    public void setAuthId(long authId) {
        mAuthId = authId;
    }

    public void setAuthType(int authType) {
        mAuthType = authType;
    }

    /**
     * The array is stored by reference, not copied.
     */
    public void setEncryptPlaintext(byte[] encryptPlaintext) {
        mEncryptPlaintext = encryptPlaintext;
    }

    public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }
}
