/*
 * Wraps a direct, native-order byte buffer viewed as shorts so that OpenGL can read vertex data
 * from it. Callers put shorts, rewind, and then hand getShortBuffer to GL. The valid flag is plain
 * state that other code sets.
 */
package com.tordetix.mango.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class DirectShortBuffer {
   public DirectShortBuffer(int aCapacity, int aBucket) {
      this.capacity = aCapacity;
      this.bucket = aBucket;
      // Two bytes per short, so a capacity of 100 allocates 200 bytes.
      this.byteBuffer = ByteBuffer.allocateDirect(aCapacity * 2).order(ByteOrder.nativeOrder());
      this.shortBuffer = this.byteBuffer.asShortBuffer();
      this.valid = true;
   }

   public ShortBuffer getShortBuffer() {
      return shortBuffer;
   }

   protected int bucket;
   protected int capacity;
   protected ByteBuffer byteBuffer;
   protected ShortBuffer shortBuffer;
   protected boolean valid;

   public int getCapacity() {
      return capacity;
   }

   public boolean getValid() {
      return valid;
   }

   /**
    * Each put advances the position, so rewind must come before GL reads the buffer.
    */
   public void put(short[] aArray, int aOffset, int aLength) {
      this.shortBuffer.put(aArray, aOffset, aLength);
   }

   /**
    * Only the position goes back to zero, so GL reads from the first short.
    */
   public void rewind() {
      ((Buffer)this.shortBuffer).position(0);
   }

   public void setValid(boolean aValid) {
      this.valid = aValid;
   }
}
