package com.hihonor.unifiedauthwidget.dialog.fragment;

/**
 * VerifyBaseConstant
 */
public final class VerifyBaseConstant {
    /**
     * Remaining chance, which is sufficient.
     */
    public static final int SUFFICIENT_REMAINING_CHANCE = 5;
    /**
     * Remaining chance, which is insufficient.
     */
    public static final int INSUFFICIENT_REMAINING_CHANCE = 3;
    /**
     * Value meaning not found.
     */
    public static final int NOT_FOUND = -1;
    /**
     * Time count interval.
     */
    public static final long TIME_COUNT_INTERVAL = 1000L;
    /**
     * Default title.
     */
    public static final String NO_TITLE = "";
}
