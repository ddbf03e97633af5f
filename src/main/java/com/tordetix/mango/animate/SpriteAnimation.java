/*
 * Loads a packed binary sprite animation and draws it. Frames are lists of parts, each naming a
 * cell of one child AnimSprite with a transform and an offset; sequences are lists of timed cells,
 * each naming a frame with an offset and a duration. readData flattens the per-frame and
 * per-sequence records into shared arrays indexed through frameStart/frameLength and
 * cellStart/cellCount, and decodePart unpacks a part word using the format read from the header.
 * paintAnimation picks the cell active at an elapsed time and draws its frame through drawFrame or
 * drawInterpolated, both ending in drawPart, which either draws the cell directly or builds a
 * transformed quad for GlGraphics. The duration and bounds caches exist only once the animation is
 * marked ready.
 */
package com.tordetix.mango.animate;

import com.tordetix.mango.AppState;
import com.tordetix.mango.opengl.GlGraphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class SpriteAnimation {
    /**
     * Values 0-3 keep a cell's width and height while 4-7 swap them, as frameBounds does for
     * transform >= 4; in the quad paths of frameBounds and drawPart, bit 0x2 negates x and bit 0x1
     * negates y.
     */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR_ROT90 = 7;

    /**
     * Global percentage that paintAnimation and drawPart apply to offsets and cell sizes; the
     * field is static, so it affects every instance, and 100 selects the unscaled integer paths.
     */
    public static int scalePercent = 100;

    public String name;
    private AnimSprite[] children;
    private String[] childNames;
    /**
     * Part-word layout 0-3, taken from the top two bits of the header; formats 2 and 3 also read
     * partExtras, and format 3 also reads cellHigh.
     */
    private byte format;
    /**
     * Packed part words of all frames back to back; frame f owns the indices from frameStart[f] up
     * to frameStart[f] + (frameLength[f] & 0xff).
     */
    protected int[] partWords;
    /**
     * One extra 16-bit value per part, parallel to partWords and filled only for formats 2 and 3,
     * where it carries y and, in format 3, the low two bits of x.
     */
    protected short[] partExtras;
    /**
     * Offset of each frame's first part in partWords; frameLength beside it holds the part count
     * as an unsigned byte (0-255).
     */
    protected short[] frameStart;
    protected byte[] frameLength;
    /**
     * Per-part overrides indexed like partWords; decodePart applies an entry only when the part's
     * transform is below 4, and a null array or a null entry means no override.
     */
    protected CellTransform[] partOverrides;
    /**
     * Packed cell words of all sequences: bits 24-31 hold the frame id, bits 14-23 a signed x,
     * bits 4-13 a signed y and bits 0-3 the duration, as decoded by paintAnimation and
     * sequenceBounds.
     */
    protected int[] cellWords;
    /**
     * Format 3 only: a per-cell byte that is shifted left by 8 and ORed into the frame id.
     */
    protected byte[] cellHigh;
    /**
     * Offset of each sequence's first cell in cellWords; cellCount holds the unsigned count, and
     * getSequenceCount is cellStart.length.
     */
    protected short[] cellStart;
    protected byte[] cellCount;
    /**
     * Per-cell effects indexed like cellWords; a non-null entry supplies the cell's duration and,
     * when enabled, drives interpolation in paintAnimation.
     */
    protected FrameRecord[] cellEffects;
    /**
     * Per-sequence bounds from sequenceBounds, null until first requested; the outer array is
     * allocated by initCaches.
     */
    private int[][] pointCache = null;
    /**
     * Per-sequence total duration, -1 until getSequenceDuration computes it; it stays null until
     * initCaches runs, and initCaches checks it to avoid running twice.
     */
    private short[] totalCache;
    /**
     * When set, drawing negates x offsets, and the plain path also remaps the transform through
     * mirrorTransform.
     */
    private boolean mirrored = false;
    /**
     * True once the child slots count as filled; initCaches runs only after this becomes true.
     */
    private boolean ready;

    /**
     * Reads the named asset, then loads each child from the asset with its listed name; readData
     * must run first because it fills childNames, and each child gets prepareModel before ready is
     * set and the caches are built.
     */
    public SpriteAnimation(String name) throws IOException {
        byte[] data = AppState.loadAsset(name);
        this.readData(new DataInputStream(new ByteArrayInputStream(data)));
        this.children = new AnimSprite[this.childNames.length];
        for (int i = 0; i < this.children.length; i++) {
            byte[] childData = AppState.loadAsset(this.childNames[i]);
            this.children[i] = new AnimSprite(childData);
            this.children[i].prepareModel("ui", this.childNames[i]);
        }
        this.ready = true;
        initCaches();
    }


    /**
     * Computes {x, y, width, height} around every part of a frame at the frame's own origin,
     * ignoring scalePercent and mirroring; overridden parts also grow it by their four transformed
     * corners before the plain rectangle is merged.
     */
    private int[] frameBounds(int pFrame) {
        short start = this.frameStart[pFrame];
        byte len = this.frameLength[pFrame];
        int[] bounds = new int[4];
        int[] t = new int[4];
        GridPosition g = new GridPosition();
        // The length byte is masked to 0-255, matching how readData counted the parts.
        for (int i = start; i < start + (0xff & len); ++i) {
            int x1;
            int y1;
            // Decodes with overrides applied, so g.overridden and the transform fields describe
            // the part as it is drawn.
            this.decodePart(i, true, g);
            AnimSprite m = this.children[g.childIndex];
            x1 = m.getCellWidth(g.cellId);
            y1 = m.getCellHeight(g.cellId);
            // Transforms 4-7 swap the cell's width and height for the plain rectangle; overrides
            // apply only below 4, so the quad branch below always sees unswapped sizes.
            if (g.transform >= 4) {
                int tmp = x1;
                x1 = y1;
                y1 = tmp;
            }
            if (g.overridden) {
                // Four corners as homogeneous row vectors (x, y, 1): (0,0), (w,0), (w,h) and
                // (0,h).
                float[] pp = new float[12];
                pp[0] = 0.0f;
                pp[1] = 0.0f;
                pp[2] = 1.0f;
                pp[3] = x1;
                pp[4] = 0.0f;
                pp[5] = 1.0f;
                pp[6] = x1;
                pp[7] = y1;
                pp[8] = 1.0f;
                pp[9] = 0.0f;
                pp[10] = y1;
                pp[11] = 1.0f;
                // Same order of steps as drawPart: move the origin point to (0,0), mirror, scale,
                // rotate, then translate to the part's offset; the translation must stay last so
                // scaling and rotation pivot on the origin point.
                if (g.originX != 0 || g.originY != 0) {
                    float[] translationMatrix = {1, 0, 0, 0, 1, 0, -g.originX, -g.originY, 1};
                    multiplyMatrix(pp, 4, 3, translationMatrix);
                }
                // The translation below adds the cell size back so a flipped cell covers the same
                // box, e.g. x corners 0 and 10 become 0 and -10, then 10 and 0.
                if ((g.transform & 0x2) != 0) {
                    pp[0] = -pp[0];
                    pp[3] = -pp[3];
                    pp[6] = -pp[6];
                    pp[9] = -pp[9];
                }
                if ((g.transform & 0x1) != 0) {
                    pp[1] = -pp[1];
                    pp[4] = -pp[4];
                    pp[7] = -pp[7];
                    pp[10] = -pp[10];
                }
                if (g.scaleX != 100 || g.scaleY != 100) {
                    // Scale percents become factors, e.g. 150 gives 1.5.
                    float sx = (float) g.scaleX / 100.0f;
                    float sy = (float) g.scaleY / 100.0f;
                    float[] scalingMatrix = {sx, 0, 0, 0, sy, 0, 0, 0, 1};
                    multiplyMatrix(pp, 4, 3, scalingMatrix);
                }
                if (g.rotation != 0) {
                    // Normalises to 0-359 even for negative angles, e.g. -90 % 360 is -90 and (-90
                    // + 360) % 360 is 270.
                    int i1 = g.rotation % 360;
                    i1 = (i1 + 360) % 360;
                    // FixedMath results are divided by 10000 to give the float sine and cosine
                    // used in the matrix.
                    float _sin = (float) FixedMath.sinDeg(i1) / 10000.0f;
                    float _cos = (float) FixedMath.cosDeg(i1) / 10000.0f;

                    // With row vectors this gives x' = x*cos + y*sin and y' = -x*sin + y*cos.
                    float[] rotationMatrix = {_cos, -_sin, 0, _sin, _cos, 0, 0, 0, 1};
                    multiplyMatrix(pp, 4, 3, rotationMatrix);
                }
                float tx = g.x;
                float ty = g.y;
                if ((g.transform & 0x2) != 0) tx += x1;
                if ((g.transform & 0x1) != 0) ty += y1;
                float[] translationMatrix = {1, 0, 0, 0, 1, 0, tx, ty, 1};
                multiplyMatrix(pp, 4, 3, translationMatrix);
                // grow the bounds by each of the four transformed corners
                for (int k = 0; k < 12; k += 3) {
                    // Corners are truncated to int. A corner left of or above the box moves that
                    // edge and widens the box so the far edge stays put, e.g. bounds {0,0,0,0} and
                    // xx = -5 give x -5 and width 5; starting from zeros keeps the origin inside.
                    int xx = (int) pp[k];
                    int yy = (int) pp[k + 1];
                    if (xx < bounds[0]) {
                        bounds[2] += bounds[0] - xx;
                        bounds[0] = xx;
                    }
                    if (xx > bounds[0] + bounds[2]) {
                        bounds[2] = xx - bounds[0];
                    }
                    if (yy < bounds[1]) {
                        bounds[3] += bounds[1] - yy;
                        bounds[1] = yy;
                    }
                    if (yy > bounds[1] + bounds[3]) {
                        bounds[3] = yy - bounds[1];
                    }
                }
            }
            // The part's plain rectangle at its offset, with sizes swapped for transforms 4-7, is
            // passed to FixedMath.mergeRect with the running bounds for every part, overridden or
            // not.
            t[0] = g.x;
            t[1] = g.y;
            t[2] = x1;
            t[3] = y1;
            FixedMath.mergeRect(bounds, t);
        }
        return bounds;
    }

    /**
     * Interpolates each ARGB channel separately with lerpInt, so alpha changes independently of
     * the colour; e.g. 0xFF000000 to 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F because 255 * 0.5
     * truncates to 127.
     */
    public static int lerpColor(int a, int b, float p) {
        int aa = (a >> 24) & 0xff;
        int ab = (b >> 24) & 0xff;
        int ra = (a >> 16) & 0xff;
        int rb = (b >> 16) & 0xff;
        int ga = (a >> 8) & 0xff;
        int gb = (b >> 8) & 0xff;
        int ba = (a >> 0) & 0xff;
        int bb = (b >> 0) & 0xff;
        aa = lerpInt(aa, ab, p);
        ra = lerpInt(ra, rb, p);
        ga = lerpInt(ga, gb, p);
        ba = lerpInt(ba, bb, p);
        return aa << 24 | ra << 16 | ga << 8 | ba << 0;
    }

    /**
     * Linear interpolation truncated toward zero by the int cast; p is not clamped, so values
     * outside 0-1 extrapolate.
     */
    public static int lerpInt(int a, int b, float p) {
        return (int) (a + (b - a) * p);
    }

    /**
     * Gives the transform that adds a horizontal mirror to t: for 0-3 it flips bit 0x2 (0<->2,
     * 1<->3) and for 4-7 it flips bit 0x1 (4<->5, 6<->7). Applying it twice returns t, and values
     * outside 0-7 come back unchanged.
     */
    public static int mirrorTransform(int t) {
        switch (t) {
            case TRANS_NONE: {
                return TRANS_MIRROR;
            }
            case TRANS_MIRROR_ROT180: {
                return TRANS_ROT180;
            }
            case TRANS_MIRROR: {
                return TRANS_NONE;
            }
            case TRANS_ROT180: {
                return TRANS_MIRROR_ROT180;
            }
            case TRANS_MIRROR_ROT270: {
                return TRANS_ROT90;
            }
            case TRANS_ROT90: {
                return TRANS_MIRROR_ROT270;
            }
            case TRANS_ROT270: {
                return TRANS_MIRROR_ROT90;
            }
            case TRANS_MIRROR_ROT90: {
                return TRANS_ROT270;
            }
        }

        return t;
    }

    /**
     * Runs once, since the totalCache check makes later calls do nothing. It needs cellStart from
     * readData because the sizes come from the sequence count; -1 marks durations not yet summed,
     * and null pointCache entries mark bounds not yet computed.
     */
    private void initCaches() {
        if (this.totalCache != null) {
            return;
        }
        int seqCount = this.getSequenceCount();
        this.pointCache = new int[seqCount][];
        this.totalCache = new short[seqCount];
        int i = 0;
        while (i < seqCount) {
            this.totalCache[i] = -1;
            ++i;
        }
    }

    /**
     * Reads the stream in this order: a header short, the frames with their parts, the sequences
     * with their cells, the child names, then optional tagged sections. Per-frame and per-sequence
     * arrays are read first and then copied into one flat array each, with frameStart and
     * cellStart recording where each block begins.
     */
    private void readData(DataInputStream pInput) throws IOException {
        int i;
        int j;
        // The sign-extended short still yields the right fields: e.g. header 0x8003 gives format 2
        // ((-32765 >> 14) & 3) and 3 frames from the low 14 bits, so at most 16383 frames.
        int header = pInput.readShort();
        this.format = (byte) (header >> 14 & 3);
        this.frameStart = new short[header & 0x3fff];
        this.frameLength = new byte[this.frameStart.length];
        int pWords = 0;
        int[][] frMatrix = new int[this.frameStart.length][];
        byte[][] pHigh = null;
        short[][] pExtras = null;
        if (this.format == 2 || this.format == 3) {
            pExtras = new short[this.frameStart.length][];
        }
        i = 0;
        while (i < this.frameStart.length) {
            int prtCount;
            // The running total of parts read so far becomes this frame's start index in
            // partWords.
            this.frameStart[i] = (short) pWords;
            this.frameLength[i] = pInput.readByte();
            // The count is the unsigned byte, so a stored 0xFF means 255 parts.
            prtCount = 0xff & this.frameLength[i];
            frMatrix[i] = new int[prtCount];
            if (this.format == 2 || this.format == 3) {
                pExtras[i] = new short[prtCount];
            }
            j = 0;
            while (j < prtCount) {
                // Formats 2 and 3 interleave a short after each int word.
                frMatrix[i][j] = pInput.readInt();
                if (this.format == 2 || this.format == 3) {
                    pExtras[i][j] = pInput.readShort();
                }
                ++j;
            }
            pWords += prtCount;
            ++i;
        }
        this.partWords = new int[pWords];
        i = 0;
        while (i < this.frameStart.length) {
            // Concatenates the per-frame words in frame order at the start indices recorded above.
            System.arraycopy(frMatrix[i], 0, this.partWords, this.frameStart[i], 0xff & this.frameLength[i]);
            ++i;
        }
        if (this.format == 2 || this.format == 3) {
            this.partExtras = new short[pWords];
            i = 0;
            while (i < this.frameStart.length) {
                System.arraycopy(pExtras[i], 0, this.partExtras, this.frameStart[i], 0xff & this.frameLength[i]);
                ++i;
            }
        }
        int cTotal = 0;
        // The sequence count is one unsigned byte, so there are at most 255 sequences.
        this.cellStart = new short[0xff & pInput.readByte()];
        this.cellCount = new byte[this.cellStart.length];
        int[][] scMatrix = new int[this.cellStart.length][];
        if (this.format == 3) {
            pHigh = new byte[this.cellStart.length][];
        }
        i = 0;
        while (i < this.cellStart.length) {
            int cellsInSequence;
            this.cellStart[i] = (short) cTotal;
            this.cellCount[i] = pInput.readByte();
            cellsInSequence = 0xff & this.cellCount[i];
            scMatrix[i] = new int[cellsInSequence];
            if (this.format == 3) {
                pHigh[i] = new byte[cellsInSequence];
            }
            j = 0;
            while (j < cellsInSequence) {
                // In format 3 the high frame-id byte comes before each cell's int word.
                if (this.format == 3) {
                    pHigh[i][j] = pInput.readByte();
                }
                scMatrix[i][j] = pInput.readInt();
                ++j;
            }
            cTotal += cellsInSequence;
            ++i;
        }
        this.cellWords = new int[cTotal];
        i = 0;
        while (i < this.cellStart.length) {
            System.arraycopy(scMatrix[i], 0, this.cellWords, this.cellStart[i], 0xff & this.cellCount[i]);
            ++i;
        }
        if (this.format == 3) {
            this.cellHigh = new byte[cTotal];
            i = 0;
            while (i < this.cellStart.length) {
                System.arraycopy(pHigh[i], 0, this.cellHigh, this.cellStart[i], 0xFF & this.cellCount[i]);
                ++i;
            }
        }
        // The child count and names follow; names use the length-prefixed encoding decoded by
        // readUtf.
        int childCount = 0xff & pInput.readByte();
        this.childNames = new String[childCount];
        i = 0;
        while (i < childCount) {
            this.childNames[i] = SpriteAnimation.readUtf(pInput);
            ++i;
        }
        int sectionCount = 0;
        // The section block is optional: an IOException here, including end of stream, leaves the
        // count at 0 and reading ends.
        try {
            sectionCount = pInput.readByte() & 0xff;
        } catch (IOException x) {
            // ignore, sectionCount remains 0
        }
        i = 0;
        while (i < sectionCount) {
            char[] tag = new char[4];
            int sLen;
            SectionParser parser;
            byte[] fData;
            j = 0;
            while (j < 4) {
                // Each tag byte becomes one char, giving a four-character tag.
                tag[j] = (char) (pInput.readByte() & 0xFF);
                ++j;
            }
            String tagStr = new String(tag);
            // The payload length is an unsigned short, and readFully consumes the payload before
            // the tag is checked, so skipped sections leave the stream positioned at the next one.
            sLen = pInput.readShort() & 0xffff;
            fData = new byte[sLen];
            pInput.readFully(fData);
            parser = null;
            // Only PTFM and AFTF payloads go to decoders built with this animation; any other tag
            // is ignored.
            if ("PTFM".equals(tagStr)) {
                parser = new PtfmDecoder(this);
            } else if ("AFTF".equals(tagStr)) {
                parser = new AftfDecoder(this);
            } else {
                // The loop's own increment sits at its end, so the skip path must advance i before
                // continuing.
                ++i;
                continue;
            }
            try {
                parser.parse(fData);
            } catch (Exception x) {
                throw new IOException(x.toString());
            }
            ++i;
        }
    }

    /**
     * Multiplies each point, stored as dim consecutive floats, as a row vector by the dim x dim
     * row-major matrix mx and writes it back in place, so translation lives in the last row. ret
     * holds five floats, so dim must be at most 5. Example: (2, 3, 1) times {1,0,0, 0,1,0, 5,-1,1}
     * becomes (7, 2, 1).
     */
    public static void multiplyMatrix(float[] points, int numPoints, int dim, float[] mx) {
        float[] ret = new float[5];
        for (int nP = 0; nP < numPoints; nP++) {
            for (int i = 0; i < dim; i++) {
                // ret gathers the whole new point before any coordinate is overwritten, since
                // every output reads all the inputs.
                ret[i] = 0;
                for (int j = 0; j < dim; j++) {
                    ret[i] += points[nP * dim + j] * mx[j * dim + i];
                }
            }
            for (int i = 0; i < dim; i++) {
                points[nP * dim + i] = ret[i];
            }
        }
    }

    /**
     * Multiplies ARGB colours channel by channel and divides each product by 255, truncating; e.g.
     * 255 and 128 give 128, so -1 (0xFFFFFFFF) leaves the other colour unchanged.
     */
    public static int multiplyColor(int a, int b) {
        int aa = (a >> 24) & 0xff;
        int ab = (b >> 24) & 0xff;
        int ra = (a >> 16) & 0xff;
        int rb = (b >> 16) & 0xff;
        int ga = (a >> 8) & 0xff;
        int gb = (b >> 8) & 0xff;
        int ba = (a >> 0) & 0xff;
        int bb = (b >> 0) & 0xff;

        aa = multiplyChannel(aa, ab);
        ra = multiplyChannel(ra, rb);
        ga = multiplyChannel(ga, gb);
        ba = multiplyChannel(ba, bb);

        return (aa << 24) | (ra << 16) | (ga << 8) | ba;
    }

    public static int multiplyChannel(int a, int b) {
        return a * b / 255;
    }

    /**
     * With no child array yet, allocates empty slots sized by childNames and leaves ready false,
     * so the caches wait for setChild or setChildren; with an array already supplied, it marks the
     * animation ready and builds the caches.
     */
    private void initChildren() {
        if (this.children == null) {
            this.children = new AnimSprite[this.childNames.length];
        } else {
            this.ready = true;
        }
        if (this.ready) {
            this.initCaches();
        }
    }

    /**
     * Decodes an unsigned-short length followed by that many bytes in the modified UTF-8 form used
     * by DataInput: single bytes below 0x80, two-byte sequences led by 0x80-0xDF, and three-byte
     * sequences led by 0xE0-0xEF. Lead bytes of 0xF0 and up, bad continuation bytes and truncated
     * sequences throw UTFDataFormatException.
     */
    public static final String readUtf(DataInputStream in) throws IOException {
        int curByte;
        int len = in.readUnsignedShort();
        byte[] data = new byte[len];
        // Each char consumes at least one byte, so len chars always suffice.
        char[] str = new char[len];
        in.readFully(data, 0, len);
        int count = 0;
        int strlen = 0;
        // The fast path copies leading ASCII bytes and stops at the first byte above 127, where
        // the general loop takes over.
        while (count < len && ((curByte = data[count] & 0xff) <= 127)) {
            ++count;
            str[strlen] = (char) curByte;
            ++strlen;
        }
        while (count < len) {
            int curByte2 = data[count] & 0xff;
            if (curByte2 < 128) {
                ++count;
                str[strlen] = (char) curByte2;
            } else if (curByte2 < 224) {
                // Two-byte form, e.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                count += 2;
                if (count > len) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte curByte3 = data[count - 1];
                if ((curByte3 & 0xc0) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + count);
                }
                str[strlen] = (char) ((curByte2 & 0x1f) << 6 | curByte3 & 0x3f);
            } else {
                if (curByte2 >= 240) {
                    throw new UTFDataFormatException("malformed input around byte " + count);
                }
                // The three-byte form takes four bits from the lead byte and six from each
                // continuation byte, giving one 16-bit char.
                count += 3;
                if (count > len) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte curByte4 = data[count - 2];
                byte curByte5 = data[count - 1];
                if ((curByte4 & 0xc0) != 128 || (curByte5 & 0xc0) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + (count - 1));
                }
                str[strlen] = (char) ((curByte2 & 0xf) << 12 | (curByte4 & 0x3f) << 6 | (curByte5 & 0x3f) << 0);
            }
            ++strlen;
        }
        return new String(str, 0, strlen);
    }

    /**
     * Unpacks part ind into pGrid using the layout for this.format, then applies an override when
     * co is true, the transform is below 4 and an entry exists. The override fields are copied
     * only when an override applies; otherwise originX, rotation, the scales and color keep
     * whatever an earlier call left in a reused GridPosition, so they may be read only when
     * overridden is true or after resetting them.
     */
    protected void decodePart(int ind, boolean co, GridPosition pGrid) {
        int val = this.partWords[ind];
        switch (this.format) {
            // Format 0: child in bits 29-31, cell in 21-28, transform in 18-20, and x and y as
            // 9-bit two's complement in bits 9-17 and 0-8, range -256..255; e.g. a raw x of 511
            // becomes -1.
            case 0: {
                pGrid.childIndex = val >> 29 & 7;
                pGrid.cellId = val >> 21 & 255;
                pGrid.transform = val >> 18 & 7;
                pGrid.x = val >> 9 & 511;
                if (pGrid.x > 255) {
                    pGrid.x -= 512;
                }
                pGrid.y = val & 511;
                if (pGrid.y > 255) {
                    pGrid.y -= 512;
                }
                break;
            }
            // Format 1: child in bits 27-31, cell in 19-26, transform in 16-18, and x and y as
            // 8-bit signed values in bits 8-15 and 0-7, range -128..127.
            case 1: {
                pGrid.childIndex = val >> 27 & 31;
                pGrid.cellId = val >> 19 & 255;
                pGrid.transform = val >> 16 & 7;
                pGrid.x = val >> 8 & 255;
                if (pGrid.x > 127) {
                    pGrid.x -= 256;
                }
                pGrid.y = val & 255;
                if (pGrid.y > 127) {
                    pGrid.y -= 256;
                }
                break;
            }
            // Format 2: ids as in format 1; x is the word's low 16 bits and y is the extra short,
            // both signed 16-bit.
            case 2: {
                short ex = this.partExtras[ind];
                pGrid.childIndex = val >> 27 & 31;
                pGrid.cellId = val >> 19 & 255;
                pGrid.transform = val >> 16 & 7;
                pGrid.x = val & 65535;
                if (pGrid.x > Short.MAX_VALUE) {
                    pGrid.x -= 65536;
                }
                pGrid.y = ex & 65535;
                if (pGrid.y > Short.MAX_VALUE) {
                    pGrid.y -= 65536;
                }
                break;
            }
            // Format 3: the cell id widens to 12 bits (15-26) and the transform sits at 12-14; x
            // is 14-bit signed, with the word's low 12 bits as its high part and the extra's top 2
            // bits as its low part, and y is the extra's low 14 bits, range -8192..8191.
            case 3: {
                short ex = this.partExtras[ind];
                pGrid.childIndex = val >> 27 & 31;
                pGrid.cellId = val >> 15 & 4095;
                pGrid.transform = val >> 12 & 7;
                pGrid.x = ex >> 14 & 3 | (val & 4095) << 2;
                if (pGrid.x > 8191) {
                    pGrid.x -= 16384;
                }
                pGrid.y = ex & 16383;
                if (pGrid.y > 8191) {
                    pGrid.y -= 16384;
                }
                break;
            }
        }
        // Parts with transforms 4-7 never take an override, and every caller in this class passes
        // co as true.
        if (co && pGrid.transform < 4 && this.partOverrides != null) {
            CellTransform ct = this.partOverrides[ind];
            if (ct != null) {
                pGrid.overridden = true;
                pGrid.originX = ct.originX;
                pGrid.originY = ct.originY;
                pGrid.rotation = ct.rotation;
                pGrid.scaleX = ct.scaleX;
                pGrid.scaleY = ct.scaleY;
                pGrid.color = ct.color;
                return;
            }
        }
        // Clearing the flag on every non-override path keeps a reused GridPosition from carrying
        // the previous part's override state.
        pGrid.overridden = false;
    }

    /**
     * Stores c in every still-empty slot whose listed name equals name, leaving filled slots
     * untouched, and sets ready to false if any other slot is still empty. The slot array must
     * already exist; the caches are built once no empty slot remains.
     */
    public void setChild(String name, AnimSprite c) {
        this.ready = true;
        int i = 0;
        while (i < this.childNames.length) {
            if (this.children[i] == null) {
                if (name.equals(this.childNames[i])) {
                    this.children[i] = c;
                } else {
                    this.ready = false;
                }
            }
            ++i;
        }
        if (this.ready) {
            this.initCaches();
        }
    }

    /**
     * Replaces the whole slot array and marks the animation ready without inspecting the entries,
     * then builds the caches.
     */
    public void setChildren(AnimSprite[] pList) {
        this.children = pList;
        this.ready = true;
        this.initCaches();
    }

    /**
     * Takes effect at the next paint; frameBounds and sequenceBounds ignore it.
     */
    public void setMirrored(boolean pMirrored) {
        this.mirrored = pMirrored;
    }

    /**
     * Draws the given sequence at time elapsed, with the frame origin at (orgX, orgY). Every
     * referenced child must be set, and whenever drawing takes the quad path the painter is cast
     * to GlGraphics.
     */
    public void paintAnimation(Graphics pPainter, int sequence, int elapsed, int orgX,
                               int orgY) {
        // Walks the cells of the sequence, adding up durations, and draws only the one cell
        // whose time window contains elapsed. Nothing is drawn when elapsed is negative or at
        // least the sequence duration.
        for (int nCell = this.cellStart[sequence], nEnd =
                nCell + (0xff & this.cellCount[sequence]), pTotal = 0;
             nCell < nEnd; ++nCell) {
            // Cell word: frame id in the top byte, and x in bits 14-23 and y in bits 4-13 as
            // signed 10-bit values (-512..511), e.g. a raw 1023 is -1.
            int a = this.cellWords[nCell];
            int frameId = a >> 24 & 255;
            if (this.format == 3) {
                // Format 3 extends the frame id with the high byte stored for each cell.
                frameId |= this.cellHigh[nCell] << 8;
            }
            int pX = a >> 14 & 1023;
            if (pX > 511) {
                pX -= 1024;
            }
            int pY = a >> 4 & 1023;
            if (pY > 511) {
                pY -= 1024;
            }
            int pDuration = getCellDuration(nCell);
            // A cell with duration 0 never matches because its window is empty; pTotal advances
            // past each cell that does not contain elapsed.
            if (elapsed < pTotal || elapsed >= pTotal + pDuration) {
                pTotal += pDuration;
                continue;
            }
            // Three cases follow: an enabled effect interpolates toward the next cell, no effect
            // draws the frame plainly, and a disabled effect draws with its fixed parameters.
            FrameRecord pEffect = this.cellEffects != null ? this.cellEffects[nCell] : null;
            if (pEffect != null && pEffect.enabled) {
                int pAge = elapsed - pTotal;
                int pLife = pDuration;
                // Easing: easePercent/100 is the ratio of the last step's speed to the first. Speed
                // and acceleration are set so the steps over the whole life add up to 1, and l is
                // the sum of steps up to pAge. With easePercent 100 the motion is linear, so life 4
                // at age 2 gives l = 0.5.
                float pCurve = pEffect.easePercent / 100.0f;
                float pSpeed = 2.0f / (pLife * (pCurve + 1.0f));
                // pLife is at least 1 here because zero-length cells are skipped, and with pLife 1
                // the acceleration is 0 and l is 0. With easePercent 300 and life 4: speed 0.125,
                // acceleration 0.0833, steps 0.125, 0.208, 0.292 and 0.375, so age 2 gives l =
                // 0.333. pAge stays below pLife, so with positive easePercent l stays below 1
                // within the cell.
                float pAccel = pLife > 1 ? (pCurve - 1.0f) * pSpeed / (pLife - 1) : 0.0f;
                float l = (pSpeed + (pAccel * (pAge - 1) + pSpeed)) * pAge / 2.0f;
                // Effect fields feed the frame-wide parameters: the rotation in degrees, the x
                // and y scale percents and the ARGB tint.
                int rotation = pEffect.rotation;
                int scaleX = pEffect.scaleX;
                int scaleY = pEffect.scaleY;
                int color = pEffect.color;
                // The following cell in the same sequence is the interpolation target; the last
                // cell instead draws at its own offset with nextFrame -1, so no parts are matched.
                if (nCell < nEnd - 1) {
                    a = this.cellWords[nCell + 1];
                    int nFrameId = a >> 24 & 255;
                    if (this.format == 3) {
                        nFrameId |= this.cellHigh[nCell + 1] << 8;
                    }
                    int nX = a >> 14 & 1023;
                    if (nX > 511) {
                        nX -= 1024;
                    }
                    int nY = a >> 4 & 1023;
                    if (nY > 511) {
                        nY -= 1024;
                    }
                    // The offset moves from this cell's offset toward the next one's by l, e.g. x
                    // 10 to 30 at l 0.25 gives 15; it is then scaled by scalePercent and
                    // subtracted from orgX under mirroring.
                    float fx = pX + (nX - pX) * l;
                    float fy = pY + (nY - pY) * l;
                    float drawX;
                    if (this.mirrored) {
                        drawX = orgX - fx * scalePercent / 100.0f;
                    } else {
                        drawX = orgX + fx * scalePercent / 100.0f;
                    }
                    float drawY = fy * scalePercent / 100.0f + orgY;
                    // When both cells show the same frame, the effect parameters blend toward the
                    // next cell's effect, using rotation 0, scales 100 and colour -1 when that
                    // cell has none; otherwise this cell's parameters are used as they are, while
                    // drawInterpolated still matches parts against the next frame.
                    if (nFrameId == frameId) {
                        // cellEffects is non-null here because pEffect came from it.
                        pEffect = this.cellEffects[nCell + 1];
                        drawInterpolated(pPainter, frameId, drawX, drawY,
                                nFrameId, l,
                                lerpInt(rotation, pEffect == null ? 0 : pEffect.rotation, l),
                                lerpInt(scaleX, pEffect == null ? 100 : pEffect.scaleX, l),
                                lerpInt(scaleY, pEffect == null ? 100 : pEffect.scaleY, l),
                                lerpColor(color, pEffect == null ? -1 : pEffect.color, l));
                    } else {
                        drawInterpolated(pPainter, frameId, drawX, drawY,
                                nFrameId, l,
                                rotation, scaleX, scaleY, color);
                    }
                } else {
                    float drawX;
                    if (this.mirrored) {
                        drawX = orgX - (float) pX * scalePercent / 100.0f;
                    } else {
                        drawX = orgX + (float) pX * scalePercent / 100.0f;
                    }
                    float drawY = orgY + (float) pY * scalePercent / 100.0f;
                    drawInterpolated(pPainter, frameId, drawX, drawY,
                            -1, l,
                            rotation, scaleX, scaleY, color);
                }
            } else if (pEffect == null) {
                // No effect: the neutral values 0, 100, 100 and -1 keep drawPart off the quad path
                // unless a part override applies. At scale 100 the integer offsets are used
                // exactly; otherwise they are scaled and truncated.
                if (this.mirrored) {
                    pX = -pX;
                }
                if (scalePercent == 100) {
                    drawFrame(pPainter, frameId, orgX + pX, orgY + pY, 0, 100, 100, -1);
                } else {
                    drawFrame(pPainter, frameId, (int) (orgX + pX * scalePercent / 100.0f),
                            (int) (orgY + pY * scalePercent / 100.0f), 0, 100, 100, -1);
                }
            } else {
                // A disabled effect still contributes its rotation, scales and colour, without
                // easing or a next-cell target.
                if (this.mirrored) {
                    pX = -pX;
                }
                drawFrame(pPainter, frameId, (int) (orgX + pX * scalePercent / 100.0f),
                        (int) (orgY + pY * scalePercent / 100.0f), pEffect.rotation, pEffect.scaleX, pEffect.scaleY, pEffect.color);
            }
            // At most one cell is drawn per call.
            break;
        }
    }

    /**
     * Draws every part of frame pFrameInd in stored order at an integer origin, reusing one
     * GridPosition that decodePart refills for each part.
     */
    public void drawFrame(Graphics pPainter, int pFrameInd, int orgX, int orgY, int rotation, int scaleX, int scaleY, int color) {
        int nMin = this.frameStart[pFrameInd];
        int nMax = nMin + (0xff & this.frameLength[pFrameInd]);
        GridPosition g = new GridPosition();
        for (int i = nMin; i < nMax; ++i) {
            this.decodePart(i, true, g);
            this.drawPart(pPainter, pFrameInd, g, orgX, orgY, rotation, scaleX, scaleY, color);
        }
    }

    /**
     * Draws the parts of frame blended toward nextFrame by p. Each part is matched in nextFrame by
     * child, cell and transform through findPart; matched parts blend offset, rotation, scales and
     * colour, while unmatched parts fade through alpha. Parts found only in nextFrame are not
     * drawn. Every part ends up overridden, so drawPart always takes the quad path and the painter
     * must be a GlGraphics.
     */
    protected void drawInterpolated(Graphics pPainter, int frame, float orgX, float orgY, int nextFrame, float p, int rotation, int scaleX, int scaleY, int color) {
        int nMin = this.frameStart[frame];
        int nMax = nMin + (0xff & this.frameLength[frame]);
        GridPosition g = new GridPosition();
        GridPosition g2 = new GridPosition();
        GridPosition ng = null;
        for (int i = nMin; i < nMax; ++i) {
            this.decodePart(i, true, g);
            boolean hasNext = false;
            if (nextFrame != -1) {
                ng = g2;
                hasNext = this.findPart(nextFrame, g.childIndex, g.cellId,
                        g.transform, ng);
            }
            // Neutral values replace whatever an earlier part left in the reused GridPosition, so
            // the blends below start from identity.
            if (!g.overridden) {
                g.overridden = true;
                g.originX = 0;
                g.originY = 0;
                g.rotation = 0;
                g.scaleX = 100;
                g.scaleY = 100;
                g.color = -1;
            }
            if (hasNext && !ng.overridden) {
                ng.overridden = true;
                ng.originX = 0;
                ng.originY = 0;
                ng.rotation = 0;
                ng.scaleX = 100;
                ng.scaleY = 100;
                ng.color = -1;
            }
            // e.g. x 0 blending toward 20 at p 0.5 gives 10.
            if (hasNext) {
                g.x = lerpInt(g.x, ng.x, p);
                g.y = lerpInt(g.y, ng.y, p);
                g.rotation = lerpInt(g.rotation, ng.rotation, p);
                g.scaleX = lerpInt(g.scaleX, ng.scaleX, p);
                g.scaleY = lerpInt(g.scaleY, ng.scaleY, p);
                g.color = lerpColor(g.color, ng.color, p);
            } else {
                // Without a match, the alpha drops toward 0 while RGB stays, e.g. -1 at p 0.5
                // becomes 0x7FFFFFFF.
                int ca = g.color;
                int cb = ca & 0xffffff;
                g.color = lerpColor(ca, cb, p);
            }
            this.drawPart(pPainter, frame, g, orgX, orgY, rotation, scaleX, scaleY, color);
        }
    }

    /**
     * Draws one decoded part with the frame origin at (orgX, orgY) and frame-wide rotation, scales
     * and ARGB colour (-1 for none). Overridden parts, or any non-neutral frame-wide value, go
     * through the quad path on GlGraphics; the rest use the child's own cell drawing. g is
     * modified on both paths.
     */
    protected void drawPart(Graphics pPainter, int frame, GridPosition g, float orgX, float orgY, int rotation, int scaleX, int scaleY, int color) {
        AnimSprite m = this.children[g.childIndex];
        // Frame-wide effects need the quad path, so a plain part is promoted with neutral part
        // values.
        if (!g.overridden && (rotation != 0 || scaleX != 100 || scaleY != 100 ||
            color != -1)) {
            g.overridden = true;
            g.rotation = 0;
            g.scaleX = 100;
            g.scaleY = 100;
            g.color = -1;
            g.originX =
                    0;
            g.originY = 0;
        }
        if (g.overridden) {
            GlGraphics glp = (GlGraphics) pPainter;
            float x1 = m.getCellWidth(g.cellId);
            float y1 = m.getCellHeight(g.cellId);
            // Corners in the order (0,h), (w,h), (0,0), (w,0) as homogeneous row vectors for
            // multiplyMatrix; drawImageScaled receives them in this order.
            float[] pp = {0.0f, y1, 1.0f, x1, y1, 1.0f, 0.0f, 0.0f, 1.0f, x1, 0.0f, 1.0f};
            if (g.originX != 0 || g.originY != 0) {
                float[] translationMatrix = {1, 0, 0, 0, 1, 0, -g.originX, -g.originY, 1};
                multiplyMatrix(pp, 4, 3, translationMatrix);
            }
            if ((g.transform & 0x2) != 0) {
                pp[0] = -pp[0];
                pp[3] = -pp[3];
                pp[6] = -pp[6];
                pp[9] = -pp[9];
            }
            if ((g.transform & 0x1) != 0) {
                pp[1] = -pp[1];
                pp[4] = -pp[4];
                pp[7] = -pp[7];
                pp[10] = -pp[10];
            }
            if (g.scaleX != 100 || g.scaleY != 100) {
                // The part scale is combined with scalePercent, e.g. 50 with scalePercent 200
                // gives a factor of 1.0.
                float sx = (float) g.scaleX * scalePercent / 10000.0f;
                float sy = (float) g.scaleY * scalePercent / 10000.0f;
                float[] scalingMatrix = {sx, 0, 0, 0, sy, 0, 0, 0, 1};
                multiplyMatrix(pp, 4, 3, scalingMatrix);
            }

            if (g.rotation != 0) {
                int i1 = g.rotation % 360;
                i1 = (i1 + 360) % 360;
                float _sin = (float) FixedMath.sinDeg(i1) / 10000.0f;
                float _cos = (float) FixedMath.cosDeg(i1) / 10000.0f;

                float[] rotationMatrix = {_cos, -_sin, 0, _sin, _cos, 0, 0, 0, 1};
                multiplyMatrix(pp, 4, 3, rotationMatrix);
            }

            // The part offset is scaled by scalePercent and applied before the frame-wide scale
            // and rotation, so those act around the frame origin rather than around the part.
            float tx = g.x;
            float ty = g.y;
            if ((g.transform & 0x2) != 0) tx += x1;
            if ((g.transform & 0x1) != 0) ty += y1;
            float[] translationMatrix = {1, 0, 0, 0, 1, 0, tx * scalePercent / 100.0f, ty * scalePercent / 100.0f, 1};
            multiplyMatrix(pp, 4, 3, translationMatrix);
            if (scaleX != 100 || scaleY != 100) {
                tx = scaleX / 100.0f;
                ty = scaleY / 100.0f;
                float[] scalingMatrix = {tx, 0, 0, 0, ty, 0, 0, 0, 1};
                multiplyMatrix(pp, 4, 3, scalingMatrix);
            }
            if (rotation != 0) {
                int i1 = rotation % 360;
                i1 = (i1 + 360) % 360;
                float _sin = (float) FixedMath.sinDeg(i1) / 10000.0f;
                float _cos = (float) FixedMath.cosDeg(i1) / 10000.0f;
                float[] rotationMatrix = {_cos, -_sin, 0, _sin, _cos, 0, 0, 0, 1};
                multiplyMatrix(pp, 4, 3, rotationMatrix);
            }
            // A frame colour of -1 keeps the part colour; otherwise the two are multiplied per
            // channel.
            color =
                    (color == -1) ? g.color : multiplyColor(g.color, color);
            // Mirroring negates x after all transforms, reflecting the whole part about the frame
            // origin.
            if (mirrored) {
                pp[0] = -pp[0];
                pp[3] = -pp[3];
                pp[6] = -pp[6];
                pp[9] = -pp[9];
            }
            pp[0] += orgX;
            pp[3] += orgX;
            pp[6] += orgX;
            pp[9] += orgX;
            pp[1] += orgY;
            pp[4] += orgY;
            pp[7] += orgY;
            pp[10] += orgY;
            // After the origin is added, the y values are negated before they go to
            // drawImageScaled, and each corner is truncated to int.
            pp[1] = -pp[1];
            pp[4] = -pp[4];
            pp[7] = -pp[7];
            pp[10] = -pp[10];

            glp.drawImageScaled(m.getModel(), g.cellId,
                    (int) pp[0], (int) pp[1],
                    (int) pp[3], (int) pp[4],
                    (int) pp[6], (int) pp[7],
                    (int) pp[9], (int) pp[10],
                    color);

            return;
        }
        // Plain path: mirroring negates the offset and remaps the transform, and both changes stay
        // in g for the caller.
        if (this.mirrored) {
            g.x = -g.x;
            g.transform = mirrorTransform(g.transform);
        }
        // At scale 100 the cell is drawn at its exact integer offset.
        if (scalePercent == 100) {
            m.drawFrameOriented(pPainter, g.cellId, (int) (orgX + g.x), (int) (orgY + g.y),
                    g.transform, this.mirrored);
        } else {
            int w = m.getCellWidth(g.cellId);
            int h = m.getCellHeight(g.cellId);
            int trans = g.transform;
            // The cell's own width and height: drawCell swaps them itself for transforms 4-7.
            w = w * scalePercent / 100;
            h = h * scalePercent / 100;
            // Offsets use integer division, truncating toward zero, e.g. x -3 at 150 percent gives
            // -4; the anchor is TOP|RIGHT when mirrored and TOP|LEFT otherwise.
            m.drawCell(pPainter, g.cellId,
                    (int) (orgX + g.x * scalePercent / 100),
                    (int) (orgY + g.y * scalePercent / 100),
                    w, h, trans, this.mirrored ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Scans the parts of frame in order for the first one with the same child, cell and transform,
     * reading only those ids for the format. On a match it decodes the full part with overrides
     * into pOut and returns true. pOut is overwritten during the scan, so on false it holds the
     * ids of the last part checked and nothing meaningful.
     */
    protected boolean findPart(int frame, int childIndex, int cellId, int transform, GridPosition pOut) {
        for (int j = frameStart[frame],
             q = j + (0xff & frameLength[frame]);
             j < q; ++j) {
            int val = this.partWords[j];
            short ex = 0;
            switch (this.format) {
                case 0: {
                    pOut.childIndex = val >> 29 & 7;
                    pOut.cellId = val >> 21 & 255;
                    pOut.transform = val >> 18 & 7;
                    break;
                }
                case 1: {
                    pOut.childIndex = val >> 27 & 31;
                    pOut.cellId = val >> 19 & 255;
                    pOut.transform = val >> 16 & 7;
                    break;
                }
                case 2: {
                    ex =
                            this.partExtras[j];
                    pOut.childIndex = val >> 27 & 31;
                    pOut.cellId = val >> 19 & 255;
                    pOut.transform = val >> 16 & 7;
                    break;
                }
                case 3: {
                    ex =
                            this.partExtras[j];
                    pOut.childIndex = val >> 27 & 31;
                    pOut.cellId = val >> 15 & 4095;
                    pOut.transform = val >> 12 & 7;
                    break;
                }
            }
            if (pOut.childIndex != childIndex || pOut.cellId != cellId ||
                    pOut.transform != transform) continue;
            this.decodePart(j, true, pOut);
            return true;
        }
        return false;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter the names that
     * setChild compares against.
     */
    public String[] getChildNames() {
        return this.childNames;
    }

    /**
     * Copies the four cached bounds values into pArr, which must hold at least four ints, so the
     * caller can change its array without touching the cache.
     */
    public int[] copySequenceBounds(int[] pArr, int seqId) {
        System.arraycopy(this.sequenceBounds(seqId), 0, pArr, 0, 4);
        return pArr;
    }

    public int getSequenceCount() {
        return this.cellStart.length;
    }

    public int getCellCount(int sequence) {
        return 0xff & this.cellCount[sequence];
    }

    /**
     * Sums the cell durations once per sequence and caches the result, e.g. durations 3, 0 and 15
     * give 18. totalCache exists only after initCaches, so the animation must be ready first.
     */
    public int getSequenceDuration(int sequence) {
        short x = this.totalCache[sequence];
        if (x == -1) {
            x = 0;
            int nCell = this.cellStart[sequence];
            int nEnd = nCell + (0xff & this.cellCount[sequence]);
            while (nCell < nEnd) {
                x += getCellDuration(nCell);
                ++nCell;
            }
            this.totalCache[sequence] = x;
        }
        return x;
    }

    /**
     * Merges the frame bounds of each cell, shifted by the cell's signed offset, into a box that
     * starts at {0,0,0,0}; mirroring and scalePercent are not applied. The array is stored in
     * pointCache and that same array is returned on later calls, so callers should copy it, as
     * copySequenceBounds does.
     */
    public int[] sequenceBounds(int sequence) {
        int[] ret = this.pointCache[sequence];
        if (ret != null) {
            return ret;
        }
        int nCell = this.cellStart[sequence];
        int nEnd = nCell + (0xff & this.cellCount[sequence]);
        ret = new int[4];
        while (nCell < nEnd) {
            int a = this.cellWords[nCell];
            int frame = a >> 24 & 255;
            if (this.format == 3) {
                frame |= this.cellHigh[nCell] << 8;
            }
            // frameBounds returns a new array on each call, so shifting it in place does not
            // affect other cells.
            int[] ptsFrame = this.frameBounds(frame);
            int x1 = a >> 14 & 1023;
            if (x1 > 511) {
                x1 -= 1024;
            }
            int y1 = a >> 4 & 1023;
            if (y1 > 511) {
                y1 -= 1024;
            }
            ptsFrame[0] = ptsFrame[0] + x1;
            ptsFrame[1] = ptsFrame[1] + y1;
            FixedMath.mergeRect(ret, ptsFrame);
            ++nCell;
        }
        this.pointCache[sequence] = ret;
        return ret;
    }

    /**
     * A cell effect's duration replaces the 4-bit duration (0-15).
     */
    public int getCellDuration(int nCell) {
        // Any effect entry supplies the duration even when its enabled flag is off; without one,
        // the low four bits of the cell word give 0-15.
        FrameRecord p = cellEffects != null ? cellEffects[nCell] : null;
        return p != null ? p.duration : (this.cellWords[nCell] &
            15);
    }

    /**
     * Lists the names of slots that are still empty, in slot order; a name held by several empty
     * slots is listed once per slot.
     */
    public String[] getUnloadedChildNames() {
        Vector<String>
                oList = new Vector<String>();
        for (int i = 0; i < this.childNames.length; ++i) {
            if (this.children[i] != null) continue;
            oList.addElement(this.childNames[i]);
        }
        String[] list = new String[oList.size()];
        oList.copyInto(list);
        return list;
    }

    public AnimSprite getChild(int index) {
        return this.children[index];
    }

    public boolean isReady() {
        return this.ready;
    }


    /**
     * Creates animation sprite model from given byte array; the child models
     * are set later.
     *
     * @param pBytes Byte array containing model data.
     */
    public SpriteAnimation(byte[] pBytes) {
        // Passing true allocates empty child slots, so the animation is not ready until setChild
        // or setChildren fills them.
        this(pBytes, true);
    }

    /**
     * Creates animation sprite model from given byte array with the given
     * child models.
     *
     * @param pChildren Array of child models for the model.
     * @param pBytes    Byte array containing model data.
     */
    public SpriteAnimation(AnimSprite[] pChildren, byte[] pBytes) {
        // Passing false skips slot allocation; initChildren then finds the supplied array and
        // marks the animation ready, or allocates empty slots if pChildren is null.
        this(pBytes, false);
        this.children = pChildren;
        this.initChildren();
    }

    /**
     * Creates animation sprite model from given byte array.
     *
     * @param pBytes       Byte array containing model data.
     * @param initChildren If true, the child list is set up after reading.
     */
    private SpriteAnimation(byte[] pBytes, boolean initChildren) {
        // Every failure during reading, including decoder errors and runtime exceptions from
        // malformed data, surfaces as an IllegalArgumentException wrapping the cause.
        try {
            this.readData(new DataInputStream(new ByteArrayInputStream(pBytes)));
            if (initChildren) {
                this.initChildren();
            }
        } catch (Exception ioex) {
            throw new IllegalArgumentException(ioex);
        }
    }
}
