package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a shared pool and holds a partial wake lock while any tracked task is pending.
 */
public class SharedExecutor extends Subsystem {
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new NamedThread(r);
        }
    };
    /**
     * This queue is static, so every SharedExecutor instance feeds the same unbounded queue.
     */
    public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    public final AtomicInteger taskCount = new AtomicInteger();
    public final Set<TrackedTask> activeTasks = Collections.synchronizedSet(new HashSet<TrackedTask>());
    /**
     * With an unbounded queue the pool never grows past its 8 core threads, so the maximum of 128
     * and the 1-second keep-alive have no effect.
     */
    public final ExecutorService executorService =
            new ThreadPoolExecutor(8, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory);
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(application.getMainLooper());
    public final PowerManager.WakeLock wakeLock = application.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SharedExecutor Lock");

    public SharedExecutor(Context context) {
        super(context, "SharedExecutor");
    }

    /**
     * Waits for the pending count to reach zero, then gives the pool up to one minute to
     * terminate.
     */
    @Override
    public void destroy() {
        awaitTasksDone();
        executorService.shutdown();
        try {
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void runOnUiThread(Runnable task) {
        mainHandler.post(wrapTask(task));
    }

    @Override
    public void runOnUiThreadDelayed(Runnable task, long delay, TimeUnit timeUnit) {
        mainHandler.postDelayed(wrapTask(task), delay);
    }

    public void awaitTasksDone() {
        if (BaseApplication.IS_TEST) {
            if (taskCount.get() != 0) {
                for (TrackedTask ta : activeTasks) {
                    i("Await: " + ta.task);
                }
            }
        }
        // Polls every 100 ms with no timeout and swallows interrupts, so it returns only when the
        // count is zero.
        while (taskCount.get() != 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public TrackedTask wrapTask(final Runnable task) {
        // Returning an existing TrackedTask keeps the same task from being counted twice.
        if (task instanceof TrackedTask) {
            return (TrackedTask) task;
        }
        return new TrackedTask(task);
    }

    public void executeOnPoolDelayed(Runnable task, long delay, TimeUnit timeUnit) {
        // The task is wrapped now, so the count and the wake lock are held for the whole delay.
        final TrackedTask tracked = wrapTask(task);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                executorService.execute(tracked);
            }
        }, delay, timeUnit);
    }

    public void executeOnPool(Runnable task) {
        executorService.execute(wrapTask(task));
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public static class NamedThread extends Thread {
        /**
         * The counter is shared by all threads of all instances and starts numbering at 1.
         */
        public static final AtomicInteger threadCount = new AtomicInteger(1);

        public NamedThread(Runnable target) {
            super(target, "SharedExecutor #" + threadCount.getAndIncrement());
        }
    }

    // Counts pending tasks and holds the wake lock while any are pending.
    public class TrackedTask implements Runnable {
        public final Runnable task;

        public TrackedTask(Runnable task) {
            // The task is counted at construction, not at run, so a TrackedTask that is never run
            // keeps the wake lock held.
            int cnt = taskCount.incrementAndGet();
            if (BaseApplication.IS_TEST) {
                i("SharedExecutor++: " + cnt + " tasks: " + task);
            }
            if (cnt == 1) {
                if (BaseApplication.IS_TEST) {
                    i("SharedExecutor - not empty");
                }

                // Acquired on the 0→1 transition and released on the 1→0 transition in run.
                wakeLock.acquire();
            }
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable e) {
                e("Unhandled in SharedExecutor", e);
            } finally {
                // The finally block lowers the count even when the task throws.
                int cnt = taskCount.decrementAndGet();
                if (BaseApplication.IS_TEST) {
                    i("SharedExecutor--: " + cnt + " tasks: " + task);
                }
                if (cnt == 0) {
                    wakeLock.release();
                    if (BaseApplication.IS_TEST) {
                        i("SharedExecutor - empty");
                    }
                }
            }
        }

        @Override
        public String toString() {
            return task.toString();
        }
    }

}
