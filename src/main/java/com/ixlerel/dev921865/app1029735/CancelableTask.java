/*
 * Lets one thread flag work to stop while the worker polls that flag.
 */
package com.ixlerel.dev921865.app1029735;

/**
 * Work on a worker thread that another thread may ask to stop.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}
