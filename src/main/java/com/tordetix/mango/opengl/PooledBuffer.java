/*
 * Wraps one direct, native-order block of capacity * 4 bytes, seen through int and float views
 * that share memory but keep separate positions. bucket records which BufferPool list the buffer
 * returns to, with -1 meaning none.
 */
package com.tordetix.mango.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PooledBuffer {
	protected ByteBuffer bytes;
	protected IntBuffer ints;
	protected FloatBuffer floats;
	protected int capacity;
	/**
	 * BufferPool.recycle skips buffers whose flag is false.
	 */
	protected boolean available;
	protected int bucket;
	
	public PooledBuffer(int capacity, int bucket) {
		this.capacity = capacity;	
		this.bucket = bucket;
		this.bytes = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder());
		this.ints = bytes.asIntBuffer();
		this.floats = bytes.asFloatBuffer();
		this.available = true;
	}
	
	public FloatBuffer getFloatBuffer() {
		return floats;
	}
	
	public int getCapacity() { 
		return capacity; 
	}
	
	public boolean isAvailable() { 
		return available; 
	}

	/**
	 * Writes through the int view and advances the float view by the same count, so the float
	 * position also reports how much has been written; putting 6 ints moves both positions to 6.
	 */
	public void putInts(int[] vertices, int offset, int count) {
		ints.put(vertices, offset, count);
		((Buffer)floats).position(floats.position() + count);
	}

	public void rewind() {
		((Buffer)ints).position(0);
		((Buffer)floats).position(0);
	}
	
	public void setAvailable(boolean available) {
		this.available = available;
	}
}
