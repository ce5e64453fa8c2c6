package com.hihonor.coauthservice.communication;

import coau.CommandScheduler;

import java.util.concurrent.CountDownLatch;

/**
 * Holds the messenger engine's work queue while a test acts, so it can count exactly what the app handed to the
 * native engine. Open it after the service started (its keep-alive tick is waited for).
 */
public final class EngineQueueProbe implements AutoCloseable {
    private final CountDownLatch release = new CountDownLatch(1);

    private final int base;

    public EngineQueueProbe() throws Exception {
        CommandScheduler.scheduler.submit(() -> { }).get();
        CountDownLatch started = new CountDownLatch(1);
        CoMessenger.AUTH_WORK_QUEUE.submit(() -> {
            started.countDown();
            release.await();
            return null;
        });
        started.await();
        base = CoMessenger.AUTH_WORK_QUEUE.getQueue().size();
    }

    /** Tasks handed to the engine since the probe opened. */
    public int handed() {
        return CoMessenger.AUTH_WORK_QUEUE.getQueue().size() - base;
    }

    @Override
    public void close() {
        release.countDown();
    }
}
