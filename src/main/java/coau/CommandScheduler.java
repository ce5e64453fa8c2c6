/*
 * Runs work on one shared single-thread scheduled executor, so submitted commands and the
 * keep-alive tick never run at the same time. Loading the class starts a tick that calls
 * CoMessenger.processKeepAlive at once and then every 180 seconds, counting runs in tickCount.
 */
package coau;

import com.hihonor.coauthservice.communication.CoMessenger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandScheduler {
    public static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);

    public static int tickCount = 0;

    static {
        scheduler.scheduleAtFixedRate(() -> {
            CoMessenger.processKeepAlive();
            tickCount ++;
            LogUtil.debug("AUTH_PEER_MSG", "SCHE is alive = " + tickCount);
        }, 0, 180, TimeUnit.SECONDS);
    }

    /**
     * submit command
     *
     * @param r Runnable
     */
    public static void submit(Runnable r) {
        try {
            scheduler.submit(r);
        } catch (RejectedExecutionException rej) {
            LogUtil.error("AUTH_PEER_MSG", "command submit error");
        }
    }
}
