/*
 * Tests TextBitmap's font and glyph interface. createTextBitmap picks a face and a size, then
 * getCharPixels returns one glyph as a width, a height and opaque gray pixels.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;

import mango.host.MangoRunner;

@RunWith(MangoRunner.class)
public class TextBitmapTest {
    /** The engine asks for a font by height, then for glyphs one at a time. */
    @Test
    public void glyphPixelsForTheEngine() {
        TextBitmap.createTextBitmap("missing.ttf", 20); // not in the assets: the default face
        int height = TextBitmap.getFontHeight();
        // The chosen font's height exceeds the requested 20.
        assertTrue(height > 20);
        Paint smaller = new Paint();
        smaller.setTextSize(TextBitmap.chooseBestPaintFor(null, 20).getTextSize() - 1);
        // One size smaller fits in 20 pixels, so the chosen size is the first step past fitting.
        assertTrue(smaller.getFontMetricsInt().bottom - smaller.getFontMetricsInt().top <= 20);

        int[] w = TextBitmap.getCharPixels("W");
        assertEquals(TextBitmap.getTextWidth("W"), w[0]);
        assertEquals(height + 2, w[1]);
        // Layout: width at [0], height (font height plus 2) at [1], then width * height pixels.
        assertEquals(2 + w[0] * w[1], w.length);
        boolean white = false;
        for (int i = 2; i < w.length; i++) {
            assertEquals(0xff, w[i] >>> 24);
            // Red equals blue in every pixel, and at least one pixel must be brighter than 0xc0.
            assertEquals(w[i] & 0xff, w[i] >> 16 & 0xff);
            white |= (w[i] & 0xff) > 0xc0;
        }
        assertTrue(white);

        int[] space = TextBitmap.getCharPixels(" ");
        // A space is half as wide as the wide reference character and is fully opaque black.
        assertEquals(TextBitmap.getTextWidth("\u56fd") / 2, space[0]);
        for (int i = 2; i < space.length; i++) assertEquals(0xff000000, space[i]);

        TextBitmap.createTextBitmap("serif", 40);
        assertTrue(TextBitmap.getFontHeight() > 40);
    }
}
