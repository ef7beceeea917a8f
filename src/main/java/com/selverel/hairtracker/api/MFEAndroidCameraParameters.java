package com.selverel.hairtracker.api;

/**
 * Which camera startRunningWithCamera opens.
 */
public class MFEAndroidCameraParameters {
    public boolean isFrontCamera = true;
}
