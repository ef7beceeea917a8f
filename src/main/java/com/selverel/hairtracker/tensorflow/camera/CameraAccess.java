package com.selverel.hairtracker.tensorflow.camera;

import android.hardware.Camera;

/**
 * Access to the device cameras, so that the controller does not depend on how they are opened.
 */
public class CameraAccess {

    public interface CameraProvider {
        int getCameraCount();

        Camera openCamera(int index);

        Camera openDefaultCamera();

        boolean hasCamera(int facing);

        void readCameraInfo(int index, CameraInfo result);

        Camera openCameraByFacing(int cameraFacing);

        int findCameraByFacing(int cameraFacing);
    }

    /**
     * The part of Camera.CameraInfo the app reads.
     */
    public static class CameraInfo {
        public int facing;
        public int orientation;
    }
}
