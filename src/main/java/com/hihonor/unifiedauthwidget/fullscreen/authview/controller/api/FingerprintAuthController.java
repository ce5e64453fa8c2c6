package com.hihonor.unifiedauthwidget.fullscreen.authview.controller.api;

import android.view.View;

import com.hihonor.unifiedauthwidget.common.authenticator.AuthenticationResult;

/**
 * 指纹识别鉴别器 UI 的控制器,以接口的形式将相关操作通报给外部控制器。
 *
 */
public interface FingerprintAuthController {
    /**
     * 鉴别器响应指纹识别成功
     *
     * @param result 认证成功结果
     */
    void onFingerprintAuthSuccess(AuthenticationResult.SuccessResult result);

    /**
     * 鉴别器响应当指纹识别失败
     */
    void onFingerprintAuthFailed();

    /**
     * 鉴别器响应指纹认证，锁定阈值后
     */
    void onFingerprintAuthLockout();

    /**
     * 指纹识别倒计时更新用户指定位置
     *
     * @param value 值与倒计时有关，为指纹锁定剩余时长，其值以毫秒单位赋值，可借助 AuthViewController.DIVISOR_OF_SECONDS
     *              除倒计时求得等于秒单位的时间值
     */
    void updateFingerprintCountDownText(int value);

    /**
     * 是否支持指纹按钮
     *
     * @return 是否支持使用指纹识别按钮
     */
    boolean isSupportUseFingerprintButton();

    /**
     * 展示使用指纹识别按钮。
     *
     * @param isVisible 使用指纹识别按钮是否正常显示
     * @param shouldScreenOff 切换到指纹识别时是否锁死屏幕
     */
    void showUseFingerprintButton(boolean isVisible, boolean shouldScreenOff);

    /**
     * 绑定“使用指纹识别”鉴别器按钮屏幕的事件监听器
     *
     * @param listener 监听器
     */
    void bindUseFingerprintListener(View.OnClickListener listener);
}
