/*
 * Loads an animated sprite set from a stream in one of several tagged layouts and turns it into
 * per-frame ARGB bitmaps, which are uploaded as one texture and drawn as quads. The constructor
 * reads the tag through readHeader, which fills frameInfo plus palette, index, raw pixel or packed
 * image data. For all but the packed layout, the constructor then builds every palette-and-frame
 * bitmap at once and drops the source data. createBatch must run before drawing or size queries,
 * since those read from the QuadBatch it creates; it cuts packed images into bitmaps at that point
 * and frees all bitmaps after upload.
 */
package com.tordetix.mango.animate;

import com.tordetix.mango.opengl.FontCache;
import com.tordetix.mango.opengl.GlGraphics;
import com.tordetix.mango.opengl.GlyphBitmap;
import com.tordetix.mango.opengl.QuadBatch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    // format tags, read from the first three bytes of the stream
    private static final String FORMAT_PIP = "PIP";
    private static final String FORMAT_PIE = "PIE";
    private static final String FORMAT_PIM = "PIM";
    private static final String FORMAT_PJP = "PJP";
    private static final String FORMAT_PJE = "PJE";
    private static final String FORMAT_PTP = "PTP";
    private static final String FORMAT_PTJ = "PTJ";
    /**
     * Packed: x and y share one int and width and height the next. Otherwise there is one int per
     * frame, with width in bits 10 to 19, height in bits 0 to 9, and further header bits above
     * from readFrame.
     */
    private int[] frameInfo;
    private boolean rawPixels, packed;
    private Image[] images;
    private QuadBatch batch;
    private int pixelSize = 1;
    private GlyphBitmap[] frames;
    private byte[][] pixelIndices;
    private int[][] pixelData;
    private int[][] palettes;

    /**
     * Frame bitmaps are laid out palette by palette: frame i under palette p sits at p times the
     * frame count plus i.
     */
    public SpriteSheet(InputStream in) throws IOException {
        readHeader(new DataInputStream(in));
        if (packed) return;

        frames = new GlyphBitmap[palettes.length * frameInfo.length];
        for (int p = 0; p < palettes.length; p++) {
            for (int i = 0; i < frameInfo.length; i++) {
                frames[p * frameInfo.length + i] = buildFrame(p, i);
            }
        }
        pixelIndices = null;
        pixelData = null;
        // Keeps the palette count for getFrameCount and getPaletteCount while releasing the
        // colors.
        palettes = new int[palettes.length][];
    }

    private void readHeader(DataInputStream in) throws IOException {
        char c[] = new char[3];
        for (int i = 0; i < 3; i++) c[i] = (char) in.read();
        String format = new String(c);
        packed = false;
        // Packed layout: a gzipped frame table followed by whole images; the frames are cut out
        // later in createBatch.
        if (FORMAT_PIM.equals(format)) {
            packed = true;
            int size = in.readUnsignedShort();
            byte[] data = new byte[size];
            in.readFully(data);
            data = GzipInflater.gunzip(data);
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
            int p = ds.readUnsignedByte();
            frameInfo = new int[p * 2];
            for (int i = 0; i < p; i++) {
                int x = ds.readUnsignedShort();
                int y = ds.readUnsignedShort();
                int w = ds.readUnsignedByte();
                int h = ds.readUnsignedByte();
                // Example: x 10 and y 20 pack to 655380, and width 16 and height 8 pack to
                // 1048584.
                frameInfo[i * 2] = (x << 16) | y;
                frameInfo[i * 2 + 1] = (w << 16) | h;
            }
            ds.close();

            // every image is stored as its first 33 bytes, followed by a block shared
            // by all images and then the rest of its own data
            int imageCount = in.readByte() & 0xff;
            // Length of the block shared by all images.
            int read = in.readShort() & 0xffff;
            byte[] buffer = new byte[read];
            in.readFully(buffer);
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                // Each image's own length, to which the shared block length is added; its first 33
                // bytes go before the shared block and the remaining read minus 33 bytes after it.
                read = in.readShort() & 0xffff;
                byte[] content = new byte[read + buffer.length];
                in.readFully(content, 0, 33);
                System.arraycopy(buffer, 0, content, 33, buffer.length);
                in.readFully(content, 33 + buffer.length, content.length - 33 - buffer.length);
                images[i] = Image.createImage(content, 0, content.length);
            }
            return;
        }

        // Tags not matched below keep one-byte palette indices.
        pixelSize = 1;
        if (FORMAT_PJP.equals(format) || FORMAT_PJE.equals(format)) {
            pixelSize = 2;
        } else if (FORMAT_PTP.equals(format) || FORMAT_PTJ.equals(format)) {
            rawPixels = true;
            pixelSize = 4;
        }

        // palettes
        int paletteCount = in.readByte() & 0xff;
        // The palette count byte is read even for raw pixels, which use a single empty palette, so
        // the frame count stays frames times one.
        if (rawPixels) {
            palettes = new int[1][0];
        } else {
            palettes = new int[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                int[] palette = readPalette(in);
                palettes[i] = palette;
            }
        }

        if (FORMAT_PTJ.equals(format)) {
            readAlphaFrames(in);
            return;
        }

        // frames
        int frameCount = in.readByte() & 0xff;
        // A count of 255 escapes to a 16-bit frame count.
        if (frameCount == 255) frameCount = in.readShort();
        frameInfo = new int[frameCount];
        if (rawPixels) pixelData = new int[frameCount][];
        else pixelIndices = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) readFrame(in, i);
    }

    private GlyphBitmap buildFrame(int pi, int fi) {
        // Only the width and height fields are used here.
        int info = frameInfo[fi];
        int width = (info >> 10) & 0x3ff;
        int height = info & 0x3ff;

        if (rawPixels) {
            GlyphBitmap image = new GlyphBitmap(pixelData[fi], width, height);
            image.swapRedBlue();
            return image;
        }

        int[] pixels = new int[width * height];
        int[] palette = palettes[pi];
        byte[] indices = pixelIndices[fi];
        int pLength = palette.length;
        int[] convertedPalette = new int[palette.length];
        // Example: 0xFF112233 becomes 0xFF332211.
        for (int i = pLength - 1; i >= 0; i--) {
            int c = palette[i];
            // swap red and blue, keep alpha and green
            convertedPalette[i] = ((c & 0xff0000) >> 16) | (c & 0xff00ff00) | ((c & 0xff) << 16);
        }

        // Two-byte indices are big-endian pairs; for example, bytes 01 02 select palette entry
        // 258.
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                if (pixelSize == 1) {
                    pixels[i] = convertedPalette[(indices[i] & 0xff)];
                } else {
                    int index = indices[i * 2] & 0xff;
                    index <<= 8;
                    index |= indices[i * 2 + 1] & 0xff;

                    pixels[i] = convertedPalette[index];
                }
            }
        }

        return new GlyphBitmap(pixels, width, height);
    }

    private void readFrame(DataInputStream in, int index) throws IOException {
        int len = in.readInt() - 6;
        in.readFully(new byte[4]); // skipped

        byte w2 = in.readByte();
        byte h2 = in.readByte();
        int w = in.readShort();
        int h = in.readShort();

        // A flag byte of 1 means four more bytes follow, which are read past.
        boolean additional = in.readByte() == 1;
        if (additional) in.readInt();
        byte[] colors = new byte[len];
        in.readFully(colors);
        // Raw layouts give four bytes per pixel, combined by FixedMath.readIntBE; indexed layouts
        // keep the bytes as palette indices, one or two per pixel.
        colors = GzipInflater.gunzip(colors);
        if (rawPixels) {
            pixelData[index] = new int[colors.length / 4];
            for (int j = 0; j < colors.length; j += 4) {
                pixelData[index][j / 4] = FixedMath.readIntBE(colors, j);
            }
        } else {
            pixelIndices[index] = colors;
        }
        // Only the low 3 bits of w2, 8 bits of h2 and 10 bits each of width and height are kept.
        // Example: w2 1, h2 2, width 40 and height 30 give 0x10000000 | 0x200000 | 40960 | 30.
        frameInfo[index] = ((w2 & 7) << 28) | ((h2 & 255) << 20) | ((w & 0x3ff) << 10) | (h & 0x3ff);
    }

    private int[] readPalette(DataInputStream in) throws IOException {
        // A count, then four bytes read past, then count colors as 32-bit ints.
        int count = in.readInt();
        int[] colors = new int[count];

        in.readFully(new byte[4]); // skipped
        for (int i = 0; i < count; i++) colors[i] = in.readInt();
        return colors;
    }

    /**
     * Runs only once; later calls return at once because batch is already set.
     */
    public void createBatch(String group, String key) {
        if (batch != null) return;

        if (packed) {
            frames = new GlyphBitmap[frameInfo.length / 2];
            for (int f = 0; f < frameInfo.length / 2; f++) {
                // The x field holds the image selector in its top two bits, y is the top edge, and
                // w and h are the size.
                int x = frameInfo[f * 2] >> 16 & 0xffff;
                int y = frameInfo[f * 2] & 0xffff;
                int w = frameInfo[f * 2 + 1] >> 16 & 0xffff;
                int h = frameInfo[f * 2 + 1] & 0xffff;
                int[] pixels = new int[w * h];
                // the two top bits of x select the image
                images[(x >> 14) & 3].getRGB(pixels, 0, w, x & 0x3fff, y, w, h);
                frames[f] = new GlyphBitmap(pixels, w, h);
                frames[f].swapRedBlue();
                frames[f].addBorder();
            }
            // Released once every frame is cut out, so getImages returns null afterwards.
            images = null;
        } else {
            for (int i = 0; i < frames.length; i++)
                frames[i].addBorder();
        }

        // metrics is read back for each frame after addTexture as x, y, width and height of that
        // frame's area.
        int[][] metrics = new int[frames.length][];
        batch = new QuadBatch(FontCache.addTexture(group, key, frames, metrics), frames.length);
        for (int f = 0; f < frames.length; f++) {
            // Each quad is inset by 1 on every side of the area reported in metrics.
            batch.addQuad(metrics[f][0] + 1, metrics[f][1] + 1, metrics[f][2] - 2, metrics[f][3] - 2);
        }
        // The frames are only kept until the texture is built.
        frames = null;
    }

    public void draw(Graphics g, int frame, int x, int y, int transform) {
        drawFrame(g, frame, x, y, -1, -1, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A width or height of -1 takes the frame's own size from the batch.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int width, int height, int transform, int anchor) {
        GlGraphics gl = (GlGraphics) g;
        int w = width == -1 ? getFrameWidth(frame) : width;
        int h = height == -1 ? getFrameHeight(frame) : height;
        // transforms from 4 on rotate by 90 degrees and swap width and height
        if (transform < 4) {
            if ((anchor & Graphics.HCENTER) > 0) x -= w / 2;
            else if ((anchor & Graphics.RIGHT) > 0) x -= w;
            if ((anchor & Graphics.VCENTER) > 0) y -= h / 2;
            else if ((anchor & Graphics.BOTTOM) > 0) y -= h;
        } else {
            // Example: transform 5 with HCENTER, w 20 and h 10 moves x left by 5, which is half
            // the rotated width.
            if ((anchor & Graphics.HCENTER) > 0) x -= h / 2;
            else if ((anchor & Graphics.RIGHT) > 0) x -= h;
            if ((anchor & Graphics.VCENTER) > 0) y -= w / 2;
            else if ((anchor & Graphics.BOTTOM) > 0) y -= w;
        }
        gl.drawFrameScaled(batch, frame, transform, x, y, w, h);
    }

    public int getSequenceCount() {
        // For packed sheets this counts two ints per frame, so it is twice the number of frames.
        return frameInfo.length;
    }

    public int getFrameCount() {
        if (packed) return frameInfo.length / 2;
        // Matches the palette-by-palette frame layout built in the constructor.
        return frameInfo.length * palettes.length;
    }

    public int getFrameHeight(int frame) {
        return batch.getHeight(frame);
    }

    public int[] getFrameInfo() {
        return frameInfo;
    }

    public Image[] getImages() {
        return images;
    }

    public int getPaletteCount() {
        return packed ? 1 : palettes.length;
    }

    public QuadBatch getBatch() {
        return batch;
    }

    public int getFrameWidth(int frame) {
        return batch.getWidth(frame);
    }

    public boolean isPacked() {
        return packed;
    }

    /**
     * Reads a color sheet image plus a separate gzipped alpha sheet. The data is three header
     * bytes, of which the middle one gives the alpha bits per pixel, then a rectangle per frame,
     * the alpha sheet and the color sheet. Each frame is copied out of the color sheet and takes
     * its alpha from the same position in the alpha sheet.
     */
    protected void readAlphaFrames(DataInputStream in) throws IOException {
        in.read();
        final int alphaBits = in.read();
        in.read();
        short frameCount = in.readShort();
        frameInfo = new int[frameCount];

        int x[] = new int[frameCount];
        int y[] = new int[frameCount];
        int width[] = new int[frameCount];
        int height[] = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            x[f] = in.readShort() & 0xffff;
            y[f] = in.readShort() & 0xffff;

            width[f] = in.readShort() & 0xffff;
            height[f] = in.readShort() & 0xffff;
            // Only width and height are kept, in the same bit layout that buildFrame reads.
            frameInfo[f] = ((width[f] & 0x3ff) << 10) | (height[f] & 0x3ff);
        }

        in.readShort();
        in.readShort();
        byte alpha[] = new byte[in.readInt()];
        final int alphaWidth = in.readShort() & 0xffff;
        final int alphaHeight = in.readShort() & 0xffff;
        in.readFully(alpha);
        alpha = GzipInflater.gunzip(alpha);
        // The decompressed alpha must hold exactly alphaHeight rows of alphaWidth bytes;
        // alphaWidth is used as the row stride in bytes.
        if (alpha.length != alphaWidth * alphaHeight) {
            throw new IllegalArgumentException("file corrupt");
        }

        // one color sheet shared by all frames
        int length = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data);
        Image colorImage = Image.createImage(data, 0, length);

        pixelData = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int left = x[f];
            int top = y[f];
            int w = width[f];
            int h = height[f];

            int[] pixels = new int[w * h];
            if (colorImage != null) {
                colorImage.getRGB(pixels,
                        0,
                        w,
                        left,
                        top,
                        w,
                        h);
            }
            int i = 0;
            int right = left + w;
            int bottom = top + h;
            // the alpha sheet is addressed by the absolute position in the color sheet
            for (int sourceY = top; sourceY < bottom; sourceY++) {
                int alphaOffset = sourceY * alphaWidth;
                for (int sourceX = left; sourceX < right; sourceX++, i++) {
                    // Any alpha in the color sheet is discarded before the alpha sheet's value is
                    // put in.
                    pixels[i] &= 0xffffff;
                    int a;
                    switch (alphaBits) {
                        // One bit per pixel, most significant first: a set bit gives 255 and a
                        // clear one gives 0.
                        case 1:
                            int index = sourceX / 8;
                            int shift = sourceX % 8;
                            a = (alpha[alphaOffset + index] << shift & 0x80)
                                    == 0x80 ? 0xff : 0;
                            break;
                        case 2:
                            index = sourceX / 4;
                            shift = sourceX % 4;
                            // Two bits are spread over all eight by repeated copying; for example,
                            // 2 gives 0xAA and 3 gives 0xFF.
                            a = (alpha[alphaOffset + index] << (shift * 2)) & 0xc0;
                            a |= a >> 2;
                            a |= a >> 4;
                            a |= a >> 6;
                            break;
                        case 4:
                            index = sourceX / 2;
                            shift = sourceX % 2;
                            // Four bits are copied into both halves; for example, 7 gives 0x77.
                            a = (alpha[alphaOffset + index] << (shift * 4)) & 0xf0;
                            a |= a >> 4;
                            break;
                        case 8:
                            // The byte is sign-extended, but shifting left by 24 keeps only its
                            // low 8 bits.
                            a = alpha[alphaOffset + sourceX];
                            break;
                        default:
                            throw new IllegalArgumentException("invalid alpha bits: " + alphaBits);
                    }
                    pixels[i] |= a << 24;
                }
            }
            pixelData[f] = pixels;
        }
    }

}
