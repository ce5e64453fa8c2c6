/*
 * Sends spoken announcements and sets how views are treated for accessibility, through one shared
 * AccessibilityManager, acting only while the system screen reader is on. isScreenReaderEnable is
 * the gate: sendAnnouncementEvent and setImportantForAccessibilityIfOpened both check it at call
 * time. setSecureAccessibilityForView installs a SecureAccessibilityDelegate and then applies the
 * same importance rule. getInstance builds the single instance lazily from whichever context
 * arrives first.
 */
package com.hihonor.unifiedauthwidget.common.utils.accessibility;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

public class AccessibilityHelper {

    public static final int SCREEN_READER_DISABLE = 0;

    public static final int SCREEN_READER_ENABLE = 1;

    public static final String TAG = "AccessibilityHelper";

    /**
     * volatile, so the double-checked read in getInstance sees a fully built instance created on
     * another thread.
     */
    public static volatile AccessibilityHelper sInstance;

    public Context mAppContext;

    public AccessibilityManager mAccessibilityManager;

    /**
     * 构造方法
     *
     * @param context context
     */
    public AccessibilityHelper(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold the
        // caller's context.
        mAppContext = context.getApplicationContext();

        // If the lookup returns anything other than an AccessibilityManager, the manager stays
        // null. isScreenReaderEnable then returns false, and sendAnnouncementEvent logs and
        // returns.
        if (context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                instanceof AccessibilityManager) {
            mAccessibilityManager = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
    }

    /**
     * 获取AccessibilityHelper单例实例
     *
     * @param context context
     * @return AccessibilityHelper实例
     */
    public static AccessibilityHelper getInstance(Context context) {
        // Once the instance exists, the context argument of later calls is ignored.
        if (sInstance == null) {
            synchronized (AccessibilityHelper.class) {
                if (sInstance == null) {
                    sInstance = new AccessibilityHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 判断系统的无障碍选项“屏幕阅读器”是否开启
     *
     * @return true 开启 false 关闭
     */
    public boolean isScreenReaderEnable() {
        // True only when the manager exists, it is enabled, and the Settings.Secure value reads 1.
        // A missing setting defaults to 0 and gives false.
        return mAccessibilityManager != null
                && mAccessibilityManager.isEnabled()
            && Settings.Secure.getInt(mAppContext.getContentResolver(),
            "accessibility_screenreader_enabled", SCREEN_READER_DISABLE)
                    == SCREEN_READER_ENABLE;
    }

    /**
     * 发送无障碍事件
     *
     * @param msg 消息内容
     */
    public void sendAnnouncementEvent(String msg) {
        if (TextUtils.isEmpty(msg)) {
            Logger.error(TAG, "sendAnnouncementEvent: msg is empty");
            return;
        }
        if (mAccessibilityManager == null) {
            Logger.error(TAG, "sendAnnouncementEvent: "
                + "mAccessibilityManager is null");
            return;
        }
        // While the screen reader is off, the message is dropped without any log.
        if (isScreenReaderEnable()) {
            AccessibilityEvent accessibilityEvent = AccessibilityEvent
                .obtain();
            accessibilityEvent
                .setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.setPackageName(mAppContext.getPackageName());
            accessibilityEvent.getText().add(msg);
            // Each announcement carries the application package name and the message as its text.
            mAccessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    /**
     * 根据talkback开关设置view上的无障碍
     *
     * @param view view
     */
    public void setImportantForAccessibilityIfOpened(View view) {
        if (view == null) {
            Logger.error(TAG, "setImportantForAccessibilityIfOpened: "
                + "view is null");
            return;
        }

        // Importance is fixed from the reader state at this moment. If the reader is switched
        // later, the view keeps the old setting until this is called again.
        if (isScreenReaderEnable()) {
            view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * 设置安全无障碍代理，不允许敏感控件上报密码事件
     *
     * @param view view
     */
    public void setSecureAccessibilityForView(View view) {
        if (view == null) {
            Logger.error(TAG, "view is null");
            return;
        }

        view.setAccessibilityDelegate(new SecureAccessibilityDelegate());
        setImportantForAccessibilityIfOpened(view);
    }
}
