package com.selverel.hairtracker.util;

import android.os.SystemClock;

/**
 * Milliseconds since the timer was created.
 */
public class ElapsedTimer {
    private final long start = SystemClock.elapsedRealtime();

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - start;
    }
}
