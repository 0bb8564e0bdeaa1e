/*
 * Recycles heap ByteBuffers of one fixed capacity: acquire reuses a pooled buffer or allocates a
 * new one, and release hands a buffer back for later reuse.
 */
package com.github.pribevel.vpn;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 简易 ByteBuffer 对象池，减少 GC 压力
 */
public class ByteBufferPool {
    private final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();
    private final int bufferSize;
    private final int maxPoolSize;

    public ByteBufferPool(int bufferSize, int maxPoolSize) {
        this.bufferSize = bufferSize;
        this.maxPoolSize = maxPoolSize;
    }

    public ByteBuffer acquire() {
        ByteBuffer buf = pool.poll();
        if (buf != null) {
            buf.clear();
            return buf;
        }
        return ByteBuffer.allocate(bufferSize);
    }

    public void release(ByteBuffer buf) {
        // Only buffers of exactly bufferSize are kept, so acquire never returns a wrongly sized
        // one; anything else is left for GC.
        if (buf != null && buf.capacity() == bufferSize && pool.size() < maxPoolSize) {
            buf.clear();
            pool.offer(buf);
        }
    }

    public void clear() {
        pool.clear();
    }
}
