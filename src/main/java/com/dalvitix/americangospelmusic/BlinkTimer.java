/*
 * Runs a tick over and over on the main looper: the runnable re-posts itself after each run, so
 * one post starts a chain that lasts while running is set.
 */
package com.dalvitix.americangospelmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every intervalMillis on the main thread while running is set. The owner starts it
 * by posting runnable once (and setting running), and stops it by removing runnable and clearing
 * running.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500L;
    public volatile boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked first so that a post still queued when running was cleared ends the
                // chain without a tick.
                if (!running) return;
                tick.run();
                // Posted after the tick, so a changed intervalMillis takes effect from the next
                // round.
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
