/*
 * Lists the hair effects, each pairing a string resource id with an integer code 0 to 3 in
 * declaration order, and holds two static mutable settings: a language code and an intensity
 * multiplier.
 */
package com.selverel.mfehairkit;

public class Settings {

    public enum HairEffect {
        Full(R.string.effect_all_over,0),
        GrownOut(R.string.effect_grown_out,1),
        Ombre(R.string.effect_ombre,2),
        Sombre(R.string.effect_sombre,3)
        ;

        public int displayName;
        public int sdkEffect;

        HairEffect(int displayName, int sdkEffect) {
            this.displayName = displayName;
            this.sdkEffect = sdkEffect;
        }
    }

    public static String CURRENT_LANGUAGE = "en";
    public static double INTENSITY_MULTIPLIER = 1.0;
}
