package coau;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Work queue of the co-auth engine; a scheduled task can be cancelled by the id its future's hashCode gives.
 */
public class WorkQueue extends ScheduledThreadPoolExecutor {
    private final Map<Integer, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

    public WorkQueue(int threads) {
        super(threads);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
        ScheduledFuture<?> future = super.schedule(() -> {
            timers.remove(holder[0].hashCode());
            command.run();
        }, delay, unit);
        holder[0] = future;
        timers.put(future.hashCode(), future);
        return future;
    }

    /**
     * Cancels a scheduled task.
     *
     * @param id the hashCode of the task's future
     * @return true when a pending task was cancelled
     */
    public boolean cancelTask(int id) {
        ScheduledFuture<?> future = timers.remove(id);
        return future != null && future.cancel(false);
    }
}
