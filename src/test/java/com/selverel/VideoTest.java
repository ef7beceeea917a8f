/*
 * Tests recording the live try-on by a long press. Before each test the app is launched in live
 * mode and FRAME is pumped to the camera; after each test the pump is closed. record holds the
 * press for 1.1 s of main-looper time, waits for the view's videoRecorder, attaches a counter to
 * its renderer and treats three setDebugInfo calls as proof that frames are being drawn. The tests
 * cover the blinking timer, stopping on release, stopping on its own after ten seconds, the
 * looping share-page player, sharing through the file provider, and stopping with nothing
 * recorded.
 */
package com.selverel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.selverel.hairtracker.SurfaceRenderer;
import com.selverel.hairtracker.api.MFEDebugInfo;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.mfehairkit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.selverel.LiveCameraTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Issue 5: a long press records the live try-on, the share page plays and shares the video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    Activity activity;
    SelverelView view;
    File video;
    AutoCloseable pump;
    /**
     * Counts setDebugInfo calls made by the recorder's renderer; getDebugInfo is never asked to
     * supply anything.
     */
    final AtomicInteger recorded = new AtomicInteger();
    final SurfaceRenderer.DebugInfoProvider counter = new SurfaceRenderer.DebugInfoProvider() {
        public MFEDebugInfo getDebugInfo() { return null; }
        public void setDebugInfo(MFEDebugInfo info) { recorded.incrementAndGet(); }
    };

    @Before
    public void live() throws Exception {
        activity = LiveCameraTest.launchLive();
        view = LiveCameraTest.view(activity);
        // The file the recording is expected to be written to, under the cache directory.
        video = new File(activity.getCacheDir(), "videos/captured_video.mp4");
        // Frames keep flowing for the whole test; stopCamera closes the pump.
        pump = LiveCameraTest.pump(LiveCameraTest.awaitCamera(activity), LiveCameraTest.FRAME);
    }

    @After
    public void stopCamera() throws Exception {
        pump.close();
    }

    void touch(int action, long idleMs) {
        activity.findViewById(R.id.click_stealer_photo).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(idleMs));
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Holds the press past 1 s; true once the recorder draws the frames. */
    boolean record() throws InterruptedException {
        // 1100 ms is past the one-second hold that starts recording.
        touch(MotionEvent.ACTION_DOWN, 1100);
        assertTrue(await(() -> getField(view, "videoRecorder") != null));
        ((com.selverel.hairtracker.video.VideoRecorder) getField(view, "videoRecorder")).getRenderer().setDebugInfoProvider(counter);
        return await(() -> recorded.get() >= 3);
    }

    void assertSharePageShowsTheVideo() throws InterruptedException {
        assertTrue(await(() -> visibility(R.id.share_view) == VISIBLE));
        // The share page shows the video in place of the still image, and the live view is hidden.
        assertEquals(GONE, visibility(R.id.share_img));
        assertEquals(VISIBLE, visibility(R.id.share_video));
        assertEquals(GONE, view.getVisibility());
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.share_video));
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Firing onPrepared by hand lets the test check that the player sets the MediaPlayer to
        // loop.
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());
        // The recorder is cleared once recording has stopped, and the file stays on disk.
        assertNull(getField(view, "videoRecorder"));
        assertTrue(video.exists());
    }

    @Test
    public void holdingOneSecondRecordsTheFramesWithABlinkingTimer() throws Exception {
        assertTrue(record());
        assertTrue(video.exists());
        TextView timer = activity.findViewById(R.id.video_timer);
        assertEquals(VISIBLE, timer.getVisibility());
        // The effects bar is hidden while recording.
        assertEquals(GONE, visibility(R.id.top_effects_scrollbar));
        assertEquals("1", timer.getText().toString());
        // The timer starts at 1 with a red dot; one second later it reads 2 with no dot, so the
        // dot blinks each second.
        assertEquals(R.drawable.red_circle, shadowOf(timer.getCompoundDrawables()[0]).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", timer.getText().toString());
        assertEquals(R.drawable.no_circle, shadowOf(timer.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void releasingStopsAndOpensTheSharePagePlayingTheVideoInALoop() throws Exception {
        assertTrue(record());
        touch(MotionEvent.ACTION_UP, 0);
        assertSharePageShowsTheVideo();
        assertEquals(GONE, visibility(R.id.video_timer));
        activity.onBackPressed();
        // Both visibilities are joined in one string so one assertion checks them together: back
        // hides the share page and shows the live view again.
        assertEquals(GONE + " " + VISIBLE, visibility(R.id.share_view) + " " + view.getVisibility());
    }

    @Test
    public void holdingOnStopsAfterTenSeconds() throws Exception {
        assertTrue(record());
        // Ten more seconds of main-looper time end the recording without a release.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSharePageShowsTheVideo();
        assertEquals(GONE, visibility(R.id.video_timer));
    }

    @Test
    public void shareButtonSendsTheVideoThroughTheFileProvider() throws Exception {
        assertTrue(record());
        touch(MotionEvent.ACTION_UP, 0);
        assertTrue(await(() -> visibility(R.id.share_view) == VISIBLE));
        activity.findViewById(R.id.share_button).performClick();
        // The share button starts a chooser that wraps the actual ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file provider maps the cache's videos directory to this content Uri.
        assertEquals(Uri.parse("content://com.selverel.pos.hair.fileprovider/videos/captured_video.mp4"), uri);
        assertEquals(uri, send.getData());
        assertEquals("video/mp4", send.getType());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void stoppingWithoutARecordingOrTappingRecordsNothing() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Stopping when nothing is recording calls back with no file, no audio and zero times.
        view.stopRecording((file, audio, start, end) -> result.set(file + " " + audio + " " + start + " " + end));
        assertTrue(await(() -> result.get() != null));
        assertEquals("null false 0 0", result.get());
        shadowOf(getMainLooper()).idle();
        assertEquals(GONE, visibility(R.id.share_view));
        // A 300 ms press is shorter than the one-second hold, so releasing it creates no recorder
        // and no file.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_UP, 1000);
        assertNull(getField(view, "videoRecorder"));
        assertFalse(video.exists());
        assertEquals(GONE, visibility(R.id.video_timer));
    }
}
