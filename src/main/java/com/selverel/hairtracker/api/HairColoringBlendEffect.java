package com.selverel.hairtracker.api;

import android.support.annotation.Keep;

/**
 * How the hair colour is blended along the hair. The native value is the code the product sheet's
 * "effect" field and Settings.HairEffect.sdkEffect use.
 */
@Keep
public enum HairColoringBlendEffect {
    full(0),
    grownOut(1),
    ombre(2),
    sombre(3);

    private final int nativeValue;

    HairColoringBlendEffect(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    public int getNativeValue() {
        return nativeValue;
    }

    /**
     * An unknown code gives full.
     */
    public static HairColoringBlendEffect getEffect(int nativeValue) {
        for (HairColoringBlendEffect effect : values()) {
            if (effect.nativeValue == nativeValue) {
                return effect;
            }
        }
        return full;
    }
}
