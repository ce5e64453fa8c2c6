/*
 * Writes Android log lines under one shared tag, sTag, and prefixes each message with the caller's
 * tag and a colon. A static initializer reads vendor debug and info switches from Log by
 * reflection and so decides whether info() output is written, while error() and warn() always log.
 * info() joins its arguments in a per-thread reusable StringBuilder and turns tabs and line breaks
 * into dashes so that each entry stays on one line.
 */
package com.hihonor.unifiedauthwidget.common.utils;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Logger util class.
 *
 */
public final class Logger {
    public static final String COLON = ":";

    /**
     * A regex character class of a tab and the line-separator characters; buildLogContents
     * replaces each match with a dash.
     */
    public static final String REPLACEMENT = "[\t" + System.lineSeparator() + "]";

    public static final String STRING_NULL = "NULL";

    /**
     * Each thread gets its own builder, so concurrent loggers never share a buffer;
     * getClearedBuffer empties it before each use.
     */
    public static final ThreadLocal<StringBuilder> BUILDER_BUFFER =
        new ThreadLocal<StringBuilder>() {
            @Override
            public StringBuilder initialValue() {
                return new StringBuilder();
            }
        };

    public static String sTag = "UnifiedIdentityAuthentication";

    public static boolean sIsHwDebug = false;

    public static boolean sIsHwInfo = true;

    static {
        try {
            // All three lookups run before any value is read, so a missing field leaves both flags
            // at their defaults: debug off and info on.
            Field hwLogField = Log.class.getField("HWLog");
            Field hwModuleLogField = Log.class.getField("HWModuleLog");
            Field hwInfoField = Log.class.getField("HWINFO");
            sIsHwDebug = hwLogField.getBoolean(null);
            sIsHwInfo = hwInfoField.getBoolean(null);
            boolean isModuleDebug = hwModuleLogField.getBoolean(null);
            // && binds tighter than ||, so debug is on when HWLog is set, or when module logging
            // is on and the tag is loggable at DEBUG.
            sIsHwDebug = sIsHwDebug || isModuleDebug && Log.isLoggable(sTag, Log.DEBUG);
            sIsHwInfo = sIsHwInfo || (isModuleDebug && Log.isLoggable(sTag, Log.INFO));
            Log.i(sTag, "isDebug=" + sIsHwDebug + " isModuleDebug=" + isModuleDebug + " isInfo=" + sIsHwInfo);
        } catch (IllegalArgumentException e) {
            Log.e(sTag, "IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.e(sTag, "IllegalAccessException");
        } catch (NoSuchFieldException e) {
            Log.e(sTag, "NoSuchFieldException");
        }
        new LogTagThread().start();
    }

    /**
     * Returns the calling thread's shared builder emptied; the next call on the same thread clears
     * it again, so a caller must finish with it first.
     */
    public static StringBuilder getClearedBuffer() {
        StringBuilder buffer = BUILDER_BUFFER.get();
        buffer.setLength(0);
        return buffer;
    }

    public static String buildLogContents(Object... any) {
        // A null array (a bare null passed as the varargs) or no arguments gives "NULL"; a null
        // element inside the array is appended as "null".
        if (any == null || any.length == 0) {
            return STRING_NULL;
        }
        StringBuilder builder = getClearedBuffer();
        for (Object item : any) {
            builder.append(item);
        }

        // For example, ("id=", 3, "\tok") becomes "id=3-ok".
        return builder.toString().replaceAll(REPLACEMENT, "-");
    }

    /**
     * Log info of level error.
     * @param tag String
     * @param message String
     */
    public static void error(String tag, String message) {
        Log.e(sTag, tag + COLON + message);
    }

    /**
     * Log info of level warn.
     * @param tag String
     * @param message String
     */
    public static void warn(String tag, String message) {
        Log.w(sTag, tag + COLON + message);
    }

    /**
     * Log info of level info.
     * @param tag String
     * @param any Object
     */
    public static void info(String tag, Object... any) {
        // Info lines are dropped unless sIsHwInfo is still true after the static initializer.
        if (sIsHwInfo) {
            Log.i(sTag, tag + COLON + buildLogContents(any));
        }
    }

    /**
     * Log TagThread
     *
     */
    public static class LogTagThread extends Thread {
        public LogTagThread() {
            super("TagThread");
        }

        @Override
        public void run() {
            sTag = "UnifiedIdentityAuthentication";
        }
    }
}
