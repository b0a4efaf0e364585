/*
 * Calls the given tick on the main looper every 500 ms, from start() until stop(). The loop
 * runnable reposts itself after each tick, so the first tick comes one interval after start().
 */
package com.mivorio.dev622020.app1016058;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing pending posts first means that calling start() twice restarts the delay instead
        // of running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
