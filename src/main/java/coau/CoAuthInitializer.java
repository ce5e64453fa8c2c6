package coau;

import android.content.Context;

/**
 * Last start-up step of the co-auth service: hands the context on and starts the peer keep-alive.
 */
public final class CoAuthInitializer {
    private CoAuthInitializer() {
    }

    /**
     * Initializes the helpers that need the application context and starts the keep-alive ticks.
     *
     * @param context the application context
     */
    public static void init(Context context) {
        LockStatusHelper.init(context);
        PeerChannel.init(context);
        CommandScheduler.submit(() -> LogUtil.info("AUTH_PEER_MSG", "keep-alive scheduler started"));
    }
}
