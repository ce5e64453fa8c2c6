/*
 * Hardens windows that show sensitive pages and masks request ids for logs. setScreenSecurity
 * applies three window measures in turn: a private flag against non-system overlays, the extended
 * secure shot and capture flags, then the display side mode plus FLAG_SECURE. Each step builds a
 * LayoutParamsEx around the window's current attributes. isRoot asks the security diagnose
 * service, and printRequestId keeps only the last four digits of an id.
 */
package com.hihonor.authwidget.util;

import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.securitydiagnose.HwSecurityDiagnoseManager;
import com.hihonor.android.view.WindowManagerEx;

import java.util.Locale;

/** 安全相关的工具类 */
public final class SecurityUtility {
    /**
     * Private window flag bit passed to addPrivateFlags by disableOverlayWindow.
     */
    public static final int PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS = 0x00080000;

    public static final String TAG = "SecurityUtility";

    /** 打印请求id时只保留的后四位所用的模数 */
    public static final long MASK_CODE = 10000L;

    /**
     * 禁用Overlay窗口
     *
     * @param window 目标窗口
     */
    public static void disableOverlayWindow(Window window) {
        if (window == null) {
            HwLogUtil.w(TAG, "disableOverlayWindow input window null");
            return;
        }

        final WindowManager.LayoutParams attributes = window.getAttributes();
        final WindowManagerEx.LayoutParamsEx attrib = new WindowManagerEx.LayoutParamsEx(attributes);
        attrib.addPrivateFlags(PRIVATE_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
    }

    /**
     * 判断设备是否已root，无法获取诊断服务时视为已root
     *
     * @return true if is root
     */
    public static boolean isRoot() {
        final HwSecurityDiagnoseManager diagnoseManager = HwSecurityDiagnoseManager.getInstance();
        // Fails closed: a missing diagnose manager counts as rooted, and so does any nonzero
        // status.
        return diagnoseManager == null || diagnoseManager.getRootStatusSync() != 0;
    }

    /**
     * 打印脱敏后的请求id，只保留后四位
     *
     * @param requestId requestid
     * @return 脱敏后的请求id
     */
    public static String printRequestId(long requestId) {
        // The remainder is zero-padded to four digits, so 123456789 gives "****6789" and 42 gives
        // "****0042". A negative id keeps its sign, so -123 gives "****-123".
        return String.format(Locale.ROOT, "****%04d", requestId % MASK_CODE);
    }

    /**
     * 对安全页的窗口进行安全设置
     *
     * @param window 安全页的window
     */
    public static void setScreenSecurity(Window window) {
        // 设置禁用overlay窗口
        disableOverlayWindow(window);

        // 防截屏
        setScreenVideoCaptureDisabled(window, true);
        setScreenShotDisabled(window, true);
    }

    /**
     * 禁用窗口截图
     *
     * @param window 要禁止的窗口
     * @param flag 是否禁止
     */
    public static void setScreenShotDisabled(Window window, boolean flag) {
        if (window == null) {
            HwLogUtil.e(TAG, "Input window is null");
            return;
        }
        final WindowManager.LayoutParams attributes = window.getAttributes();
        final WindowManagerEx.LayoutParamsEx attrib = new WindowManagerEx.LayoutParamsEx(attributes);
        if (flag) {
            attrib.setDisplaySideMode(1);
            // setFlags with FLAG_SECURE as both value and mask sets only that bit and leaves the
            // window's other flags untouched. The false branch clears that bit alone.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 禁止窗口被录屏
     *
     * @param targetWnd 安全页window
     * @param disable 是否禁止
     */
    public static void setScreenVideoCaptureDisabled(Window targetWnd, boolean disable) {
        if (targetWnd == null) {
            return;
        }
        final WindowManager.LayoutParams attributes = targetWnd.getAttributes();
        final WindowManagerEx.LayoutParamsEx attrib = new WindowManagerEx.LayoutParamsEx(attributes);
        // Shot and capture flags are added or removed together, so this method never leaves one
        // set without the other.
        if (disable) {
            attrib.addHwFlags(WindowManagerEx.LayoutParamsEx.getSecureShotFlag());
            attrib.addHwFlags(WindowManagerEx.LayoutParamsEx.getSecureCapFlag());
        } else {
            attrib.clearHwFlags(WindowManagerEx.LayoutParamsEx.getSecureShotFlag());
            attrib.clearHwFlags(WindowManagerEx.LayoutParamsEx.getSecureCapFlag());
        }
        targetWnd.clearFlags(0);
    }
}
