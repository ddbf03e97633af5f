/*
 * Robolectric tests of SpriteAnimation decoding and drawing. animation() hand-assembles a binary
 * animation in one of four part formats, with one frame, one two-cell sequence and optional tagged
 * sections, on top of a one-child AnimSprite from child(). Drawing goes into a GlGraphics whose
 * batch corners() renders into a recording GlLog. The tests then read chosen vertex coordinates
 * from the recorded draws, where y appears negated. The static scalePercent is shared, so it is
 * reset after every test.
 */
package com.tordetix.mango.animate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tordetix.mango.AppState;
import com.tordetix.mango.ndk.LogoView;
import com.tordetix.mango.opengl.FontCache;
import com.tordetix.mango.opengl.GlGraphics;
import com.tordetix.mango.opengl.GlLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mango.host.MangoRunner;
import mango.host.Start;

@RunWith(MangoRunner.class)
public class SpriteAnimationTest {
    /**
     * animation() and manyFrames write the binary into this shared buffer through out.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    GlLog log = new GlLog();
    GlGraphics g = new GlGraphics();

    @After
    public void naturalSize() {
        // Static, so a test that changes it would otherwise scale the next one.
        SpriteAnimation.scalePercent = 100;
    }

    /** The splash: LogoView reads the logo's layout from the assets and draws it on each frame. */
    @Test
    public void logoIsDrawn() {
        Start.activity(false);
        LogoView logo = LogoView.instance;
        logo.onSurfaceChanged(log.gl, 480, 320);
        for (int i = 0; i < 5; i++) logo.onDrawFrame(log.gl); // four black frames first
        assertEquals(1, log.draws.size());
        short[] v = log.draws.get(0);
        // Vertex y is negated, and the 64x64 part runs from x to x + 64 and from -y down to -y -
        // 64.
        int x = AppState.screenWidth / 2 - 32, y = AppState.screenHeight / 2 - 32; // the part at -32,-32
        assertEquals(x + "," + -y + "," + (x + 64) + "," + (-y - 64), v[4] + "," + v[5] + "," + v[2] + "," + v[3]);
    }

    /** One child: a sheet of a 1x1 and a 2x3 frame. */
    static AnimSprite[] child() throws IOException {
        FontCache.init(RuntimeEnvironment.getApplication());
        SpriteSheetTest sheet = new SpriteSheetTest();
        // The sheet: the bytes PTP, a frame count of 2, then the frames. Their pixel bytes are
        // width * height * 4, so 4 for 1x1 and 24 for 2x3.
        sheet.out.writeBytes("PTP");
        sheet.out.writeShort(2);
        sheet.frame(1, 1, new byte[4], false);
        sheet.frame(2, 3, new byte[24], false);
        AnimSprite child = new AnimSprite(sheet.bytes.toByteArray());
        // The name child matches the child name that animation() writes.
        child.prepareModel("a", "child");
        return new AnimSprite[] {child};
    }

    /**
     * Instance fields, so one test can change the part offset before calling animation().
     */
    int partX = -5, partY = 7;

    /** One frame: cell 1 of the child at partX,partY; one sequence: that frame at 3,-2 for 4, at 9,0 for 2. */
    SpriteAnimation animation(int format, int transform, byte[]... sections) throws IOException {
        bytes.reset();
        // Format in the top two bits and frame count in the low fourteen; here one frame.
        out.writeShort(format << 14 | 1);
        // One part in that frame.
        out.writeByte(1);
        int x = partX, y = partY;
        // Each word packs cell 1, the transform and the offset according to the format. Format 0
        // keeps x in 9 bits from bit 9 with y below it, e.g. -5 & 511 = 507. Format 1 uses 8 bits
        // for each. Format 2 leaves y to the next short. Format 3 holds x >> 2 and puts x's low
        // two bits atop the following short.
        int[] words = {1 << 21 | transform << 18 | (x & 511) << 9 | y, 1 << 19 | transform << 16 | (x & 255) << 8 | y,
                1 << 19 | transform << 16 | x & 0xffff, 1 << 15 | transform << 12 | x >> 2 & 4095};
        out.writeInt(words[format]);
        if (format == 2) out.writeShort(y);
        if (format == 3) out.writeShort((x & 3) << 14 | y);
        // One sequence of two cells.
        out.write(new byte[] {1, 2});
        for (int c = 0; c < 2; c++) {
            // Format 3 puts one extra byte, zero here, before each cell word.
            if (format == 3) out.writeByte(0);
            // Cell word: x from bit 14, y as 10 bits from bit 4, ticks in the low 4 bits. -2 &
            // 1023 = 1022 gives y -2, so cell 0 is 3,-2 for 4 ticks and cell 1 is 9,0 for 2.
            out.writeInt(c == 0 ? 3 << 14 | (-2 & 1023) << 4 | 4 : 9 << 14 | 2);
        }
        out.writeByte(1);
        out.writeUTF("child");
        // Section count, then each section as built by section().
        out.writeByte(sections.length);
        for (byte[] s : sections) out.write(s);
        return new SpriteAnimation(child(), bytes.toByteArray());
    }

    String corners(int... at) {
        // Flushes the batch into log.gl; every recorded draw then contributes the shorts at the
        // given indices.
        g.render(log.gl);
        StringBuilder s = new StringBuilder();
        for (short[] v : log.draws) for (int i : at) s.append(v[i]).append(',');
        return s.toString();
    }

    @Test
    public void eachFormat() throws IOException {
        for (int format = 0; format < 4; format++) {
            SpriteAnimation a = animation(format, 0);
            assertEquals(1, a.getSequenceCount());
            assertEquals(6, a.getSequenceDuration(0));
            // Bounds are left, top, width and height. Left is 3 - 5 = -2 and top is -2 + 7 = 5.
            // The right edge 9 - 5 + 2 = 6 gives width 8, and the bottom 7 + 3 = 10 gives height
            // 5.
            assertArrayEquals(new int[] {-2, 5, 8, 5}, a.copySequenceBounds(new int[4], 0));
            g.reset();
            // A reset batch and a fresh log per format keep draws from piling up across rounds.
            log = new GlLog();
            // Times -1 and 6 fall outside the six ticks and draw nothing; time 3 shows cell 0 and
            // time 5 shows cell 1.
            for (int time : new int[] {-1, 3, 5, 6}) a.paintAnimation(g, 0, time, 100, 100);
            assertEquals("98,-105,106,-107,", corners(4, 5, 22, 23)); // at 100+3-5, 100-2+7; 100+9-5+2, 100+7
            assertEquals(24, log.draws.get(0).length); // nothing before or after the sequence
        }
    }

    @Test
    public void format3KeepsBothCoordinatesUpTo8191() throws IOException {
        // 8191 = 2047 << 2 | 3, so format 3 splits x between the word and the extra short.
        partX = partY = 8191;
        animation(3, 0).paintAnimation(g, 0, 0, 0, 0);
        assertEquals("8194,-8189,", corners(4, 5)); // at 3+8191, -2+8191
    }

    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    /**
     * A section is a four-byte tag, a short body length, then the body.
     */
    static byte[] section(String tag, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(s);
        o.writeBytes(tag);
        o.writeShort(b.size());
        b.writeTo(o);
        return s.toByteArray();
    }

    @Test
    public void sectionsTransformAndTween() throws IOException {
        // An unknown XXXX section comes first; its length lets the reader pass over it.
        SpriteAnimation a = animation(0, 0, section("XXXX", o -> o.writeInt(7)), section("PTFM", o -> {
            o.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}); // child 0 cell 1: origin 1,0
            o.write(new byte[] {0, 0, 0, (byte) 200, 0, 100}); // part 0: rotation 0, scale 200%, 100%
            // Tint read as ARGB, with alpha and green at ff; this is the one glColor4f asserted
            // below.
            o.writeInt(0xff00ff00);
        }), section("AFTF", o -> {
            o.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 100, 0, 0, 0, 4}); // cell 0: on, linear, for 4
            o.write(new byte[] {0, 0, 0, 100, 0, 100, -1, -1, -1, -1}); // no turn, 100%, 100%, no tint
        }));
        a.paintAnimation(g, 0, 2, 100, 100); // half way to the next cell: at 6,-1
        // Time 4 reaches the second cell.
        a.paintAnimation(g, 0, 4, 100, 100);
        // origin 1,0 and scale 200% x, about the part at -5,7: -7..-3, 7..10
        assertEquals("99,-109,103,-109,99,-106,103,-106,102,-110,106,-107,", corners(0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 22, 23));
        // The tint is set exactly once across both paints.
        assertEquals(1, log.calls.stream().filter(c -> c.equals("glColor4f[0.0,1.0,0.0,1.0]")).count());
    }

    @Test
    public void effectLastingOneTick() throws IOException {
        SpriteAnimation a = animation(0, 0, section("AFTF", o -> {
            o.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 100, 0, 0, 0, 1}); // cell 0: on, linear, for 1
            o.write(new byte[] {0, 0, 0, 100, 0, 100, -1, -1, -1, -1}); // no turn, 100%, 100%, no tint
        }));
        a.paintAnimation(g, 0, 0, 100, 100); // not yet moved toward the next cell: 2x3 at 100+3-5, 100-2+7
        assertEquals("98,-105,100,-108,", corners(4, 5, 2, 3));
    }

    @Test
    public void nameWithByteFrom240IsRefused() throws Exception {
        byte[] name = {0, 2, 'a', (byte) 0xf0};
        // The length prefix 2 covers 'a' and 0xf0. The read runs on its own thread so a decoder
        // that loops cannot hang the test.
        FutureTask<String> read = new FutureTask<>(() -> SpriteAnimation.readUtf(new DataInputStream(new ByteArrayInputStream(name))));
        Thread reader = new Thread(read);
        reader.setDaemon(true); // a reader that never ends must not hold the JVM
        reader.start();
        // The 10-second limit turns a hang into a failure, and the wrapped cause must be
        // UTFDataFormatException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> read.get(10, TimeUnit.SECONDS));
        assertEquals(UTFDataFormatException.class, e.getCause().getClass());
    }

    @Test
    public void mirroredAndScaled() throws IOException {
        SpriteAnimation a = animation(0, 0);
        // Mirroring flips the part about the anchor x of 100.
        a.setMirrored(true);
        a.paintAnimation(g, 0, 0, 100, 100); // the part's right edge at 100 - 3 + 5
        SpriteAnimation rotated = animation(0, 5);
        // Static scaling, undone by naturalSize after the test.
        SpriteAnimation.scalePercent = 200;
        rotated.paintAnimation(g, 0, 0, 100, 100); // at 106 - 10, 96 + 14; turned: 6 wide, 4 high
        // Values at 0,1,10,11 come first from the mirrored draw, then from the rotated and doubled
        // one.
        assertEquals("100,-108,102,-105,96,-110,102,-114,", corners(0, 1, 10, 11));
    }

    @Test
    public void manyFrames() throws IOException {
        // Built by hand in format 3 with 4096 frames, one more than twelve bits can count.
        out.writeShort(3 << 14 | 4096);
        // One zero byte per frame, so no frame has parts.
        out.write(new byte[4096]); // empty frames
        out.write(new byte[] {1, 1, 0x0f, (byte) 0xff, 0, 0, 1, 0}); // one cell showing frame 4095
        // No children are needed, since no frame has a part.
        SpriteAnimation a = new SpriteAnimation(new AnimSprite[0], bytes.toByteArray());
        assertEquals(1, a.getSequenceCount());
        assertEquals(1, a.getSequenceDuration(0));
    }
}
