/*
 * Holds integer and enum constants for app lock authentication: an auth mode code, an access type
 * code and a custom PIN kind.
 */
package com.hihonor.unifiedauthwidget.fullscreen.constant;

public final class AppLockAuthType {
    /**
     * The value -1 marks an invalid mode, apart from the valid codes 0 and 1.
     */
    public static final int APPLOCK_INVALID_AUTH = -1;
    public static final int APPLOCK_ONLY_PIN_AUTH = 0;
    public static final int APPLOCK_CUSTOM_AND_FINGERPRINT_AUTH = 1;

    public static final class AccessType { //进入类型
        public static final int NONE = 0;
        public static final int APPLICATION = 1;
        public static final int APPLOCK = 2;
    }

    public enum CustomType {
        NONE,
        PIN_FOUR,
        PIN_SIX,
    }
}
