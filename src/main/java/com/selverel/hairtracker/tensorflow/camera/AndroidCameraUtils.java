package com.selverel.hairtracker.tensorflow.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Orientation of camera frames relative to the screen.
 */
public class AndroidCameraUtils {

    /**
     * The turn that brings the first camera of the given facing upright for the current display
     * rotation, as Camera.setDisplayOrientation documents it; front camera frames are also
     * mirrored, as a mirror shows the user. Null when there is no such camera.
     */
    public static CameraFrame getCameraOrientation(Context context, boolean front) {
        CameraAccess.CameraProvider provider = new DefaultCameraProvider();
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int index = provider.findCameraByFacing(facing);
        if (index < 0) {
            return null;
        }
        CameraAccess.CameraInfo info = new CameraAccess.CameraInfo();
        provider.readCameraInfo(index, info);

        int degrees = displayRotationDegrees(context);
        int rotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        return CameraFrame.of(rotation, front);
    }

    public static int getOrientationIndex(CameraFrame orientation) {
        return orientation.ordinal();
    }

    private static int displayRotationDegrees(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
