/*
 * Records drawing as a list of entries, each with one texture, one color and one vertex buffer,
 * and replays them with OpenGL ES 1.x. Draw calls write triangles into a shared GeometryPool. A
 * change of texture or color, or any call that needs the list in order, runs flushPending, which
 * copies the pool into pooled direct buffers as a new entry. render flushes, sets the viewport and
 * matrix, then draws each entry, using static fields in GlGraphics to skip repeated matrix,
 * texture and color calls. Each entry remembers the batch that created it, and only that batch
 * returns its buffers in releaseBatches.
 */
package com.tordetix.mango.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class SpriteBatch {
   /**
    * Copies aLength ints into a buffer from BufferPool and rewinds it so GL reads from its start.
    * GeometryPool uses this for texture coordinates.
    */
   public static PooledBuffer newIntBuffer(int[] aSourceArray, int aOffset, int aLength) {

      PooledBuffer sBuffer = BufferPool.obtain(aLength);

      sBuffer.putInts(aSourceArray, aOffset, aLength);
      sBuffer.rewind();
      return sBuffer;
   }

   /**
    * Same as newIntBuffer, but for shorts; GeometryPool uses it for vertex data.
    */
   public static DirectShortBuffer newShortBuffer(short[] aSourceArray, int aOffset, int aLength) {

      DirectShortBuffer sBuffer = BufferPool.obtainShortBuffer(aLength);

      sBuffer.put(aSourceArray, aOffset, aLength);
      sBuffer.rewind();
      return sBuffer;
   }

   /**
    * Unpacks ARGB into floats in the range 0..1. Example: 0x80FF0000 gives red 1.0, green 0, blue
    * 0 and alpha 128 / 255, about 0.5.
    */
   private void setColor(GL10 aGl, int argb) {

      aGl.glColor4f(
            ((argb >> 16) & 255) / 255.0f,
            ((argb >> 8) & 255) / 255.0f,
            (argb & 255) / 255.0f,
            ((argb >> 24) & 255) / 255.0f);
   }

   /**
    * Resets the pool, which discards any triangles still queued in it. The color of -1 makes the
    * first draw with any real color start a new run.
    */
   public SpriteBatch(float aX, float aY, float aZoom, Rectangle aClip, GeometryPool aPool) {

      this.batches = new ArrayList<>();
      // Starts with ten color slots; addBatch doubles them as entries grow.
      this.colors = new int[10];
      this.color = -1;

      this.pool = aPool;
      this.pool.reset();

      this.x = aX;
      this.y = aY;
      this.zoom = aZoom;
      this.clip = aClip;
   }

   protected SpriteBatch() {
   }

   /**
    * Entries in draw order; colors holds the color of the entry at the same index.
    */
   protected List<BatchEntry> batches;
   protected int[] colors;

   /**
    * Color and texture of the run now queued in the pool; -1 means no run is open.
    */
   protected int color;
   protected GeometryPool pool;
   protected Texture texture;

   protected float x;

   protected float y;

   protected float zoom;

   /**
    * Null means the whole screen.
    */
   protected Rectangle clip;

   protected GlGraphics owner;

   /**
    * Added to x and y in render, on top of the position.
    */
   protected float offsetX;

   protected float offsetY;

   public void setX(float aX) {
      this.x = aX;
   }

   public void setOffsetX(float aX) {
      this.offsetX = aX;
   }

   public void setY(float aY) {
      this.y = aY;
   }

   public void setOffsetY(float aY) {
      this.offsetY = aY;
   }

   /**
    * Appends e and its color, doubling colors when the list outgrows it. For example, the 11th
    * entry turns 10 slots into 20.
    */
   protected void addBatch(BatchEntry e, int aNewColor) {

      this.batches.add(e);

      if (this.batches.size() > this.colors.length) {
         int[] sNewColors = new int[this.colors.length * 2];

         System.arraycopy(this.colors, 0, sNewColors, 0, this.colors.length);
         this.colors = sNewColors;
      }
      this.colors[this.batches.size() - 1] = aNewColor;
   }

   /**
    * The flush comes first so that queued triangles are drawn before e. The color slot is made
    * ready before the add.
    */
   public void addBatchAfterFlush(BatchEntry e, int o) {

      this.flushPending();

      if (this.batches.size() + 1 > this.colors.length) {
         int[] sNewColors = new int[this.colors.length * 2];

         System.arraycopy(this.colors, 0, sNewColors, 0, this.colors.length);
         this.colors = sNewColors;
      }

      this.colors[this.batches.size()] = o;
      this.batches.add(e);
   }

   /**
    * Both sides are flushed so neither leaves triangles in its pool. The colors array grows to at
    * least the combined count, and the other batch's colors are copied in after ours. Its entries
    * keep their owner, so releaseBatches here does not recycle them.
    */
   public void appendBatch(SpriteBatch aNewBatch) {

      this.flushPending();
      aNewBatch.flushPending();

      if (this.batches.size() + aNewBatch.batches.size() > this.colors.length) {
         int[] sNewColors = new int[Math.max(this.colors.length * 2, this.batches.size() + aNewBatch.batches.size())];

         System.arraycopy(this.colors, 0, sNewColors, 0, this.colors.length);
         this.colors = sNewColors;
      }

      System.arraycopy(aNewBatch.colors, 0, this.colors, this.batches.size(), aNewBatch.batches.size());
      this.batches.addAll(aNewBatch.batches);
   }

   /**
    * Works like appendBatch, but gives every appended entry aColor instead of its own color.
    */
   public void appendBatchWithColor(SpriteBatch aNewBatch, int aColor) {

      this.flushPending();
      aNewBatch.flushPending();

      if (this.batches.size() + aNewBatch.batches.size() > this.colors.length) {
         int[] sNewColors = new int[Math.max(this.colors.length * 2,
               this.batches.size() + aNewBatch.batches.size())];

         System.arraycopy(this.colors, 0, sNewColors, 0, this.colors.length);
         this.colors = sNewColors;
      }

      Arrays.fill(this.colors, this.batches.size(), this.batches.size() + aNewBatch.batches.size(), aColor);
      this.batches.addAll(aNewBatch.batches);
   }

   /**
    * Draws at the sprite's own size.
    */
   public void drawSprite(QuadBatch aBatch, int aIndex, int aOrientation, int aX, int aY, int aColor) {

      this.drawSpriteSized(aBatch, aIndex, aOrientation, aX, aY, -1, -1, aColor);
   }

   /**
    * A change of texture or color closes the current run, so each entry has a single texture and
    * color. A size of -1 means the sprite's own size. reserve(2) books one quad as two triangles,
    * and texture and vertex data share the offset sPos.
    */
   public void drawSpriteSized(QuadBatch aBatch, int aIndex, int aOrientation, int aX, int aY, int aWidth, int aHeight, int aColor) {

      if (aBatch.texture != this.texture || aColor != this.color) {
         this.flushPending();
         this.texture = aBatch.texture;
         this.color = aColor;
      }

      int sPos = this.pool.getOffset();

      this.pool.reserve(2);
      // The texture coordinates go to the same offset as the vertices that writeQuad writes next.
      aBatch.copyQuadVertices(aIndex, aOrientation, this.pool.texCoordData, sPos);

      int sWidth = aWidth == -1 ? aBatch.getWidth(aIndex) : aWidth;
      int sHeight = aHeight == -1 ? aBatch.getHeight(aIndex) : aHeight;

      // orientations from 4 on are drawn with width and height swapped
      boolean sRotated = aOrientation >= 4;

      writeQuad(sWidth, sHeight, aX, aY, sRotated, sPos);
   }

   /**
    * Draws the rectangle aSrcX, aSrcY, aSrcWidth, aSrcHeight of the sprite, in its own pixels
    * before any orientation, stretched to aWidth by aHeight. Its texture coordinates come from a
    * one-quad QuadBatch over the same texture.
    */
   public void drawFrameRegion(QuadBatch aBatch, int aIndex, int aOrientation, int aX, int aY, int aSrcX, int aSrcY,
         int aSrcWidth, int aSrcHeight, int aWidth, int aHeight, int aColor) {

      // The region uses aBatch.texture, so drawSpriteSized does not start a new run because of the
      // texture.
      QuadBatch sRegion = new QuadBatch(aBatch.texture, 1);
      sRegion.addQuad(aBatch.getX(aIndex) + aSrcX, aBatch.getY(aIndex) + aSrcY, aSrcWidth, aSrcHeight);
      this.drawSpriteSized(sRegion, 0, aOrientation, aX, aY, aWidth, aHeight, aColor);
   }

   /**
    * Draws at its own scale the part of the sprite from its top-left corner that fits aWidth by
    * aHeight; a sprite smaller than that is drawn whole.
    */
   public void drawFramePart(QuadBatch aBatch, int aIndex, int aOrientation, int aX, int aY, int aWidth, int aHeight, int aColor) {

      // Example: a 32 by 32 sprite with aWidth 20 and aHeight 40 draws its 20 by 32 top-left part.
      int sWidth = Math.min(aWidth, aBatch.getWidth(aIndex));
      int sHeight = Math.min(aHeight, aBatch.getHeight(aIndex));

      this.drawFrameRegion(aBatch, aIndex, aOrientation, aX, aY, 0, 0, sWidth, sHeight, sWidth, sHeight, aColor);
   }

   /**
    * Maps one unrotated sprite onto any four corners, as the triangles 1-2-3 and 2-3-4. The
    * corners are stored as given, without the y flip that writeQuad applies.
    */
   public void drawPatch(QuadBatch aBatch, int aIndex, int aX1, int aY1, int aX2, int aY2, int aX3, int aY3, int aX4, int aY4, int aColor) {

      if (aBatch.texture != this.texture || aColor != this.color) {
         this.flushPending();
         this.texture = aBatch.texture;
         this.color = aColor;
      }

      int sPos = this.pool.getOffset();
      this.pool.reserve(2);
      aBatch.copyQuadVertices(aIndex, 0, this.pool.texCoordData, sPos);

      short[] sVerts = pool.vertexData;

      sVerts[sPos++] = (short)aX1;
      sVerts[sPos++] = (short)aY1;
      sVerts[sPos++] = (short)aX2;
      sVerts[sPos++] = (short)aY2;
      sVerts[sPos++] = (short)aX3;
      sVerts[sPos++] = (short)aY3;
      sVerts[sPos++] = (short)aX2;
      sVerts[sPos++] = (short)aY2;
      sVerts[sPos++] = (short)aX3;
      sVerts[sPos++] = (short)aY3;
      sVerts[sPos++] = (short)aX4;
      sVerts[sPos] = (short)aY4;
   }

   /**
    * Queues untextured triangles from x,y pairs, six shorts per triangle. Any textured run is
    * closed first, since an entry without a texture gets no texture coordinates.
    */
   public void addVertices(short[] aVertices, int aOffset, int aLength, int aColor) {

      if (this.texture != null || aColor != this.color) {
         this.flushPending();
         this.texture = null;
         this.color = aColor;
      }

      int sPos = this.pool.getOffset();

      // six vertex values make up one triangle
      this.pool.reserve(aLength / 6);
      // Copies aLength shorts at the offset read before reserve.
      System.arraycopy(aVertices, aOffset, this.pool.vertexData, sPos, aLength);
   }

   /**
    * Draws the sprite rotated by aAngle degrees about the point (aX + aXOffset, aY + aYOffset).
    * Each corner's offset (dx, dy) from that pivot becomes (dx cos - dy sin, dy cos + dx sin).
    */
   public void drawRotatedSprite(QuadBatch aBatch, int aIndex, int aXOffset, int aYOffset, int aAngle, int aX, int aY, int aColor) {

      if (aBatch.texture != this.texture || aColor != this.color) {
         this.flushPending();
         this.texture = aBatch.texture;
         this.color = aColor;
      }

      int sPos = this.pool.getOffset();

      this.pool.reserve(2);
      aBatch.copyQuadVertices(aIndex, 0, this.pool.texCoordData, sPos);

      int sWidth = aBatch.getWidth(aIndex);
      int sHeight = aBatch.getHeight(aIndex);

      // Converts degrees to radians: 90 gives pi / 2.
      double sRotation = aAngle / 180.0 * Math.PI;
      double sCos = Math.cos(sRotation);
      double sSin = Math.sin(sRotation);

      // Corner 1 is the sprite's local (0, height); at angle 0 it lands at (aX, aY + height).
      // Corner 2 is (width, height), and corners 3 and 4 are the local (0, 0) and (width, 0).
      double sX1 = (aX + aXOffset) + -aXOffset * sCos - (sHeight - aYOffset) * sSin;
      double sY1 = (aY + aYOffset) + (sHeight - aYOffset) * sCos + -aXOffset * sSin;

      double sX2 = (aX + aXOffset) + (sWidth - aXOffset) * sCos - (sHeight - aYOffset) * sSin;
      double sY2 = (aY + aYOffset) + (sHeight - aYOffset) * sCos + (sWidth - aXOffset) * sSin;

      double sX3 = (aX + aXOffset) + -aXOffset * sCos - -aYOffset * sSin;
      double sY3 = (aY + aYOffset) + -aYOffset * sCos + -aXOffset * sSin;

      double sX4 = (aX + aXOffset) + (sWidth - aXOffset) * sCos - -aYOffset * sSin;
      double sY4 = (aY + aYOffset) + -aYOffset * sCos + (sWidth - aXOffset) * sSin;

      short[] sVerts = pool.vertexData;

      // Y is negated as in writeQuad, and the casts drop fractions toward zero. The triangles are
      // 1-2-3 and 2-3-4.
      sVerts[sPos++] = (short)sX1;
      sVerts[sPos++] = (short)-sY1;
      sVerts[sPos++] = (short)sX2;
      sVerts[sPos++] = (short)-sY2;
      sVerts[sPos++] = (short)sX3;
      sVerts[sPos++] = (short)-sY3;
      sVerts[sPos++] = (short)sX2;
      sVerts[sPos++] = (short)-sY2;
      sVerts[sPos++] = (short)sX3;
      sVerts[sPos++] = (short)-sY3;
      sVerts[sPos++] = (short)sX4;
      sVerts[sPos] = (short)-sY4;
   }

   /**
    * Writes two triangles, twelve shorts, at aPos for a quad whose top-left is (aX, aY).
    */
   protected void writeQuad(int aWidth, int aHeight, int aX, int aY, boolean aRotated, int aPos) {

      // Y is stored negated, so a larger aY goes further down. Example: aX 10, aY 20, width 4,
      // height 3 gives (10,-23), (14,-23), (10,-20) and (14,-23), (10,-20), (14,-20).
      aY = -aY;

      short[] sArray = pool.vertexData;

      // A rotated quad is height wide and width tall. Its corners come in a different order, so
      // the texture coordinates at the same offset fall on other corners.
      if (aRotated) {
         sArray[aPos++] = (short)aX;
         sArray[aPos++] = (short)aY;
         sArray[aPos++] = (short)aX;
         sArray[aPos++] = (short)(aY - aWidth);
         sArray[aPos++] = (short)(aX + aHeight);
         sArray[aPos++] = (short)aY;
         sArray[aPos++] = (short)aX;
         sArray[aPos++] = (short)(aY - aWidth);
         sArray[aPos++] = (short)(aX + aHeight);

         sArray[aPos++] = (short)aY;

         sArray[aPos++] = (short)(aX + aHeight);
         sArray[aPos] = (short)(aY - aWidth);
      }
      else {
         sArray[aPos++] = (short)aX;
         sArray[aPos++] = (short)(aY - aHeight);
         sArray[aPos++] = (short)(aX + aWidth);
         sArray[aPos++] = (short)(aY - aHeight);
         sArray[aPos++] = (short)aX;
         sArray[aPos++] = (short)aY;
         sArray[aPos++] = (short)(aX + aWidth);
         sArray[aPos++] = (short)(aY - aHeight);
         sArray[aPos++] = (short)aX;

         sArray[aPos++] = (short)aY;

         sArray[aPos++] = (short)(aX + aWidth);
         sArray[aPos] = (short)aY;
      }
   }

   /**
    * Clearing texture and color makes the next draw start a new run.
    */
   public void reset() {

      // Only the recorded entries go; triangles still in the pool stay.
      this.releaseBatches();

      this.texture = null;
      this.color = -1;
   }

   /**
    * Flushes, then returns a batch that shares this one's entry list and colors array rather than
    * copies of them. Its entries still name this batch as owner. It has no pool, so isEmpty and
    * flushPending ignore the pool for it.
    */
   @Override
   public SpriteBatch clone() {

      this.flushPending();

      SpriteBatch sClone = new SpriteBatch();

      sClone.batches = this.batches;
      sClone.colors = this.colors;
      sClone.x = this.x;
      sClone.y = this.y;
      sClone.zoom = this.zoom;
      sClone.clip = this.clip;
      return sClone;
   }

   /**
    * Returns buffers only for entries this batch created; appended entries belong to their own
    * owner. Untextured entries have no texture coordinate buffer. The list is cleared either way,
    * and a clone shares that list.
    */
   public void releaseBatches() {

      int sSize = this.batches.size();
      for (int i = 0; i < sSize; ++i) {
         BatchEntry sBatch = this.batches.get(i);
         if (sBatch.owner == this) {
            if (sBatch.texCoords != null) {
               BufferPool.recycle(sBatch.texCoords);
            }
            BufferPool.recycleShortBuffer(sBatch.vertices);
         }
      }

      this.batches.clear();
   }

   /**
    * The skipping below compares against GlGraphics.currentTexture and currentColor, so those
    * fields must match the real GL state.
    */
   public void render(GL10 gl) {

      this.flushPending();

      // The matrix is reloaded only when zoom, clip or the effective position differs from the
      // values cached in GlGraphics.
      if (GlGraphics.isFullScreen) {
         float aEffectiveX = this.x + this.offsetX;
         float aEffectiveY = this.y + this.offsetY;

         // The clip is compared by reference, so an equal but different Rectangle still reloads
         // the matrix.
         if (this.zoom != GlGraphics.cachedZoom
               || this.clip != GlGraphics.currentClip
               || aEffectiveX != GlGraphics.cachedX
               || aEffectiveY != GlGraphics.cachedY) {

            gl.glLoadIdentity();

            if (this.clip == null) {
               gl.glViewport(0, 0, GlGraphics.screenWidth, GlGraphics.screenHeight);
               gl.glScalef(this.zoom, this.zoom, 1.0F);
               gl.glTranslatef(aEffectiveX, -aEffectiveY, 0.0F);
            }
            else {
               // GL puts the viewport origin at the bottom left, so y is flipped. Example: screen
               // height 800, clip y 100, clip height 200 and zoom 1 give viewport y 500.
               gl.glViewport((int)(this.clip.x * this.zoom),
                     (int)(GlGraphics.screenHeight - this.clip.y * this.zoom - this.clip.height * this.zoom),
                     (int)(this.clip.width * this.zoom), (int)(this.clip.height * this.zoom));
               gl.glScalef(GlGraphics.screenWidth / (float)this.clip.width, GlGraphics.screenHeight
                  / (float)this.clip.height, 1.0F);
               // This reduces to a shift of (aEffectiveX - clip.x, clip.y - aEffectiveY).
               gl.glTranslatef(-(-aEffectiveX + this.clip.x), -(-(-aEffectiveY + this.clip.y)), 0.0F);
            }

            GlGraphics.cachedZoom = this.zoom;
            GlGraphics.currentClip = this.clip;
            GlGraphics.cachedX = aEffectiveX;
            GlGraphics.cachedY = aEffectiveY;
         }
      }
      else {
         // Here the identity is loaded on every call, so scale and translation are always
         // reapplied. Only the viewport is skipped when zoom and clip match the cache.
         gl.glLoadIdentity();

         if (this.zoom != GlGraphics.cachedZoom || this.clip != GlGraphics.currentClip) {
            if (this.clip == null) {
               gl.glViewport(0, 0, GlGraphics.screenWidth, GlGraphics.screenHeight);
               // Maps pixels to the range -1..1, centered on the screen. Example: screen 800 by
               // 600, zoom 1, position 0. Pixel x 0 becomes (0 - 400) * 2 / 800 = -1, and a stored
               // y of 0 becomes (0 + 300) * 2 / 600 = 1, the top.
               gl.glScalef(this.zoom * 2 / (float)GlGraphics.screenWidth, this.zoom * 2
                  / (float)GlGraphics.screenHeight, 1.0F);
               gl.glTranslatef(
                     (float)-(GlGraphics.screenWidth / 2.0f - this.x - this.offsetX) / this.zoom,
                     (float)(GlGraphics.screenHeight / 2.0f - this.y - this.offsetY) / this.zoom, 0.0F);
            }
            else {
               // The viewport is in pixels, not scaled by zoom here, with y flipped for GL's
               // bottom-left origin.
               gl.glViewport(this.clip.x, GlGraphics.screenHeight - this.clip.y - this.clip.height,
                  this.clip.width, this.clip.height);
               gl.glScalef(this.zoom * 2.0F / (float)this.clip.width, this.zoom * 2.0F
                  / (float)this.clip.height, 1.0F);
               gl.glTranslatef(
                     (float)-(this.clip.x + this.clip.width / 2.0f - this.x - this.offsetX) / this.zoom,
                     (float)(this.clip.y + this.clip.height / 2.0f - this.y - this.offsetY) / this.zoom, 0.0F);
            }

            GlGraphics.cachedZoom = this.zoom;
            GlGraphics.currentClip = this.clip;
         }
         else {
            // The viewport set for the same clip still holds, but the identity load dropped the
            // scale.
            if (this.clip == null) {
               gl.glScalef(this.zoom * 2 / (float)GlGraphics.screenWidth, this.zoom * 2
                  / (float)GlGraphics.screenHeight, 1.0F);
               gl.glTranslatef(
                     (float)-(GlGraphics.screenWidth / 2.0f - this.x - this.offsetX) / this.zoom,
                     (float)(GlGraphics.screenHeight / 2.0f - this.y - this.offsetY) / this.zoom, 0.0F);
            }
            else {
               gl.glScalef(this.zoom * 2.0F / (float)this.clip.width, this.zoom * 2.0F
                  / (float)this.clip.height, 1.0F);
               gl.glTranslatef(
                     (float)-(this.clip.x + this.clip.width / 2.0f - this.x - this.offsetX) / this.zoom,
                     (float)(this.clip.y + this.clip.height / 2.0f - this.y - this.offsetY) / this.zoom, 0.0F);
            }
         }
      }

      int sSize = this.batches.size();

      for (int i = 0; i < sSize; ++i) {
         BatchEntry sBatch = this.batches.get(i);

         // A null texture switches texturing off for untextured and line-strip entries.
         if (sBatch.texture != GlGraphics.currentTexture) {
            GlGraphics.currentTexture = sBatch.texture;

            if (GlGraphics.currentTexture != null) {
               gl.glEnable(GL10.GL_TEXTURE_2D);
               GlGraphics.currentTexture.bind(gl);
            }
            else {
               gl.glDisable(GL10.GL_TEXTURE_2D);
            }
         }
         // The color is looked up by the entry's index, which is why colors is kept in step with
         // batches.
         int sColor = this.colors[i];
         if (sColor != GlGraphics.currentColor) {
            GlGraphics.currentColor = sColor;
            this.setColor(gl, sColor);
         }

         if (GlGraphics.currentTexture != null) {
            // Texture coordinates are given only when there is a texture, matching flushPending,
            // which leaves them unset otherwise.
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sBatch.texCoords.getFloatBuffer());
         }
         gl.glVertexPointer(2, GL10.GL_SHORT, 0, sBatch.vertices.getShortBuffer());

         // Line-strip entries come from addRawBatch; all others are triangle lists.
         if (sBatch.lineStrip) {
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, sBatch.vertexCount);
         }
         else {
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, sBatch.vertexCount);
         }
      }
   }

   /**
    * Adds an untextured line strip outside the pool, copied straight into its own buffer. The
    * flush keeps earlier triangles ahead of it.
    */
   public void addRawBatch(short[] aVertices, int aOffset, int aSize, int aColor) {

      this.flushPending();

      BatchEntry sBatch = new BatchEntry();

      sBatch.owner = this;
      sBatch.texture = null;
      // Two shorts per vertex, so 10 values make 5 points.
      sBatch.vertexCount = aSize / 2;
      sBatch.vertices = newShortBuffer(aVertices, aOffset, aSize);
      sBatch.lineStrip = true;

      this.addBatch(sBatch, aColor);
   }

   /**
    * A pool count is in triangles, so there are count * 3 vertices. The current color is stored as
    * the entry's color value. Resetting texture and color afterwards forces the next draw to start
    * a new run.
    */
   protected void flushPending() {

      // Example: two sprites in one run reserve 4 triangles, so the entry holds 12 vertices from
      // 24 shorts.
      if (this.pool != null && this.pool.count > 0) {
         BatchEntry sBatch = new BatchEntry();

         sBatch.owner = this;
         sBatch.texture = this.texture;
         sBatch.vertexCount = this.pool.count * 3;

         if (this.texture != null) {
            sBatch.texCoords = this.pool.createTexCoordBuffer();
         }
         sBatch.vertices = this.pool.createVertexBuffer();
         sBatch.lineStrip = false;

         // The color stored is the run's color. The pool is reset so the next run starts at offset
         // 0.
         this.addBatch(sBatch, this.color);

         this.texture = null;
         this.color = -1;

         this.pool.reset();
      }
   }

   public Rectangle getClip() {
      return clip;
   }

   public GlGraphics getOwner() {
      return owner;
   }

   public float getZoom() {
      return zoom;
   }

   public float getX() {
      return x;
   }

   public float getY() {
      return y;
   }

   /**
    * Triangles still queued in the pool count as content. A clone has no pool.
    */
   public boolean isEmpty() {
      return this.batches.size() == 0 && (this.pool == null || this.pool.count == 0);
   }

   public void setClip(Rectangle clip) {
      this.clip = clip;
   }

   public void setOwner(GlGraphics owner) {
      this.owner = owner;
   }

   public void setZoom(float zoom) {
      this.zoom = zoom;
   }

   /**
    * One recorded draw; owner decides which batch recycles its buffers.
    */
   static protected class BatchEntry {
      public PooledBuffer texCoords;
      public DirectShortBuffer vertices;
      public boolean lineStrip;
      public int vertexCount;
      public Texture texture;
      public SpriteBatch owner;
   }
}
