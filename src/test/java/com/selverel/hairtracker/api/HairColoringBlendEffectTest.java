/*
 * Checks that sheet codes 0 to 3 map to full, grownOut, ombre and sombre and back through
 * getNativeValue, and that an unknown code such as 7 falls back to full.
 */
package com.selverel.hairtracker.api;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HairColoringBlendEffectTest {
    @Test
    public void sheetCodesMapToEffectsAndBack() {
        HairColoringBlendEffect[] expected = {HairColoringBlendEffect.full, HairColoringBlendEffect.grownOut,
                HairColoringBlendEffect.ombre, HairColoringBlendEffect.sombre};
        for (int code = 0; code < expected.length; code++) {
            assertEquals(expected[code], HairColoringBlendEffect.getEffect(code));
            assertEquals(code, expected[code].getNativeValue());
        }
        assertEquals(HairColoringBlendEffect.full, HairColoringBlendEffect.getEffect(7));
    }
}
