package com.selverel.hairtracker.tensorflow.frame;

import android.support.annotation.Keep;

/**
 * Interface used to generate a FrameProducer.
 */
@Keep
public interface FrameProducerFactory {
}
