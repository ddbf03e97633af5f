/*
 * Tests GzipInflater.gunzip against java.util.zip output for all three deflate block types,
 * against damaged input, and against a hand-built dynamic block.
 */
package com.tordetix.mango.animate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {
    static byte[] gzip(byte[] data, int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An anonymous subclass reaches the protected Deflater def to set the level; level 0
        // yields stored blocks.
        try (GZIPOutputStream z = new GZIPOutputStream(out) {
            { def.setLevel(level); }
        }) {
            z.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void storedFixedAndDynamicBlocks() throws IOException {
        byte[] text = "abcabcabcabcabcabcxyz".getBytes();
        byte[] random = new byte[3000];
        Random r = new Random(7);
        // A twelve-symbol alphabet in random order makes level 9 choose a dynamic Huffman block.
        for (int i = 0; i < random.length; i++) random[i] = (byte) "abcdefgh  ,.".charAt(r.nextInt(12));
        Object[][] cases = {{text, 0, 0}, {text, 9, 1}, {random, 9, 2}};
        for (Object[] c : cases) {
            byte[] zipped = gzip((byte[]) c[0], (int) c[1]);
            // GZIPOutputStream writes a bare 10-byte header, so byte 10 opens the first block. Bit
            // 0 is BFINAL and bits 1-2 are BTYPE: 0 stored, 1 fixed, 2 dynamic.
            assertEquals(c[2], zipped[10] >> 1 & 3); // the first block's type
            assertArrayEquals((byte[]) c[0], GzipInflater.gunzip(zipped));
        }
    }

    @Test
    public void badDataIsRefused() throws IOException {
        byte[] zipped = gzip(new byte[100], 9);
        byte[] header = zipped.clone();
        // Replaces the first gzip magic byte, 0x1f, so the header is refused.
        header[0] = 0x1e;
        assertThrows(IOException.class, () -> GzipInflater.gunzip(header));
        // Fourteen bytes keep the header but cut the compressed data short.
        byte[] cut = Arrays.copyOf(zipped, 14);
        assertThrows(IOException.class, () -> GzipInflater.gunzip(cut));
    }

    /** One dynamic block (zlib reads it too): lengths 2 for 97 and 254, then code 16 repeats 2 for 255, 256 and all four distance codes. */
    @Test
    public void repeatRunsOnIntoDistanceLengths() throws IOException {
        // Deflate reads the literal/length and distance code lengths as one sequence, so a repeat
        // may run from one into the other.
        byte[] zipped = {31, -117, 8, 0, 0, 0, 0, 0, 0, 0, 5, -125, -123, 0, 0, 0, 0, -128, 88, -13, 119, -24, 49, 6,
                28, -67, 21, -76, 4, 0, 0, 0};
        assertArrayEquals(new byte[] {'a', -2, -1, 'a'}, GzipInflater.gunzip(zipped));
    }
}
