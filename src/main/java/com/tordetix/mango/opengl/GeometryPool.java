/*
 * Holds queued triangles in two parallel arrays, six values per triangle in each, with count
 * measured in triangles. A caller reads getOffset, calls reserve, then writes into both arrays at
 * that offset. The create methods copy the first count * 6 values into pooled buffers, and reset
 * only zeroes count.
 */
package com.tordetix.mango.opengl;

public class GeometryPool {
   public GeometryPool(int aSize) {
      this.texCoordData = new int[aSize * 6];
      this.vertexData = new short[aSize * 6];
      this.count = 0;
   }

   public int getOffset() {
      return this.count * 6;
   }

   public PooledBuffer createTexCoordBuffer() {
      return SpriteBatch.newIntBuffer(this.texCoordData, 0, this.count * 6);
   }

   public DirectShortBuffer createVertexBuffer() {
      return SpriteBatch.newShortBuffer(this.vertexData, 0, this.count * 6);
   }

   public void reset() {
      this.count = 0;
   }

   /**
    * Grows both arrays to the same length, at least doubling them. Example: with 6 slots and count
    * 1, reserve(2) needs 18, so both arrays become max(12, 18) = 18 long.
    */
   public final void reserve(int aCount) {
      int sRequired = (this.count + aCount) * 6;
      if (sRequired > this.texCoordData.length) {
         int[] sBuffer = new int[Math.max(this.texCoordData.length * 2, sRequired)];

         System.arraycopy(this.texCoordData, 0, sBuffer, 0, this.texCoordData.length);
         this.texCoordData = sBuffer;

         short[] sVertexBuffer = new short[this.texCoordData.length];

         System.arraycopy(this.vertexData, 0, sVertexBuffer, 0, this.vertexData.length);
         this.vertexData = sVertexBuffer;
      }
      this.count += aCount;
   }

   public int[] texCoordData;
   public short[] vertexData;
   public int count;
}
