/*
 * Window and output protection helpers: setting FLAG_SECURE on a window, adding or clearing extra
 * window flags through LayoutParamsEx, and masking a request ID down to its last four digits.
 */
package com.hihonor.unifiedauthwidget.dialog.util;

import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.view.LayoutParamsEx;

import java.util.Locale;

/**
 * 安全管控工具
 *
 */
public final class SecurityUtility {
    public static final String TAG = "SecurityUtility";

    /**
     * 四位数取模的基数
     */
    public static final long MASK_CODE = 10000L;

    /**
     * 添加防截屏flag
     *
     * @param window 调用的窗口
     */
    public static void addSecureFlag(Window window) {
        if (window == null) {
            return;
        }
        // Mask and value are the same bit, so only FLAG_SECURE is set and the window's other flags
        // are kept.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * requestId脱敏方法，只输出后四位
     *
     * @param requestId 请求ID
     * @return 脱敏后的结果，仅支持4位整数
     */
    public static String printRequestId(long requestId) {
        // Keeps the remainder modulo 10000, zero-padded to four places: 123456789 gives "****6789"
        // and 42 gives "****0042". A negative ID keeps its sign, so -5 gives "****-005".
        return String.format(Locale.ROOT, "****%04d", requestId % MASK_CODE);
    }

    /**
     * 窗口设置为不允许录屏反显接口
     *
     * @param window 调用的窗口
     * @param isOpenZero 是否打开
     */
    public static void setWindowRecordable(Window window, boolean isOpenZero) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Flags are edited on a wrapper around the window's current attributes; isOpenZero false
        // adds both flags and true clears them.
        LayoutParamsEx layoutParamsEx = new LayoutParamsEx(attributes);
        if (!isOpenZero) {
            layoutParamsEx.addHwFlags(4096);
            layoutParamsEx.addHwFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            layoutParamsEx.clearHwFlags(4096);
            layoutParamsEx.clearHwFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        window.clearFlags(0);
    }
}
