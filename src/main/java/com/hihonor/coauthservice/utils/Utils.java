package com.hihonor.coauthservice.utils;

import android.content.Context;
import android.text.TextUtils;

import coau.LogUtil;
import coau.ResourceManager;

import com.hihonor.android.os.Build;

import java.util.Locale;
import java.util.Optional;

/**
 * Device and caller helpers of the co-auth service.
 */
public final class Utils {
    private static final String TAG = "Utils";

    private static final int SHOWN_CHARS = 4;

    private static volatile String sUdid;

    private Utils() {
    }

    /**
     * Reads this device's UDID, once it is known: an unset (empty) one is read again on the next call.
     */
    public static void init() {
        if (TextUtils.isEmpty(sUdid)) {
            sUdid = Build.getUDID();
            LogUtil.info(TAG, "init: udid " + anonymization(sUdid));
        }
    }

    /**
     * Returns this device's UDID, reading it first if init has not run.
     *
     * @return the UDID
     */
    public static String getUdid() {
        init();
        return sUdid;
    }

    /**
     * Returns the first package of the uid.
     *
     * @param context a context
     * @param uid the caller's uid
     * @return the package name, or empty
     */
    public static Optional<String> getPackageName(Context context, int uid) {
        return Optional.of(ResourceManager.getInstance().getCallerPackageName(uid, context)).filter(pkg -> !pkg.isEmpty());
    }
    /**
     * Masks all but the last characters of an identifier for logs.
     *
     * @param text the identifier
     * @return the masked text
     */
    public static String anonymization(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int shown = Math.min(SHOWN_CHARS, text.length() / 2);
        return "****" + text.substring(text.length() - shown);
    }

    /**
     * Formats an IPv4 address held in an int, lowest byte first.
     *
     * @param ip the address
     * @return the dotted address
     */
    public static String ipInt2String(int ip) {
        return String.format(Locale.ROOT, "%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF,
            (ip >> 24) & 0xFF);
    }

    /**
     * Tells whether a device id names this device.
     *
     * @param device the device id
     * @return true for this device's UDID
     */
    public static boolean isSelf(String device) {
        return device != null && device.equals(getUdid());
    }
}
