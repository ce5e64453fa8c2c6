/*
 * Accessibility delegate for PIN fields: when an accessibility click lands on an EditText, it
 * gives the field focus and requests the soft keyboard before the inherited handling runs.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.hihonor.unifiedauthwidget.common.utils.accessibility.SecureAccessibilityDelegate;

/**
 * 控制输入框获取焦点操作时的行为类
 *
 */
public class PinSecureAccessibilityDelegate extends SecureAccessibilityDelegate {
    public Context mContext;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public PinSecureAccessibilityDelegate(Context context) {
        mContext = context;
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        if (!(host instanceof EditText)) {
            return super.performAccessibilityAction(host, action, args);
        }
        if (mContext == null) {
            return super.performAccessibilityAction(host, action, args);
        }
        // 点击输入框时请求焦点并弹出软键盘
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            host.requestFocus();
            LayoutUtil.showKeyboard(mContext, (EditText) host);
        }
        // Every action, the click included, still goes to the parent, so default accessibility
        // behavior applies after focus and keyboard are requested.
        return super.performAccessibilityAction(host, action, args);
    }
}
