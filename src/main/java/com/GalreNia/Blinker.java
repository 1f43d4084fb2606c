/*
 * Reruns the task every 500 ms on the main looper: the tick reposts itself, then runs the task,
 * until stop removes it.
 */
package com.GalreNia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Reposting before running lets a stop call inside the task cancel the next tick.
            handler.postDelayed(this, PERIOD_MILLIS);
            task.run();
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing first keeps repeated start calls from stacking ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
