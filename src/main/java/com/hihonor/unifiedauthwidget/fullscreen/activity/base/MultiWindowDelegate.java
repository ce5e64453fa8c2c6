package com.hihonor.unifiedauthwidget.fullscreen.activity.base;

/**
 * 窗口变化回调
 *
 */
public interface MultiWindowDelegate {
    /**
     * 通知选中窗口焦点变化
     *
     * @param hasFocus true：选中， false：未选中
     */
    void onMultiWindowFocusChanged(boolean hasFocus);
}
