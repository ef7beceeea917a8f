/*
 * Drives the app's activity through live front-camera mode under Robolectric, and supplies static
 * helpers that the other test classes reuse. frontCamera registers a fake front camera, launchLive
 * grants the camera permission before launching, awaitCamera waits until the view's frame producer
 * holds a camera that is previewing, and pump keeps handing FRAME to that camera's preview
 * callback from a background thread. The tests cover the permission prompt, how frames are
 * converted and oriented, the switch from photo to live mode, the tap countdown and capture, and
 * releasing the camera on pause and opening a new one on resume. Every wait goes through await,
 * which lets real threads run and also advances the main looper.
 */
package com.selverel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.tensorflow.MFERenderer;
import com.selverel.host.StartApp;
import com.selverel.mfehairkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Issue 4, the live front camera. Live mode with frames: launchLive, awaitCamera, pump(camera, FRAME). */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraTest {
    /** NV21 4x2: left 2x2 block red (Y 81, V 240, U 90), right block grey (Y 50 100 / 150 200). */
    public static final byte[] FRAME = {81, 81, 50, 100, 81, 81, (byte) 150, (byte) 200, (byte) 240, 90, (byte) 128, (byte) 128};
    /**
     * Used both to grant the permission and to compare against what the activity requests.
     */
    static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** The device: a front camera (orientation 270) previewing at 4x2. */
    public static void frontCamera() {
        // Resets Robolectric's camera list so this front camera, at id 0, is the only one present.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to reach its shadow parameters, where 4x2, the size of FRAME,
        // is offered as a preview size.
        Camera camera = Camera.open(0);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(camera.getParameters());
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(4, 2);
        // Released so this helper holds nothing; the app opens the camera on its own.
        camera.release();
    }

    /**
     * Granting before launch means the activity can start the camera straight away; without the
     * grant it asks for the permission, as the permission test shows.
     */
    public static Activity launchLive() throws Exception {
        frontCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        return launch();
    }

    /**
     * Returns only once the loading text has gone, so the view container is populated.
     */
    static Activity launch() throws Exception {
        Activity activity = StartApp.launch();
        StartApp.runUntilGone(activity, R.id.loading_text);
        return activity;
    }

    /**
     * Polls up to 250 times. Each round sleeps 20 ms of real time so background threads progress,
     * and advances the main looper by 20 ms so posted work runs, about 5 s at most. The final
     * check is returned so the caller can assert on it.
     */
    public static boolean await(BooleanSupplier ready) throws InterruptedException {
        for (int i = 0; i < 250 && !ready.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return ready.getAsBoolean();
    }

    static SelverelView view(Activity activity) {
        // The SelverelView is the container's first child.
        return (SelverelView) ((ViewGroup) activity.findViewById(R.id.selverel_view_container)).getChildAt(0);
    }

    static Camera camera(Activity activity) {
        // Reaches through the view's frameProducer, its mCamera holder and that holder's camera
        // field by reflection.
        return getField(getField(getField(view(activity), "frameProducer"), "mCamera"), "camera");
    }

    public static Camera awaitCamera(Activity activity) throws InterruptedException {
        // Waits until the camera both exists and is previewing, because frames pushed earlier
        // would not reach a preview callback.
        assertTrue(await(() -> camera(activity) != null && shadowOf(camera(activity)).isPreviewing()));
        return camera(activity);
    }

    /** Hands the frame to the preview callback every 20 ms, as the camera does, until closed. */
    public static AutoCloseable pump(Camera camera, byte[] frame) {
        // The loop calls the callback and then sleeps 20 ms. An interrupt during the sleep throws,
        // which ends the thread.
        Thread thread = new Thread(() -> {
            try {
                for (;; Thread.sleep(20)) shadowOf(camera).invokePreviewCallback(frame);
            } catch (InterruptedException e) {
                // closed
            }
        });
        thread.start();
        // Closing interrupts the thread and joins it, so no callback runs after close returns.
        return () -> { thread.interrupt(); thread.join(); };
    }

    static int[] rendered(Activity activity) {
        // Filled by the renderer with the framebuffer width in [0] and the height in [1].
        int[] size = new int[2];
        ((MFERenderer) getField(view(activity), "renderer")).jniGetFramebufferWidthHeight(size);
        return size;
    }

    /** Live frames are converted, turned, mirrored, tracked and rendered; returns the camera. */
    static Camera assertLiveFrames(Activity activity) throws Exception {
        Camera camera = awaitCamera(activity);
        Bitmap[] frame = new Bitmap[1];
        try (AutoCloseable pump = pump(camera, FRAME)) {
            // A height of 4 means the 4x2 preview has been turned into a 2x4 image and rendered.
            assertTrue(await(() -> rendered(activity)[1] == 4));
            view(activity).captureFrame((original, out, w, h) -> frame[0] = original);
        }
        assertEquals(2, frame[0].getWidth());
        assertEquals(4, frame[0].getHeight());
        // Row-major order with i % 2 as column and i / 2 as row: rows 0-1 hold the grey block, and
        // rows 2-3 hold the red one, whose (254, 0, 0) is BT.601 video range applied to Y 81, V
        // 240, U 90.
        int[] greys = {214, 98, 156, 40}; // Y 200 100 / 150 50: turned 270 degrees clockwise, mirrored
        for (int i = 0; i < 4; i++) {
            assertEquals(Color.rgb(greys[i], greys[i], greys[i]), frame[0].getPixel(i % 2, i / 2));
            assertEquals(Color.rgb(254, 0, 0), frame[0].getPixel(i % 2, 2 + i / 2));
        }
        // The last callback buffer given back to the camera is FRAME itself, so the producer
        // returns each preview buffer for reuse.
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertSame(FRAME, buffers.get(buffers.size() - 1));
        return camera;
    }

    /** Picks a 6x10 photo from the gallery and waits until it is rendered. */
    static void pickPhoto(Activity activity) throws Exception {
        // The button starts a pick request; the result is delivered by hand after the PNG is
        // written.
        activity.findViewById(R.id.gallery_button).performClick();
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(6, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A rendered width of 6 shows the photo, not a camera frame, is on screen at its own size.
        assertTrue(await(() -> rendered(activity)[0] == 6));
    }

    @Test
    public void permissionStartsTheFrontCameraWhenGranted() throws Exception {
        frontCamera();
        Activity refused = launch();
        // Without a grant the launch asks for exactly the camera permission.
        assertArrayEquals(CAMERA, shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        refused.onRequestPermissionsResult(0, CAMERA, new int[]{PERMISSION_DENIED});
        // Gives any camera start a chance to happen before checking that none did.
        Thread.sleep(300);
        assertNull(camera(refused));
        // After a refusal the gallery path still works.
        pickPhoto(refused);

        Activity granted = launch();
        // The grant is set on the application before the result arrives, so permission checks made
        // while handling it see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        granted.onRequestPermissionsResult(0, CAMERA, new int[]{PERMISSION_GRANTED});
        awaitCamera(granted);
    }

    @Test
    public void liveFramesAreConvertedOrientedTrackedAndRendered() throws Exception {
        assertLiveFrames(launchLive());
    }

    @Test
    public void liveModeFromPhotoModeStartsTheCamera() throws Exception {
        Activity activity = launchLive();
        pickPhoto(activity);
        activity.findViewById(R.id.gallery_button).performClick();
        // In photo mode the gallery button opens a dialog, and its live item switches back to the
        // camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.live_mode).performClick();
        assertLiveFrames(activity);
    }

    @Test
    public void tapCountsDownAndSharesTheCapture() throws Exception {
        Activity activity = launchLive();
        ImageView countdown = activity.findViewById(R.id.countdown_img);
        try (AutoCloseable pump = pump(awaitCamera(activity), FRAME)) {
            View stealer = activity.findViewById(R.id.click_stealer_photo);
            // A tap (down then up) on the click stealer starts the countdown instead of capturing
            // at once.
            stealer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            stealer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            // Each countdown image is checked and then one second of main-looper time passes,
            // showing 3, 2 and 1 for a second each.
            for (int image : new int[]{R.drawable.countdown_3, R.drawable.countdown_2, R.drawable.countdown_1}) {
                assertEquals(View.VISIBLE, countdown.getVisibility());
                assertEquals(image, shadowOf(countdown.getDrawable()).getCreatedFromResId());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_view).getVisibility());
        Bitmap shared = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.share_img)).getDrawable()).getBitmap();
        // The shared capture is 2x4, the turned size of the 4x2 preview.
        assertEquals(2, shared.getWidth());
        assertEquals(4, shared.getHeight());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsItAgain() throws Exception {
        Activity activity = launchLive();
        Camera first = awaitCamera(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing both releases the camera and stops its preview.
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(first).isPreviewing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Resuming opens a new camera object that delivers oriented frames again.
        assertNotSame(first, assertLiveFrames(activity));
    }
}
