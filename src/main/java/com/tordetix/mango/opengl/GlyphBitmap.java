/*
 * Holds the pixels for one region of a texture in one of three forms: an Android Bitmap with its
 * encoded bytes, an int array of pixels, or a direct byte buffer of raw RGBA. upload copies
 * whichever form is present into the bound texture with texSubImage2D. read and write store the
 * data as a type byte followed by either the encoded image or the width, height and raw bytes, and
 * raw data written from int pixels reads back in the byte-buffer form. The int form can be padded
 * by one pixel with addBorder, which also bleeds colour into transparent pixels.
 */
package com.tordetix.mango.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Image data for a texture region, held as a bitmap, as raw pixels or as a direct byte buffer
 */
public class GlyphBitmap {
    protected Bitmap bitmap;
    protected int[] pixels;
    protected int width, height;
    protected byte[] encodedBytes;
    protected ByteBuffer buffer;
    protected boolean ownsBitmap;

    public GlyphBitmap(Bitmap bitmap) {
        // Copies the bitmap's ARGB ints and reorders them; no reference to the bitmap is kept, so
        // this object has the int form only.
        this.pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        swapRedBlue();
    }

    public GlyphBitmap(Bitmap bitmap, byte[] encodedBytes) {
        this(bitmap, encodedBytes, false);
    }

    /**
     * With ownsBitmap true, upload recycles the bitmap after copying it to GL; read passes true
     * for the bitmap it decodes.
     */
    public GlyphBitmap(Bitmap bitmap, byte[] encodedBytes, boolean ownsBitmap) {
        this.bitmap = bitmap;
        this.encodedBytes = encodedBytes;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.ownsBitmap = ownsBitmap;
    }

    public GlyphBitmap(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public GlyphBitmap(byte[] pixels, int width, int height) {
        buffer = ByteBuffer.allocateDirect(pixels.length);
        buffer.put(pixels);
        buffer.position(0);
        this.width = width;
        this.height = height;
    }

    public static GlyphBitmap read(DataInputStream in) throws IOException {
        // The first byte selects the form: 0 means encoded image data, and any other value means
        // raw bytes.
        int dataType = in.read();
        if(dataType == 0) {
            // Read as encoded bitmap data
            int length = in.readInt();
            byte[] pixels = new byte[length];
            in.readFully(pixels);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding as ARGB_8888 makes upload take its RGBA, unsigned-byte path.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(pixels, 0, pixels.length, options);
            return new GlyphBitmap(bmp, pixels, true);
        } else {
            // Read as raw bytes
            int width = in.readInt();
            int height = in.readInt();
            byte[] pixels = new byte[in.readInt()];

            in.readFully(pixels);
            return new GlyphBitmap(pixels, width, height);
        }
    }

    /**
     * Pads the int pixels with one pixel on each side by repeating the edge pixels, so the outer
     * ring copies the nearest original pixel. Example: a 2x2 image becomes 4x4, with each corner
     * copied from the nearest original corner. Only the int form is supported.
     */
    public void addBorder() {
        if(pixels == null) throw new IllegalArgumentException();

        int[] newPixels = new int[(width + 2) * (height + 2)];

        // copy original pixels into the middle
        for(int y = 0; y < height; y++) {
            System.arraycopy(pixels, y * width, newPixels, (y + 1) * (width + 2) + 1, width);
        }

        // The side columns are filled on the inner rows first; the top and bottom rows are then
        // copied whole from the already-extended rows, which fills the corners.
        for(int y = 1; y < height + 1; y++) {
            newPixels[y * (width + 2)] = newPixels[y * (width + 2) + 1];
            newPixels[y * (width + 2) + (width + 1)] = newPixels[y * (width + 2) + width];
        }

        System.arraycopy(newPixels, width + 2, newPixels, 0, width + 2);
        System.arraycopy(newPixels, height * (width + 2), newPixels, (height + 1) * (width + 2), width + 2);

        pixels = newPixels;
        width += 2;
        height += 2;

        bleedEdges();
    }

    /**
     * Turns each ARGB int into ABGR, the order that write emits as R, G, B, A bytes. Example:
     * 0x80112233 becomes 0x80332211.
     */
    public void swapRedBlue() {
        for(int i = pixels.length - 1; i >= 0; i--) {
            int pixel = pixels[i];
            pixels[i] = (pixel & 0xFF00FF00) | ((pixel & 0xFF) << 16) | ((pixel & 0x00FF0000) >> 16);
        }
    }

    /**
     * Give fully transparent pixels the colour of an opaque neighbour, so filtering doesn't darken edges
     */
    protected void bleedEdges() {
        // Neighbour offsets in the row-major array: left, right, up, down, then the four
        // diagonals. The loops skip the outer ring, so every offset stays inside the array.
        int[] dirDelta = new int[] { -1, 1, -width, width, -width - 1, -width + 1, width - 1, width + 1 };

        for(int y = 1; y<height - 1; y++) {
            int offset = y * width;
            for(int x = 1; x < width - 1; x++) {
                int index = offset + x;
                // The copied colour keeps alpha 0, so a bled pixel never acts as a source; only
                // pixels that were not transparent to begin with spread, one pixel deep.
                if((pixels[index] & 0xFF000000) == 0) {
                    for(int dir = 0; dir < dirDelta.length; dir++) {
                        int value = pixels[index + dirDelta[dir]];
                        if((value & 0xFF000000) != 0)  {
                            pixels[index] = 0x00FFFFFF & value;
                            break;
                        }
                    }
                }
            }
        }
    }

    public Buffer getBuffer() {
        if(buffer != null) return buffer;
        else return IntBuffer.wrap(pixels);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Picks the GL format and type that match the bitmap's config, and falls back to letting
     * GLUtils choose. Afterwards both the bitmap and the int pixels are dropped, so call write
     * before upload if the data must be saved.
     */
    public void upload(GL10 gl, int x, int y) {
        if(bitmap != null) {
            if(bitmap.getConfig() == Bitmap.Config.ARGB_8888)
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
            else if(bitmap.getConfig() == Bitmap.Config.ARGB_4444)
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA,
                        GL10.GL_UNSIGNED_SHORT_4_4_4_4);
            else if(bitmap.getConfig() == Bitmap.Config.RGB_565)
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
            else
                GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap);
            // A bitmap supplied by the caller without ownership is only dereferenced here, not
            // recycled.
            if(ownsBitmap) bitmap.recycle();
            bitmap = null;
        } else if(pixels != null) {
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                    IntBuffer.wrap(pixels));
        } else {
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                    buffer);
        }

        pixels = null;
    }

    /**
     * Writes the layout that read expects. The bitmap form needs encodedBytes. The int form writes
     * 4 bytes per pixel, low byte first, which after swapRedBlue gives R, G, B, A, and its length
     * field is the pixel count times 4. The byte-buffer-only form throws.
     */
    public void write(DataOutputStream out) throws IOException {
        if(bitmap != null) {
            out.write(0);
            out.writeInt(encodedBytes.length);
            out.write(encodedBytes);
        } else if(pixels != null) {
            out.write(1);
            out.writeInt(width);
            out.writeInt(height);
            int length = pixels.length;
            out.writeInt(length * 4);
            for(int i = 0; i < length; i++) {
                int pixel = pixels[i];
                out.write(pixel);
                out.write(pixel >> 8);
                out.write(pixel >> 16);
                out.write(pixel >> 24);
            }
        } else {
            throw new IllegalArgumentException();
        }
    }
}
