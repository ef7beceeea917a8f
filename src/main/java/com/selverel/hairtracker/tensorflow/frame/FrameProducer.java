/*
 * Base for frame sources: it holds the consumer each subclass delivers frames to, and subclasses
 * implement start with a requested size and stop.
 */
package com.selverel.hairtracker.tensorflow.frame;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public abstract class FrameProducer {
    protected final FrameConsumer mFrameConsumer;

    public FrameProducer(@NonNull FrameConsumer frameConsumer) {
        mFrameConsumer = frameConsumer;
    }

    public abstract void start(int width, int height );
    public abstract void stop();
}
