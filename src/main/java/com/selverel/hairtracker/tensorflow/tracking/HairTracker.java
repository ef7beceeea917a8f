/*
 * Segments hair in camera frames on a thread that shares the renderer's EGL context. submitFrame
 * checks the Bitmap and, when the frame size changes, sizes an ALPHA_8 mask, downscaling frames
 * larger than the GL texture limit. processFrame hands the texture upload to runAsync as a
 * FutureTask while segmentation runs on the calling thread, builds a color histogram from the
 * frame and mask, waits for the texture id, then passes HairTrackingData and the elapsed time to
 * the listener. The paused flag is changed only through runAsync tasks and is read by
 * processFrame.
 */
package com.selverel.hairtracker.tensorflow.tracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import com.selverel.hairtracker.MFEHairTrackerNCNN;
import com.selverel.hairtracker.api.MFEHairColorHistogram;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.util.EglSurface;
import com.selverel.hairtracker.tensorflow.camera.CameraFrame;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class HairTracker extends EglSurface {
    private static final String TAG = "MFEHair";

    public interface HairTrackingListener {
        void onGetFrameForHairTracking(HairTracker tracker, int width, int height, final CameraFrame frame);
        void onHairTrackingDone(HairTracker tracker, HairTrackingData data, long duration);
    }

    /**
     * Built asynchronously on the handler thread, so it is null for the first frames and
     * processFrame drops them until it exists.
     */
    private MFEHairTrackerNCNN tracker;
    private MFEHairColorHistogram colorHistogram;
    /**
     * Keeps the last uploaded texture id, so it carries over from a previous frame when no new
     * upload completes.
     */
    private int textureId;
    private AtomicBoolean isBusy = new AtomicBoolean(false);
    private WeakReference<HairTrackingListener> listenerRef = new WeakReference<>(null);

    private boolean paused = false;
    private AtomicBoolean ready = new AtomicBoolean(true);
    private byte[] pixelBuffer = null;
    private byte[] maskBuffer = null;
    private float[] scaleBuffer = null;
    private Bitmap alphaBitmap = null;

    /**
     * Guards listenerRef so setListener cannot swap the listener in the middle of a delivery.
     */
    private final Object lock = new Object();
    /**
     * Stays -1 if the query never sets it; computeResizeFactor treats any value of zero or less as
     * no limit.
     */
    private int maxTextureSize = -1;
    private EGLContext eglContext;
    private float resizeFactor = 1.0f;

    public HairTracker(final Context context, final SelverelView.Region region, EGLContext sharedEglContext) {
        super("MFEHairTracker Thread", sharedEglContext, false);
        eglContext = sharedEglContext;

        // Query the maximum texture size supported by GL
        int[] textureSizeBuff = new int[1];
        // Reads the limit from whatever GL context is current on the constructing thread.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, textureSizeBuff, 0);
        Log.d(TAG, "GL_MAX_TEXTURE_SIZE: " + textureSizeBuff[0]);
        maxTextureSize = textureSizeBuff[0];

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The handler thread's priority is raised before the tracker is built on it.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                tracker = new MFEHairTrackerNCNN(context, region);
            }
        });
    }

    @Override
    public void close() {
        // The pause is queued before the superclass closes.
        runAsync(new Runnable() {
            @Override
            public void run() {
                paused = true;
            }
        });

        super.close();
    }

    public void pause() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                paused = true;
            }
        });
    }

    public void resume() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                if (paused) {
                    paused = false;
                }
            }
        });
    }

    /**
     * Scales the longer side down to the limit; for example a limit of 1024 and a 2048x1536 frame
     * give 1024/2048 = 0.5.
     */
    private float computeResizeFactor(int width, int height, int maxTextureSize) {
        if (maxTextureSize <= 0 || (maxTextureSize >= width && maxTextureSize >= height)) {
            return 1.0f;
        }

        float factor = (float) maxTextureSize / Math.max(width, height);

        return factor < 1f ? factor : 1.0f;
    }

    private void processFrame(final Bitmap frame, final boolean uploadTexture, final boolean mirrored) {
        // While paused or before the tracker exists, the frame is dropped and the listener is not
        // called.
        if (paused || tracker == null) return;

        // Start time for the duration reported to the listener
        final long start = SystemClock.uptimeMillis();

        // When uploadTexture is false, neither segmentation nor the histogram runs, and the
        // previous textureId and colorHistogram are reused.
        if (uploadTexture) {
            final FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
                @Override
                public Integer call() {
                    return tracker.jniUploadTexture(frame);
                }
            });

            // The upload is started first so that it overlaps with recognizeImage on this thread.
            runAsync(task);

            tracker.recognizeImage(frame, alphaBitmap, mirrored);
            // Built after recognizeImage, from the same frame and alphaBitmap.
            colorHistogram = new MFEHairColorHistogram(frame, alphaBitmap);

            try {
                // Blocks until the upload finishes; on failure the stack trace is printed and
                // textureId keeps its earlier value.
                textureId = task.get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (lock) {
            HairTrackingListener listener = listenerRef.get();

            // The listener runs on the thread that called submitFrame, while the lock is held.
            if (listener != null) {
                // The data refers to the tracker's own alphaBitmap, which is reused for later
                // frames of the same size.
                HairTrackingData data = new HairTrackingData(
                        alphaBitmap,
                        textureId,
                        colorHistogram.getNativeState(),
                        mirrored
                );
                // The renderer draws the tracked frame itself.
                data.frame = frame;
                listener.onHairTrackingDone(
                        this,
                        data,
                        (SystemClock.uptimeMillis() - start)
                );
            }
        }
    }

    /**
     * Throws unless the Bitmap is non-null, mutable and ARGB_8888, then tracks it on the calling
     * thread.
     */
    public void submitFrame(Bitmap frameData, final boolean uploadTexture, final boolean mirrored) {
        if (frameData == null) {
            throw new NullPointerException("frameData must not be null");
        }

        if (frameData.isMutable() == false) {
            throw new RuntimeException("Bitmap must be mutable");
        }

        if (frameData.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RuntimeException("Expected Bitmap format: ARGB_8888 Actual Bitmap format: " + frameData.getConfig());
        }

        int frameWidth = frameData.getWidth();
        int frameHeight = frameData.getHeight();

        int bitmapWidth = frameWidth;
        int bitmapHeight = frameHeight;
        Bitmap inputBitmap = frameData;

        // The resize factor is recomputed only here, when the mask is missing or its size or
        // config differs from the frame.
        if (alphaBitmap == null ||
                alphaBitmap.getWidth() != frameWidth ||
                alphaBitmap.getHeight() != frameHeight || alphaBitmap.getConfig() != Bitmap.Config.ALPHA_8) {
            resizeFactor = computeResizeFactor(frameWidth, frameHeight, maxTextureSize);

            // A factor of exactly 1 or less than or equal to 0 leaves the frame at full size.
            if (resizeFactor < 1.0f && resizeFactor > 0.0f) {
                Log.d(TAG, "max texture size: " + maxTextureSize);
                Log.d(TAG, "frame width: " + frameWidth + " frame height: " + frameHeight);
                Log.d(TAG, "resize factor: " + resizeFactor);

                bitmapWidth = (int) (frameWidth * resizeFactor);
                bitmapHeight = (int) (frameHeight * resizeFactor);
                // filter=true asks for bilinear filtering when scaling; with factor 0.5 a
                // 2048x1536 frame becomes 1024x768.
                inputBitmap = Bitmap.createScaledBitmap(frameData, bitmapWidth, bitmapHeight, true);

            }
            alphaBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ALPHA_8);
        }
        processFrame(inputBitmap, uploadTexture, mirrored);
    }

    public void setListener(final HairTrackingListener listener) {
        synchronized (lock) {
            // Held weakly, so the tracker does not keep the listener alive.
            listenerRef = new WeakReference<>(listener);
        }
    }

    @Override
    public void finalize() {
        close();

        super.finalize();
    }

}
