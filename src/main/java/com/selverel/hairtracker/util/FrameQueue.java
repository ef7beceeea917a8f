package com.selverel.hairtracker.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue between a producer and one consumer thread. offer never blocks: when the queue
 * is full the oldest items make room and are handed back so their buffers can be reused. take
 * blocks until an item arrives and returns null once the queue is closed.
 */
public class FrameQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private boolean closed = false;

    public FrameQueue(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns the items dropped to make room, or, once closed, the offered item itself.
     */
    public synchronized List<T> offer(T item) {
        List<T> dropped = new ArrayList<>();
        if (closed) {
            dropped.add(item);
            return dropped;
        }
        while (items.size() >= capacity) {
            dropped.add(items.pollFirst());
        }
        items.addLast(item);
        notifyAll();
        return dropped;
    }

    public synchronized T take() {
        while (!closed && items.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return closed ? null : items.pollFirst();
    }

    public synchronized void close() {
        closed = true;
        items.clear();
        notifyAll();
    }
}
