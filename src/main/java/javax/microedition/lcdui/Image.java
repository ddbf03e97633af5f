/*
 * Wraps one Android Bitmap decoded from a byte range, and passes pixel reads and size queries
 * straight to it.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image over an Android bitmap.
 */
public class Image {
    private final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Image createImage(byte[] data, int offset, int length) {
        // decodeByteArray returns null for data it cannot decode, and that null is stored as is.
        return new Image(BitmapFactory.decodeByteArray(data, offset, length));
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // Pixels arrive as ARGB ints, with row r starting at rgbData[offset + r * scanlength];
        // scanlength equal to width packs the rows tightly.
        bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
