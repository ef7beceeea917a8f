/*
 * Checks Utils.sort and Utils.getFilteredSortedProducts under Robolectric. The sort test builds
 * swatches from HSL values and expects hue buckets first, then tiers, then brightness, with the
 * direction alternating between buckets. The search test launches the app, waits for loading and
 * queries the loaded products by words, by a line name map, and with empty or unknown input.
 */
package com.selverel.mfehairkit;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import com.selverel.hairtracker.api.HairColoringLook;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;
import com.selverel.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The HSL triple becomes an RGB look, so the sort only ever sees rounded RGB channels; the
     * name is stored as the UPC so that upcs() can report the order.
     */
    private static UPCSwatch swatch(String name, float h, float s, float l) {
        int color = ColorUtils.HSLToColor(new float[]{h, s, l});
        UPCSwatch swatch = new UPCSwatch();
        swatch.setUpc(name);
        swatch.setLook(new HairColoringLook(Color.red(color), Color.green(color), Color.blue(color)));
        return swatch;
    }

    private static List<String> upcs(List<UPCSwatch> swatches) {
        List<String> names = new ArrayList<>();
        for (UPCSwatch swatch : swatches) names.add(swatch.getUpc());
        return names;
    }

    @Test
    public void hueBucketsThenTiersThenBrightnessAlternatingByBucket() {
        ArrayList<UPCSwatch> list = new ArrayList<>(Arrays.asList(
                swatch("evenTier2", 15, 1f, 0.5f), swatch("tier0", 0, 0.3f, 0.2f), swatch("tier1dark", 0, 0.7f, 0.5f),
                swatch("evenTier1", 15, 0.7f, 0.5f), swatch("tier2", 0, 1f, 0.5f), swatch("tier1light", 0, 0.7f, 0.7f),
                swatch("blue", 200, 0.5f, 0.5f)));
        // sort reorders the list in place.
        Utils.sort(list);
        // blue's bucket (1) comes first; in red's odd bucket (15) higher tiers and, in tier 1,
        // brighter shades come first; in the even bucket 16 the tiers run the other way.
        assertEquals(Arrays.asList("blue", "tier2", "tier1light", "tier1dark", "tier0", "evenTier1", "evenTier2"), upcs(list));
    }

    @Test
    public void searchMatchesEveryWordInProductOrShadeNameIgnoringAccents() throws Exception {
        Activity activity = StartApp.launch();
        StartApp.runUntilGone(activity, R.id.loading_text);
        SelverelView view = AppStartTest.selverelView(activity);

        // Matching ignores case and accents: "CREME cafe" finds Café au Lait.
        ArrayList<UPCSwatch> found = Utils.getFilteredSortedProducts(view, null, "CREME cafe");
        assertEquals(1, found.size());
        assertEquals("Café au Lait", found.get(0).getUpcName().get("en"));
        assertEquals(4, Utils.getFilteredSortedProducts(view, null, "gloss").size());
        // Every word must match, and no single product matches both "gloss" and "cafe".
        assertTrue(Utils.getFilteredSortedProducts(view, null, "gloss cafe").isEmpty());
        assertTrue(Utils.getFilteredSortedProducts(view, null, "xyz").isEmpty());
        // An empty term returns all 13 products; a line map that names no line returns none.
        assertEquals(13, Utils.getFilteredSortedProducts(view, null, "").size());
        HashMap<String, String> noSuchLine = new HashMap<>();
        noSuchLine.put("en", "No Such Line");
        assertTrue(Utils.getFilteredSortedProducts(view, noSuchLine, null).isEmpty());
    }
}
