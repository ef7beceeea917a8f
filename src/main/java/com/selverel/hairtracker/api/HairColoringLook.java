package com.selverel.hairtracker.api;

import android.graphics.Bitmap;

/**
 * The HairColoringLook class stores the parameters to render hair color.
 * <br><br>
 * You can create separate objects to switch between different looks and properties.
 */
public class HairColoringLook implements Cloneable {
    /**
     * The color histogram used for the hair color.<br>
     * Defaults to a new default-constructed MFEHairColorHistogram.
     */
    public MFEHairColorHistogram swatch = new MFEHairColorHistogram();
    /**
     * The color intensity used for hair color.<br>
     * Defaults to 1.
     */
    public float hairColorIntensity = 1.0f;
    /**
     * The shine intensity used for hair color.<br>
     * Defaults to 0.5.
     */
    public float shineIntensity = 0.5f;
    /**
     * The blend effect used for hair color.<br>
     * Defaults to HairColoringBlendEffect.full.
     */
    public HairColoringBlendEffect blendEffect = HairColoringBlendEffect.full;
    /**
     * The extra parameters for the blend effect.
     */
    public HairColoringBlendEffectParams blendEffectParams = new HairColoringBlendEffectParams();
    /**
     * The amount to apply skin smoothing<br>
     * Defaults to 0.
     */
    public float skinSmoothingAmount = 0.0f;

    /**
     * Constructs a look with a color histogram built from a bitmap
     *
     * @param colorSample the image to extract color from
     */
    public HairColoringLook(Bitmap colorSample) {
        // The histogram constructor throws RuntimeException if the bitmap is not mutable or not
        // ARGB_8888.
        swatch = new MFEHairColorHistogram(colorSample);
    }

    /**
     * Constructs a look with a color histogram built from an RGB triplet
     *
     * @param r the red component of the hair color
     * @param g the green component of the hair color
     * @param b the blue component of the hair color
     */
    public HairColoringLook(int r, int g, int b) {
        swatch = new MFEHairColorHistogram(r, g, b);
    }

    /**
     * Constructs a hair coloring look with the specified color histogram and default parameters
     *
     * @param histogram a valid hair color histogram
     */
    public HairColoringLook(MFEHairColorHistogram histogram) {
        // Stores the given histogram itself rather than a copy, so the caller and this look share
        // one native state.
        swatch = histogram;
    }

    /**
     * All fields keep their declared defaults, including a fresh empty histogram.
     */
    public HairColoringLook() {}

    /**
     * Queries the color histogram for an estimated rgb color value (e.g. for display).
     * Useful for getting feedback of what the look might look like.
     *
     * @return The estimated color as an int
     */
    public int getColor() { return swatch.getColor(); }

    @Override
    public HairColoringLook clone() {
        try {
            // super.clone is shallow, so the copy would otherwise share swatch and its native
            // state with this look.
            HairColoringLook l = (HairColoringLook) super.clone();
            // copyFrom requires a live native state on the receiver, so a fresh histogram is
            // created first.
            l.swatch = new MFEHairColorHistogram();
            l.swatch.copyFrom(this.swatch);
            return l;
        } catch (CloneNotSupportedException e) {
            // Not reachable in practice, since this class implements Cloneable.
            throw new RuntimeException("This must be cloneable");
        }
    }
}
