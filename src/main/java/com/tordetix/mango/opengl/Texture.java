/*
 * Holds a bitmap until the first bind, which creates a GL texture, uploads the bitmap with linear
 * filtering and edge clamping, and recycles the bitmap. Later binds just reuse the texture id.
 * release deletes the GL texture. FontCache.textureCount goes up on each upload and down on each
 * release.
 */
package com.tordetix.mango.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class Texture {

   protected Bitmap bitmap;

   protected int width;
   protected int height;

   protected int textureId;

   /**
    * True between the upload in bind and a release.
    */
   protected boolean uploaded;

   protected Texture() {
   }

   public void bind(GL10 gl) {

      if (!this.uploaded) {
         int sTexid[] = new int[1];

         gl.glGenTextures(1, sTexid, 0);
         this.textureId = sTexid[0];

         gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);

         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bitmap, 0);
         // The bitmap is recycled and dropped after the upload, so from then on the pixels live
         // only in GL.
         this.bitmap.recycle();
         this.bitmap = null;
         this.uploaded = true;
         FontCache.textureCount++;
      }
      else {
         gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
      }
   }

   public void release(GL10 aGl) {

      if (this.uploaded) {
         // With no GL, the texture stays uploaded and the counter stays unchanged.
         if (aGl != null) {
            aGl.glEnable(GL10.GL_TEXTURE_2D);
            aGl.glDeleteTextures(1, new int[]{ this.textureId }, 0);
            this.uploaded = false;
            FontCache.textureCount--;
         }
      }
   }

   public int getHeight() {
      return height;
   }

   public int getWidth() {
      return width;
   }

   /**
    * Width and height are read now because the bitmap is gone after the first bind.
    */
   public Texture(Bitmap bitmap) {
      this.bitmap = bitmap;
      this.width = bitmap.getWidth();
      this.height = bitmap.getHeight();
      this.uploaded = false;
   }
}
