package com.mivorio.dev130378.app230055;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread on a steady beat, from start() until stop(). The screens use it
 * to make the time label blink while playback is paused.
 */
public class BlinkTimer {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first tick comes one interval after the start. Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
