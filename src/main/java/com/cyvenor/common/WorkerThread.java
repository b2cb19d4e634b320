package com.cyvenor.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the enqueued tasks one at a time, in order, until it is interrupted. Its thread ends once
 * it has been idle for IDLE_SECONDS, so a spot that is closed or dropped keeps none, and the next
 * task starts another.
 */
public class WorkerThread {

    private static final long IDLE_SECONDS = 1;

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, IDLE_SECONDS, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());

    public WorkerThread() {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The thread starts with the first task.
     */
    public void start() {
    }

    public void enqueue(final WorkerTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * Drops the tasks not yet run; later ones are discarded.
     */
    public void interrupt() {
        DebugLog.debug(WorkerThread.class.toString(), "Worker is interrupted");
        executor.shutdownNow();
    }
}
