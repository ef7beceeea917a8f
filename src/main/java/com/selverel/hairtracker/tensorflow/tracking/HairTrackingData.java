package com.selverel.hairtracker.tensorflow.tracking;

import android.graphics.Bitmap;

/**
 * One tracking result handed from the tracker to the renderer: the hair mask, the uploaded frame
 * texture, the native colour histogram of the frame and whether the frame is mirrored.
 */
public class HairTrackingData {
    public final Bitmap mask;
    public Bitmap frame;
    public final int textureId;
    public final long histogramState;
    public final boolean mirrored;

    public HairTrackingData(Bitmap mask, int textureId, long histogramState, boolean mirrored) {
        this.mask = mask;
        this.textureId = textureId;
        this.histogramState = histogramState;
        this.mirrored = mirrored;
    }

    public boolean hasFrame() {
        return frame != null;
    }
}
