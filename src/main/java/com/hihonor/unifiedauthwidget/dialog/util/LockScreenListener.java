/*
 * Wraps a broadcast receiver for screen-on, screen-off and user-present events and forwards each
 * to one ScreenStateListener callback. register sets the listener and attaches the receiver to the
 * stored context, and unregister detaches it. The receiver reads the listener when a broadcast
 * arrives, so a listener replaced by a later register applies to the broadcasts that follow. Any
 * other action is only logged.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * 封装监听锁屏按键广播类
 *
 */
public final class LockScreenListener {
    public static final String TAG = "LockScreenListener";

    public Context mContext;

    public ScreenStateListener mScreenStateListener;

    public ScreenBroadcastReceiver mScreenBroadcastReceiver;

    public LockScreenListener(Context context) {
        mContext = context;
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
    }

    /**
     * 锁屏事件回调注册
     *
     * @param screenStateListener 锁屏事件回调
     */
    public void register(ScreenStateListener screenStateListener) {
        // A null listener keeps the previous one but still registers the receiver; without a
        // context nothing is registered.
        if (screenStateListener != null) {
            mScreenStateListener = screenStateListener;
        }
        if (mScreenBroadcastReceiver != null) {
            final IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
            if (mContext != null) {
                mContext.registerReceiver(mScreenBroadcastReceiver, screenStateFilter);
            }
        }
    }

    /**
     * 取消注册锁屏事件回调
     */
    public void unregister() {
        if (mScreenBroadcastReceiver != null && mContext != null) {
            // The platform throws IllegalArgumentException when this receiver is not currently
            // registered, so this must follow a register that reached registerReceiver.
            mContext.unregisterReceiver(mScreenBroadcastReceiver);
        }
    }

    /**
     * 具体实现锁屏事件广播
     */
    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only the enclosing class creates it, and as an inner class it reads the outer
         * mScreenStateListener.
         */
        private ScreenBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.error(TAG, "onReceive intent is null");
                return;
            }
            // Broadcasts that arrive before a listener is set are dropped, not queued.
            if (mScreenStateListener == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 开屏
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 锁屏
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
                mScreenStateListener.onUserPresent();
            } else {
                Logger.info(TAG, "onReceive: Other action.");
            }
        }
    }

    /**
     * 定义接口，锁屏相关事件的回调
     */
    public interface ScreenStateListener {
        /**
         * 开屏
         */
        void onScreenOn();

        /**
         * 锁屏
         */
        void onScreenOff();

        /**
         * 解屏
         */
        void onUserPresent();
    }
}
