/*
 * A single shared pool reuses byte arrays, keyed by their exact length. The LruCache holds up to
 * 10 entries and only one array per length, so recycling a second array of a length already held
 * replaces the first.
 */
package com.selverel.hairtracker.tensorflow.tracking;

import android.util.LruCache;

class BufferPool {
    private class CachedBuffer {
        public CachedBuffer(byte[] data) {
            this.data = data;
        }
        byte[] data;
    }

    private LruCache<Integer, CachedBuffer> buffers = new LruCache<Integer, CachedBuffer>(10);
    private static BufferPool instance = null;

    public static synchronized BufferPool getInstance() {
        if (instance == null) {
            instance = new BufferPool();
        }
        return instance;
    }

    public byte[] take(int size) {
        // remove rather than get, so the same array is never handed to two callers at once.
        CachedBuffer cachedBuffer = buffers.remove(size);

        if (cachedBuffer != null && cachedBuffer.data != null) {
            return cachedBuffer.data;
        } else {
            return new byte[size];
        }
    }

    public void recycle(byte[] buffer) {
        if (buffer == null) return;
        buffers.put(buffer.length, new CachedBuffer(buffer));
    }
}
