package com.selverel.hairtracker.tensorflow.camera;

/**
 * How a camera frame must be turned, clockwise, and then mirrored left to right to stand upright
 * on the screen. The ordinal is the orientation index the native jniOrient takes.
 */
public enum CameraFrame {
    ROTATE0,
    ROTATE90,
    ROTATE180,
    ROTATE270,
    ROTATE0_FLIP,
    ROTATE90_FLIP,
    ROTATE180_FLIP,
    ROTATE270_FLIP;

    /**
     * A quarter turn (90 or 270 degrees) swaps width and height.
     */
    public boolean swapsDimensions() {
        return ordinal() % 2 == 1;
    }

    /**
     * The orientation for a clockwise turn of 0, 90, 180 or 270 degrees, mirrored or not.
     */
    public static CameraFrame of(int rotation, boolean mirrored) {
        return values()[((rotation / 90) % 4 + 4) % 4 + (mirrored ? 4 : 0)];
    }
}
