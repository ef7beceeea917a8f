/*
 * Connects a GLSurfaceView to a native hair-coloring renderer reached through JNI. Any thread can
 * queue work as Runnables through postOnDrawStart or postOnDrawEnd. Each onDrawFrame on the GL
 * thread creates the native state if needed, drains the start queue, renders the latest
 * HairTrackingData and hands the output texture to the RenderCallback, then runs the end queue.
 * The native handle mNativeState is shared by all of this: queued tasks skip their native call
 * while it is zero. The static initializer loads the library and registers natives before any
 * instance exists.
 */
package com.selverel.hairtracker.tensorflow;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.FloatRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.selverel.hairtracker.api.HairColoringBlendEffect;
import com.selverel.hairtracker.api.SelverelView;
import com.selverel.hairtracker.tensorflow.tracking.HairTrackingData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MFERenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "MFEHair";

    private WeakReference<Context> mContextRef;
    private WeakReference<RenderCallback> mCallbackRef;
    /**
     * Handle returned by jniInit; zero means not yet created or already closed, and every native
     * call here is gated on it being nonzero.
     */
    private long mNativeState;

    /**
     * Read on every frame, so turning it on tears the native renderer down on each onDrawFrame
     * until it is turned off again.
     */
    private AtomicBoolean mTurnOffRenderer = new AtomicBoolean(false);
    /**
     * Both queues are guarded by synchronizing on the queue object itself, so posting works from
     * any thread while the GL thread drains them.
     */
    private final Queue<Runnable> mRunOnDrawStart;
    private final Queue<Runnable> mRunOnDrawEnd;

    /**
     * Replaced only inside a start-queue task, so it is only written on the GL thread and read
     * there during the same onDrawFrame.
     */
    private HairTrackingData mHairTrackingData;
    private int mOutputWidth = 0, mOutputHeight = 0;
    /**
     * True once the render thread has reported its start; onSurfaceViewDestroyed clears it so the
     * next surface reports again.
     */
    private AtomicBoolean mHasRenderThreadStarted = new AtomicBoolean(false);
    private int mOutFrameTextureId = -1;
    private final SelverelView.Region mRegion;

    static {
        // The library must be loaded first, because registerNatives is itself native.
        System.loadLibrary("MFETFHairTracking");
        registerNatives();
    }

    public MFERenderer(Context context, SelverelView.Region region, RenderCallback callback) {
        // Held weakly, so if the Context is collected jniInit is not run and onDrawFrame tries
        // again on the next frame.
        mContextRef = new WeakReference<>(context);
        mRegion = region;
        mRunOnDrawStart = new LinkedList<>();
        mRunOnDrawEnd = new LinkedList<>();

        setCallback(callback);
    }

    public void setLook(final long look, final float intensity, final float shine, final HairColoringBlendEffect blendEffect, final float gradientTopOffset, final float gradientBottomOffset, final float skinSmoothing) {
        // The look is applied on the GL thread before the next render; since onDrawFrame runs
        // jniInit before draining, the zero check only drops it when init could not run or after
        // close.
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                if (mNativeState != 0) {
                    jniSetLook(look, intensity, shine, blendEffect.getNativeValue(), gradientTopOffset, gradientBottomOffset, skinSmoothing);
                }
            }
        });
    }

    public void setCallback(RenderCallback callback) {
        mCallbackRef = new WeakReference<>(callback);
    }

    public void setTurnOffRenderer(boolean turnOffRenderer) {
        // Takes effect at the next onDrawFrame, not immediately.
        mTurnOffRenderer.set(turnOffRenderer);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mHasRenderThreadStarted.set(true);

        // The start report is deferred to the next onDrawFrame, where it runs before that frame
        // renders with the GL thread's EGL context current.
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                RenderCallback cb = mCallbackRef.get();
                cb.onRenderThreadStart(EGL14.eglGetCurrentContext());
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only a surface that comes back without onSurfaceCreated (its context kept) reports the
        // start here; otherwise onSurfaceCreated has reported it.
        if (!mHasRenderThreadStarted.getAndSet(true)) {
            postOnDrawStart(new Runnable() {
                @Override
                public void run() {
                    RenderCallback cb = mCallbackRef.get();
                    cb.onRenderThreadStart(EGL14.eglGetCurrentContext());
                }
            });
        }

        // These become the output size passed to jniRenderFrame; both stay 0 until the first
        // surface change.
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public EGLContext getGLContext() {
        // Returns the EGL context current on the calling thread, so it is only the renderer's
        // context when called on the GL thread; elsewhere EGL returns EGL_NO_CONTEXT.
        return EGL14.eglGetCurrentContext();
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Native state is created lazily on the first frame that has a live Context, and retried
        // every frame while it stays zero.
        if (mNativeState == 0) {
            Context context = mContextRef.get();
            if (context != null) {
                mNativeState = jniInit(context.getPackageName(), mRegion, context.getAssets());
            }
        }

        // The emptiness check runs before each poll, so a task that posts another start task from
        // inside run() has it run in this same drain.
        synchronized (mRunOnDrawStart) {
            while (!mRunOnDrawStart.isEmpty())
                mRunOnDrawStart.poll().run();
        }

        if (mNativeState != 0) {
            if (mTurnOffRenderer.get()) {
                jniDestroyRenderer();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            } else {
                // Nothing is rendered and no callback is made until tracking data carrying a frame
                // has arrived.
                if (mHairTrackingData != null && mHairTrackingData.hasFrame()) {
                    int outputTextureId = jniRenderFrame(
                            mHairTrackingData.frame,
                            mHairTrackingData.textureId,
                            mHairTrackingData.histogramState, mOutputWidth, mOutputHeight,
                            mHairTrackingData.mirrored);

                    RenderCallback cb = mCallbackRef.get();
                    // A returned texture id of 0, the name GL reserves for no texture, means no
                    // output for this frame.
                    if (cb != null && outputTextureId != 0) {
                        cb.onRenderingDone(outputTextureId);
                    }
                }
            }
        }

        // Runs after rendering, so these tasks read results from this frame. Only the tasks queued
        // before the drain run; one that queues itself again runs on the next frame.
        synchronized (mRunOnDrawEnd) {
            for (int n = mRunOnDrawEnd.size(); n > 0; n--)
                mRunOnDrawEnd.poll().run();
        }
    }

    public void onSurfaceViewDestroyed() {
        // Lets the next onSurfaceChanged that arrives without onSurfaceCreated report the
        // render-thread start again.
        mHasRenderThreadStarted.set(false);
    }

    public boolean hasRenderThreadStarted() {
        return mHasRenderThreadStarted.get();
    }

    public void updateHairTrackingData(final HairTrackingData hairTrackingData) {
        // The new data takes effect at the start of the next frame, so that frame renders it; if
        // native state is still zero the data is discarded.
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                if (mNativeState != 0) {
                    if (mHairTrackingData != null && mHairTrackingData.hasFrame()) {
                        /* Drop the reference to the previous frame */
                        mHairTrackingData.frame = null;
                    }
                    mHairTrackingData = hairTrackingData;
                }
            }
        });
    }

    public void clearTargetColor() {
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                if (mNativeState != 0) {
                    jniClearTargetLook();
                }
            }
        });
    }

    /**
     * The ratio must lie between 0 and 1, as the FloatRange annotation states.
     */
    public void updateSplitRatio(final @FloatRange(from=0f, to=1f) float ratio) {
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                if (mNativeState != 0) {
                    jniSetSplitRatio(ratio);
                }
            }
        });
    }

    public void getOriginalHairColor(@NonNull final OriginalHairColorCallback callback) {
        // Runs after a frame's render, so the color reflects that frame; the callback runs on the
        // GL thread.
        postOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                // While the renderer is turned off the request is dropped and the callback is
                // never invoked.
                if (mTurnOffRenderer.get()) return;
                if (mNativeState == 0) {
                    // Re-queued on itself; the end-queue drain only runs tasks counted before it
                    // started, so this retries on the next frame instead of looping now.
                    postOnDrawEnd(this);
                    return;
                }

                // The native side fills the three ints, one per channel, matching
                // jniGetOriginalHairColor's rgb parameter.
                int[] colors = new int[3];
                jniGetOriginalHairColor(colors);
                callback.onOriginalHairColorDetected(colors);
            }
        });
    }

    public void enableCapture() {
        postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                if (mNativeState != 0) {
                    jniEnableCapture();
                }
            }
        });
    }

    public void capture(FrameCaptureCallback callback) throws Exception {
        int[] data = new int[2];
        // Calls native directly on the caller's thread rather than through a queue; data receives
        // width then height, buffers[0] holds the original frame and buffers[1] the rendered one.
        ByteBuffer[] buffers = jniRetrieveCapture(data);
        if (null == buffers) throw new Exception("Failed to capture frame");

        // copyPixelsFromBuffer needs width*height*4 bytes for ARGB_8888, e.g. 720x1280 needs
        // 3,686,400 bytes in each buffer.
        Bitmap original = Bitmap.createBitmap(data[0], data[1], Bitmap.Config.ARGB_8888);
        original.copyPixelsFromBuffer(buffers[0]);

        Bitmap capture = Bitmap.createBitmap(data[0], data[1], Bitmap.Config.ARGB_8888);
        capture.copyPixelsFromBuffer(buffers[1]);

        callback.onFrameCaptured(original, capture, data[0], data[1]);
    }

    public void postOnDrawStart(final Runnable runnable) {
        synchronized (mRunOnDrawStart) {
            mRunOnDrawStart.add(runnable);
        }
    }

    public void postOnDrawEnd(final Runnable runnable) {
        synchronized (mRunOnDrawEnd) {
            mRunOnDrawEnd.add(runnable);
        }
    }

    @Override
    public void finalize() throws Throwable {
        close();

        super.finalize();
    }

    /**
     * Zeroing the handle makes repeated calls no-ops and makes queued tasks skip their native
     * calls.
     */
    public void close() {
        if (mNativeState != 0) {
            jniDestroy();
            mNativeState = 0;
        }
    }

    @Keep
    public long getNativeState() {
        return mNativeState;
    }

    /*********************************************************************************************************
     *
     * Native Methods -- DO NOT Change method names, it trigger JNIException. If changes needed, it has to
     * update in corresponding C++ code too.
     *********************************************************************************************************/
    @Keep
    public static native void registerNatives();

    /* Returns the native state handle */
    @Keep
    private native long jniInit(String packageName, SelverelView.Region region, AssetManager assetManager);

    @Keep
    private native void jniDestroy();

    @Keep
    private native void jniDestroyRenderer();

    /**
     * Returns the output texture id, with 0 read by onDrawFrame as no output.
     */
    @Keep
    private native int jniRenderFrame(
            Bitmap image,
            int textureId,
            long histogramState,
            int outputWidth,
            int outputHeight,
            boolean mirrored
    );

    @Keep
    public native void jniGetFramebufferWidthHeight(int[] widthHeight);

    @Keep
    private native void jniClearTargetLook();

    @Keep
    private native void jniSetSplitRatio(float ratio);

    @Keep
    private native void jniGetOriginalHairColor(int[] rgb);

    @Keep
    private native void jniEnableCapture();

    /**
     * The native side writes width into index 0 and height into index 1.
     */
    @Keep
    private native ByteBuffer[] jniRetrieveCapture(@Size(2) int[] width_height);

    @Keep
    private native void jniSetLook(long look, float intensity, float shine, int blendEffectValue, float gradientTopOffset, float gradientBottomOffset, float skinSmoothing);

    public interface RenderCallback {
        // Called on the drawing thread
        void onRenderThreadStart(EGLContext context);

        void onRenderingDone(int textureId);

        void onRenderThreadStop();
    }

    @Keep
    public interface OriginalHairColorCallback {
        void onOriginalHairColorDetected(int[] rgb);
    }

    @Keep
    public interface FrameCaptureCallback {
        void onFrameCaptured(Bitmap original, Bitmap rendered, int w, int h);
    }
}
