/*
 * Turns camera preview frames into oriented bitmaps for a FrameConsumer. start opens the camera.
 * Once the camera reports it has started, a one-slot frame queue is created with its worker loop,
 * and a SurfaceTexture is made on the renderer's draw thread so that preview can begin with
 * buffered callbacks. Each preview buffer is converted from YUV to RGBA with RenderScript into a
 * pooled bitmap and offered to the queue. The worker rotates the bitmap natively, hands it to the
 * consumer and returns both bitmaps to the pool. stop closes the queue, releases the camera and
 * tears down the GL thread.
 */
package com.selverel.hairtracker.tensorflow.frame;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;
import android.util.Log;

import com.selverel.hairtracker.util.FrameQueue;
import com.selverel.hairtracker.util.WorkerThread;
import com.selverel.hairtracker.tensorflow.MFERenderer;
import com.selverel.hairtracker.tensorflow.camera.AndroidCameraUtils;
import com.selverel.hairtracker.tensorflow.camera.CameraController;
import com.selverel.hairtracker.tensorflow.camera.CameraFrame;
import com.selverel.hairtracker.tensorflow.camera.CameraGLThread;

/**
 * The primary usage of this is for reading camera frames readily processed
 * for tensorflow.
 */
public class CameraFrameProducer extends FrameProducer implements
        Camera.ErrorCallback, CameraController.CameraStateListener,
        CameraController.CameraEventListener, Camera.PreviewCallback {

    static{
        // The native library has to be loaded before registerNatives or jniOrient can run, so
        // loading happens once, when the class is first used.
        System.loadLibrary("MFETFHairTracking");
        registerNatives();
    }

    private static final String TAG = "MFEHair";

    private final CameraController mCamera;
    private final boolean mFrontFacing;
    private final Context mContext;
    private final MFERenderer mRenderer;
    /**
     * Guards mCameraGLThread. The render thread creates it, the render thread or the caller of
     * stop closes it, and the camera thread reads it.
     */
    private final Object mCameraGLThreadLock = new Object();

    private CameraGLThread mCameraGLThread = null;

    /**
     * Serializes the lazy creation and resizing of the RenderScript objects below.
     */
    private final Object mInitializationLock = new Object();

    // RS Stuff
    private RenderScript              rs = null;
    private ScriptIntrinsicYuvToRGB   yuvToRgbIntrinsic = null;
    private Type.Builder              yuvType = null;
    private Allocation                yuvin = null;
    private Type.Builder              rgbType = null;
    private Allocation                rgbout = null;

    static class FrameData {
        Bitmap bitmap;
        int height = 0;
        int width = 0;
        int rotation = 0;
        FrameData(Bitmap bitmap, int width, int height, int rotation ){
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    /**
     * Holds at most one frame waiting for the worker. The field is replaced whenever the camera
     * starts or stops, so it is read and swapped while holding its own monitor.
     */
    private FrameQueue<FrameData> mFramesFifo = new FrameQueue<>(1);
    private WorkerThread mProcessThread;
    /**
     * Oriented size of the last frame processed. It is 0 until the first frame, which forces the
     * allocations to be built.
     */
    private int mActualFrameWidth;
    private int mActualFrameHeight;
    private BitmapPool mBitmapPool;

    static private int frontCam = 0;
    static private int backCam = 1;
    static private int upsideDownBackCam = 2;

    private void newFramesFifo(final Camera camera) {
        synchronized (mFramesFifo) {
            mFramesFifo.close();
            mFramesFifo = new FrameQueue<>(1);
            // The worker loop keeps this particular queue rather than reading the field, so a
            // later swap does not redirect a loop that is already running.
            final FrameQueue<FrameData> queue = mFramesFifo;
            mProcessThread.runAsync(new Runnable() {
                @Override
                public void run() {
                    Bitmap outbmp;
                    while (true) {
                        FrameData frame = queue.take();
                        if (frame == null) {
                            return;
                        }
                        // The output bitmap takes the oriented size, which may be the input's
                        // width and height swapped.
                        outbmp = mBitmapPool.obtain (frame.bitmap.getConfig(), frame.width, frame.height);
                        jniOrient (frame.bitmap, outbmp, frame.rotation);
                        mFrameConsumer.onReceivedFrame(outbmp, true, false);
                        // Both bitmaps go back to the pool as soon as onReceivedFrame returns, so
                        // the consumer has to finish with outbmp inside that call.
                        mBitmapPool.recycle(frame.bitmap);
                        mBitmapPool.recycle(outbmp);
                    }
                }
            });
        }
    }

    @Override
    public void start (int width, int height) {
        // Without CAMERA permission, start does nothing and no camera callbacks follow.
        if (!hasCameraPermission()) {
            return;
        }
        mCamera.startCamera(mContext, mFrontFacing, false, this, this, this, width, height);
    }

    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "camera error: " + error);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        processCameraFrame(data, camera);
        // The buffer is handed back only after processing, because with buffered callbacks frames
        // stop arriving once no buffer is queued.
        camera.addCallbackBuffer(data);
    }

    private void processCameraFrame( byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        CameraFrame cameraOrientation = AndroidCameraUtils.getCameraOrientation( mContext, mFrontFacing);

        if( cameraOrientation == null ) {
            // Fallback used when no orientation can be determined.
            cameraOrientation = CameraFrame.ROTATE270_FLIP;
        }

        // First we send the image off to get pushed thru the renderscript process.

        // Switch width/height for portrait mode phones
        int width = (cameraOrientation.swapsDimensions()) ? size.height : size.width;
        // When the orientation swaps dimensions, a 640x480 preview gives width 480 and height 640.
        int height = (cameraOrientation.swapsDimensions()) ? size.width : size.height;

        synchronized(mInitializationLock) {
            // init all the renderscript stuff if it's null
            if (rs == null) {
                rs = RenderScript.create(mContext);
            }

            if( yuvToRgbIntrinsic == null ) {
                yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(this.rs, Element.U8_4(this.rs));
            }

            // Rebuilt on the first frame or when the oriented size changes. The YUV input is a
            // flat byte allocation sized to the preview buffer's length.
            if( (yuvType == null) || ( width != mActualFrameWidth) || (height != mActualFrameHeight )) {
                yuvType = new Type.Builder(this.rs, Element.U8(this.rs)).setX(data.length);
                yuvin = Allocation.createTyped(this.rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            }

            if( (rgbType == null ) || ( width != mActualFrameWidth )|| (height != mActualFrameHeight) ) {
                // The RGBA output keeps the unrotated preview size, because rotation happens later
                // in jniOrient.
                rgbType = new Type.Builder(this.rs, Element.RGBA_8888(this.rs)).setX(size.width).setY(size.height);
                rgbout = Allocation.createTyped(this.rs, rgbType.create(), Allocation.USAGE_SCRIPT);
            }
        }
        //renderscript yuvtorgb
        yuvin.copyFrom(data);
        yuvToRgbIntrinsic.setInput( yuvin );
        yuvToRgbIntrinsic.forEach( rgbout );

        // The bitmap has the same raw preview size as rgbout, so copyTo fills it exactly.
        Bitmap picture = mBitmapPool.obtain(Bitmap.Config.ARGB_8888, size.width, size.height);
        rgbout.copyTo( picture );

        // Updated only after the allocation checks, so the next frame is compared against this
        // one.
        mActualFrameWidth = width;
        mActualFrameHeight = height;
        FrameData frame = new FrameData( picture, width, height, AndroidCameraUtils.getOrientationIndex(cameraOrientation));

        synchronized(mFramesFifo) {
            // Any frames the queue drops when this one is offered give their bitmaps back to the
            // pool.
            for (FrameData dropped: mFramesFifo.offer(frame)) {
                mBitmapPool.recycle(dropped.bitmap);
            }
        }
    }

    @Override
    public void onCameraFailedToOpen(Exception e) {
        Log.e(TAG, "camera failed to open");
        e.printStackTrace();
    }

    @Override
    public void onCameraStarted(final Camera camera) {
        // The queue and worker loop exist before preview starts, so the first callbacks have
        // somewhere to go.
        newFramesFifo(camera);

        mRenderer.postOnDrawStart(new Runnable() {
            @Override
            public void run() {
                synchronized (mCameraGLThreadLock) {
                    if (mCameraGLThread == null) {
                        // The CameraGLThread is built from whatever EGL context is current, so
                        // this runs on the render thread at draw start. It is created once and
                        // reused across restarts.
                        EGLContext eglContext = EGL14.eglGetCurrentContext();
                        mCameraGLThread = new CameraGLThread(eglContext);
                    }
                }
                // Preview setup moves to the camera thread and proceeds only if the GL thread
                // still exists under the lock, so a stop that has already cleared it keeps preview
                // from starting.
                mCamera.runOnCameraThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mCameraGLThreadLock) {
                            if (mCameraGLThread != null) {
                                try {
                                    Log.i(TAG, "camera starting preview");
                                    camera.setPreviewTexture(mCameraGLThread.getSurfaceTexture());
                                    camera.setPreviewCallbackWithBuffer(CameraFrameProducer.this);
                                    camera.startPreview();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        });

        // The consumer is told production has started right after the camera opens, before preview
        // is actually running.
        mFrameConsumer.onFrameProducerStarted();
    }
    
    @Override
    public void stop () {

        // Closing and replacing the queue cuts the worker loop off from new frames and leaves an
        // empty queue for the next start.
        synchronized(mFramesFifo) {
            mFramesFifo.close();
            mFramesFifo = new FrameQueue<>(1);
        }


        mCamera.release();
        // The surface texture is destroyed on the render thread at draw end.
        mRenderer.postOnDrawEnd(new Runnable() {
            @Override
            public void run() {
                synchronized (mCameraGLThreadLock) {
                    if (mCameraGLThread != null) {
                        mCameraGLThread.destroySurfaceTexture();
                    }
                }
            }
        });
        // If the render thread is running, closing is queued after the surface teardown. Otherwise
        // it happens immediately on the calling thread.
        if (mRenderer.hasRenderThreadStarted()) {
            mRenderer.postOnDrawEnd(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCameraGLThreadLock) {
                        if (mCameraGLThread != null) {
                            mCameraGLThread.close();
                            mCameraGLThread = null;
                        }
                    }
                }
            });
        } else {
            synchronized (mCameraGLThreadLock) {
                if (mCameraGLThread != null) {
                    mCameraGLThread.close();
                    mCameraGLThread = null;
                }
            }
        }


    }
    
    public CameraFrameProducer(boolean frontFacing, @NonNull FrameConsumer consumer, @NonNull Context context, @NonNull MFERenderer renderer ) {
        super( consumer );
        // Runs the orient-and-deliver loop set up in newFramesFifo.
        mProcessThread = new WorkerThread( "Camera subthread" ); // thread for actually pushing down the buffers.
        mActualFrameWidth = 0;
        mActualFrameHeight = 0;
        // One pool of five slots is shared by the preview callback and the worker thread.
        mBitmapPool = new BitmapPool(5);
        mFrontFacing = frontFacing;
        mCamera = new CameraController();
        mContext = context;
        mRenderer = renderer;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Keep
    static public native void registerNatives();

    @Keep
    private native void jniOrient( Bitmap bmpin, Bitmap bmpout, int orient );
}
