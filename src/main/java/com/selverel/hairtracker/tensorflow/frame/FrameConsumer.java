package com.selverel.hairtracker.tensorflow.frame;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

/**
 * The most basic interface to receive new data from.
 */
@Keep
public interface FrameConsumer {
    // Notification that frame production has started.
    void onFrameProducerStarted();
    // receipt of data from the producer.
    void onReceivedFrame( Bitmap buffer, boolean hasNewTex, boolean flipped );
}
