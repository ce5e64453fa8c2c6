package coau;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counter of failed attempts under one key, kept in the app's preferences so that it survives a
 * restart. Its {@link RetryPolicy} decides how many attempts are left and which attempt locks and
 * for how long. The end of a lockout is kept on the clock since boot, with its length: a reboot
 * restarts that clock, and an end further away than the length marks a lockout of an earlier boot,
 * which counts as over (the failed attempts stay counted). While a lockout lasts, registered
 * {@link LockTimeListener}s are ticked about once a second on the main thread and told when it
 * ends. Instances are cheap views on the stored state: every factory call makes a new one.
 */
public class TimeKeeper extends TimeTickObservable implements CountdownHolder {
    private static final String TAG = "TimeKeeper";

    private static final String PREFS_NAME = "coau_time_keeper";

    private static final String SUFFIX_ERROR_COUNT = "_error_count";

    private static final String SUFFIX_LOCK_END = "_lock_end";

    private static final String SUFFIX_LOCK_LENGTH = "_lock_length";

    private static final long TICK_INTERVAL_MILLIS = 1000L;

    private final Context mContext;

    private final String mKey;

    private final DelayPolicy mPolicy;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reused for every tick, so a listener that keeps it sees later values.
     */
    private final TimeTick mTick = new TimeTick();

    private final Runnable mTicker = this::tick;

    private TimeKeeper(Context context, String key, int secLevel) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mKey = key;
        mPolicy = new RetryPolicy(secLevel);
    }

    /**
     * Returns a keeper of the counter stored under the key. Keepers of the same key share the
     * counter and the lockout.
     *
     * @param context any context of the app
     * @param key the counter's key, e.g. the package name plus a suffix
     * @param secLevel security level handed to the retry policy
     * @param saveMode where the state is kept; callers pass 1 (the secure table), kept here in the
     *     app's private preferences
     * @return the keeper
     */
    public static TimeKeeper getInstance(Context context, String key, int secLevel, int saveMode) {
        return new TimeKeeper(context, key, secLevel);
    }

    /**
     * Returns the failed attempts counted since the last reset.
     *
     * @return the error count
     */
    public int getErrorCount() {
        return prefs(mContext).getInt(mKey + SUFFIX_ERROR_COUNT, 0);
    }

    /**
     * Returns the attempts left before the next lockout: 0 while locked, the attempts to the end
     * of the current step before the last one (5 fresh, 1 after 4 errors, 5 again after the
     * lockout at 5), and the policy's maximum after the last step.
     *
     * @return the remaining chances
     */
    public int getRemainingChance() {
        if (getRemainingLockTime() > 0) {
            return 0;
        }
        int errors = getErrorCount();
        int[] steps = mPolicy.getStepsCopy();
        if (errors >= steps[steps.length - 1]) {
            return mPolicy.getMaxRetries();
        }
        // The attempt that ends a step is still allowed, so the count to that attempt is one more
        // than the steps left after the next one.
        return mPolicy.getRemainingSteps(errors + 1) + 1;
    }

    /**
     * Counts one failed attempt. If the policy gives that attempt a delay, the lockout starts and
     * the observers are ticked until it ends.
     *
     * @return the remaining chances after this attempt
     * @throws IllegalStateException if no chance is left
     */
    public int addErrorCount() {
        synchronized (TimeKeeper.class) {
            if (getRemainingChance() <= 0) {
                throw new IllegalStateException("No chance left, the counter is locked.");
            }
            int errors = getErrorCount() + 1;
            long delay = mPolicy.getDelayMillis(errors);
            SharedPreferences.Editor editor = prefs(mContext).edit()
                .putInt(mKey + SUFFIX_ERROR_COUNT, errors);
            if (delay > 0) {
                editor.putLong(mKey + SUFFIX_LOCK_END, SystemClock.elapsedRealtime() + delay)
                    .putLong(mKey + SUFFIX_LOCK_LENGTH, delay);
            }
            editor.commit();
            if (delay > 0) {
                CoAuthLogger.info(TAG, "locked for " + delay + " ms after " + errors + " errors");
                startTicking();
            }
            return getRemainingChance();
        }
    }

    /**
     * Clears the counter and any lockout; a running countdown finishes at its next tick.
     *
     * @param context any context of the app
     */
    public void resetErrorCount(Context context) {
        synchronized (TimeKeeper.class) {
            prefs(context).edit().remove(mKey + SUFFIX_ERROR_COUNT)
                .remove(mKey + SUFFIX_LOCK_END).remove(mKey + SUFFIX_LOCK_LENGTH).commit();
        }
    }

    /**
     * Returns the time left of the current lockout, zero when there is none.
     *
     * @return a new tick
     */
    public TimeTick getTimeTickInfo() {
        TimeTick tick = new TimeTick();
        tick.setTime(getRemainingLockTime());
        return tick;
    }

    /**
     * Same as {@link #getTimeTickInfo()}.
     *
     * @return a new tick
     */
    @Override
    public TimeTick getTimeTick() {
        return getTimeTickInfo();
    }

    /**
     * Adds the observer and, during a lockout, starts ticking it.
     *
     * @param observer the observer
     * @throws IllegalStateException if it is registered already
     */
    @Override
    public void registerObserver(LockTimeListener observer) {
        super.registerObserver(observer);
        if (getRemainingLockTime() > 0) {
            startTicking();
        }
    }

    private long getRemainingLockTime() {
        SharedPreferences prefs = prefs(mContext);
        long remaining = prefs.getLong(mKey + SUFFIX_LOCK_END, 0L) - SystemClock.elapsedRealtime();
        if (remaining <= 0 || remaining > prefs.getLong(mKey + SUFFIX_LOCK_LENGTH, 0L)) {
            return 0L;
        }
        return remaining;
    }

    private void startTicking() {
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    private void tick() {
        long remaining = getRemainingLockTime();
        if (remaining <= 0) {
            dispatchTimeFinish();
            return;
        }
        // Nobody to tick: stop; the next registerObserver starts again.
        synchronized (mObservers) {
            if (mObservers.isEmpty()) {
                return;
            }
        }
        mTick.setTime(remaining);
        dispatchTimeTick(mTick);
        mHandler.postDelayed(mTicker, Math.min(TICK_INTERVAL_MILLIS, remaining));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
