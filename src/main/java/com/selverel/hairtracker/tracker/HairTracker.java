package com.selverel.hairtracker.tracker;

import com.selverel.hairtracker.api.MFEDebugInfo;
import com.selverel.hairtracker.util.NativeLibraryLoader;

public class HairTracker {
    static {
        // The library has to be loaded before registerNatives runs, because that call is itself
        // native.
        NativeLibraryLoader.loadLibrary("MFETFHairTracking");
        registerNatives();
    }

    /**
     * Zero means no native state; isActive and stop both rely on that.
     */
    private long handle = 0;

    private long getNativeState() { return handle; }

    public void start() {
        handle = a();
    }

    public void stop() {
        // The guard makes stop safe to call repeatedly or before start.
        if (handle != 0) {
            b();
            handle = 0;
        }
    }

    public boolean isActive() {
        return handle != 0;
    }

    public native void c(int width, float[] landmarksIn, float[] maskOut, MFEDebugInfo debugInfo);

    // Draws the texture on the quad given by vertices and texture coordinates (4 x,y pairs each)
    public native void render(int texture, float[] vertices, float[] textureCoordinates, MFEDebugInfo debugInfo);

    private static native void registerNatives();
    // Creates the native tracker state and returns its handle
    private native long a();
    // Releases the native tracker state
    private native void b();
}
