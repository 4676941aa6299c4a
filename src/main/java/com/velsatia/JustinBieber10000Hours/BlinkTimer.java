package com.velsatia.JustinBieber10000Hours;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
final class BlinkTimer {
    private static final long PERIOD = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is scheduled after the task runs, so a task that throws ends the
                // chain.
                task.run();
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    void start() {
        // Removing first keeps a repeated start from running two chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
