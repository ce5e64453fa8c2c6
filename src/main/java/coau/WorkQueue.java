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

    /**
     * Schedules a task and keeps its future until it has run, so that {@link #cancelTask} finds it.
     */
    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        ScheduledFuture<?> future = super.schedule(command, delay, unit);
        timers.put(future.hashCode(), future);
        // a task may already have run before it was recorded
        if (future.isDone()) {
            timers.remove(future.hashCode(), future);
        }
        return future;
    }

    @Override
    protected void afterExecute(Runnable task, Throwable error) {
        super.afterExecute(task, error);
        timers.remove(task.hashCode(), task);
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
