package coau;

import android.os.Bundle;

import com.hihonor.unifiedauthwidget.common.AuthenticationParams;
import com.hihonor.unifiedauthwidget.dialog.util.SecurityUtility;

/**
 * Turns a fusion request's parts into the unified widget's auth_params.
 *
 * UI_CONFIG keys: TITLE, CALLER, HINT, THEME, CUSTOM_BUTTON_TEXT, TASK_ID.
 * CUSTOMIZED_PIN keys: LOCK_ATTR, SALT1, SALT2, ITERATION_COUNT.
 */
public final class AuthBundleUtil {
    private AuthBundleUtil() {
    }

    /**
     * Sets the biometric types, the OR of the request's auth types.
     */
    public static void putAuthTypes(Bundle authParams, int[] authTypes) {
        int types = 0;
        for (int type : authTypes) {
            types |= type;
        }
        authParams.putInt(AuthenticationParams.KEY_BIOMETRIC_TYPE, types);
    }

    /**
     * Copies the caller's texts, theme and task of the UI config.
     */
    public static void putUiConfig(Bundle authParams, Bundle uiConfig) {
        authParams.putString(AuthenticationParams.KEY_TITLE, uiConfig.getString("TITLE"));
        authParams.putString(AuthenticationParams.KEY_CALLER_PACKAGE, uiConfig.getString("CALLER"));
        authParams.putString(AuthenticationParams.KEY_HINT, uiConfig.getString("HINT"));
        authParams.putString(AuthenticationParams.KEY_CUSTOM_BUTTON_TEXT, uiConfig.getString("CUSTOM_BUTTON_TEXT"));
        authParams.putInt(AuthenticationParams.KEY_THEME,
            uiConfig.getInt("THEME", AuthenticationParams.Theme.THEME_NORMAL));
        if (uiConfig.containsKey("TASK_ID")) {
            authParams.putInt("TASK_ID", uiConfig.getInt("TASK_ID"));
        }
    }

    /**
     * Asks for the caller's own PIN, checked through its PIN checker.
     */
    public static void putCustomizedPin(Bundle authParams, Bundle customizedPin) {
        authParams.putInt(AuthenticationParams.KEY_AUTH_LOCK_TYPE, AuthenticationParams.PasswordType.CUSTOM);
        authParams.putInt(AuthenticationParams.KEY_AUTH_LOCK_ATTR, customizedPin.getInt("LOCK_ATTR"));
        authParams.putByteArray(AuthenticationParams.KEY_CUSTOM_PHASESALT1, customizedPin.getByteArray("SALT1"));
        authParams.putByteArray(AuthenticationParams.KEY_CUSTOM_PHASESALT2, customizedPin.getByteArray("SALT2"));
        authParams.putInt(AuthenticationParams.KEY_CUSTOM_PHASE_ITERATION_COUNT, customizedPin.getInt("ITERATION_COUNT"));
    }

    /**
     * Asks for the lock-screen credential.
     */
    public static void putDefaultPin(Bundle authParams) {
        authParams.putInt(AuthenticationParams.KEY_AUTH_LOCK_TYPE, AuthenticationParams.PasswordType.LOCK_SCREEN);
    }

    /**
     * Masks an auth id for logs.
     */
    public static String toLogString(long authId) {
        return SecurityUtility.printRequestId(authId);
    }
}
