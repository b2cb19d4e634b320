package com.cyvenor.common;

/**
 * A task run by a WorkerThread.
 */
public interface WorkerTask {
    void execute();
}
