package com.hihonor.unifiedauthwidget.fullscreen.activity.callback;

/**
 * ActivityPostCallback
 */
public interface ActivityPostCallback {
    /**
     * 验证结束
     * @param resultCode 结果码
     * @param requestCode 请求码
     */
    void onPostFinish(int resultCode, int requestCode);

    /**
     * 获取启动组件名
     * @return 组件名
     */
    default String getStartComponentName(){
        // The default is an empty string. Implementations that have no start component to report
        // can leave this unoverridden.
        return "";
    };

    /**
     * check PendingIntent
     * @param result 结果码
     */
    default void checkPendingIntent(int result) {

    }

    /**
     * Unlock the app before processing
     * @param componentName The verified package name to be unlocked
     */
    default void onPreUnlockApp(String componentName){

    }

    /**
     * Unlock the application after processing
     * @param resultCode result code
     * @param callingUid Caller's uid
     */
    default void onAfterUnlockApp(int resultCode, int callingUid){

    }
}
