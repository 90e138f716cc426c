/*
 * Repeats a given tick on the main looper: start() schedules one run half a second out, each run
 * ticks and then reposts itself, and stop() removes whichever run is pending.
 */
package com.ixlerel.dev921865.app1029735;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, the first after half a second, until stopped.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Clearing any pending run first means a second start() restarts the delay instead of
        // adding a second loop.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
