/*
 * Uses the platform's runnable handler to check three things: post runs a task, postDelayed waits
 * at least its delay, and removeCallbacks stops a pending task from running.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTRunnableHandler;

class RunnableHandlerTest {

    @Test
    void postedAndDelayedTasksRunAndRemovedOnesDoNot() throws Exception {
        IoTRunnableHandler handler = new MultiOsIoTPlatform(true, impl -> { }).factoryRunnableHandler();
        CountDownLatch posted = new CountDownLatch(1);
        handler.post(posted::countDown);
        assertTrue(posted.await(2, TimeUnit.SECONDS));

        AtomicBoolean removedRan = new AtomicBoolean();
        Runnable removed = () -> removedRan.set(true);
        // Due in 200 ms, which is long enough for removeCallbacks below to reach it first.
        handler.postDelayed(removed, 200);

        CountDownLatch delayed = new CountDownLatch(1);
        AtomicLong ranAt = new AtomicLong();
        long postedAt = System.nanoTime();
        handler.postDelayed(() -> {
            ranAt.set(System.nanoTime());
            delayed.countDown();
        }, 300);
        // Removal happens well before the 200 ms have passed, so the pending run must be
        // cancelled.
        handler.removeCallbacks(removed);

        assertTrue(delayed.await(2, TimeUnit.SECONDS));
        // Measured from just before posting, the delayed task must start no earlier than 300 ms
        // later.
        assertTrue(ranAt.get() - postedAt >= TimeUnit.MILLISECONDS.toNanos(300));
        // An extra 200 ms after the 300 ms task gives the cancelled task ample time to have run,
        // had it not been removed.
        Thread.sleep(200);
        assertFalse(removedRan.get());
    }
}
