package com.hihonor.authwidget;

import coau.TimeTick;

/**
 * Lockout time left, as hours, minutes and seconds, shown by the co-auth prompt.
 */
public class TimeTickInfo extends TimeTick {
    /**
     * Creates the time left from its parts.
     *
     * @param hour hours left
     * @param minute minutes left
     * @param second seconds left
     */
    public TimeTickInfo(int hour, int minute, int second) {
        super(hour, minute, second);
    }
}
