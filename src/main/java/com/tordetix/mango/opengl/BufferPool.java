/*
 * Keeps static free lists of direct buffers, grouped into eleven size buckets, so vertex and
 * texture-coordinate buffers can be reused instead of reallocated. obtain and obtainShortBuffer
 * map a requested capacity to the smallest bucket that fits, then pop a free buffer or allocate
 * one at the full bucket size. recycle and recycleShortBuffer rewind a pooled buffer and push it
 * back onto its list. Requests above the largest bucket get an unpooled buffer tagged with bucket
 * -1, which recycling ignores.
 */
package com.tordetix.mango.opengl;

import java.util.ArrayList;
import java.util.List;

public class BufferPool {
    /**
     * Each size doubles the previous one, from 12 up to 12288. findBucket hard-codes indices 2, 5
     * and 8 and an end of 11, so it must be updated if this table changes.
     */
    protected static int[] bucketSizes = new int[] { 3 * 4, 6 * 4, 12 * 4, 24 * 4, 48 * 4, 96 * 4, 192 * 4, 384 * 4,
            768 * 4, 1536 * 4, 3072 * 4 };

    /**
     * Index i holds free buffers of exactly bucketSizes[i]; obtain hands out the last element
     * first.
     */
    protected static List<PooledBuffer>[] freeBuffers;
    protected static List<DirectShortBuffer>[] freeShortBuffers;

    static {
        freeBuffers = new List[bucketSizes.length];
        freeShortBuffers = new List[bucketSizes.length];
        for(int i = 0; i < bucketSizes.length; i++) {
            freeBuffers[i] = new ArrayList<PooledBuffer>();
            freeShortBuffers[i] = new ArrayList<DirectShortBuffer>();
        }
    }

    public static PooledBuffer obtain(int capacity) {
        int bucket = findBucket(capacity);
        if(bucket == -1) return new PooledBuffer(capacity, -1);

        List<PooledBuffer> buffers = freeBuffers[bucket];
        if(buffers.size() > 0) {
            return buffers.remove(buffers.size() - 1);
        }

        // The buffer gets the bucket size rather than the requested one, so once recycled it can
        // serve any later request that maps to the same bucket.
        return new PooledBuffer(bucketSizes[bucket], bucket);
    }

    public static DirectShortBuffer obtainShortBuffer(int capacity) {
        int bucket = findBucket(capacity);
        if(bucket == -1) return new DirectShortBuffer(capacity, -1);

        List<DirectShortBuffer> buffers = freeShortBuffers[bucket];
        if(buffers.size() > 0) {
            return buffers.remove(buffers.size() - 1);
        }

        return new DirectShortBuffer(bucketSizes[bucket], bucket);
    }

    /**
     * Narrows the search to one group of buckets by comparing against bucketSizes[2], [5] and [8],
     * then scans that group. Example: 100 is at most 384 but above 48, so indices 3 to 5 are
     * scanned; 96 is too small and 192 fits, so 4 is returned. Zero or negative capacities map to
     * bucket 0, and anything above 12288 returns -1.
     */
    protected static int findBucket(int capacity) {
        int start, end;

        if(capacity <= bucketSizes[5]) {
            if(capacity <= bucketSizes[2]) {
                start = 0;
                end = 3;
            } else {
                start = 3;
                end = 6;
            }
        } else {
            if(capacity <= bucketSizes[8]) {
                start = 6;
                end = 9;
            } else {
                start = 9;
                end = 11;
            }
        }

        for(int i = start; i < end; i++) {
            if(bucketSizes[i] >= capacity) return i;
        }

        return -1;
    }

    public static void recycle(PooledBuffer buffer) {
        // Buffers whose available flag is false are left alone, and unpooled buffers with bucket
        // -1 are simply dropped.
        if(!buffer.isAvailable()) return;

        if(buffer.bucket != -1) {
            buffer.rewind();
            freeBuffers[buffer.bucket].add(buffer);
        }
    }

    public static void recycleShortBuffer(DirectShortBuffer buffer) {
        if(!buffer.getValid()) return;

        if(buffer.bucket != -1) {
            buffer.rewind();
            freeShortBuffers[buffer.bucket].add(buffer);
        }
    }

}
