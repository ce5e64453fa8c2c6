package com.hihonor.unifiedauthwidget.common.keyguard;

/**
 * lock or unlock scenario
 *
 */
public final class UnlockType {
    /**
     * Unknown
     */
    public static final int UNKNOWN = 0;

    /**
     * Locked, with a password
     */
    public static final int LOCK_WITH_PWD = 0x02;

    /**
     * Locked, without a password
     */
    public static final int LOCK_WITHOUT_PWD = 0x04;

    /**
     * Unlock, by lock screen password including pattern lock, pin lock(非系统锁屏)
     */
    public static final int UNLOCK_LOCK_SCREEN_PWD = 0x08;

    /**
     * Unlock, by lock screen no password
     */
    public static final int UNLOCK_LOCK_SCREEN_NO_PWD = 0x100;

    /**
     * Unlock, by fingerprint
     */
    public static final int UNLOCK_FINGERPRINT = 0x10;

    /**
     * Unlock, by face
     */
    public static final int UNLOCK_FACE = 0x20;

    /**
     * Unlock, by others, just like smart unlock
     */
    public static final int UNLOCK_OTHER = 0x40;

    /**
     * Unlock, by custom screen password
     */
    public static final int UNLOCK_CUSTOM_PWD = 0x80;

    /**
     * Unlock, by smart cover open
     */
    public static final int COVER_SCREEN_OPEN = 0x800;

    /**
     * Unlock, by smart cover close
     */
    public static final int COVER_SCREEN_CLOSE = 0x1000;

    /**
     * screen state & keyguard mask
     */
    public static final int MASK_KEYGUARD = 0x80000000;

    /**
     * Screen on
     */
    public static final int SCREEN_ON = 0x200;

    /**
     * Screen off
     */
    public static final int SCREEN_OFF = 0x400;
}
