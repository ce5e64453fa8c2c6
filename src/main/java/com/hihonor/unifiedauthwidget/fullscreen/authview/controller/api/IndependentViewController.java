package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api;

import android.view.View;

/**
 * 独立视图控制器，用于独立显示的身份验证视图。
 */
public interface IndependentViewController extends FingerprintAuthController {
    /**
     * 初始化独立视图。
     *
     * @param content 在指纹识别区域显示的文本
     * @param positiveClick 所选正向的单击事件监听器
     * @param negativeClick 所选负向的单击事件监听器
     */
    void initView(String content, View.OnClickListener positiveClick,
            View.OnClickListener negativeClick);

    /**
     * 移除独立视图并带有选择动画
     *
     * @param needAction 是否需要选择动画
     */
    void removeView(boolean needAction);

    /**
     * 显示被移除的视图
     */
    void showView();

    /**
     * 返回独立视图是否正在显示
     *
     * @return 独立视图当前显示状态
     */
    boolean isShown();

    /**
     * 返回独立视图是否在全局模式下显示
     *
     * @return 独立视图是否在全局模式下显示
     */
    boolean isGlobalShown();

    /**
     * 视图变化回调接口
     */
    interface ViewChangeCallback {
        /** 显示视图时回调 */
        void onShow();

        /** 移除视图时回调 */
        void onRemove();
    }
}
