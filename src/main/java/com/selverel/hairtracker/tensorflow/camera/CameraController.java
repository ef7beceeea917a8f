package com.selverel.hairtracker.tensorflow.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Opens and releases a camera on its own thread, so that the camera's callbacks arrive there.
 */
public class CameraController {
    private static final String TAG = "MFEHair";
    private static final int CALLBACK_BUFFERS = 3;

    public interface CameraStateListener {
        void onCameraStarted(Camera camera);

        void onCameraFailedToOpen(Exception e);
    }

    /**
     * Marks the receiver of the camera's frames.
     */
    public interface CameraEventListener {
    }

    private final CameraAccess.CameraProvider provider = new DefaultCameraProvider();
    private final HandlerThread thread;
    private final Handler handler;
    private Camera camera;

    public CameraController() {
        thread = new HandlerThread("MFECamera");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Opens the first camera with the given facing (any camera when there is none and
     * fallBackToAnyCamera), sets the NV21 preview size closest to width x height and queues the
     * preview buffers, then reports the camera as started.
     */
    public void startCamera(final Context context, final boolean frontFacing, final boolean fallBackToAnyCamera,
                            final Camera.ErrorCallback errorCallback, final CameraStateListener stateListener,
                            final CameraEventListener eventListener, final int width, final int height) {
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                closeCamera();
                try {
                    int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    if (provider.hasCamera(facing)) {
                        camera = provider.openCameraByFacing(facing);
                    } else if (fallBackToAnyCamera && provider.getCameraCount() > 0) {
                        camera = provider.openDefaultCamera();
                    }
                    if (camera == null) {
                        throw new RuntimeException("No camera to open");
                    }
                    camera.setErrorCallback(errorCallback);
                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), width, height);
                    if (size != null) {
                        parameters.setPreviewSize(size.width, size.height);
                    }
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    camera.setParameters(parameters);
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                    for (int i = 0; i < CALLBACK_BUFFERS; i++) {
                        camera.addCallbackBuffer(new byte[bufferSize]);
                    }
                } catch (Exception e) {
                    closeCamera();
                    stateListener.onCameraFailedToOpen(e);
                    return;
                }
                stateListener.onCameraStarted(camera);
            }
        });
    }

    /**
     * The preview size whose area is closest to the requested one; the largest when nothing is
     * requested.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        long wanted = (long) width * height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            long area = (long) size.width * size.height;
            if (best == null) {
                best = size;
            } else if (wanted <= 0 ? area > (long) best.width * best.height
                    : Math.abs(area - wanted) < Math.abs((long) best.width * best.height - wanted)) {
                best = size;
            }
        }
        return best;
    }

    public void runOnCameraThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Stops the preview and releases the camera, and waits until that is done.
     */
    public void release() {
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        }, null);
        if (Thread.currentThread() == thread) {
            task.run();
            return;
        }
        handler.post(task);
        try {
            task.get();
        } catch (Exception e) {
            Log.e(TAG, "camera release failed", e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }
}
