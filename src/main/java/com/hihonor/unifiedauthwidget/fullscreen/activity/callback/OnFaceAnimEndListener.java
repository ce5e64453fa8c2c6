package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/**
 * OnFaceAnimEndListener
 */
public interface OnFaceAnimEndListener {
    /**
     *人脸动画结束
     */
    void onAnimEnd();
}
