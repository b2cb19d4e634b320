package com.cyvenor.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the enqueued tasks one at a time, in order, until it is interrupted.
 */
public class WorkerThread extends Thread {

    private final BlockingQueue<WorkerTask> tasks = new LinkedBlockingQueue<WorkerTask>();

    public void enqueue(WorkerTask task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                tasks.take().execute();
            }
        } catch (InterruptedException e) {
            DebugLog.debug(WorkerThread.class.toString(), "Worker is interrupted");
        }
    }
}
