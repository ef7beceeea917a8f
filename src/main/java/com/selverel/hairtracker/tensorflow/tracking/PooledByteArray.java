/*
 * Borrows a byte array from the shared BufferPool and returns it once on release, leaving data
 * null afterward. The finalizer releases it if that was not done already.
 */
package com.selverel.hairtracker.tensorflow.tracking;

public class PooledByteArray {
    public byte[] data;

    public PooledByteArray(int size) {
        data = BufferPool.getInstance().take(size);
    }

    public static PooledByteArray copyOf(byte[] source) {
        if (source != null) {
            final PooledByteArray newCopy = new PooledByteArray(source.length);
            // Pooled arrays are keyed by exact length, so the borrowed array is as long as source
            // and the whole of source is copied.
            System.arraycopy(source, 0, newCopy.data, 0, newCopy.data.length);
            return newCopy;
        } else {
            return null;
        }
    }

    /**
     * Synchronized, so concurrent callers return the array to the pool only once.
     */
    public synchronized void release() {
        if (data != null) {
            BufferPool.getInstance().recycle(data);
            data = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
