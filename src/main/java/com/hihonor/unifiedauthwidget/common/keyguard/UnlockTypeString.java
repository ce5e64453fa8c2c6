package com.hihonor.unifiedauthwidget.common.keyguard;

/**
 * lock or unlock scenario string, as a value of "keyguard_lock_unlock_type_notify"
 */
public final class UnlockTypeString {
    /**
     * Locked, with a password
     */
    public static final String LOCK_WITH_PASSWORD = "lock_with_password";

    /**
     * Locked, no  password
     */
    public static final String LOCK_NO_PASSWORD = "lock_no_password";

    /**
     * Unlocked, by lock_screen password including pattern lock, pin lock(非系统锁屏)
     */
    public static final String UNLOCK_SCREEN_PASSWORD = "unlock_password";

    /**
     * Unlocked, by lock_screen no password
     */
    public static final String UNLOCK_SCREEN_NO_PASSWORD = "unlock_no_password";

    /**
     * Unlocked, by face smart unlock
     */
    public static final String UNLOCK_FACE = "face_unlock";

    /**
     * Unlocked, by fingerprint smart unlock
     */
    public static final String UNLOCK_FINGERPRINT = "fingerprint_unlock";

    /**
     * Unlocked, by other smart unlock
     */
    public static final String UNLOCK_OTHER = "unlock_other";

    /**
     * Unlocked, by smart unlock
     */
    public static final String UNLOCK_SMART = "unlock_smart";

    /**
     * Screen uncovered
     */
    public static final String COVER_SCREEN_OPEN = "coverscreen_open";

    /**
     * Screen covered
     */
    public static final String COVER_SCREEN_CLOSE = "coverscreen_close";

    /**
     * init value of keyguard state
     */
    public static final String UNLOCK_NULL = "unlock_null";

    /**
     * Occluded, keyguard is locked
     */
    public static final String KEYGUARD_OCCLUDED = "keyguard_occluded";

    /**
     * No occluded, keyguard must be unlocked
     */
    public static final String KEYGUARD_NO_OCCLUDED = "keyguard_no_occluded";
}
