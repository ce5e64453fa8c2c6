package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.DoubleClickListener;
import com.hihonor.unifiedauthwidget.fullscreen.activity.callback.OnFaceAnimEndListener;

/**
 * 人脸识别鉴别器界面管理类
 */
public interface FaceAuthController {
    /**
     * 绑定双击屏幕监听器
     *
     * @param listener 监听器
     */
    void bindDoubleClickScreenListener(DoubleClickListener listener);

    /**
     * 当人脸验证尝试成功时回调。 在实现中，鉴别器可能会呈现出一些控制器特定的图像或图像动画。
     *
     * @param listener 若有成功后的相关动画，需要等动画结束后触发当前的 listener
     * @param result 认证成功结果
     */
    void onFaceAuthSuccess(OnFaceAnimEndListener listener, AuthenticationResult.SuccessResult result);

    /**
     * 当人脸认证不成功时回调
     */
    void onFaceAuthFailed();

    /**
     * 人脸认证锁定时进行回调
     */
    void onFaceAuthLockout();

    /**
     * 更新人脸倒计时。 有些控制器类型不需要定时时间，会在这种情况下忽视这个方法。
     *
     * @param value 时间内锁定
     */
    void updateFaceCountDownText(int value);
}
