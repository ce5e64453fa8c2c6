package coau;

import android.util.Log;

/**
 * Logger of the co-auth service: each call writes one line to android.util.Log under the given tag.
 */
public class CoAuthLogger {
    protected CoAuthLogger() {
    }

    /**
     * Logs a debug message.
     *
     * @param tag the log tag
     * @param msg the message
     */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Logs an info message.
     *
     * @param tag the log tag
     * @param msg the message
     */
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs a warning.
     *
     * @param tag the log tag
     * @param msg the message
     */
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Logs an error.
     *
     * @param tag the log tag
     * @param msg the message
     */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
