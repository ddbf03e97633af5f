/*
 * Exercises FontCache, which packs glyph bitmaps into shared texture sheets by group and key and
 * hands the sheets to GL on reload. It also caches one FontTexture per size, together with that
 * font's text meshes, and can keep sheets on disk to rebuild them for a new GL context. A GlLog
 * stands in for GL, so tests read the uploads and texture parameters as text. FontCache is static:
 * it is initialised before each test, and the disk flag is reset after each one, so tests do not
 * leak into each other.
 */
package com.tordetix.mango.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mango.host.MangoRunner;

@RunWith(MangoRunner.class)
public class FontCacheTest {
    GlLog log = new GlLog();

    @Before
    public void init() {
        FontCache.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void noDiskCache() {
        // A static flag; if it were left on, later tests would write cache files.
        Canvas.fontCacheOnDisk = false;
    }

    static Texture add(String group, String key, int w, int h) {
        // Adds one blank glyph of w by h; its placement slot is not checked.
        return FontCache.addTexture(group, key, new GlyphBitmap[] {new GlyphBitmap(new int[w * h], w, h)}, new int[1][]);
    }

    /** Glyphs go into a sheet, which GL gets on reload, and all is freed at the end. */
    @Test
    public void glyphSheetsAndFonts() {
        // addTexture fills each slot with the glyph's x, y, width and height in its sheet.
        int[][] m = new int[2][];
        GlyphBitmap[] glyphs = {new GlyphBitmap(new int[8], 4, 2), new GlyphBitmap(new int[18], 6, 3)};
        Texture sheet = FontCache.addTexture("ui", "k", glyphs, m);
        assertArrayEquals(new int[] {0, 0, 6, 3}, m[1]); // the widest first
        // The 4 by 2 glyph goes just to the right of the 6-wide one, at x 6.
        assertArrayEquals(new int[] {6, 0, 4, 2}, m[0]);
        assertSame(sheet, FontCache.getTexture("ui", "k"));
        FontCache.reloadTextures(log.gl);
        // 3553, 10241 and 9729 are GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER and GL_LINEAR, so sheets
        // are filtered linearly by default.
        assertTrue(log.all().contains("glTexParameterf[3553,10241,9729.0]"));
        // The 1024 by 1024 RGBA sheet is allocated empty, then each glyph is uploaded in packed
        // order.
        assertTrue(log.all().contains("glTexImage2D[3553,0,6408,1024,1024,0,6408,5121,null]"
                + " glTexSubImage2D(0,0,6,3) glTexSubImage2D(6,0,4,2)"));

        // one font per size; its text meshes are cached, a stale one goes on the next insert
        FontTexture font = FontCache.getFont(null, 12);
        assertSame(font, FontCache.getFont(null, 12));
        GlGraphics g = new GlGraphics();
        g.fontSize = 12;
        g.drawString("A", 0, 0, 0);
        // Moving the static frame counter on makes later draws newer than the first A.
        GlGraphics.frameCounter += 3;
        g.drawString("B", 0, 0, 0);
        // The same text at another position reuses its entry, and this draw makes A newer than B.
        g.drawString("A", 9, 9, 0);
        // Two meshes, not three.
        assertEquals(2, font.textCache.size());
        GlGraphics.frameCounter += 10;
        g.drawString("C", 0, 0, 0); // B, the oldest, goes
        assertEquals(Set.of("A", "C"), font.textCache.keySet());
        // A is now the oldest entry, so it goes.
        g.drawString("D", 0, 0, 0);
        assertEquals(Set.of("C", "D"), font.textCache.keySet());

        FontCache.releaseAll();
        assertFalse(FontCache.hasTexture("ui", "k"));
        // The sheet's GL name, 1, is deleted, and fonts are dropped, so the next getFont builds a
        // new font.
        assertTrue(log.all().contains("glDeleteTextures[1,[1],0]"));
        assertNotSame(font, FontCache.getFont(null, 12));
    }

    @Test
    public void sheetChoiceAndFreeing() {
        // Sheets in group g are 64 by 64.
        FontCache.setGroupSize("g", 64, 64);
        Texture a = add("g", "a", 64, 40);
        // Two glyphs 40 high cannot share a sheet 64 high, so b starts a second sheet.
        Texture b = add("g", "b", 64, 40); // a's sheet is full
        assertNotSame(a, b);
        // 40 + 24 = 64, so c fits exactly below b.
        assertSame(b, add("g", "c", 64, 24)); // the current sheet first
        assertSame(a, add("g", "d", 64, 24)); // then the others
        FontCache.removeGlyphs("g", "b");
        FontCache.removeGlyphs("g", "c"); // b's sheet is empty: freed
        assertSame(b, add("g", "e", 64, 64)); // and taken again
        // A glyph 65 wide can never fit a sheet 64 wide, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> add("g", "big", 65, 1));
        FontCache.reloadTextures(log.gl);
        // The sheet is allocated at its group's size instead of 1024.
        assertTrue(log.all().contains("glTexImage2D[3553,0,6408,64,64"));
        FontCache.recycleGroup("g");
        assertFalse(FontCache.hasTexture("g", "e"));

        // In a locked group the filter is 9728, GL_NEAREST.
        FontCache.setLocked("n", true);
        add("n", "x", 1, 1);
        // A new log, so the check sees only this reload's calls.
        log = new GlLog();
        FontCache.reloadTextures(log.gl);
        assertTrue(log.all().contains("glTexParameterf[3553,10241,9728.0]"));
    }

    /** A string that fills the atlas part-way is laid out again from its start. */
    @Test
    public void aFullAtlasLaysTheStringOutAgain() {
        FontTexture font = new FontTexture(null, 16, 18, 22, 1); // one row of two 9-pixel digits
        // "1" and "2" fill the single row.
        font.lookupText("12", 0, 0, false);
        SpriteBatch.BatchEntry mesh = font.lookupText("13", 0, 0, false).fillMesh;
        // "3" does not fit, so the atlas is filled again from the start of the string, and both
        // quads (2 × 6 vertices) come from that pass.
        assertEquals(12, mesh.vertexCount); // two quads
        // Short 12 is the second quad's first x: 9, the width of "1".
        assertEquals(9, mesh.vertices.getShortBuffer().get(12)); // 3 just after 1
    }

    @Test
    public void diskCacheRoundTrip() {
        Canvas.fontCacheOnDisk = true;
        // Two pixels given as ints, so that the byte order of the upload can be checked.
        FontCache.addTexture("d", "dk", new GlyphBitmap[] {new GlyphBitmap(new int[] {0x11223344, 0x55667788}, 2, 1)},
                new int[1][]);
        // The cache file is named after the key.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dk.cache");
        assertTrue(file.exists());
        FontCache.reloadTextures(log.gl);
        FontTexture font = FontCache.getFont(null, 20);

        log = new GlLog();
        FontCache.restoreContext(log.gl); // a new GL context: the sheets come back from the disk
        assertTrue(log.all().contains("glTexImage2D[3553,0,6408,1024,1024,0,6408,5121,null] glTexSubImage2D(0,0,2,1)"));
        byte[] pixels = new byte[8];
        ((ByteBuffer) log.uploads.get(0)).duplicate().get(pixels);
        // Each int comes back lowest byte first: 0x11223344 gives 44 33 22 11.
        assertArrayEquals(new byte[] {0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55}, pixels);
        // A new context also drops the cached fonts.
        assertNotSame(font, FontCache.getFont(null, 20));
        FontCache.removeGlyphs("d", "dk");
        // Removing the key's glyphs deletes its cache file.
        assertFalse(file.exists());
    }
}
