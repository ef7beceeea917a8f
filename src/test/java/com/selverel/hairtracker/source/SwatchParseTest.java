/*
 * Feeds hand-built JSON sheets straight to SwatchDataSource.parseDataIntoSwatches and checks the
 * status text it returns and the mUPCSwatchMap it fills. A helper subclass stubs loading and
 * caching, so only parsing runs. The helpers build one UPC entry, one shade and the status
 * wrapper, and the tests vary one part at a time: status, missing shades, a missing field, and the
 * `no_update` fallback.
 */
package com.selverel.hairtracker.source;

import android.content.Context;

import com.selverel.hairtracker.api.HairColoringBlendEffect;
import com.selverel.hairtracker.model.UPCSwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SwatchParseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The abstract methods are left empty, so nothing is loaded and saveToCache stores nothing.
     */
    private static SwatchDataSource source() {
        return new SwatchDataSource() {
            @Override public void loadSwatches(LoadSwatchesCallback callback, Context context) { }
            @Override public void loadSwatch(String upcSwatchId, LoadSwatchCallback callback) { }
            @Override public void saveToCache(String data, Context context) { }
        };
    }

    /**
     * One product keyed by its UPC, with names, image URLs and a shade array made from `shades`;
     * an empty string gives an empty array.
     */
    private static String upc(String upc, String shades) {
        return "\"" + upc + "\":{\"upcName\":{\"en\":\"Shade " + upc + "\"},\"productName\":{\"en\":\"Line\"},"
                + "\"swatchImageUrl\":\"s\",\"thumbnailImageUrl\":\"t\",\"heroImageUrl\":\"h\",\"shadeArray\":[" + shades + "]}";
    }

    /**
     * One shade with a single histogram bucket; effect code 2 maps to ombre.
     */
    private static final String SHADE = "{\"histogram\":{\"50\":{\"h\":0,\"s\":1,\"l\":0.5}},\"intensity\":0.7,\"shine\":0.2,"
            + "\"blendGradientTopOffset\":10,\"blendGradientBottomOffset\":90,\"effect\":2}";

    /**
     * Wraps the products under data.haircolor beside the status.
     */
    private static String sheet(String status, String products) {
        return "{\"status\":\"" + status + "\",\"data\":{\"haircolor\":{" + products + "}}}";
    }

    @Test
    public void successReadsEachUpcWithItsLook() {
        SwatchDataSource source = source();
        assertEquals("success", source.parseDataIntoSwatches(sheet("success", upc("1", SHADE)), context));
        UPCSwatch swatch = source.mUPCSwatchMap.get("1");
        assertEquals("1", swatch.getUpc());
        assertEquals("Shade 1", swatch.getUpcName().get("en"));
        assertEquals(0.7f, swatch.getLook().hairColorIntensity, 1e-6);
        assertEquals(0.2f, swatch.getLook().shineIntensity, 1e-6);
        assertEquals(HairColoringBlendEffect.ombre, swatch.getLook().blendEffect);
        assertEquals(10f, swatch.getLook().blendEffectParams.blendGradientTopOffset, 1e-6);
        assertEquals(90f, swatch.getLook().blendEffectParams.blendGradientBottomOffset, 1e-6);
        // HSL hue 0, saturation 1, lightness 0.5 is pure red, so the look's colour comes out as
        // opaque 0xFFFF0000.
        assertEquals(0xFFFF0000, swatch.getLook().getColor());
    }

    @Test
    public void errorAndUnknownStatusesGiveTheirMessages() {
        // An error status comes back as "type: message".
        assertEquals("auth: unknown brand",
                source().parseDataIntoSwatches("{\"status\":\"error\",\"type\":\"auth\",\"message\":\"unknown brand\"}", context));
        // An unknown status comes back as an error naming it.
        assertEquals("error: status is pending", source().parseDataIntoSwatches("{\"status\":\"pending\"}", context));
        // Text that is not JSON also comes back as an error.
        assertTrue(source().parseDataIntoSwatches("not json", context).startsWith("error: "));
    }

    @Test
    public void noUpdateKeepsEarlierDataElseReadsTheFailSafeSheet() {
        SwatchDataSource source = source();
        source.parseDataIntoSwatches(sheet("success", upc("1", SHADE)), context);
        // With no fallback sheet, `no_update` keeps the one product parsed before.
        assertEquals("success", source.parseDataIntoSwatches("{\"status\":\"no_update\"}", null, context));
        assertEquals(1, source.mUPCSwatchMap.size());

        SwatchDataSource fresh = source();
        // A source holding no data parses the fallback sheet passed as the second argument
        // instead.
        assertEquals("success", fresh.parseDataIntoSwatches("{\"status\":\"no_update\"}", sheet("success", upc("2", SHADE)), context));
        assertTrue(fresh.mUPCSwatchMap.containsKey("2"));
        // With neither earlier data nor a fallback, `no_update` is an error.
        assertTrue(source().parseDataIntoSwatches("{\"status\":\"no_update\"}", context).startsWith("error: "));
    }

    @Test
    public void upcWithoutShadesFailsAndOneWithAMissingFieldIsSkipped() {
        // An empty shade array fails the whole sheet, naming the UPC.
        assertEquals("error: no shade information found for shade: 3",
                source().parseDataIntoSwatches(sheet("success", upc("3", "")), context));

        SwatchDataSource source = source();
        // UPC 4 lacks shine and is skipped, while UPC 5 still loads and the status stays success.
        String broken = upc("4", SHADE.replace("\"shine\":0.2,", ""));
        assertEquals("success", source.parseDataIntoSwatches(sheet("success", broken + "," + upc("5", SHADE)), context));
        assertFalse(source.mUPCSwatchMap.containsKey("4"));
        assertTrue(source.mUPCSwatchMap.containsKey("5"));
    }
}
