/*
 * Loads the product sheet over HTTP through SelverelView.init and SwatchRemoteDataSource. Before
 * each test the source singleton is reset by reflection, a local server starts to answer for BRAND
 * with the sheet file, the `selverel.cms.url` system property points at it and the cached sheet is
 * deleted. Tests then check the order and thread of listener calls, the query parameters, the
 * cache written after a download, the error texts passed to the caller and the checks getInstance
 * makes on its arguments.
 */
package com.selverel.hairtracker.source;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.selverel.hairtracker.CMSParams;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.model.UPCSwatch;
import com.selverel.host.StartApp;
import com.selverel.stubs.CmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the product sheet from the CMS (the stand-in server), through SelverelView.init. */
@RunWith(RobolectricTestRunner.class)
public class CmsSourceTest {
    private static final String BRAND = "brand-1";
    /**
     * The server's answer and also the text the cache is expected to hold after a download.
     */
    private static final File SHEET = new File("src/main/assets/offline_products_v3.json");
    /**
     * Listener events in arrival order; `ready` gets " on main" when it arrives on the main
     * looper.
     */
    private final List<String> calls = new ArrayList<>();
    private CmsServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Without this reset the singleton would keep the params of an earlier test.
        resetSource();
        server = new CmsServer(BRAND, SHEET, 0);
        System.setProperty("selverel.cms.url", "http://127.0.0.1:" + server.port() + "/api/v3/hair/getHairUpcData");
        context = RuntimeEnvironment.getApplication();
        // Each test starts with no cache unless it copies one in.
        cache().delete();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("selverel.cms.url");
    }

    /**
     * Nulls the static INSTANCE so the next getInstance builds a fresh source with the new params.
     */
    private static void resetSource() throws Exception {
        Field instance = SwatchRemoteDataSource.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private File cache() {
        return new File(context.getFilesDir(), "download_products.csv");
    }

    /**
     * Only the brand is set; the other fields keep CMSParams defaults, which pass every check in
     * getInstance, as getInstanceRejectsMissingParams relies on.
     */
    private static CMSParams params(String brand) {
        CMSParams params = new CMSParams();
        params.brandHashId = brand;
        return params;
    }

    /** An activity of the app inits a SelverelView with CMSParams; runs until the listener is told. */
    private SelverelView start(boolean debug) throws Exception {
        Activity activity = StartApp.launch();
        SelverelView view = new SelverelView(activity);
        view.init(SelverelView.Region.US, new SelverelView.OnSwatchReadyListener() {
            public void onSwatchReady() {
                calls.add("ready" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
            public void onErrorLoadingSwatches(String status) {
                calls.add("error " + status);
            }
            public void onSwatchUpdateStart() {
                calls.add("start");
            }
        }, params(BRAND), debug);
        // Waits for two events in debug mode (start, then ready) or one otherwise, for at most 250
        // rounds; each round also advances the main looper 20 ms so callbacks posted there run.
        for (int i = 0; i < 250 && calls.size() < (debug ? 2 : 1); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return view;
    }

    private static void assertProducts(HashMap<String, UPCSwatch> map) {
        // The sheet holds 13 products; one is checked for its name, colour intensity and shine.
        assertEquals(13, map.size());
        UPCSwatch black = map.get("0070100000101");
        assertEquals("Jet Black", black.getUpcName().get("en"));
        assertEquals(0.85f, black.getLook().hairColorIntensity, 1e-6);
        assertEquals(0.5f, black.getLook().shineIntensity, 1e-6);
    }

    private static String read(File file) throws Exception {
        // Returns null for a missing file, so the polling comparison below fails until the cache
        // exists.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    @Test
    public void firstLoadDownloadsAndCachesTheSheet() throws Exception {
        SelverelView view = start(true);
        assertEquals(Arrays.asList("start", "ready on main"), calls);
        assertProducts(view.getSwatchMap());
        // The first request names the brand.
        assertTrue(server.queries.get(0).contains("brandHashId=" + BRAND));
        String sheet = read(SHEET);
        // Polls for up to 2 s until the cache matches the sheet byte for byte.
        for (int i = 0; i < 100 && !sheet.equals(read(cache())); i++) {
            Thread.sleep(20); // the cache is written by an AsyncTask
        }
        assertEquals(sheet, read(cache()));
    }

    @Test
    public void updateWithCacheSendsItsTimestampAndKeepsTheCachedProducts() throws Exception {
        // Seeding the cache makes the request carry the cached sheet's timestamp.
        Files.copy(SHEET.toPath(), cache().toPath());
        SelverelView view = start(true);
        assertEquals(Arrays.asList("start", "ready on main"), calls);
        assertTrue(server.queries.get(0).contains("timestamp=1765900800")); // answered no_update
        // The products then come from the cache.
        assertProducts(view.getSwatchMap());
    }

    @Test
    public void noUpdateWithCacheAsksNoServer() throws Exception {
        Files.copy(SHEET.toPath(), cache().toPath());
        // Outside debug mode a cached sheet is used without any request and without a start event.
        SelverelView view = start(false);
        assertEquals(Arrays.asList("ready on main"), calls);
        assertEquals(0, server.queries.size());
        assertProducts(view.getSwatchMap());
    }

    /** Runs loadSwatches of a fresh source for the brand; returns the error text or "products". */
    private String load(String brand) throws Exception {
        // Reset on every call so each load builds its source for the given brand.
        resetSource();
        // The result is read right after loadSwatches returns, so the callback is expected to run
        // before it returns.
        final String[] result = new String[1];
        SwatchRemoteDataSource.getInstance(params(brand), true, SelverelView.Region.US).loadSwatches(
                new SwatchDataSource.LoadSwatchesCallback() {
                    public void onSwatchesDownloaded(HashMap<String, UPCSwatch> swatchMap) {
                        assertProducts(swatchMap);
                        result[0] = "products";
                    }
                    public void onSwatchNotAvailable(String statusMessage) {
                        result[0] = statusMessage;
                    }
                }, context);
        return result[0];
    }

    @Test
    public void errorsReachTheCallerUnlessACacheStandsIn() throws Exception {
        // An unknown brand's server error reaches the caller as type and message.
        assertEquals("InvalidBrand: unknown brandHashId", load("unknown"));
        // With the server gone, the download fails with a connectivity message.
        server.stop();
        assertEquals("Download failed. Please check network connectivity.", load(BRAND));
        // With a cache in place the same failed download still yields the products.
        Files.copy(SHEET.toPath(), cache().toPath());
        assertEquals("products", load(BRAND));
    }

    @Test
    public void getInstanceRejectsMissingParams() {
        // Messages by case: 0 no params, 1 no brand, 2 no region, 3 no country code, 4 no
        // environment, 5 no service target.
        String[] messages = {"Update options cannot be null", "Update options cannot have null brand hash",
                "Cannot have null region", "Update options cannot have null country code",
                "Update options cannot have null environment", "Update options cannot have null service target"};
        for (int i = 0; i < messages.length; i++) {
            // Each case removes one thing from otherwise valid arguments, so each message belongs
            // to a single check.
            CMSParams p = i == 0 ? null : params(BRAND);
            if (i == 1) p.brandHashId = null;
            if (i == 3) p.countryCode = null;
            if (i == 4) p.cmsEnvironment = null;
            if (i == 5) p.service = null;
            try {
                SwatchRemoteDataSource.getInstance(p, true, i == 2 ? null : SelverelView.Region.US);
                // Reached only if getInstance accepted the arguments.
                fail(messages[i]);
            } catch (IllegalArgumentException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
