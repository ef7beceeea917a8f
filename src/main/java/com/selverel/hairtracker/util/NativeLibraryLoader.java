package com.selverel.hairtracker.util;

/**
 * Loads a native library once per process.
 */
public class NativeLibraryLoader {
    public static synchronized void loadLibrary(String name) {
        System.loadLibrary(name);
    }
}
