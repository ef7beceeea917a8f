/*
 * Starts the launcher activity and checks its first screen. While the activity is only created, it
 * opens and closes search with the product map held back. Once resumed, it expects the onboarding
 * screen, a camera permission request, the product lines sorted with the first in bold, that
 * line's shades in the product strip and the centre shade on the card and applied as the current
 * look.
 */
package com.selverel.mfehairkit;

import android.Manifest;
import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.hairtracker.api.HairColoringLook;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;
import com.selverel.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The SelverelView is the first child of its container.
     */
    static SelverelView selverelView(Activity activity) {
        return (SelverelView) ((ViewGroup) activity.findViewById(R.id.selverel_view_container)).getChildAt(0);
    }

    @Test
    public void launcherShowsTheProductLinesAndAppliesTheCentreShade() throws Exception {
        ActivityController<? extends Activity> launching = StartApp.create();
        // search opened and closed before the products have loaded: onCreate reads them on another
        // thread, and the view holds none until that thread stores them. The wait does not run the
        // main looper (as LiveCameraTest.await does), so the ready callback stays queued.
        SelverelView view = selverelView(launching.get());
        // Polls up to 4 s for the products, without running the main looper.
        for (int i = 0; i < 200 && view.getSwatchMap() == null; i++) {
            Thread.sleep(20);
        }
        // The loaded map is held back around the two clicks and then restored, so search opens and
        // closes on a view with no products.
        Object loaded = view.getSwatchMap();
        ReflectionHelpers.setField(view, "swatchMap", null);
        launching.get().findViewById(R.id.search_start).performClick();
        launching.get().findViewById(R.id.search_exit).performClick();
        ReflectionHelpers.setField(view, "swatchMap", loaded);
        Activity activity = StartApp.show(launching);
        assertEquals(com.selverel.haircolorstudio.free.MainActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboarding_screen).getVisibility());
        // Only the camera permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        StartApp.runUntilGone(activity, R.id.loading_text);

        // the product lines, sorted by name, the first one centred
        RecyclerView categories = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.bottom_category_scrollbar)).getChildAt(0);
        // The first category item, expected to be the centred line.
        TextView first = (TextView) categories.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Color Crème", first.getText().toString());
        assertEquals(3, categories.getAdapter().getItemCount());
        // The selected line is drawn in bold.
        assertSame(Typeface.DEFAULT_BOLD, first.getTypeface());

        // its shades, hue-sorted, in the product strip, and the centre one on the card and the view
        HashMap<String, String> line = new HashMap<>();
        line.put("en", "Color Crème");
        ArrayList<UPCSwatch> shades = Utils.getFilteredSortedProducts(selverelView(activity), line, null);
        assertEquals(5, shades.size());
        RecyclerView products = activity.findViewById(R.id.bottom_recycler_view);
        // The strip holds two more items than the line has shades.
        assertEquals(shades.size() + 2, products.getAdapter().getItemCount());
        // With five shades the centre index is 5 / 2 = 2, the third shade.
        UPCSwatch centre = shades.get(shades.size() / 2);
        assertEquals(centre.getUpcName().get("en"), ((TextView) activity.findViewById(R.id.product_text_shade)).getText().toString());
        assertEquals("Color Crème", ((TextView) activity.findViewById(R.id.product_text_name)).getText().toString());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.product_image)).getDrawable());

        // The applied look is private, so it is read by reflection.
        Field look = MainActivity.class.getDeclaredField("mCurrentLook");
        look.setAccessible(true);
        assertEquals(centre.getLook().getColor(), ((HairColoringLook) look.get(activity)).getColor());
        assertTrue(Arrays.asList(selverelView(activity).getSwatchMap().values()).size() > 0);
    }
}
