/*
 * Answers camera queries and opens cameras through the framework's static android.hardware.Camera
 * methods, and keeps no state of its own. Lookups by facing go through findCameraByFacing, so
 * hasCamera and openCameraByFacing both depend on its scan order.
 */
package com.selverel.hairtracker.tensorflow.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

/**
 * Implementation of the CameraProvider interface using the default framework
 * methods.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DefaultCameraProvider implements CameraAccess.CameraProvider {
    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int index) {
        return Camera.open(index);
    }

    @Override
    public Camera openDefaultCamera() {
        // Index 0 is simply the first camera the framework lists; it is not picked by facing.
        return Camera.open(0);
    }

    @Override
    public boolean hasCamera(int facing) {
        return findCameraByFacing(facing) != -1;
    }

    @Override
    public void readCameraInfo(int index, CameraAccess.CameraInfo result) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        // Only facing and orientation are copied into the caller's object, so other framework
        // fields are not available through it.
        result.facing = info.facing;
        result.orientation = info.orientation;
    }

    @Override
    public Camera openCameraByFacing(int cameraFacing) {
        return Camera.open(findCameraByFacing(cameraFacing));
    }

    @Override
    public int findCameraByFacing(int cameraFacing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // One CameraInfo is reused for every index, and the lowest matching index wins: with back
        // cameras at 0 and 2, asking for a back camera returns 0.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                return i;
            }
        }
        // -1 means no camera has the requested facing.
        return -1;
    }
}
