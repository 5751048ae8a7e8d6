/*
 * Runs Runnables on one scheduled daemon thread and keeps their Future handles per Runnable, so
 * removeCallbacks can cancel every run still pending for that instance. post is postDelayed with a
 * delay of zero.
 */
package app.platform.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.IoTRunnableHandler;

/**
 * Runs tasks one at a time on a daemon thread of its own.
 */
public class RunnableHandlerImpl implements IoTRunnableHandler {
    /**
     * A single thread means tasks never overlap and run in order of due time; because it is a
     * daemon thread, pending tasks do not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RunnableHandler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Pending runs of each runnable, so removeCallbacks can cancel them.
     */
    private final HashMap<Runnable, List<Future<?>>> pending = new HashMap<>();

    @Override
    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Synchronized together with removeCallbacks, because the HashMap is not thread-safe and posts
     * may come from any thread, including the executor's own.
     */
    @Override
    public synchronized void postDelayed(Runnable runnable, long delayMillis) {
        // The key uses the Runnable's equals, which for a lambda is identity, so removeCallbacks
        // must be given the same instance that was posted.
        List<Future<?>> futures = pending.computeIfAbsent(runnable, r -> new ArrayList<>());
        // Finished futures are dropped here, so reposting the same Runnable again and again does
        // not grow its list without bound.
        futures.removeIf(Future::isDone);
        futures.add(executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS));
    }

    @Override
    public synchronized void removeCallbacks(Runnable runnable) {
        List<Future<?>> futures = pending.remove(runnable);
        if (futures != null) {
            // cancel(false) leaves a run that is already executing to finish; only runs that have
            // not started are dropped.
            futures.forEach(future -> future.cancel(false));
        }
    }
}
