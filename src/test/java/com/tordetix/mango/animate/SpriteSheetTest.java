/*
 * Checks that sprite sheets in several tagged formats decode to the right pixels in GL byte order.
 * Each test writes a sheet into the shared buffer through the data stream. load() then parses it,
 * places its frames into an atlas, uploads through the logging GL and returns the uploaded pixels,
 * each frame with a one-pixel border. load() also empties the buffer and swaps in a fresh log, so
 * one test can build and check several sheets in turn. The last test draws AnimSprite cells and
 * reads back the batched vertices.
 */
package com.tordetix.mango.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.tordetix.mango.opengl.FontCache;
import com.tordetix.mango.opengl.GlGraphics;
import com.tordetix.mango.opengl.GlLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mango.host.MangoRunner;

@RunWith(MangoRunner.class)
public class SpriteSheetTest {
    /**
     * Palette entries in ARGB: the first is opaque and the second has alpha 0x80, so a swap of red
     * and blue on upload shows in both.
     */
    static final int[] COLOURS = {0xff112233, 0x80445566};
    /**
     * Each sheet is written here and read back by load(), which resets it afterwards.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    GlLog log = new GlLog();
    /**
     * load() applies this to every sheet it reads while the flag is set.
     */
    boolean trickle; // one byte a read, as a compressed resource stream may give

    @Before
    public void init() {
        // load() relies on FontCache for the texture reload, so FontCache is set up with the test
        // application before each test.
        FontCache.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Gzips at level 9, the form in which frame data and packed frame info are stored in these
     * sheets.
     */
    static byte[] gz(byte[] data) throws IOException {
        return GzipInflaterTest.gzip(data, 9);
    }

    /** A 4x2 image in a PNG (or JPEG): red, green, blue, white, then black. */
    static byte[] image(Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        b.setPixels(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, -1, 0xff000000, 0xff000000, 0xff000000, 0xff000000},
                0, 4, 0, 0, 4, 2);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        b.compress(format, 100, s);
        return s.toByteArray();
    }

    /**
     * Writes one frame record: a length that counts the gzipped bytes plus 6, an int and a short
     * of zero, the width and height, a flag, an int of zero only when the flag is set, then the
     * gzipped pixel data.
     */
    void frame(int w, int h, byte[] data, boolean extra) throws IOException {
        byte[] z = gz(data);
        out.writeInt(z.length + 6);
        out.writeInt(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeBoolean(extra);
        if (extra) out.writeInt(0);
        out.write(z);
    }

    /** Decodes, places into an atlas and uploads; gives the bordered pixels of each frame. */
    int[][] load(String key) throws IOException {
        // Takes a snapshot of everything written so far; nothing written after this is read.
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        // Only bulk reads are limited. FilterInputStream routes read(byte[]) through this override
        // as well, so the parser must loop until it has what it asked for.
        if (trickle) in = new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        SpriteSheet sheet = new SpriteSheet(in);
        sheet.createBatch("s", key);
        // The uploads are read after this call, in the order the log recorded them, one per frame.
        FontCache.reloadTextures(log.gl);
        int[][] frames = new int[sheet.getFrameCount()][];
        for (int i = 0; i < frames.length; i++) frames[i] = ((IntBuffer) log.uploads.get(i)).array();
        // A fresh log and an empty buffer let the next sheet in the same test start from nothing;
        // arrays already returned are kept.
        log = new GlLog();
        bytes.reset();
        return frames;
    }

    @Test
    public void palettedAndRawFormats() throws IOException {
        for (String tag : new String[] {"PIP", "PIE", "PJP", "PJE"}) {
            // PJP and PJE store two-byte big-endian indices, while PIP and PIE store one byte
            // each.
            int size = tag.charAt(1) == 'J' ? 2 : 1;
            out.writeBytes(tag);
            out.writeByte(2); // two palettes: each frame comes in both
            // Palette p lists COLOURS[p] then COLOURS[1 - p], so index 1 is the half-transparent
            // colour in palette 0 and the opaque one in palette 1.
            for (int p = 0; p < 2; p++) {
                out.writeInt(2);
                out.writeInt(0);
                out.writeInt(COLOURS[p]);
                out.writeInt(COLOURS[1 - p]);
            }
            out.writeByte(1);
            // Indices 1 then 0, given either as bytes or as the shorts 0x0001 and 0x0000; the flag
            // is set only for the two-byte form.
            frame(2, 1, size == 1 ? new byte[] {1, 0} : new byte[] {0, 1, 0, 0}, size == 2);
            int[][] frames = load(tag);
            // One frame times two palettes gives two uploads.
            assertEquals(2, frames.length);
            assertEquals(12, frames[0].length); // a border around 2x1
            assertEquals(0x80665544, frames[0][5]); // red and blue swapped for GL
            // The frame's second pixel is index 0 of palette 0, so 0xff112233 becomes 0xff332211.
            assertEquals(0xff332211, frames[0][6]);
            // In the second palette index 1 is COLOURS[0], so this copy shows the opaque colour
            // where the first copy showed the translucent one.
            assertEquals(0xff332211, frames[1][5]);
        }
        out.writeBytes("PTP");
        out.writeByte(0);
        out.writeByte(1);
        frame(1, 1, new byte[] {0x11, 0x22, 0x33, 0x44}, false);
        // In a 3x3 bordered frame the pixel sits at index 4. The bytes read as ARGB 0x11223344
        // and, with red and blue swapped, give 0x11443322.
        assertEquals(0x11443322, load("PTP")[0][4]);
    }

    @Test
    public void packedImages() throws IOException {
        // The 4x2 image's top row is red, green, blue, white.
        byte[] png = image(Bitmap.CompressFormat.PNG);
        out.writeBytes("PIM");
        byte[] info = gz(new byte[] {1, 0, 1, 0, 0, 2, 1}); // one frame: x 1, y 0, 2x1
        out.writeShort(info.length);
        out.write(info);
        out.writeByte(1);
        // The PNG is split into its first 33 bytes, a shared middle and its last 12 bytes. The
        // sheet stores the middle once, then a length and the head and tail, so the pixels only
        // match if the three parts are joined back in order.
        int shared = png.length - 33 - 12; // every image's middle part
        out.writeShort(shared);
        out.write(png, 33, shared);
        // This is 45 here: the head and tail lengths together.
        out.writeShort(png.length - shared);
        out.write(png, 0, 33);
        out.write(png, png.length - 12, 12);
        int[] frame = load("PIM")[0];
        // The frame starts at x 1, so its pixels are the green and blue of the top row. Blue
        // 0xff0000ff becomes 0xffff0000 once red and blue are swapped, while green is unchanged.
        assertEquals(0xff00ff00, frame[5]);
        assertEquals(0xffff0000, frame[6]);
    }

    @Test
    public void packedImagesFromShortReads() throws IOException {
        // Same sheet, but every bulk read yields one byte, so each length-prefixed part must be
        // read to completion.
        trickle = true;
        packedImages();
    }

    @Test
    public void alphaFrames() throws IOException {
        byte[] png = image(Bitmap.CompressFormat.PNG);
        // Each case is {bits per alpha value, packed alpha byte, alpha of the first pixel, alpha
        // of the second}. Values fill the byte from its top bits and scale to 0..255. At 1 bit,
        // 0x40 is 0,1, giving 0 and 0xff. At 2 bits, 0x60 is 1,2, giving 0x55 and 0xaa. At 4 bits,
        // 0x7c is 7,12, giving 0x77 and 0xcc. At 8 bits the two bytes are used as they are.
        int[][] cases = {{1, 0x40, 0, 0xff}, {2, 0x60, 0x55, 0xaa}, {4, 0x7c, 0x77, 0xcc}, {8, 0x12, 0x12, 0xff}};
        for (int[] c : cases) {
            // At 8 bits two pixels need two bytes; at the lower depths both pixels fit in one
            // byte.
            byte[] alpha = c[0] == 8 ? new byte[] {0x12, (byte) 0xff} : new byte[] {(byte) c[1]};
            alphaSheet(c[0], alpha, alpha.length, png);
            int[] frame = load("PTJ" + c[0])[0];
            assertEquals(c[2], frame[5] >>> 24);
            assertEquals(c[3], frame[6] >>> 24);
            // Pixel 6 is the image's green, so the alpha plane replaces only the top byte and
            // leaves the colour unchanged.
            assertEquals(0x00ff00, frame[6] & 0xffffff);
        }
        // The alpha plane claims a width of 3 while holding only two 8-bit values, and loading
        // that sheet must fail with IllegalArgumentException.
        alphaSheet(8, new byte[2], 3, png);
        assertThrows(IllegalArgumentException.class, () -> load("bad"));
    }

    /**
     * Writes a PTJ sheet: a header carrying the alpha depth, one frame record, a gzipped alpha
     * plane prefixed with its compressed length, width and a height of 1, then the whole PNG
     * prefixed with its length.
     */
    void alphaSheet(int bits, byte[] alpha, int alphaWidth, byte[] png) throws IOException {
        out.writeBytes("PTJ");
        out.write(new byte[] {0, 0, (byte) bits, 0, 0, 1});
        out.write(new byte[] {0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0}); // x 0, y 0, 2x1
        byte[] z = gz(alpha);
        out.writeInt(z.length);
        // Every passing case gives the plane's width as its byte count, which is 1 for the packed
        // depths and 2 at 8 bits.
        out.writeShort(alphaWidth);
        out.writeShort(1);
        out.write(z);
        out.writeInt(png.length);
        out.write(png);
    }

    @Test
    public void spritesDrawAnchored() throws IOException {
        out.writeBytes("PIP");
        out.writeByte(1);
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1});
        // All-zero indices, so the whole 4x2 frame is one colour.
        frame(4, 2, new byte[8], false);
        // AnimSprite accepts the same sheet bytes as SpriteSheet, and also a bare PNG or JPEG as
        // one frame.
        AnimSprite sheet = new AnimSprite(bytes.toByteArray());
        sheet.prepareModel("s", "pip");
        AnimSprite png = new AnimSprite(image(Bitmap.CompressFormat.PNG));
        png.prepareModel("s", "png");
        AnimSprite jpeg = new AnimSprite(image(Bitmap.CompressFormat.JPEG));
        // The JPEG is never prepared, yet its single cell still reports the full image size, 4x2.
        assertEquals(1, jpeg.getFrameCount());
        assertEquals(4, jpeg.getCellWidth(0));
        assertEquals(2, jpeg.getCellHeight(0));

        GlGraphics g = new GlGraphics();
        // Five draws from two sprites, with different anchors and offsets, go into one GlGraphics
        // before it renders.
        sheet.drawCell(g, 0, 100, 50, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
        sheet.drawCell(g, 0, 100, 50, -1, -1, 5, Graphics.RIGHT | Graphics.BOTTOM);
        sheet.drawCell(g, 0, 0, 0, 8, 6, 0, 0);
        png.drawCell(g, 0, 100, 50, -1, -1, 0, Graphics.HCENTER | Graphics.BOTTOM);
        png.drawCell(g, 0, 100, 50, -1, -1, 4, Graphics.RIGHT | Graphics.VCENTER);
        g.render(log.gl);
        assertEquals(1, log.draws.size()); // one atlas: one entry
        short[] v = log.draws.get(0);
        StringBuilder corners = new StringBuilder(); // one or two corners of each quad
        // The indices pick coordinate pairs out of the one vertex array. The first pair, 98,-49,
        // is the top-left of the 4x2 cell centred on (100, 50), with y negated.
        for (int i : new int[] {4, 5, 12, 13, 22, 23, 24, 25, 34, 35, 40, 41, 48, 49, 58, 59}) corners.append(v[i] + ",");
        assertEquals("98,-49,98,-46,100,-50,0,-6,8,0,98,-48,98,-48,100,-52,", corners.toString());
    }
}
