package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/** 密码输入输入回调接口 */
public interface PasswordPadInputCallback {
    /**
     * 密码输入事件
     *
     * @param num 输入的字符
     */
    void onPasswordInput(int num);

    /** 点击密码输入框退格/返回按钮事件 */
    void onPasswordBackspace();

    /** 长按密码输入框退格/返回按钮事件 */
    void onDeleteAll();
}
