package coau;

/**
 * Something that knows how long its lockout still lasts.
 */
public interface CountdownHolder {
    /**
     * Returns the time left of the current lockout, zero when there is none.
     *
     * @return the time left
     */
    TimeTick getTimeTick();
}
