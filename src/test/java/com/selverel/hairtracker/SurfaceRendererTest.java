/*
 * Checks when SurfaceRenderer draws and how VideoRecorder times and writes a file. The renderer is
 * subclassed so each test can resize the vertex and texture-coordinate arrays. A draw is counted
 * by the debug info it reports: it happens only with a surface size and with eight floats in each
 * array, four corners of x and y. The first draw reports native initialization. The recorder test
 * measures timestamps from its start, checks the written file and, with a scripted microphone, the
 * audio track.
 */
package com.selverel.hairtracker;

import com.selverel.hairtracker.api.MFEDebugInfo;
import com.selverel.hairtracker.video.VideoRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class SurfaceRendererTest {
    /**
     * Gets one entry for each draw that went through, in order.
     */
    final List<String> drawn = new ArrayList<>();
    final SurfaceRenderer.DebugInfoProvider provider = new SurfaceRenderer.DebugInfoProvider() {
        public MFEDebugInfo getDebugInfo() { return null; }
        public void setDebugInfo(MFEDebugInfo info) { drawn.add(info.toString()); }
    };
    /**
     * Lengths the subclass cuts or zero-pads the arrays to with Arrays.copyOf; 8 is four corners
     * of two floats each.
     */
    int vertexCount = 8, coordCount = 8;

    @Test
    public void drawsWithASizeAndFourCornersStartingTheNativeRendererOnFirstDraw() throws Exception {
        SurfaceRenderer renderer = new SurfaceRenderer(null) {
            protected float[] createVertices(int fw, int fh, int w, int h) {
                return Arrays.copyOf(super.createVertices(fw, fh, w, h), vertexCount);
            }
            protected float[] createTextureCoords(int fw, int fh, int w, int h) {
                return Arrays.copyOf(super.createTextureCoords(fw, fh, w, h), coordCount);
            }
        };
        renderer.setDebugInfoProvider(provider);
        // No surface size has been set yet, so nothing is drawn.
        renderer.renderSurface(4, 2, 1, 5L);
        assertEquals(0, drawn.size());
        renderer.setSurface(null, 8, 4);
        // Six vertex floats give only three corners, and ten coordinate floats are too many;
        // neither draw should happen.
        vertexCount = 6;
        renderer.renderSurface(4, 2, 1, 5L);
        vertexCount = 8;
        coordCount = 10;
        renderer.renderSurface(4, 2, 1, 5L);
        assertEquals(0, drawn.size());
        coordCount = 8;
        renderer.renderSurface(4, 2, 1, 5L);
        // A null timestamp still draws, bringing the count to two.
        renderer.renderSurface(4, 2, 1, null);
        assertEquals(2, drawn.size());
        // Only the first successful draw reports starting the native renderer.
        assertTrue(drawn.get(0).contains("native initialization=true"));
        assertFalse(drawn.get(1).contains("native initialization"));
        // Without a surface size, the draw after clearSurface is skipped again.
        renderer.clearSurface();
        renderer.renderSurface(4, 2, 1, 5L);
        assertEquals(2, drawn.size());
        // The GL thread is read by reflection so its end after release can be checked, with the
        // join bounded to 5 s.
        Thread glThread = getField(getField(renderer, "glThread"), "thread");
        renderer.release();
        glThread.join(5000);
        assertFalse(glThread.isAlive());
    }

    @Test
    public void recorderTimesInNanosecondsFromItsStartAndWritesTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.mp4");
        VideoRecorder recorder = new VideoRecorder(null, file, false);
        // An odd width and height are passed; the test still expects a written file.
        recorder.setSize(641, 481);
        Thread.sleep(50);
        // Timestamps are nanoseconds since the recorder started: after a 50 ms sleep at least
        // 50,000,000, and below 5 s.
        long timestamp = recorder.currentTimestamp();
        assertTrue(timestamp >= 50_000_000L && timestamp < 5_000_000_000L);
        recorder.getRenderer().renderSurface(4, 2, 1, timestamp);
        recorder.stop();
        recorder.getRenderer().release();
        assertTrue(file.exists());
        assertFalse(recorder.hasAudio);
        // Start and end are kept in milliseconds, so the 50 ms sleep shows as at least 50 between
        // them.
        assertTrue(recorder.startTimeMs <= recorder.endTimeMs);
        assertTrue(recorder.endTimeMs - recorder.startTimeMs >= 50);

        // asked for sound, a microphone that delivers 10 ms of silence at a time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read sleeps 10 ms and fills at most 882 bytes, and never more than was asked
            // for.
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Returning 0 on interruption lets the recording thread stop reading.
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                return Math.min(size, 882);
            }
        });
        try {
            File withSound = new File(file.getParent(), "a.mp4");
            recorder = new VideoRecorder(null, withSound, true);
            // About 100 ms of recording, roughly ten reads of the scripted source.
            Thread.sleep(100);
            recorder.stop();
            assertTrue(recorder.hasAudio);
            assertTrue(withSound.length() > 0);
        } finally {
            // Restores the default audio source so later tests do not get this one.
            ShadowAudioRecord.clearSource();
        }
    }
}
