package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/** 返回按钮点击事件回调 */
public interface BackPressedCallback {
    /**
     * 返回按钮被点击的回调事件
     *
     * @return true 当前事件已消费，false：继续处理
     */
    boolean onBackButtonPressed();
}
