/*
 * Robolectric tests for the pieces live frames depend on: a size-matched bitmap pool, a queue that
 * keeps only the newest frame, the orientation derived from display rotation and camera facing,
 * and the producer that turns NV21 preview bytes into bitmaps. The orientation test resets
 * Robolectric's camera list itself. The producer test borrows LiveCameraTest's front-camera setup,
 * its FRAME bytes and its await helper, then feeds two preview sizes in turn.
 */
package com.selverel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.selverel.hairtracker.tensorflow.MFERenderer;
import com.selverel.hairtracker.tensorflow.camera.AndroidCameraUtils;
import com.selverel.hairtracker.tensorflow.camera.CameraFrame;
import com.selverel.hairtracker.tensorflow.frame.BitmapPool;
import com.selverel.hairtracker.tensorflow.frame.CameraFrameProducer;
import com.selverel.hairtracker.tensorflow.frame.FrameConsumer;
import com.selverel.hairtracker.util.FrameQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.selverel.hairtracker.tensorflow.camera.CameraFrame.*;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the rules live frames rest on. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraRulesTest {
    /**
     * The single bitmap config used for every bitmap created or obtained in this class.
     */
    static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;

    @Test
    public void bitmapPoolTakesMatchesOutAndOverwritesInTurnWhenFull() {
        // Capacity 2, but four 2x2 bitmaps are recycled, so only the last two, pooled[2] and
        // pooled[3], remain; each of the later two replaces an earlier entry in turn.
        BitmapPool pool = new BitmapPool(2);
        Bitmap[] pooled = new Bitmap[4];
        for (int i = 0; i < 4; i++) pool.recycle(pooled[i] = Bitmap.createBitmap(2, 2, ARGB));
        // A 3x2 request matches neither 2x2 entry, so a new bitmap of the asked size comes back
        // and both pooled entries stay for the next two calls.
        assertEquals(3, pool.obtain(ARGB, 3, 2).getWidth());
        assertSame(pooled[2], pool.obtain(ARGB, 2, 2));
        assertSame(pooled[3], pool.obtain(ARGB, 2, 2));
        // Both pooled bitmaps are taken by now, so a third 2x2 request gets a newly made bitmap,
        // none of the four recycled ones.
        assertFalse(Arrays.asList(pooled).contains(pool.obtain(ARGB, 2, 2)));
    }

    @Test
    public void frameQueueKeepsTheNewestAndEndsWithNullOnceClosed() throws Exception {
        // Capacity 1: each offer returns the items it pushed out, and take hands back whatever is
        // left.
        FrameQueue<String> queue = new FrameQueue<>(1);
        assertEquals(emptyList(), queue.offer("a"));
        // The queue is full with "a", so offering "b" drops "a" and returns it; only the newest
        // item waits.
        assertEquals(singletonList("a"), queue.offer("b"));
        assertEquals("b", queue.take());
        AtomicReference<String> taken = new AtomicReference<>("none");
        // The queue is empty after taking "b", so this take blocks; the 100 ms sleep and the
        // "none" check show that it is still waiting.
        Thread taker = new Thread(() -> taken.set(queue.take()));
        taker.start();
        Thread.sleep(100);
        assertEquals("none", taken.get());
        // Closing wakes the blocked taker with null instead of an item.
        queue.close();
        taker.join(2000);
        assertNull(taken.get());
        // After close, an offer is not stored: the item comes straight back as dropped, and take
        // returns null without blocking.
        assertEquals(singletonList("c"), queue.offer("c"));
        assertNull(queue.take());
    }

    @Test
    public void orientationFollowsDisplayRotationAndCameraFacing() {
        Context context = RuntimeEnvironment.getApplication();
        // With no cameras registered the lookup has nothing to read and yields null.
        ShadowCamera.clearCameraInfo();
        assertNull(AndroidCameraUtils.getCameraOrientation(context, true));
        // Camera id 0 is the back camera with sensor orientation 90; id 1 is the front camera with
        // 270.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing; // back 0, front 1
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Expected values follow sensor minus display degrees for the back camera and sensor plus
        // display degrees for the front one, mod 360. For example, front at ROTATION_90 gives 270
        // + 90 = 360, which is 0 with a flip; back at ROTATION_270 gives 90 - 270 = -180, which is
        // 180. ROTATION_180 is not checked.
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_270};
        CameraFrame[] front = {ROTATE270_FLIP, ROTATE0_FLIP, ROTATE180_FLIP}, back = {ROTATE90, ROTATE0, ROTATE180};
        for (int i = 0; i < 3; i++) {
            shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(front[i], AndroidCameraUtils.getCameraOrientation(context, true));
            assertEquals(back[i], AndroidCameraUtils.getCameraOrientation(context, false));
        }
        // Pins the index returned for the flipped 270-degree orientation.
        assertEquals(7, AndroidCameraUtils.getOrientationIndex(ROTATE270_FLIP));
        // Quarter turns (90, 270) swap width and height whether flipped or not; 0 and 180 keep
        // them.
        assertTrue(ROTATE270_FLIP.swapsDimensions() && ROTATE90.swapsDimensions());
        assertFalse(ROTATE0_FLIP.swapsDimensions() || ROTATE180.swapsDimensions());
    }

    @Test
    public void producerRebuildsItsAllocationsWhenThePreviewSizeChanges() throws Exception {
        // Registers a front camera with orientation 270, so every produced frame is turned and
        // mirrored.
        LiveCameraTest.frontCamera();
        Context context = RuntimeEnvironment.getApplication();
        List<Bitmap> frames = new CopyOnWriteArrayList<>();
        CameraFrameProducer producer = new CameraFrameProducer(true, new FrameConsumer() {
            public void onFrameProducerStarted() {
            }

            public void onReceivedFrame(Bitmap frame, boolean hasNewTex, boolean flipped) {
                // The test thread polls this list through await while frames are added to it.
                frames.add(frame.copy(ARGB, false)); // the frame goes back to the pool
            }
        }, context, new MFERenderer(context, null, null));
        Camera camera = Camera.open(0);
        // A 4x2 preview, matching FRAME's 12 NV21 bytes (8 luma, 4 interleaved V/U).
        camera.getParameters().setPreviewSize(4, 2);
        producer.onCameraStarted(camera);
        producer.onPreviewFrame(LiveCameraTest.FRAME, camera);
        assertTrue(LiveCameraTest.await(() -> frames.size() == 1));
        camera.getParameters().setPreviewSize(2, 2);
        // A 2x2 NV21 frame is 4 luma bytes (50, 100 / 150, 200) followed by one V/U pair; 128 for
        // both means no colour, so every pixel is grey.
        producer.onPreviewFrame(new byte[]{50, 100, (byte) 150, (byte) 200, (byte) 128, (byte) 128}, camera);
        assertTrue(LiveCameraTest.await(() -> frames.size() == 2));
        // The 4x2 preview turned by 270 degrees is 2 wide and 4 high; the second frame being 2
        // high shows the producer built new buffers for the 2x2 size instead of reusing the 4x2
        // ones.
        assertEquals(4, frames.get(0).getHeight());
        assertEquals(2, frames.get(1).getHeight());
        // 214 is what the BT.601 video-range formula 1.164 * (Y - 16) gives for Y 200. Turning 270
        // degrees clockwise and then mirroring moves the bottom-right luma sample to the top-left.
        assertEquals(Color.rgb(214, 214, 214), frames.get(1).getPixel(0, 0)); // Y 200, turned and mirrored
    }
}
