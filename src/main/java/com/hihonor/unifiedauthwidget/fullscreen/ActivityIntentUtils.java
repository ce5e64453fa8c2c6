/*
 * Holds the extra keys and values that the fullscreen auth screens read from their launch intents,
 * plus null-tolerant readers for them. parseIntentIntExtra and parseIntentBooleanExtra return the
 * caller's default when the intent or key is missing, or when unparcelling the extras throws
 * BadParcelableException. isLockScreenLaunch combines parseIntentIntExtra with
 * isAuthActivityStartForApp to decide how the activity was started. getStartHomeActivityIntent
 * builds an intent for the home screen. Every member is static and no state is kept.
 */
package com.hihonor.unifiedauthwidget.fullscreen;

import android.content.Intent;
import android.os.BadParcelableException;
import android.text.TextUtils;

import com.hihonor.unifiedauthwidget.common.utils.Logger;

/**
 * ActivityIntentUtils.
 */
public class ActivityIntentUtils {
    /** system call kg reason*/
    public static final String EXTRA_IS_APPLOCK = "is_app_lock";

    /** ui config */
    public static final String EXTRA_HINT_TITLE = "hint_title";

    public static final String EXTRA_INPUT_HINT = "input_hint";

    public static final String EXTRA_HIDE_DISABLED_PREFS = "hide_disabled_prefs";

    public static final String EXTRA_MINIMUM_QUALITY = "minimum_quality";

    /** kg util call reason, when screen off and call this activity */
    public static final int REASON_SCREEN_OFF = 1;

    public static final String EXTRA_HAS_CHALLENGE = "has_challenge";

    public static final String EXTRA_SUPPORT_KG_AUTH = "supportKgAuth";

    public static final int INVALID_TASK_ID = -1;

    public static final String EXTRA_HW_INTENT_MODE = "hihonor.intent.extra.mode";

    public static final String EXTRA_REASON = "android.intent.extra.REASON";

    public static final String KEY_ACCESS_TYPE = "accessType";

    public static final String KEY_HIDE_BAR = "hideBar";

    public static final String KEY_PKG_NAME = "pkgName";

    public static final String APPLOCK_INNER_STARTER_PREFIX = "com.hihonor.securitycenter.applock";

    public static final String APPLOCK_OLD_INNER_STARTER_PREFIX =
            "com.hihonor.systemmanager.applock";

    public static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

    public static final String SETTINGS_SET_LOCKSCREEN_ACTION =
            "com.android.settings.SETUP_LOCK_SCREEN";

    public static final String TAG = "ActivityIntentUtils";

    /**
     * getStartHomeActivityIntent.
     *
     * @return Intent
     */
    public static Intent getStartHomeActivityIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // 跳转桌面
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the intent be started from a context that is not an activity, and
        // RESET_TASK_IF_NEEDED brings the home task back to its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * check whether auth activity start for app
     *
     * @param intent intent
     * @return true auth for app
     */
    public static boolean isAuthActivityStartForApp(Intent intent) {
        // Starts at true, so a null intent or unreadable extras count as an app launch; only a
        // readable intent without EXTRA_INTENT gives false.
        boolean result = true;
        try {
            if (intent == null) {
                return result;
            }
            if (intent.getParcelableExtra(Intent.EXTRA_INTENT) == null) {
                result = false;
            }
            return result;
        } catch (BadParcelableException exception) {
            Logger.error(TAG, "bad parcel extra");
            return result;
        }
    }

    /**
     * Dose it auth by launching from lock screen.
     *
     * @param intent intent
     * @return boolean value
     */
    public static boolean isLockScreenLaunch(Intent intent) {
        // There are two ways to count as a lock screen launch. In the first, EXTRA_REASON is
        // REASON_SCREEN_OFF. In the second, there is no wrapped EXTRA_INTENT and no TASK_ID. E.g.
        // reason 1 returns true at once, and with no reason, no EXTRA_INTENT and no TASK_ID (-1)
        // it is also true. A TASK_ID of 5 gives false.
        boolean isAuthLockScreen = false;
        if (intent == null) {
            return isAuthLockScreen;
        }
        // The -1 default never equals REASON_SCREEN_OFF (1), so a missing reason falls through to
        // the second test.
        if (parseIntentIntExtra(intent, EXTRA_REASON, -1) == REASON_SCREEN_OFF) {
            isAuthLockScreen = true;
            return isAuthLockScreen;
        }
        if (!isAuthActivityStartForApp(intent)
                && parseIntentIntExtra(intent, "android.intent.extra.TASK_ID", INVALID_TASK_ID)
                == INVALID_TASK_ID) {
            isAuthLockScreen = true;
        }
        return isAuthLockScreen;
    }

    /**
     * parse the value of field.
     *
     * @param intent the intent data
     * @param field the field
     * @param defaultValue default value
     * @return the value of field
     */
    public static boolean parseIntentBooleanExtra(Intent intent, String field,
            boolean defaultValue) {
        // A null intent or an empty or null key returns the default without touching the extras.
        if (intent == null || TextUtils.isEmpty(field)) {
            return defaultValue;
        }
        boolean result = defaultValue;
        try {
            // getBooleanExtra already returns defaultValue for an absent key; the try only covers
            // a bundle that fails to unparcel.
            result = intent.getBooleanExtra(field, defaultValue);
        } catch (BadParcelableException e) {
            Logger.error(TAG, "parseIntentBooleanExtra bad parcel");
        }
        return result;
    }

    /**
     * get intent extra.
     *
     * @param intent intent
     * @param field field
     * @param defaultValue defaultValue
     * @return int
     */
    public static int parseIntentIntExtra(Intent intent, String field, int defaultValue) {
        if (intent == null || TextUtils.isEmpty(field)) {
            return defaultValue;
        }
        int result = defaultValue;
        try {
            // As with booleans, an absent key yields defaultValue and an unparcel failure keeps it
            // too.
            result = intent.getIntExtra(field, defaultValue);
        } catch (BadParcelableException exception) {
            Logger.error(TAG, "parseIntentIntExtra bad parcel exception");
        }
        return result;
    }
}
