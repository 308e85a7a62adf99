/*
 * Supplies MINA IoBuffers backed by direct ByteBuffers that are recycled instead of reallocated.
 * allocate() wraps the result of allocateNioBuffer(), which pops the most recently freed buffer
 * from a fixed stack of up to 32 entries when it is big enough, or else allocates a new direct
 * buffer. Each wrapper is an Nbuffer whose free() hands its ByteBuffer back through utilize(),
 * which pushes it onto the stack. All stack access goes through mPoolLock.
 */
package com.velnenor.screenrecording.streaming;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;

/**
 * Manager api handling re-use/release of allocated buffers.
 */
public class NbufferPoolAllocator implements IoBufferAllocator {

    private static final String TAG = NbufferPoolAllocator.class.getSimpleName();

    /**
     * Object to assure atomicity among all parallel operations.
     */
    private Object mPoolLock;

    /**
     * Array that holds the available DirectBuffers (byte buffers) for re-use.
     */
    private ByteBuffer mBuffersPool[];

    /**
     * Current first position that stores a available byte buffer (read from end to start using this index).
     */
    private volatile int mBuffersPos;

    /**
     * The maximum size of the {@link NbufferPoolAllocator#mBuffersPool}.
     */
    private static final int POOL_MAX_SIZE = 32;

    /**
     * Mina code makes use of {@link org.apache.mina.core.buffer.IoBuffer} and Nio direct buffers
     * In this implementation we utilize the Nio buffers reusing them.
     * Mina generates new {@link org.apache.mina.core.buffer.IoBuffer}
     */
    private class Nbuffer extends AbstractIoBuffer {

        /** Nio buffer instance to utilize.*/
        private ByteBuffer buf;

        /**
         * Creates a new instance.
         *
         * @param buf
         *            buf to utilize
         */
        protected Nbuffer(ByteBuffer buf) {
            // The capacity given to the base class is the buffer's full capacity, even when a
            // pooled buffer's limit was cut to a smaller request.
            super(NbufferPoolAllocator.this, buf.capacity());
            this.buf = buf;
            // Big-endian order is set on every wrap, so a recycled buffer never keeps a byte order
            // a previous user set.
            buf.order(ByteOrder.BIG_ENDIAN);
        }

        /**
         * Creates a new instance.
         *
         * @param parent
         *            IoBuffer which has to be parent
         * @param buf
         *            buf on which we operate
         */
        protected Nbuffer(Nbuffer parent, ByteBuffer buf) {
            // Derived buffers (duplicate, slice, read-only view) are tied to their parent through
            // the base constructor and work on a view of the same memory.
            super(parent);
            this.buf = buf;
        }

        @Override
        public ByteBuffer buf() {
            return buf;
        }

        @Override
        protected void buf(ByteBuffer buf) {
            this.buf = buf;
        }

        @Override
        protected IoBuffer duplicate0() {
            return new Nbuffer(this, this.buf.duplicate());
        }

        @Override
        protected IoBuffer slice0() {
            return new Nbuffer(this, this.buf.slice());
        }

        @Override
        protected IoBuffer asReadOnlyBuffer0() {
            return new Nbuffer(this, this.buf.asReadOnlyBuffer());
        }

        @Override
        public byte[] array() {
            return buf.array();
        }

        @Override
        public int arrayOffset() {
            return buf.arrayOffset();
        }

        @Override
        public boolean hasArray() {
            return buf.hasArray();
        }

        @Override
        public void free() {
            // Freeing returns the buffer to the pool instead of releasing it, so the underlying
            // ByteBuffer may be handed to the next allocate call.
            utilize(this);
        }

    }

    /**
     * Creates a new instance.
     */
    public NbufferPoolAllocator() {
        mPoolLock = new Object();
        mBuffersPool = new ByteBuffer[POOL_MAX_SIZE];
        mBuffersPos = 0;
    }

    @Override
    public IoBuffer allocate(int capacity, boolean direct) {
        return wrap(allocateNioBuffer(capacity, direct));
    }

    @Override
    public ByteBuffer allocateNioBuffer(int capacity, boolean direct) {
        ByteBuffer buf = null;

        //Synchronized the buffers pool in order to take the latest buffer available.
        synchronized (mPoolLock) {
            // Pops the top of the stack. If that buffer is smaller than requested, it is not put
            // back and a new one is allocated below.
            if (mBuffersPos > 0) {
                --mBuffersPos;
                ByteBuffer freeByteBuffer = mBuffersPool[mBuffersPos];

                //If the available bytebuffer capacity is greater or equal with the requested one update accordingly.
                if (freeByteBuffer.capacity() >= capacity) {
                    // Example: a pooled buffer of capacity 4096 serving a request for 1000 gets
                    // limit 1000 and position 0, so callers see 1000 usable bytes while its
                    // capacity stays 4096.
                    buf = freeByteBuffer;
                    ((Buffer) buf).limit(capacity); // Extend or reduce actual capacity
                    ((Buffer) buf).position(0);
                }
            }
        }
        if (buf == null) {
            // The direct flag is not consulted: fresh buffers are always direct.
            buf = ByteBuffer.allocateDirect(capacity);
        }

        return buf;
    }

    @Override
    public IoBuffer wrap(ByteBuffer byteBuffer) {
        return new Nbuffer(byteBuffer);
    }

    @Override
    public void dispose() {
        // Nothing to handle on release.
    }

    /**
     * Utilize the given buffer by saving it to the used buffers pool for re-using it in the future.
     * @param buffer The Nbuffer to utilize
     */
    private void utilize(Nbuffer buffer) {

        // Read-only views are never pooled, so allocate() cannot hand out a buffer that rejects
        // writes.
        if (buffer == null || buffer.isReadOnly()) {
            return;
        }

        synchronized (mPoolLock) {
            // Only direct buffers go back, and only while fewer than 32 are stored; when the stack
            // is full, the buffer is simply not kept.
            if (buffer.buf() != null && mBuffersPos < POOL_MAX_SIZE && buffer.isDirect()) {
                mBuffersPool[mBuffersPos] = buffer.buf();
                ++mBuffersPos;
            }
        }

    }

}
