/*
 * Holds a cancel flag that one thread sets and a worker polls between entries; volatile makes the
 * set visible to the worker without locking.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * A cache map load or save that stops between entries once cancelled.
 */
public class CacheJob implements CancelableTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
