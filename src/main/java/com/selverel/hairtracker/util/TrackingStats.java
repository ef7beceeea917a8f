package com.selverel.hairtracker.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Counts tracked frames since start() and logs the frame rate every 30 frames.
 */
public class TrackingStats {
    private long startMs = SystemClock.elapsedRealtime();
    private int frames;

    public synchronized void start() {
        startMs = SystemClock.elapsedRealtime();
        frames = 0;
    }

    public synchronized void update() {
        frames++;
        if (frames % 30 == 0) {
            long elapsed = Math.max(1, SystemClock.elapsedRealtime() - startMs);
            Log.d("MFEHair", "tracking fps: " + (frames * 1000f / elapsed));
        }
    }
}
