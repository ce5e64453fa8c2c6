package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/** AppLock密码输入框文字变化回调 */
public interface PasswordTextChangeListener {
    /** 文字变化回调方法 */
    void onChange();
}
