/*
 * Runs four photo try-on components under Robolectric, each test on its own: a static bitmap
 * producer's new-texture flag across start and stop, the hair tracker's frame checks and
 * downscaling, the renderer's handling of data queued before its native state exists, and copying
 * the segmentation model out of the assets. The tracker and renderer tests share two fields,
 * `tracked` and `renderedId`, which the listener and callback fill in as results arrive. The
 * listener lives in a field so it stays strongly reachable while the tracker uses it.
 */
package com.selverel.hairtracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;

import com.selverel.hairtracker.api.MFEHairColorHistogram;
import com.selverel.hairtracker.api.SelverelView.Region;
import com.selverel.hairtracker.tensorflow.MFERenderer;
import com.selverel.hairtracker.tensorflow.camera.CameraFrame;
import com.selverel.hairtracker.tensorflow.frame.*;
import com.selverel.hairtracker.tensorflow.tracking.*;

import org.apache.commons.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.*;

import static com.selverel.hairtracker.MFEHairTrackerNCNN.*;
import static android.graphics.Bitmap.Config.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

/** Rules the photo try-on rests on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPipelineRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Last data the tracker handed to onHairTrackingDone; it stays null until a frame passes the
     * tracker's checks.
     */
    HairTrackingData tracked;
    // the tracker holds its listener weakly
    final HairTracker.HairTrackingListener listener = new HairTracker.HairTrackingListener() {
        public void onGetFrameForHairTracking(HairTracker t, int w, int h, CameraFrame frame) {}
        public void onHairTrackingDone(HairTracker t, HairTrackingData data, long ms) { tracked = data; }
    };
    /**
     * Texture id of the last finished render; 0 means nothing has been rendered yet, which the
     * renderer test relies on.
     */
    int renderedId;
    final MFERenderer.RenderCallback callback = new MFERenderer.RenderCallback() {
        public void onRenderThreadStart(EGLContext context) {}
        public void onRenderingDone(int textureId) { renderedId = textureId; }
        public void onRenderThreadStop() {}
    };

    /**
     * Fills the bitmap with opaque black so every pixel is defined; the caller picks the config so
     * tests can pass formats the tracker accepts or rejects.
     */
    static Bitmap bitmap(int w, int h, Bitmap.Config config) {
        Bitmap b = Bitmap.createBitmap(w, h, config);
        b.eraseColor(0xFF000000);
        return b;
    }

    @Test
    public void staticBitmapProducerFlagsTheFirstFrameAfterStop() throws Exception {
        // The producer calls the consumer from its own thread, so a synchronized Vector collects
        // the flags.
        List<Boolean> first = new Vector<>();
        StaticBitmapProducer producer = new StaticBitmapProducer(new FrameConsumer() {
            public void onFrameProducerStarted() {}
            public void onReceivedFrame(Bitmap frame, boolean hasNewTex, boolean flipped) { first.add(hasNewTex); }
        }, bitmap(2, 2, ARGB_8888));
        // Each round should add a true from start and a false from deliverFrame, giving five flags
        // in all: round 1 gives true and false, round 2 the same, and the final deliverFrame gives
        // one more true.
        for (int round = 1; round <= 2; round++) {
            producer.start(0, 0);
            // Waits up to 250 × 20 ms = 5 s for the start frame of this round: entry 1 in round 1
            // and entry 3 in round 2.
            for (int i = 0; i < 250 && first.size() < 2 * round - 1; i++) Thread.sleep(20);
            producer.deliverFrame();
            producer.stop();
        }
        // This first frame after the second stop is expected to report a new texture again.
        producer.deliverFrame();
        assertEquals(Arrays.asList(true, false, true, false, true), first);
    }

    @Test
    public void hairTrackerChecksFramesAndDownscales() throws Exception {
        HairTracker tracker = new HairTracker(ctx, Region.US, null);
        tracker.setListener(listener);
        // Polls up to 5 s for the tracker's private `tracker` field to be set, so the checks below
        // run against a loaded tracker.
        for (int i = 0; i < 250 && getField(tracker, "tracker") == null; i++) Thread.sleep(20);
        assertThrows(NullPointerException.class, () -> tracker.submitFrame(null, true, false));
        // An immutable bitmap built from a pixel array and an RGB_565 bitmap are both expected to
        // be refused.
        for (Bitmap bad : new Bitmap[]{Bitmap.createBitmap(new int[16], 4, 4, ARGB_8888),
                bitmap(4, 4, RGB_565)})
            assertThrows(RuntimeException.class, () -> tracker.submitFrame(bad, true, false));
        // None of the refused frames may reach the listener.
        assertNull(tracked);
        // The listener is read right after the call returns, so delivery is expected to be
        // synchronous; a 40×10 frame keeps its width under the default size limit.
        tracker.submitFrame(bitmap(40, 10, ARGB_8888), true, false);
        assertEquals(40, tracked.frame.getWidth());
        // With the limit at 16, a 64×16 frame scales by 16 / 64 = 0.25 to 16×4, and the mask must
        // match that size.
        setField(tracker, "maxTextureSize", 16);
        tracker.submitFrame(bitmap(64, 16, ARGB_8888), true, false);
        assertEquals(Arrays.asList(16, 4, 16, 4), Arrays.asList(tracked.frame.getWidth(), tracked.frame.getHeight(),
                tracked.mask.getWidth(), tracked.mask.getHeight()));
    }

    @Test
    public void rendererDropsTasksQueuedBeforeItsNativeState() throws Exception {
        MFERenderer renderer = new MFERenderer(ctx, Region.US, callback);
        Bitmap frame = bitmap(8, 8, ARGB_8888), mask = bitmap(8, 8, ALPHA_8);
        // The histogram's native state goes into the tracking data, as it would for a tracked
        // photo.
        MFEHairColorHistogram histogram = new MFEHairColorHistogram(frame, mask);
        HairTrackingData data = new HairTrackingData(mask, 1, histogram.getNativeState(), false);
        data.frame = frame;
        // without a Context no native state is made: the queued data is dropped
        setField(renderer, "mContextRef", new WeakReference<Context>(null));
        renderer.updateHairTrackingData(data);
        // Single-slot array so the lambda can store the colours it receives.
        int[][] hair = {null}; // waits for the state, drawing on
        renderer.getOriginalHairColor(colours -> hair[0] = colours);
        // The draw runs on a daemon thread joined for at most 5 s, so a draw that blocks without a
        // Context fails the assertion instead of hanging the test.
        Thread draw = new Thread(() -> renderer.onDrawFrame(null));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
        // With the Context back, this draw creates the native state.
        setField(renderer, "mContextRef", new WeakReference<>(ctx));
        renderer.onDrawFrame(null);
        assertNotEquals(0, renderer.getNativeState());
        // Still 0: the data queued before the native state existed was dropped, not rendered.
        assertEquals(0, renderedId);
        // The hair colour request waiting on the native state was answered by that draw.
        assertNotNull(hair[0]);
        // The same data submitted again, now that the state exists, does render.
        renderer.updateHairTrackingData(data);
        renderer.onDrawFrame(null);
        assertNotEquals(0, renderedId);
        // a look's clone copies its histogram, which must still be open
        histogram.close();
        // Copying from a closed histogram is expected to fail with an AssertionError.
        assertThrows(AssertionError.class, () -> new MFEHairColorHistogram().copyFrom(histogram));
    }

    @Test
    public void modelFilesAreCopiedFromAssets() throws Exception {
        byte[] asset = IOUtils.toByteArray(ctx.getAssets().open("MFEHairModel/hair_segmentation.param"));
        // copyDataLocal returns the path of the `model` directory under the app's files directory.
        File dir = new File(copyDataLocal(ctx, "MFEHairModel", "model")), param = new File(dir, "hair_segmentation.param");
        assertEquals(new File(ctx.getFilesDir(), "model"), dir);
        assertArrayEquals(asset, FileUtils.readFileToByteArray(param));
        // Overwriting the copy and calling copyDataLocal again shows an existing file is left as
        // it is.
        FileUtils.writeStringToFile(param, "changed", "UTF-8");
        copyDataLocal(ctx, "MFEHairModel", "model");
        assertEquals("changed", FileUtils.readFileToString(param, "UTF-8"));
        assertTrue(copyAssetDirToDir("asset://MFEHairModel", dir, ctx));
        assertArrayEquals(asset, FileUtils.readFileToByteArray(param));
        // A null, empty or missing asset path each makes the copy report false.
        for (String path : new String[]{null, "", "asset://NoSuchDir"}) assertFalse(copyAssetDirToDir(path, dir, ctx));
        assertFalse(copyAssetDirToDir("MFEHairModel", null, ctx));
        // getExtension lowercases the text after the last dot, and a name without a dot comes back
        // whole in lower case.
        assertEquals(Arrays.asList("param", "bin", "readme"),
                Arrays.asList(getExtension("net.Param"), getExtension("a.b.BIN"), getExtension("README")));
    }
}
