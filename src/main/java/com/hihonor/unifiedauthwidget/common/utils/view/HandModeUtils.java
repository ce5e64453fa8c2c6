package com.hihonor.unifiedauthwidget.common.utils.view;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * hand mode utils
 *
 */
public class HandModeUtils {
    /**
     * exit one hand mode
     *
     * @param context context
     */
    public static void exitOneHandMode(Context context) {
        // An empty string, not a removed key, clears the mode; isOneHandMode tests only for
        // emptiness, so it then reports false.
        Settings.Global.putString(context.getContentResolver(), "single_hand_mode", "");
    }

    /**
     * get hand mode
     *
     * @param context context
     * @return hand mode
     */
    public static String getHandMode(Context context) {
        // A null context and an unset setting both give "", so callers never get null.
        if (context == null) {
            return "";
        }
        String handMode = Settings.Global.getString(context.getContentResolver(), "single_hand_mode");
        return handMode == null ? "" : handMode;
    }

    /**
     * is left hand mode
     *
     * @param context context
     * @return true is left hand mode
     */
    public static boolean isLeftHand(Context context) {
        // This is a substring match, so any stored value containing "left" counts as left hand.
        return getHandMode(context).contains("left");
    }

    /**
     * is one hand mode
     *
     * @param context context
     * @return one hand mode
     */
    public static boolean isOneHandMode(Context context) {
        return !TextUtils.isEmpty(getHandMode(context));
    }

    /**
     * is right hand mode
     *
     * @param context context
     * @return true is right hand mode
     */
    public static boolean isRightHand(Context context) {
        return getHandMode(context).contains("right");
    }
}
