/*
 * Wraps android.util.Log so each message is written under one shared tag as "className: msg". A
 * static block reads three boolean fields of Log by reflection, then combines them with
 * Log.isLoggable into final constants. d, i and w check those constants on each call, while both e
 * overloads always log.
 */
package com.hihonor.authwidget.util;

import android.util.Log;

import java.lang.reflect.Field;

public class HwLogUtil {
    public static final String TAG = "CAWidget";

    public static final String LOG_SEPARATOR = ": ";

    /**
     * Set only from the reflected Log fields, and each stays false when its lookup throws. Writing
     * it later does not change the final constants below, which are computed once at class load.
     */
    public static boolean sIsHwLog;

    public static boolean sIsHwModuleLog;

    public static boolean sIsHwInfo;

    public static final boolean IS_DEBUG_LOG_ENABLE;

    public static final boolean IS_INFO_LOG_ENABLE;

    public static final boolean IS_WARN_LOG_ENABLE;

    static {
        // All three getField lookups run before any getBoolean, so one missing field leaves all
        // three switches false.
        try {
            Field hwLog = Log.class.getField("HWLog");
            Field hwModuleLog = Log.class.getField("HWModuleLog");
            Field hwInfoLog = Log.class.getField("HWINFO");
            sIsHwLog = hwLog.getBoolean(null);
            sIsHwInfo = hwInfoLog.getBoolean(null);
            sIsHwModuleLog = hwModuleLog.getBoolean(null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "error:getLogField--IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "error:getLogField--IllegalAccessException");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "error:getLogField--NoSuchFieldException");
        }
        // Debug is on when the global switch is set, or when module logging is on and the tag is
        // loggable at DEBUG. Info and warn key off the info switch instead.
        IS_DEBUG_LOG_ENABLE = sIsHwLog || (sIsHwModuleLog && Log.isLoggable(TAG, Log.DEBUG));
        IS_INFO_LOG_ENABLE = sIsHwInfo || (sIsHwModuleLog && Log.isLoggable(TAG, Log.INFO));
        IS_WARN_LOG_ENABLE = sIsHwInfo || (sIsHwModuleLog && Log.isLoggable(TAG, Log.WARN));
    }

    public static void d(String className, String msg) {
        if (IS_DEBUG_LOG_ENABLE) {
            Log.d(TAG, className + LOG_SEPARATOR + msg);
        }
    }

    public static void e(String className, String msg) {
        Log.e(TAG, className + LOG_SEPARATOR + msg);
    }

    public static void i(String className, String msg) {
        if (IS_INFO_LOG_ENABLE) {
            Log.i(TAG, className + LOG_SEPARATOR + msg);
        }
    }

    public static void w(String className, String msg) {
        if (IS_WARN_LOG_ENABLE) {
            Log.w(TAG, className + LOG_SEPARATOR + msg);
        }
    }

    public static void e(String className, String msg, Throwable throwable) {
        Log.e(TAG, className + LOG_SEPARATOR + msg, throwable);
    }
}
