/*
 * Base activity for biometric authentication screens that can appear over the lock screen.
 * onCreate blocks overlay windows before the activity is created, lets the window show when locked
 * and turn the screen on, and adds a notch flag on screens with a notch. When the subclass grants
 * fingerprint permission, it also listens for the user-present broadcast. That broadcast hands
 * control to the fragment tagged BIO_FRAG_TAG, so biometric checking resumes right after unlock.
 * Subclasses may override the default hooks for multi-user, ringing and password checks.
 */
package com.hihonor.unifiedauthwidget.fullscreen.activity.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.util.HwNotchSizeUtil;
import com.hihonor.android.view.WindowManagerEx;
import com.hihonor.unifiedauthwidget.common.utils.Logger;
import com.hihonor.unifiedauthwidget.common.utils.view.ForbidScreenRecord;
import com.hihonor.unifiedauthwidget.fullscreen.activity.BiometricAuthFragment;

/**
 * 生物认证基类Activity
 */
public abstract class BiometricAuthBaseActivity extends Activity {
    public static final String TAG = "BiometricAuthBaseActivity";

    public static final String BIOMETRIC_FRAGMENT_TAG = "BIO_FRAG_TAG";

    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    public boolean mIsBlurTheme = false;

    /**
     * Ignores a null context or intent and an empty action; it reacts only to user present, and
     * only while the activity is not finishing.
     */
    public BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                Logger.error(TAG, "onReceive intent or context is null");
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (Intent.ACTION_USER_PRESENT.equals(action) && !isFinishing()) {
                Logger.info(TAG, "onReceive ACTION_USER_PRESENT");
                notifyResumeBiometricAuth();
            }
        }
    };

    /**
     * 获取是否支持多用户切换
     */
    public boolean isSupportMultiUser() {
        return false;
    }

    public boolean isSupportSetRing() {
        return false;
    }

    /**
     * 获取是否授权使用指纹认证的权限
     */
    public abstract boolean isGrantFingerPrintAuthPermission();

    /**
     * 检测密码是否应该启动的检查
     */
    public boolean checkPasswordIsValid() {
        return true;
    }

    /**
     * 通知恢复生物认证
     * 当屏幕亮屏时，校验中时通知恢复
     */
    private void notifyResumeBiometricAuth() {
        // Only a BiometricAuthFragment found under the tag is resumed; any other fragment, or
        // none, is ignored.
        Fragment fragment = getFragmentManager().findFragmentByTag(BIOMETRIC_FRAGMENT_TAG);
        if(fragment instanceof BiometricAuthFragment) {
            ((BiometricAuthFragment)fragment).resumeBiometricAuthImmediately();
        }
    }

    private void regReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mUserPresentReceiver, intentFilter);
    }

    private void setCutoutMode(Window window) {
        if (window == null) {
            Logger.error(TAG, "setCutoutMode window null");
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        WindowManagerEx.LayoutParamsEx layoutParamsEx = new WindowManagerEx
                .LayoutParamsEx(layoutParams);
        // The flag is added through the extended layout params that wrap the window's current
        // attributes.
        layoutParamsEx.addHwFlags(FLAG_NOTCH_SUPPORT);
    }

    private void unregisterReceiver() {
        Logger.info(TAG, "unregisterReceiver");
        // Android throws IllegalArgumentException when the receiver is not registered; that case
        // is logged instead of crashing onDestroy.
        try {
            unregisterReceiver(mUserPresentReceiver);
        } catch (IllegalArgumentException ignore) {
            Logger.error(TAG, "unregisterReceiver IllegalArgumentException");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the overlay restriction is in place before the activity
        // is set up.
        ForbidScreenRecord.disableOverlayWindow(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (HwNotchSizeUtil.hasNotchInScreen()) {
            setCutoutMode(getWindow());
        }

        //用户没有授权使用指纹认证权限，不需要进行亮屏认证
        if (isGrantFingerPrintAuthPermission()){
            regReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //用户没有授权使用指纹认证权限，不需要进行亮屏认证
        if (isGrantFingerPrintAuthPermission()){
            // Registering and removing the receiver both depend on the same permission check. If
            // the check's result differs between onCreate and onDestroy, the catch in
            // unregisterReceiver handles the missing registration.
            unregisterReceiver();
        }
    }
}
