/*
 * Keeps a fixed number of returned bitmaps for reuse. obtain hands back a stored bitmap whose size
 * and config match and removes it from the pool, or else allocates a new one. recycle puts a
 * bitmap in the first empty slot, or overwrites slots in turn when the pool is full. Both methods
 * lock the pool, so threads can share it.
 */
package com.selverel.hairtracker.tensorflow.frame;

import android.graphics.Bitmap;

/**
 * A simple bitmap allocator.
 */
public class BitmapPool {

    Bitmap[] bitmaps;
    /**
     * Next slot to overwrite once every slot is taken; it stays in 0..size-1.
     */
    int      writeIndex;

    public BitmapPool (int size) {
        writeIndex = 0;
        bitmaps = new Bitmap[size];
    }

    public synchronized Bitmap obtain (Bitmap.Config config, int width, int height) {
        for( int i = 0; i < bitmaps.length; i++ ) {
            if( bitmaps[i] != null &&
                    bitmaps[i].getWidth() == width &&
                    bitmaps[i].getHeight() == height &&
                    config == bitmaps[i].getConfig() ) {
                Bitmap rval = bitmaps[i];
                // Clearing the slot keeps one stored bitmap from being handed to two callers.
                bitmaps[i] = null;
                return rval;
            }
        }
        return Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
    }

    public synchronized void recycle (Bitmap old) {
        for( int i = 0; i < bitmaps.length; i++ ) {
            if (bitmaps[i] == null) {
                bitmaps[i] = old;
                return;
            }
        }
        // pool is full: overwrite slots round-robin
        bitmaps[writeIndex] = old;
        // With size 5, five recycles into a full pool write slots 0, 1, 2, 3 and 4, and the sixth
        // writes slot 0 again.
        writeIndex += 1;
        writeIndex %= bitmaps.length;
    }
}
