package com.selverel.hairtracker.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread that runs posted work in order.
 */
public class WorkerThread {
    private final Handler handler;

    public WorkerThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void runAsync(Runnable runnable) {
        handler.post(runnable);
    }
}
