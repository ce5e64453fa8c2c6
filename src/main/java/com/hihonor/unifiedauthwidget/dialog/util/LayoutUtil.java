/*
 * Small view helpers for the auth dialog: showing and hiding the soft keyboard through
 * InputMethodManager, classifying a comma-separated sensor-type string, and reading or setting
 * margins when a view's layout params support them. Each method returns early, or gives an empty
 * Optional or false, on a null context, view or type string instead of throwing.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

import java.util.Optional;

/**
 * 布局工具类
 *
 */
public class LayoutUtil {
    public static final String TAG = "LayoutUtil";

    /** 侧边指纹的分割符 */
    public static final String SPLIT_FLAG = ",";

    /** 指纹类型：侧面指纹 */
    public static final String SIDE_FINGERPRINT = "3";

    /** 隐藏软键盘 */
    public static void hideKeyboard(Context context, IBinder token) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager;
        // If the input service is absent or of another type the call does nothing and logs
        // nothing.
        if (context.getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager) {
            inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.RESULT_UNCHANGED_SHOWN);
            } else {
                Logger.error(TAG, "hideKeyboard: The inputMethodManager is null.");
            }
        }
    }

    /** 是否是侧面指纹 */
    public static boolean isSideFingerprintSensor(String fingerprintSensorType) {
        if (fingerprintSensorType == null) {
            return false;
        }
        // Only the first comma-separated field is compared: "3,1" counts as side-mounted, "1,3"
        // does not. An empty string splits into one empty field and returns false; a string of
        // only commas splits into zero fields and is caught by the length check.
        String[] splitParts = fingerprintSensorType.split(SPLIT_FLAG);
        if (splitParts.length == 0) {
            return false;
        }
        return SIDE_FINGERPRINT.equals(splitParts[0]);
    }

    /** 将View的LayoutParams 转为MarginLayoutParams */
    public static final Optional<ViewGroup.MarginLayoutParams> marginLayoutParams(View view) {
        if (view == null) {
            return Optional.empty();
        }
        // The Optional wraps the view's own params object, so changes made through it need
        // setLayoutParams or requestLayout to take effect.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return Optional.of((ViewGroup.MarginLayoutParams) lp);
        } else {
            return Optional.empty();
        }
    }

    /** 设置视图上下边距 */
    public static void setViewMargin(View view, int marginTop, int marginBottom) {
        if (view == null) {
            Logger.error(TAG, "setViewMargin: View is null.");
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            Logger.error(TAG, "setViewMargin: Type conversion is error.");
            return;
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
        // Start and end margins are overwritten with 0; requestLayout is needed because editing
        // the params in place does not start a new layout pass.
        mlp.setMargins(0, marginTop, 0, marginBottom);
        view.requestLayout();
    }

    /**
     * 显示输入法
     *
     * @param context Context
     * @param editText 获取焦点的输入框
     */
    public static void showKeyboard(Context context, EditText editText) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager;
        if (context.getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager) {
            inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Flags 0 asks for an explicit show; the field is expected to hold focus, so
                // callers request it first, as PinSecureAccessibilityDelegate does.
                inputMethodManager.showSoftInput(editText, 0);
            } else {
                Logger.error(TAG, "showKeyboard: The inputMethodManager is null.");
            }
        }
    }
}
