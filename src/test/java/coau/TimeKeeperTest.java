/*
 * Checks the five-try counter and its 30-second lockout as the callers see them, with time moved
 * forward on the main looper's clock. The first test drives the dialog adapter and its listener.
 * The second locks the pattern counter through AppLockTimeKeeper, checks that AuthRetryUtils and
 * the authenticator agree, and checks that a reset clears that counter but leaves a separate one.
 * The third shows that after ten errors each further error locks at once and that the count is
 * kept across fresh keepers.
 */
package coau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Looper;

import com.hihonor.android.widget.LockScreenState;
import com.hihonor.unifiedauthwidget.common.GlobalContext;
import com.hihonor.unifiedauthwidget.common.authenticator.impl.LockScreenPasswordAuthenticator;
import com.hihonor.unifiedauthwidget.common.utils.lockscreen.AppLockTimeKeeper;
import com.hihonor.unifiedauthwidget.common.utils.password.AuthRetryUtils;
import com.hihonor.unifiedauthwidget.dialog.TimeKeeperAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The retry counter and lockout countdown, driven through its callers: the dialog's
 * TimeKeeperAdapter, the full screen's AppLockTimeKeeper, AuthRetryUtils and the lock-screen
 * authenticator. The device has a pattern lock, so the lock-screen counter is "_LOCKSCREEN_PATTERN".
 */
@RunWith(RobolectricTestRunner.class)
public class TimeKeeperTest {
    /**
     * The key of the lock-screen counter for a pattern lock.
     */
    private static final String PATTERN = "_LOCKSCREEN_PATTERN";

    private final Context mApp = RuntimeEnvironment.getApplication();

    private final List<Integer> mTickSeconds = new ArrayList<>();

    private int mFinishes;

    /**
     * Each tick must arrive on the main thread; its seconds value is recorded, and finishes are
     * counted separately.
     */
    private final LockTimeListener mListener = new LockTimeListener() {
        @Override
        public void onTimeTick(TimeTick tick) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            mTickSeconds.add(tick.getSecond());
        }

        @Override
        public void onTimeFinish() {
            mFinishes++;
        }
    };

    @Before
    public void setUp() {
        // The quality set here is what gives the device its pattern lock, and the test's
        // lock-screen counter is keyed to it.
        LockScreenState.setCredential(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, "1235");
    }

    @After
    public void tearDown() {
        // The fake lock-screen state is static, so it is reset after every test.
        LockScreenState.reset();
    }

    private static void idle(long seconds) {
        // Moves the main looper's clock forward and runs every tick that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void dialogCountsTriesLocksAtFifthAndTicksItsObserverUntilTheLockEnds() {
        // After registerObserver, the adapter's ticks reach mListener.
        TimeKeeperAdapter adapter = TimeKeeperAdapter.newInstance(mApp, "pin_ticker", mListener);
        adapter.registerObserver();
        assertEquals(5, adapter.getRemainingChance());
        // The first four errors return the tries left, 4 down to 1; the fifth returns 0 and starts
        // the lockout, and a further error during it still returns 0.
        for (int left = 4; left >= 1; left--) {
            assertEquals(left, adapter.addErrorCount());
        }
        assertEquals(0, adapter.addErrorCount());
        assertEquals(0, adapter.getRemainingChance());
        assertEquals(0, adapter.addErrorCount());
        // The lockout starts at 30 seconds.
        assertEquals(30, adapter.getTimeTickInfo().getSecond());

        idle(2);
        // Two seconds give three ticks: 30 at the start, then 29 and 28.
        assertEquals(List.of(30, 29, 28), mTickSeconds);
        idle(28);
        // After 30 seconds in all there are 30 ticks, 30 down to 1, and one finish, and the
        // counter is back to five tries.
        assertEquals(30, mTickSeconds.size());
        assertEquals(1, mFinishes);
        assertEquals(5, adapter.getRemainingChance());
    }

    @Test
    public void fullScreenLockIsSeenByRetryUtilsAndAuthenticatorUntilLockScreenReset() {
        // Two keepers with different keys, whose counts are kept apart.
        AppLockTimeKeeper keeper = AppLockTimeKeeper.getTimeKeeper(mApp, PATTERN).get();
        AppLockTimeKeeper privacy = AppLockTimeKeeper.getTimeKeeper(mApp, "_AUTH_LOCK_WORD").get();
        // The _AUTH_LOCK_WORD counter takes one error and is left at 4 tries, apart from the
        // pattern counter.
        assertEquals(4, privacy.addErrorCount());
        for (int i = 0; i < 4; i++) {
            keeper.addErrorCount();
        }
        // Four errors leave one try and no lock; the fifth returns 0 and the lock begins.
        assertFalse(AuthRetryUtils.isTimeKeeperLocking(mApp, PATTERN));
        assertEquals(0, keeper.addErrorCount());
        assertTrue(AuthRetryUtils.isTimeKeeperLocking(mApp, PATTERN));
        idle(1);
        // One second into the 30 s lockout, the authenticator reports 29000 ms left.
        assertEquals(29000L, new LockScreenPasswordAuthenticator(mApp, null).getRemainingTime());

        // GlobalContext is set just before the reset, which takes no context argument.
        GlobalContext.setContext(mApp);
        // The reset clears the pattern counter and its remaining time, while the _AUTH_LOCK_WORD
        // counter keeps its earlier error.
        AuthRetryUtils.resetPasswordTimeKeeper(2);
        assertFalse(AuthRetryUtils.isTimeKeeperLocking(mApp, PATTERN));
        assertEquals(5, keeper.getRemainingChance());
        assertEquals(0L, new LockScreenPasswordAuthenticator(mApp, null).getRemainingTime());
        assertEquals(4, privacy.getRemainingChance());
    }

    @Test
    public void afterTenErrorsEveryTryLocksAgainAndTheCountOutlivesItsKeepers() {
        // Each error is followed by 30 s so any lockout has run out before the next one; a fresh
        // keeper is fetched every time.
        for (int error = 1; error <= 10; error++) {
            AppLockTimeKeeper.getTimeKeeper(mApp, "_AUTH_LOCK_WORD").get().addErrorCount();
            idle(30);
        }
        AppLockTimeKeeper keeper = AppLockTimeKeeper.getTimeKeeper(mApp, "_AUTH_LOCK_WORD").get();
        // After ten errors one try is shown, and the eleventh error locks again at once.
        assertEquals(1, keeper.getRemainingChance());
        assertEquals(0, keeper.addErrorCount());
        TimeKeeper origin = AuthRetryUtils.getTimeKeeper(mApp, "_AUTH_LOCK_WORD");
        // The counter behind AuthRetryUtils holds all 11 errors and a full 30000 ms countdown, so
        // the count survived the fresh keepers.
        assertEquals(11, origin.getErrorCount());
        assertEquals(30000L, origin.getTimeTick().getMillisUntilFinished());
    }
}
