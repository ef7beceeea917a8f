/*
 * A GLSurfaceView that feeds frames from a camera or a still bitmap into a hair tracker and draws
 * the result with an OpenGL renderer, while product swatches load on a background thread. Frames
 * arrive through onReceivedFrame and go to the tracker. Tracking results reach the renderer in
 * onHairTrackingDone, which then asks for a draw. Each finished output texture is passed to the
 * video recorder if one is active. Almost every public method uses renderer, which only
 * init(Region) creates, so an init overload must run first. onPause waits on renderLock until the
 * render thread finishes a draw, and surfaceDestroyed releases that wait.
 */
package com.selverel.hairtracker.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.FloatRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.selverel.hairtracker.CMSParams;
import com.selverel.hairtracker.util.TrackingStats;
import com.selverel.hairtracker.util.UiThreadChecker;
import com.selverel.hairtracker.video.VideoRecorder;
import com.selverel.hairtracker.model.UPCSwatch;
import com.selverel.hairtracker.source.SwatchDataSource;
import com.selverel.hairtracker.source.SwatchLocalDataSource;
import com.selverel.hairtracker.source.SwatchRemoteDataSource;
import com.selverel.hairtracker.tensorflow.MFERenderer;
import com.selverel.hairtracker.tensorflow.camera.CameraFrame;
import com.selverel.hairtracker.tensorflow.frame.CameraFrameProducer;
import com.selverel.hairtracker.tensorflow.frame.FrameConsumer;
import com.selverel.hairtracker.tensorflow.frame.FrameProducer;
import com.selverel.hairtracker.tensorflow.frame.StaticBitmapProducer;
import com.selverel.hairtracker.tensorflow.tracking.HairTracker;
import com.selverel.hairtracker.tensorflow.tracking.HairTrackingData;

import java.io.File;
import java.util.HashMap;

public class SelverelView extends GLSurfaceView implements HairTracker.HairTrackingListener, MFERenderer.RenderCallback, FrameConsumer {

    /**
     * Created lazily on the first render-thread start with that thread's EGL context, so it is
     * null before then and every caller checks it.
     */
    HairTracker hairTracker;
    private OnSwatchReadyListener swatchReadyListener;
    /**
     * The current frame source. Switching between photo and camera stops the old producer before
     * the new one replaces it.
     */
    FrameProducer frameProducer;
    MFERenderer renderer;
    private Region region;
    /**
     * Stays null until a swatch source reports success. It is assigned on the loader's callback
     * thread and read by isUPCValid.
     */
    private HashMap<String, UPCSwatch> swatchMap;
    private SwatchLocalDataSource localSwatchSource;
    private SwatchRemoteDataSource remoteSwatchSource;

    /**
     * One-shot flag, guarded by maskLock, that lets saveHairMask write at most one mask to the
     * gallery.
     */
    boolean saveMaskPending = true;
    final Object maskLock = new Object();

    private final static String LOG_TAG = "MFEHair";
    private final TrackingStats trackingStats = new TrackingStats();

    /**
     * Non-null only while recording. It is created and cleared inside runnables posted with
     * renderer.postOnDrawEnd.
     */
    private VideoRecorder videoRecorder;
    /**
     * Holds the width at index 0 and the height at index 1, read from the renderer when recording
     * starts.
     */
    private int[] framebufferSize;

    public SelverelView(Context context) {
        super(context);
    }

    public SelverelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HashMap<String, UPCSwatch> getSwatchMap() {
        return swatchMap;
    }

    @Override
    public void onRenderingDone(int outtex) {
        // Forwards each rendered texture only while a recording exists, using the framebuffer size
        // captured when that recording began.
        if (videoRecorder != null) {
            videoRecorder.getRenderer().renderSurface(
                    framebufferSize[0], framebufferSize[1],
                    outtex, videoRecorder.currentTimestamp());
        }
    }

    
    @Override
    public void onRenderThreadStart(EGLContext eglContext) {
        // The first start builds the tracker. Later starts reuse it and only hand it the new EGL
        // context, because the render thread's context changes each time the surface is recreated.
        if (this.hairTracker == null) {
            this.hairTracker = new HairTracker(getContext(), this.region, eglContext);
            this.hairTracker.setListener(this);
        }
        this.hairTracker.onResume(eglContext);
        this.hairTracker.resume();
    }

    @Override
    public void onRenderThreadStop() {
        // Undoes the start in reverse order: tracking is paused first, then the tracker's own
        // onPause runs.
        if (this.hairTracker != null) {
            this.hairTracker.pause();
            this.hairTracker.onPause();
        }
    }

    @Keep
    public void pauseTrack() {
        if (this.hairTracker != null) {
            this.hairTracker.pause();
        }
    }

    @Keep
    public void resumeTrack() {
        if (this.hairTracker != null) {
            this.hairTracker.resume();
        }
    }

    /**
     * Call this function to initialize the SDK from an Asset folder
     * @param region the region to run in.
     * @param swatchReadyListener Listener that is called as swatches are loaded.
     * @param fileWithUPCMap path to an asset file which has the list of swatches.
     */
    @Keep
    public void init(Region region, OnSwatchReadyListener swatchReadyListener,
                     String fileWithUPCMap) {
        // The listener is stored before init runs, so the onSwatchUpdateStart call made inside
        // init can reach it.
        setSwatchReadyListener(swatchReadyListener);
        init(region, fileWithUPCMap);
    }

        /**
         * Call this function to initialize the SDK with product info from server
         * @param region the region to run in.
         * @param swatchReadyListener Listener that is called as swatches are loaded.
         * @param cmsParams CMS parameters used to load the list of products. More information on CMS parameters {@link CMSParams}.
         * @param debug passed on to the remote data source; if true, the listener is told that a swatch update starts.
         */
    @Keep
    public void init(Region region, OnSwatchReadyListener swatchReadyListener,
                     CMSParams cmsParams, boolean debug) {
        setSwatchReadyListener(swatchReadyListener);
        init(region, cmsParams, debug);
    }

    private void setSwatchReadyListener(OnSwatchReadyListener swatchReadyListener) {
        this.swatchReadyListener = swatchReadyListener;
    }

    /**
     * Core setup that the other init overloads call first. It builds a front-camera producer but
     * does not start it; onResume or startRunningWithCamera starts it later.
     */
    public void init(Region region) {
        if (region == null) {
            throw new IllegalArgumentException("region must not be null");
        }
        this.region = region;
        // GLSurfaceView requires the client version to be set before setRenderer, so this order
        // must stay.
        setEGLContextClientVersion(2);

        setRenderer(renderer = new MFERenderer(getContext(), region, this));
        // In when-dirty mode nothing draws unless requestRender is called, so each state change in
        // this class ends with a requestRender call.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        frameProducer = new CameraFrameProducer(true, this, getContext(), renderer);
    }
    /**
     * init
     * Create swatch source as remote data source
     */
    public void init(Region region, CMSParams cmsParams, boolean debug) {
        init(region); // first call the main init()
        // On the remote path the listener hears onSwatchUpdateStart only in debug mode. The local
        // path below always announces it.
        if (debug) {
            if (swatchReadyListener != null) {
                swatchReadyListener.onSwatchUpdateStart();
            }
        }
        remoteSwatchSource = SwatchRemoteDataSource.getInstance(cmsParams, debug, region);
        // The download runs on its own thread so init returns at once. Results come back through
        // loadSwatches.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSwatches(remoteSwatchSource);
            }
        }).start();
    }

    /**
     * init
     * create swatch source as local data source
     */
    public void init(Region region, String fileWithUPCMap) {
        init(region); // first call the main init()
        // The overloads without a listener leave it null; loading then tells no one.
        if (swatchReadyListener != null) {
            swatchReadyListener.onSwatchUpdateStart();
        }
        // The asset path is resolved through the context's AssetManager.
        localSwatchSource = SwatchLocalDataSource.getInstance(getContext().getAssets(), fileWithUPCMap);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSwatches(localSwatchSource);
            }
        }).start();
    }

    /**
     * Adapts a data source's callback to this view. The map is stored on the callback's thread,
     * and each listener call is posted to the main looper, so listeners always run on the UI
     * thread.
     */
    private void loadSwatches(SwatchDataSource swatchSource) {
        swatchSource.loadSwatches(new SwatchDataSource.LoadSwatchesCallback() {
            @Override
            public void onSwatchesDownloaded(final HashMap<String, UPCSwatch> swatches) {
                // The map is assigned before posting, so a listener that calls isUPCValid from
                // onSwatchReady finds it filled.
                SelverelView.this.swatchMap = swatches;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (swatchReadyListener != null) {
                            swatchReadyListener.onSwatchReady();
                        }
                    }
                });
            }

            @Override
            public void onSwatchNotAvailable(final String status) {
                // On failure swatchMap keeps its earlier value, which is null if no load has
                // succeeded yet.
                Log.e(LOG_TAG, "failed to download swatches: " + status);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (swatchReadyListener != null) {
                            swatchReadyListener.onErrorLoadingSwatches(status);
                        }
                    }
                });
            }
        }, getContext());
    }

    @Keep
    public enum Region {
        US,
        Europe,
        China
    }

    @Keep
    public interface OnSwatchReadyListener {
        void onSwatchReady();
        void onErrorLoadingSwatches(String status);
        void onSwatchUpdateStart();
    }

    /**
     * Must run on the UI thread. The bitmap must be non-null, not recycled, have positive
     * dimensions and use ARGB_8888, or an IllegalArgumentException is thrown.
     */
    public void startRunningWithPhoto(Bitmap photo) {
        if (!UiThreadChecker.isMainThread()) {
            throw new IllegalStateException("must call startRunningWithPhoto() of MFEMakeupEngine in UI thread");
        }

        if (photo == null || photo.isRecycled() || photo.getWidth() <=0 || photo.getHeight() <= 0 ||
                photo.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Invalid bitmap to apply makeup on");
        }

        // The old producer is stopped so that two sources never deliver frames at the same time.
        if (frameProducer != null) {
            frameProducer.stop();
        }
        frameProducer = new StaticBitmapProducer(this, photo);
        // The producer is sized to the renderer's output dimensions.
        frameProducer.start(renderer.getOutputWidth(), renderer.getOutputHeight());

        trackingStats.start();
    }

    /**
     * Same UI-thread rule as the photo path. pars must be non-null because its isFrontCamera field
     * is read to choose the camera.
     */
    public void startRunningWithCamera(Context ctx, MFEAndroidCameraParameters pars)
    {
        if (!UiThreadChecker.isMainThread()) {
            throw new IllegalStateException("must call startRunningWithCamera() of MFEMakeupEngine in UI thread");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("context cannot be null when calling startRunningWithCamera() in MFEMakeupEngine");
        }
        if (frameProducer != null) {
            frameProducer.stop();
        }
        frameProducer = new CameraFrameProducer(pars.isFrontCamera, this, ctx, renderer);
        frameProducer.start(renderer.getOutputWidth(), renderer.getOutputHeight());
    }

    @Override
    public void onReceivedFrame(Bitmap frame, boolean captureToGallery, boolean forceLowRes) {
        // Frames that arrive before the render thread has created the tracker are dropped.
        if (hairTracker != null) {
            hairTracker.submitFrame(frame, captureToGallery, forceLowRes);
        }
    }

    @Override
    public void onHairTrackingDone(HairTracker hairTracker, HairTrackingData data,
                                   long captureToRenderLagMs) {
        // Tracking data goes to the renderer before requestRender, so the next draw uses it. In
        // when-dirty mode this call is what drives drawing from the camera.
        this.renderer.updateHairTrackingData(data);
        trackingStats.update();
        requestRender();
    }

    /**
     * Acts only for a still-photo source and only once per view. The mask is copied to an
     * alpha-only bitmap and drawn with MULTIPLY onto a white ARGB bitmap of the same size, and the
     * result is inserted into the device's image gallery.
     */
    private void saveHairMask(HairTrackingData data) {
        synchronized (maskLock) {
            if (frameProducer instanceof StaticBitmapProducer && saveMaskPending) {
                Bitmap maskAlpha = data.mask.copy(Bitmap.Config.ALPHA_8, true);
                Bitmap combined = Bitmap.createBitmap(data.mask.getWidth(), data.mask.getHeight(), Bitmap.Config.ARGB_8888);
                combined.eraseColor(Color.WHITE);

                Canvas cvs = new Canvas(combined);
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

                cvs.drawBitmap(maskAlpha, 0, 0, p);
                MediaStore.Images.Media.insertImage(getContext().getContentResolver(), combined, "Hair", "Image of hair mask");

                saveMaskPending = false;
            }
        }
    }

    @Override
    public void onGetFrameForHairTracking(final HairTracker hairTracker,
                                          int hairTrackingLowResolutionWidth,
                                          int hairTrackingLowResolutionHeight, CameraFrame frame) {
        // not used by this view
    }

    /** set the look to render **/
    public void setLook(HairColoringLook look) {
        // A clone of the look is passed on, and the call is synchronized on the renderer object,
        // so it is serialized with any other code that locks on the renderer.
        HairColoringLook localLook = look.clone();

        synchronized (renderer) {
            renderer.setLook(localLook.swatch.getNativeState(), localLook.hairColorIntensity,
                    localLook.shineIntensity, localLook.blendEffect, localLook.blendEffectParams.blendGradientTopOffset,
                    localLook.blendEffectParams.blendGradientBottomOffset,
                    localLook.skinSmoothingAmount);
        }
        requestRender();
    }
    public void setLook(UPCSwatch upc) {
        // The swatch must have a look; its clone goes through the overload above.
        HairColoringLook localLook = upc.getLook().clone();
        setLook(localLook);
    }

    /**
     *
     * @param outputFile The file to save the video to
     * @param recordAudio True if we should also record from the mic
     */
    @Keep
    public void startRecordingOutputToVideoFile(final File outputFile,
                                                final boolean recordAudio) {
        // The work runs after a draw completes. The recorder is built from whatever EGL context is
        // current on the thread that runs this runnable, so it must be the renderer's thread,
        // where that context is current.
        renderer.postOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                // finish previous recordings
                if (videoRecorder != null) {
                    videoRecorder.stop();
                    videoRecorder.getRenderer().release();
                    videoRecorder = null;
                }

                // start a new one
                EGLContext eglContext = EGL14.eglGetCurrentContext();
                videoRecorder = new VideoRecorder(eglContext, outputFile, recordAudio);
                // initialize the framebuffer size
                framebufferSize = new int[2];
                renderer.jniGetFramebufferWidthHeight(framebufferSize);
                Log.d(LOG_TAG, "height: " + framebufferSize[1] + " width: " + framebufferSize[0]);
                // The size is applied only when the reported width is positive; otherwise the
                // recorder is left unsized.
                if (framebufferSize[0] > 0) {
                    videoRecorder.setSize(framebufferSize[0], framebufferSize[1]);
                }
            }
        });
    }

    @Keep
    public void stopRecording(final RecordVideoOutputCompletionHandler onComplete) {
        // Also deferred to the end of a draw, so the recorder does not stop partway through
        // writing a frame.
        renderer.postOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                if (videoRecorder != null) {
                    videoRecorder.stop();
                    videoRecorder.getRenderer().release();
                    // The recorder's fields are read before the reference is cleared, because they
                    // are handed to the callback after that.
                    File outputFile = videoRecorder.outputFile;
                    boolean hasAudio = videoRecorder.hasAudio;
                    long startTimeMs = videoRecorder.startTimeMs;
                    long endTimeMs = videoRecorder.endTimeMs;
                    videoRecorder = null;

                    if (onComplete != null) {
                        onComplete.onVideoRecorded(outputFile, hasAudio, startTimeMs, endTimeMs);
                    }
                } else {
                    Log.e(LOG_TAG, "video recorder null");
                    if (onComplete != null) {
                        // With no active recording the callback still fires, with a null file, no
                        // audio and zero times.
                        onComplete.onVideoRecorded(null, false, 0, 0);
                    }
                }
            }
        });
    }

    @Keep
    public interface RecordVideoOutputCompletionHandler {
        @Keep
        void onVideoRecorded(File file, boolean hasAudioTrack, long startTimeMillis,
                             long endTimeMillis);
    }
    
    /**
     *
     * @param UPC
     * @return true if UPC exists in database (swatch map)
     */
    @Keep
    public boolean isUPCValid(String UPC) {
         // do not use swatch unless list is ready
        if (swatchMap == null || UPC == null) {
            if (swatchMap == null) {
                Log.e(LOG_TAG, "isUPCValid should be called in'onSwatchReady()'; Swatches are not ready yet");
            }
            if (UPC == null) {
                Log.e(LOG_TAG, "UPC is null");
            }
            return false;
        } else if (swatchMap.get(UPC) != null) {
            return true;
        } else {
            Log.e(LOG_TAG, "UPC is invalid");
            return false;
        }
    }

    /**
     * Clears the target color of the renderer. To show a color again,
     * invoke setLook().
     */
    @Keep
    public void clearTargetColor() {
        // A still photo produces no new frames by itself, so it is delivered again to show the
        // change. Camera frames update on their own.
        renderer.clearTargetColor();
        if (frameProducer instanceof StaticBitmapProducer) {
            ((StaticBitmapProducer) frameProducer).deliverFrame();
        }
    }

    /**
     * Sets the ratio in split screen after a swatch is set.
     *
     * @param v The ratio to set, in [0, 1].
     *
     * @note With a still photo, its frame is delivered again to reflect the change.
     */
    @Deprecated
    @Keep
    public void updateCompareRatio(@FloatRange(from=0.0, to=1.0) float v) {
        // Same behaviour as setCompareRatio. For example, 0.5 passes 0.5 to updateSplitRatio.
        renderer.updateSplitRatio(v);
        if (frameProducer instanceof StaticBitmapProducer) {
            ((StaticBitmapProducer) frameProducer).deliverFrame();
        }
    }

    // ratio for showing original hair color versus target (tracker) color [0,1]
    @Keep
    public void setCompareRatio(@FloatRange(from=0.0, to=1.0) float v) {
        // The value is passed straight to the renderer's split ratio. A still photo is delivered
        // again to draw the new ratio.
        renderer.updateSplitRatio(v);
        if (frameProducer instanceof StaticBitmapProducer) {
            ((StaticBitmapProducer) frameProducer).deliverFrame();
        }
    }

    @Keep
    public interface OriginalHairColorCallback extends MFERenderer.OriginalHairColorCallback {
        @Override
        void onOriginalHairColorDetected(int[] colors);
    }

    /**
     Function to get the original hair color.
     @param coloring a callback to handle the original hair color.  It will be called on the main
     ui thread.
     */
    @Keep
    public void getOriginalHairColor(@NonNull final OriginalHairColorCallback coloring) {
        // Wraps the caller's callback so that whatever thread the renderer uses, the result is
        // handed over on the main looper.
        renderer.getOriginalHairColor(new OriginalHairColorCallback() {
            @Override
            public void onOriginalHairColorDetected(final int[] color) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        coloring.onOriginalHairColorDetected(color);
                    }
                });
            }
        });
        // The colour comes at the end of a draw; a still photo draws only when asked.
        requestRender();
    }

    @Keep
    public interface FrameCaptureCallback extends MFERenderer.FrameCaptureCallback {
        @Override
        void onFrameCaptured(Bitmap frame, Bitmap mask, int width, int height);
    }

    /**
     * Captures the resulting frame buffer as a Bitmap and hands it to the callback.
     *
     * @param callback receives the captured frame
     */
    @Keep
    public void captureFrame(@NonNull final FrameCaptureCallback callback) {
        // Capture is enabled before the photo is delivered again, so the draw that follows is the
        // one captured.
        renderer.enableCapture();
        if (frameProducer instanceof StaticBitmapProducer) {
            ((StaticBitmapProducer) frameProducer).deliverFrame();
        }
        try {
            // Exceptions from capture are only printed. In that case the callback may never be
            // called.
            renderer.capture(callback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delivers the frame and mask scaled to cover the renderer's output size, centred and cropped.
     * The callback receives the output width and height in place of the originals.
     */
    @Keep
    public void captureFrameMaintainAspect(@NonNull final FrameCaptureCallback callback) {
        captureFrame(new FrameCaptureCallback() {
            @Override
            public void onFrameCaptured(Bitmap frame, Bitmap mask, int originalWidth, int originalHeight) {
                int width = renderer.getOutputWidth();
                int height = renderer.getOutputHeight();
                Log.d(LOG_TAG, "modifaceview width: " + width + ", height: " + height);
                Bitmap newFrame = scaleToAspect(frame, height, width);
                Bitmap newMask = scaleToAspect(mask, height, width);
                callback.onFrameCaptured(newFrame, newMask, width, height);
            }
        });

    }

    @Override
    @Keep
    public void onPause() {
        // The tracker is paused first. A still photo is then delivered once more while its
        // producer is still running, before every producer is stopped.
        if (hairTracker != null) {
            hairTracker.pause();
            if (frameProducer instanceof StaticBitmapProducer) {
                ((StaticBitmapProducer) frameProducer).deliverFrame();
            }
        }
        stopFrameProducer();

        // The renderer is turned off before the wait below, so that no new work starts after the
        // pending draw.
        renderer.setTurnOffRenderer(true);

        /* if the render thread was started, wait until it has finished its current draw. */
        if (renderer.hasRenderThreadStarted()) {
            // The flag is reset before the runnable is posted, so the wait below can only end
            // after this draw or after surfaceDestroyed.
            renderStopped = false;

            /* mark the render thread as "stop" once this current iteration is hit. */
            renderer.postOnDrawEnd(new Runnable() {
                @Override
                public void run() {
                    synchronized (renderLock) {
                        renderStopped = true;
                        renderLock.notify();
                    }
                }
            });

            // render once more so the posted runnable runs
            requestRender();

            synchronized (renderLock) {
                try {
                    // The flag is checked under the lock before waiting. If the runnable has
                    // already set it, the thread does not wait for a notify that has already
                    // happened.
                    if (!renderStopped) {
                        renderLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Written under renderLock from the render thread and from surfaceDestroyed, and read by
     * onPause.
     */
    volatile boolean renderStopped;
    final Object renderLock = new Object();

    @Override
    @Keep
    public void onResume() {
        // boot up the render thread once again
        renderer.setTurnOffRenderer(false);
        // Turning the renderer back on does nothing visible until a draw is requested.
        requestRender();

        // If the render thread is still alive, the tracker is resumed here. Otherwise
        // onRenderThreadStart resumes it when the surface comes back.
        if (renderer.hasRenderThreadStarted()) {
            Log.d(LOG_TAG, "==========if surface wasn't destroyed, resume tracking");
            if (this.hairTracker != null) {
                this.hairTracker.resume();
            }
        }

        // Only a camera producer is restarted here. A still-photo producer stopped in onPause is
        // not started again by this method.
        if (frameProducer instanceof CameraFrameProducer){
            startFrameProducer();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23 and later a second draw is requested after the producer has restarted.
            requestRender();
        }
    }

    private boolean hasCameraPermission() {
        // True only when the CAMERA runtime permission is currently granted to the context.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startFrameProducer() {
        // Restarts the current producer at the renderer's output size. frameProducer must be
        // non-null.
        frameProducer.start(renderer.getOutputWidth(), renderer.getOutputHeight());
    }

    @Override
    public void onFrameProducerStarted() {
        // makes sure the current frame renders even when app resumed with a still image
        requestRender();
    }

    private void stopFrameProducer() {
        if (frameProducer != null) {
            frameProducer.stop();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When the surface goes away no further draw may run, so the flag is set and the thread
        // waiting in onPause is woken. Otherwise onPause could wait forever.
        super.surfaceDestroyed(holder);

        /* release anyone waiting in onPause, then tell the renderer and the hair tracker
         * that the surface is gone.
         */
        synchronized (renderLock) {
            renderStopped = true;
            renderLock.notify();

            renderer.onSurfaceViewDestroyed();
            if (this.hairTracker != null) {
                // The tracker is paused here and not discarded; it gets the new EGL context again
                // in onRenderThreadStart.
                this.hairTracker.onPause();
            }
        }
    }

    /** scale bitmap to cover the specified width and height, centered;
     *  parts that do not fit are cropped.
    */
    private static Bitmap scaleToAspect(Bitmap oldBitmap, int height, int width) {
        // Takes the larger of the two scale factors so the bitmap covers the target. For example,
        // a 400x300 bitmap into width 200, height 200 gives scale max(0.5, 0.667) = 0.667, a size
        // of 266.7x200, and startX -33.3, so about 33 pixels are cut from each side.
        final int W = oldBitmap.getWidth(), H = oldBitmap.getHeight();
        float scale = Math.max((float)width / W, (float)height / H);
        float newW = W * scale, newH = H * scale;
        final float startX = (width - newW) / 2f, startY = (height - newH) / 2f;
        RectF outRC = new RectF(startX, startY, startX + newW, startY + newH);
        // The result is exactly width by height and keeps the source bitmap's config. The
        // arguments come in height, width order.
        Bitmap newBitmap = Bitmap.createBitmap(width, height, oldBitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(oldBitmap, null, outRC, null);
        return newBitmap;
    }
}
