package coau;

/**
 * Remaining time of a lockout: the milliseconds left and, derived from them, the hours, minutes and
 * seconds that the prompts show (only the largest non-zero unit is read).
 */
public class TimeTick {
    private static final long MILLIS_PER_SECOND = 1000L;

    private static final long MILLIS_PER_MINUTE = 60000L;

    private static final int MINUTES_PER_HOUR = 60;

    private int mHour;

    private int mMinute;

    private int mSecond;

    private long mMillisUntilFinished;

    /**
     * Creates a tick with no time left; {@link #setTime(long)} fills it.
     */
    public TimeTick() {
    }

    /**
     * Creates a tick from its parts.
     *
     * @param hours hours left
     * @param minutes minutes left
     * @param seconds seconds left
     */
    public TimeTick(int hours, int minutes, int seconds) {
        mHour = hours;
        mMinute = minutes;
        mSecond = seconds;
        mMillisUntilFinished = hours * MINUTES_PER_HOUR * MILLIS_PER_MINUTE
            + minutes * MILLIS_PER_MINUTE + seconds * MILLIS_PER_SECOND;
    }

    /**
     * Sets the time left and splits it. Under one minute only seconds are set (45500 ms gives
     * 45 s); from one minute on the minutes are rounded up by one and split into hours and
     * minutes (90000 ms gives 2 min, 3600000 ms gives 1 h 1 min), as the prompts count them.
     *
     * @param millisUntilFinished milliseconds left
     */
    public void setTime(long millisUntilFinished) {
        mMillisUntilFinished = millisUntilFinished;
        int minutes = (int) (millisUntilFinished / MILLIS_PER_MINUTE) + 1;
        if (minutes > 1) {
            mHour = minutes / MINUTES_PER_HOUR;
            mMinute = minutes % MINUTES_PER_HOUR;
            mSecond = 0;
        } else {
            mHour = 0;
            mMinute = 0;
            mSecond = (int) (millisUntilFinished / MILLIS_PER_SECOND);
        }
    }

    /**
     * Returns the hours left.
     *
     * @return hours
     */
    public int getHour() {
        return mHour;
    }

    /**
     * Returns the minutes left beyond the hours.
     *
     * @return minutes
     */
    public int getMinute() {
        return mMinute;
    }

    /**
     * Returns the seconds left; set only when less than a minute is left.
     *
     * @return seconds
     */
    public int getSecond() {
        return mSecond;
    }

    /**
     * Returns the milliseconds left.
     *
     * @return milliseconds
     */
    public long getMillisUntilFinished() {
        return mMillisUntilFinished;
    }
}
