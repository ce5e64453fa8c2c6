package coau;

/**
 * Observer of a lockout countdown. Both calls arrive on the main thread, since implementers
 * update views.
 */
public interface LockTimeListener {
    /**
     * Called about once a second while the lockout lasts.
     *
     * @param tick the time left
     */
    void onTimeTick(TimeTick tick);

    /**
     * Called once when the lockout has ended.
     */
    void onTimeFinish();
}
