package com.selverel.hairtracker.tensorflow.frame;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers a single static bitmap to the frame consumer.
 */
public class StaticBitmapProducer extends FrameProducer {
    private static final String TAG = "MFEHair";

    private final AtomicBoolean stopped = new AtomicBoolean( false );
    /**
     * True until the first delivery. stop resets it, so a restart reports a new texture again.
     */
    private final AtomicBoolean firstFrame = new AtomicBoolean( true );

    private HandlerThread thread;
    private Handler handler;

    private Bitmap bitmap;

    private int width;
    private int height;

    public StaticBitmapProducer( @NonNull FrameConsumer frameConsumer, @NonNull  Bitmap bitmap ) {
        super(frameConsumer);
        this.width  = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.firstFrame.set(true);
    }

    @Override
    public void start(int width, int height ) { // starts a thread for delivering the bitmap.
        if( bitmap == null ) return;
        thread = new HandlerThread( TAG );
        thread.start();
        handler = new Handler( thread.getLooper());
        stopped.set(false);
        // The consumer is notified before the frame is posted.
        mFrameConsumer.onFrameProducerStarted();

        handler.post( new Runnable() { // immediately push the frame.
            @Override
            public void run() {
                // The lock makes the read and the reset one step, so exactly one delivery reports
                // true even when racing deliverFrame.
                synchronized( firstFrame ) { // all this just so we can distinguish the first frame....
                    mFrameConsumer.onReceivedFrame(bitmap, firstFrame.get(), true);
                    firstFrame.set(false);
                }
            }
        });
    }

    /**
     * Delivers on the caller's thread, independently of start, and always marks the frame as
     * flipped.
     */
    public void deliverFrame() {
        synchronized( firstFrame ) { // all this just so we can distinguish the first frame....
            mFrameConsumer.onReceivedFrame(bitmap, firstFrame.get(), true);
            firstFrame.set(false);
        }
    }

    @Override
    public void stop () {
        this.stopped.set(true);
        this.firstFrame.set(true);
        // release resources here!
        if( thread != null ) {
            // A delivery still pending is dropped, so it cannot take the first frame of a restart.
            handler.removeCallbacksAndMessages(null);
            thread.quitSafely();
            thread = null;
        }
    }
}
