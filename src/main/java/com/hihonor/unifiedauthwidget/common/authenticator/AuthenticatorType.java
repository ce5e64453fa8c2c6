/*
 * Enumerates the four authenticator kinds, each carrying a display name that toString returns, and
 * maps kinds to integer flags through the static valueOf.
 */
package com.hihonor.unifiedauthwidget.common.authenticator;

/**
 * Type of authentication
 *
 */
public enum AuthenticatorType {
    /**
     * Face authentication
     */
    FACE("Face"),
    /**
     * Fingerprint authentication
     */
    FINGERPRINT("Fingerprint"),
    /**
     * Lock screen authentication (digital pins, pattern, and password)
     */
    LOCK_SCREEN_PWD("LockScreenPwd"),
    /**
     * Custom password authentication
     */
    CUSTOM_PWD("CustomPwd");

    public final String mName;

    AuthenticatorType(String name) {
        mName = name;
    }

    public boolean isBiometric() {
        return (this == FACE || this == FINGERPRINT);
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * This overloads Enum.valueOf(String) with a different parameter type; the flags are distinct
     * bits (LOCK_SCREEN_PWD 1, FACE 2, FINGERPRINT 4), CUSTOM_PWD falls through to 0, and a null
     * type throws at the switch.
     */
    public static int valueOf(AuthenticatorType type) {
        switch (type) {
            case LOCK_SCREEN_PWD: {
                return 1;
            }
            case FACE: {
                return 2;
            }
            case FINGERPRINT: {
                return 4;
            }
            default:
                break;
        }
        return 0;
    }
}
