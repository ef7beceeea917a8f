package com.selverel.hairtracker.api;

/**
 * Where the blend gradient of a grown out, ombre or sombre effect starts and ends, in percent of
 * the image height.
 */
public class HairColoringBlendEffectParams {
    public float blendGradientTopOffset = 0f;
    public float blendGradientBottomOffset = 100f;
}
