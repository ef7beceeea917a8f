package com.selverel.hairtracker.util;

import android.os.Looper;

public class UiThreadChecker {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
