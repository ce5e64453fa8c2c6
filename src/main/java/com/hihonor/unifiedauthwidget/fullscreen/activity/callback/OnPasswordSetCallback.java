package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

import com.hihonor.unifiedauthwidget.fullscreen.constant.AppLockAuthType;

/**
 * OnPasswordSetCallback
 */
public interface OnPasswordSetCallback {
    /**
     * 输入完毕事件处理
     * @param type 密码类型
     * @param authValue token
     */
    void onPasswordSetFinish(AppLockAuthType.CustomType type, String authValue);
}
