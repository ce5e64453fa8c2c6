package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/**
 * OnPasswordCheckListener
 */
public interface OnPasswordCheckListener {
    /**
     * 校验密码
     * @param password 密码
     */
    void onCheck(String password);

    /**
     * 取消
     */
    void onCancel();
}
