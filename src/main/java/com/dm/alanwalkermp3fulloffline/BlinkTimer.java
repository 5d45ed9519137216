package com.dm.alanwalkermp3fulloffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every intervalMillis while running. The owner starts it by
 * posting tickRunnable and setting running, and stops it by removing tickRunnable and clearing
 * running.
 */
public class BlinkTimer {
    public Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500;
    public boolean running;
    public Runnable tickRunnable;

    public BlinkTimer(final Runnable tick) {
        tickRunnable = new Runnable() {
            @Override
            public final void run() {
                if (!running) {
                    return;
                }
                tick.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
