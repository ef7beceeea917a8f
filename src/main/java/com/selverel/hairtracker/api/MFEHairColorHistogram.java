package com.selverel.hairtracker.api;

import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.support.annotation.Size;

import com.selverel.hairtracker.BuildConfig;

/**
 * The MFEHairColorHistogram class stores the color properties of an image's hair.
 */
public class MFEHairColorHistogram {

    /**
     * Zero means destroyed: close sets it and every accessor checks it before calling native code.
     */
    private long mNativeState;

    public long getNativeState() { return mNativeState; }

    /**
     * Constructs a color histogram by sampling the hair region in an image.
     *
     * @param image A valid bitmap to sample the hair color properties from.
     *
     * @throws RuntimeException if image is not mutable or not ARGB_8888
     */
    public MFEHairColorHistogram(Bitmap image) { this(image, null); }

    /**
     * Constructs a color histogram by sampling the hair region in an image.
     *
     * @param image A valid bitmap to sample the hair color properties from.
     * @param maskAlpha optional selection refinement. Must be mutable and ALPHA_8.
     */
    public MFEHairColorHistogram(Bitmap image, Bitmap maskAlpha) {
        // A null image or mask is allowed and passed through to native init; the empty constructor
        // relies on that.
        if (null != image) {
            if (!image.isMutable())
                throw new RuntimeException("image must be mutable");
            // Both bitmap checks run before jniInit, so a bitmap with the wrong format never
            // reaches native code.
            if (Bitmap.Config.ARGB_8888 != image.getConfig())
                throw new RuntimeException("image must be ARGB_8888");
        }
        if (null != maskAlpha) {
            if (!maskAlpha.isMutable())
                throw new RuntimeException("maskAlpha must be mutable");
            if (Bitmap.Config.ALPHA_8 != maskAlpha.getConfig())
                throw new RuntimeException("maskAlpha must be ALPHA_8");
        }
        mNativeState = jniInit(image, maskAlpha);
    }

    /**
     * Constructs a color histogram from the specified histograms of each channel.
     *
     * @param hueHistogram A 256-entry histogram of hue values.
     * @param saturationHistogram A 256-entry histogram of saturation values.
     * @param valueHistogram A 256-entry histogram of value values.
     * @param maskHistogram A 256-entry histogram of mask values.
     * @param totalSamples The total number of samples represented in this color histogram
     */
    public MFEHairColorHistogram(@Size(256) int[] hueHistogram,
                                 @Size(256) int[] saturationHistogram,
                                 @Size(256) int[] valueHistogram,
                                 @Size(256) int[] maskHistogram,
                                 int totalSamples)
    { mNativeState = jniInitSamples(hueHistogram, saturationHistogram, valueHistogram, maskHistogram, totalSamples); }

    /**
     * Constructs a color histogram from the specified color.
     */
    public MFEHairColorHistogram(int r, int g, int b) {
        mNativeState = jniInitColor(r, g, b);
    }

    /**
     * Constructs an empty MFEHairColorHistogram<br>
     * This constructor is useful for usage with fromJson().
     */
    public MFEHairColorHistogram() {
        // Creates a valid but empty native state so that fromJson or copyFrom can fill it
        // afterwards.
        mNativeState = jniInit(null, null);
    }

    /**
     * Converts the hair color histogram object to a json string.
     *
     * @return A JSON string representing the histogram.
     * @throws AssertionError If trying to call this function on a destroyed MFEHairColorHistogram.
     */
    public String toJsonString() {
        if (0 == mNativeState)
            throw new AssertionError("Trying to use a destroyed MFEHairColorHistogram");
        return jniToJsonString();
    }

    /**
     * Initializes a hair color histogram from a JSON string.
     *
     * @param serializedJson A JSON string representing an MFEHairColorHistogram object.
     * @throws AssertionError If trying to call this function on a destroyed MFEHairColorHistogram.
     */
    public void fromJson(String serializedJson) {
        if (0 == mNativeState)
            throw new AssertionError("Trying to use a destroyed MFEHairColorHistogram");
        jniFromJson(serializedJson);
    }

    /**
     * Initializes a hair color histogram by copying another histogram.
     *
     * @param other Another hair color histogram.
     */
    public void copyFrom(MFEHairColorHistogram other) {
        // Both states are checked, so a destroyed source fails as a destroyed receiver does.
        if (0 == mNativeState || 0 == other.mNativeState)
            throw new AssertionError("Trying to use a destroyed MFEHairColorHistogram");
        jniCopyFrom(other.mNativeState);
    }

    /**
     * Compute a single rgb color that may represent the hair color.
     *
     * @return The color as an int.
     * @throws AssertionError If trying to call this function on a destroyed MFEHairColorHistogram.
     */
    public int getColor() {
        if (0 == mNativeState)
            throw new AssertionError("Trying to use a destroyed MFEHairColorHistogram");
        return jniGetColor();
    }

    /**
     * Idempotent: the zero check prevents a second jniDestroy, and later accessor calls throw
     * AssertionError.
     */
    public void close() {
        if (0 != mNativeState) {
            jniDestroy();
            mNativeState = 0;
        }
    }

    /**
     * Frees the native state if close was never called. Running after an explicit close is
     * harmless because close skips the destroy call.
     */
    @Override
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }

    static { System.loadLibrary(BuildConfig.LIBRARY_NAME); registerNatives(); }

    /**
     * Keep stops code shrinking from removing or renaming these native methods.
     */
    @Keep private native long jniInit(Bitmap image, Bitmap mask);
    @Keep private native long jniInitSamples(int[] hueHistogram, int[] saturationHistogram, int[] valueHistogram, int[] maskHistogram, int samplecount);
    @Keep private native long jniInitColor(int r, int g, int b);
    @Keep private native void jniDestroy();
    @Keep private native String jniToJsonString();
    @Keep private native void jniFromJson(String serializedJson);
    @Keep private native void jniCopyFrom(long nativeState);
    @Keep private native int jniGetColor();
    /**
     * Called from the static initializer only after the library has been loaded.
     */
    @Keep public static native void registerNatives();
}
