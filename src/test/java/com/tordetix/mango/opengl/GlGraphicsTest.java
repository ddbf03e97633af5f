/*
 * Tests GlGraphics, which records draw calls into batches of entries and replays them into GL on
 * render. A batch keeps one translation, scale and clip. A call that changes these starts a new
 * batch only once the old batch holds entries. A clip is kept with a batch only when some draw
 * reaches past it, and it is then sent as a glViewport plus a projection. Screen y grows downwards
 * while GL's grows upwards, so y values appear negated in the logged vertices.
 */
package com.tordetix.mango.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import mango.host.MangoRunner;

@RunWith(MangoRunner.class)
public class GlGraphicsTest {
    /**
     * A fresh instance per test; the static screen fields are set in screen().
     */
    GlGraphics g = new GlGraphics();
    GlLog log = new GlLog();

    @Before
    public void screen() {
        // These statics feed the projection: glScalef gets 2 / 480 = 0.004166667 and 2 / 320 =
        // 0.00625, and glTranslatef moves by -240, 160 to put the origin at the top left.
        GlGraphics.screenWidth = 480;
        GlGraphics.screenHeight = 320;
        GlGraphics.isFullScreen = false;
    }

    String render(GlGraphics graphics) {
        // Appends to the same log, so a second render in one test adds to the text.
        graphics.render(log.gl);
        return log.all();
    }

    /** A frame as LogoView draws one: record, render into GL, release. */
    @Test
    public void drawsAFrame() {
        g.setColor(0x00ff0000); // no alpha: opaque
        // Two triangles with x from 10 to 14 and y from 20 to 23; of the nine vertices, six come
        // from here and three from the triangle.
        g.fillRect(10, 20, 5, 3);
        g.fillTriangle(0, 0, 4, 0, 0, 4); // same colour: same entry
        g.setColor(0, 0, 255);
        // A line strip of five points around the rectangle; the last point sits at x 9, so the
        // strip closes the corner.
        g.drawRect(10, 20, 5, 3);
        g.drawLine(1, 2, 3, 4);
        // 0x33 is 51, which is 0.2 as a GL colour.
        g.setGrayScale(0x33);
        // The first two arguments are the arc's center. With radii 10 and 5, 0° lands at (110,
        // 100) and 90° at (100, 95), one point per degree, 91 in all.
        g.drawArc(100, 100, 20, 10, 0, 90);
        // The four-value form takes alpha first, so this is opaque yellow; multiplied by green it
        // becomes 0, 1, 0.
        g.setColor(255, 255, 255, 0);
        g.setSecondaryColor(0xff00ff00); // multiplied in
        // Drawn as a fan from the center, so the first vertex is (50, 50).
        g.fillArc(50, 50, 20, 20, 0, 90);
        // -1 is 0xffffffff, white, which leaves the colour unchanged, so the round rects are drawn
        // yellow.
        g.setSecondaryColor(-1);
        g.fillRoundRect(0, 0, 40, 30, 5, 5);
        g.drawRoundRect(0, 0, 40, 30, 5, 5);
        String gl = render(g);
        assertTrue(gl.startsWith("glDisable[3553] glColor4f[0.0,0.0,0.0,0.0] glViewport[0,0,480,320] glLoadIdentity() glViewport[0,0,480,320]"
                + " glScalef[0.004166667,0.00625,1.0] glTranslatef[-240.0,160.0,0.0] glColor4f[1.0,0.0,0.0,1.0]"));
        assertTrue(gl.contains("glDrawArrays(4,9)[10,-20,10,-23,14,-20,10,-23,14,-20,14,-23,0,0,4,0,0,-4]"
                + " glColor4f[0.0,0.0,1.0,1.0] glVertexPointer"));
        assertTrue(gl.contains("glDrawArrays(3,5)[10,-20,10,-24,14,-24,14,-20,9,-20]"));
        assertTrue(gl.contains("glDrawArrays(3,2)[1,-2,3,-4] glColor4f[0.2,0.2,0.2,1.0]"));
        // The fourth draw is the arc: 91 points stored as 182 shorts.
        short[] arc = log.draws.get(3);
        assertEquals(182, arc.length);
        assertEquals("110,-100,100,-95", arc[0] + "," + arc[1] + "," + arc[180] + "," + arc[181]);
        assertTrue(gl.contains("glColor4f[0.0,1.0,0.0,1.0] glVertexPointer"));
        assertEquals(50, log.draws.get(4)[0]);
        assertEquals(-50, log.draws.get(4)[1]);
        assertTrue(gl.contains("glColor4f[1.0,1.0,0.0,1.0] glVertexPointer[2,5122,0,buf] glDrawArrays(4,78)"));
        // The first six draws are the merged fills, the rectangle, the line, the two arcs and the
        // filled round rect.
        assertEquals(6 + 4 + 4, log.draws.size()); // round rect: 4 edges, 4 corners
        assertEquals(2 * 6, log.draws.get(13).length);

        // Frees every batch; reset then starts one empty batch with the default colour.
        g.releaseBatches();
        assertEquals(0, g.getBatchCount());
        g.reset();
        assertEquals(1, g.getBatchCount());
        assertEquals(0xffffff, g.getColor());
    }

    @Test
    public void clipIsNarrowedWhenADrawNeedsIt() {
        g.setClip(0, 0, 480, 320); // the whole screen is no clip
        assertEquals(480, g.getClipWidth());
        g.fillRect(0, 0, 1, 1);
        g.setClip(10, 10, 100, 100); // deferred: the batch keeps no clip
        g.fillRect(20, 20, 10, 10);
        assertEquals(1, g.getBatchCount());
        g.fillRect(200, 200, 5, 5); // outside: dropped
        // Running from 100 to 120, it crosses the clip's edge at 110.
        g.fillRect(100, 100, 20, 20); // reaches past: a new batch with the clip
        assertEquals(2, g.getBatchCount());
        // Intersects with the current clip: 10..110 and 50..150 leave 50..110, which is 60 wide.
        g.clipRect(50, 50, 100, 100);
        assertEquals(60, g.getClipWidth());
        // It lies inside the narrowed clip, so it joins the current batch.
        g.fillRect(60, 60, 5, 5);
        assertEquals(2, g.getBatchCount());
        g.setClip(0, 0, 480, 320); // widening starts a batch at once
        assertEquals(3, g.getBatchCount());
        String gl = render(g);
        // One draw per non-empty batch: the first batch's two rects and the second batch's two;
        // the third batch holds nothing.
        assertEquals(2, log.draws.size());
        // The clip becomes the viewport, with y counted from the bottom: 320 - 10 - 100 = 210. The
        // projection spans its 100 pixels (2 / 100 = 0.02) and is centered at 60 = 10 + 50.
        assertTrue(gl.contains("glViewport[10,210,100,100] glScalef[0.02,0.02,1.0] glTranslatef[-60.0,60.0,0.0]"));
        // The crossing rect is sent whole, and the viewport cuts it.
        assertTrue(gl.contains("[100,-100,100,-120,119,-100"));
        assertFalse(gl.contains("[200,"));

        // a region of a frame drawn past a deferred clip is clipped too
        QuadBatch frames = new QuadBatch(new AtlasTexture(64, 64), 1);
        frames.addQuad(0, 0, 8, 4);
        for (int part = 0; part < 2; part++) {
            GlGraphics h = new GlGraphics();
            h.setClip(0, 0, 10, 10);
            if (part == 0) h.drawFrameRegion(frames, 0, 0, 100, 100, 0, 0, 8, 4, 8, 4);
            else h.drawFramePart(frames, 0, 0, 100, 100, 4, 4);
            log = new GlLog();
            // The region and the part both reach past the 10 by 10 clip, so each batch keeps it:
            // the viewport y is 320 - 0 - 10 = 310.
            assertTrue(render(h).contains("glViewport[0,310,10,10]"));
        }
    }

    @Test
    public void arcsAreClippedByTheBoxTheyAreDrawnIn() {
        g.setClip(10, 10, 100, 100);
        g.fillArc(30, 50, 20, 20, 0, 360); // box 20..40: inside, the batch keeps no clip
        assertEquals(1, g.getBatchCount());
        g.fillArc(15, 50, 20, 20, 0, 360); // box 5..25: across the left edge, clipped
        assertEquals(2, g.getBatchCount());
        g.drawArc(125, 50, 20, 20, 0, 360); // box 115..135: outside, dropped
        g.drawArc(115, 50, 20, 20, 90, 180); // its left half, 105..115, inside: drawn
        String gl = render(g);
        assertTrue(gl.contains("glViewport[10,210,100,100]"));
        // Three draws: the two fills and the half arc.
        assertEquals(3, log.draws.size());
    }

    @Test
    public void aRoundRectOutsideADeferredClipIsDropped() {
        g.setClip(10, 10, 100, 100); // deferred: the batch keeps no clip
        g.fillRoundRect(200, 200, 40, 30, 5, 5);
        render(g);
        assertEquals(0, log.draws.size());
    }

    @Test
    public void aTransparentColourAfterARedFrameIsSent() {
        g.setColor(0xffff0000);
        g.fillRect(0, 0, 1, 1);
        // The red frame leaves GL's colour red.
        render(g);
        g.reset();
        g.setColor(0, 0, 0, 0);
        g.fillRect(0, 0, 1, 1);
        String gl = render(g);
        // Cuts the text at the last draw and finds the colour set just before it. That colour must
        // be the transparent one, sent even though the last frame was red.
        String beforeDraw = gl.substring(0, gl.lastIndexOf("glDrawArrays"));
        assertTrue(beforeDraw.substring(beforeDraw.lastIndexOf("glColor4f")).startsWith("glColor4f[0.0,0.0,0.0,0.0]"));
    }

    @Test
    public void translateAndScaleSplitBatches() {
        g.translate(10, 20); // the empty batch takes it
        g.fillRect(0, 0, 1, 1);
        assertEquals(1, g.getBatchCount());
        // A change of scale or translation on a non-empty batch makes the next draw start another
        // batch.
        g.setScale(2);
        g.translate(5, 5);
        g.fillRect(0, 0, 1, 1);
        assertEquals(2, g.getBatchCount());
        g.translate(-15, -25);
        g.setScale(1);
        g.fillRect(0, 0, 1, 1);
        assertEquals(3, g.getBatchCount());
        String gl = render(g);
        // The shift of 10, 20 moves the origin: -240 + 10 and 160 - 20.
        assertTrue(gl.contains("glTranslatef[-230.0,140.0,0.0]"));
        // At scale 2 the projection doubles (4 / 480 and 4 / 320), and the pixel shift of 15, 25
        // is halved into user units: (-240 + 15) / 2 = -112.5 and (160 - 25) / 2 = 67.5.
        assertTrue(gl.contains("glScalef[0.008333334,0.0125,1.0] glTranslatef[-112.5,67.5,0.0]"));
        // Back to no shift after -15, -25 and scale 1.
        assertTrue(gl.contains("glTranslatef[-240.0,160.0,0.0]"));
    }

    @Test
    public void aBatchOfTheSameZoomAndClipKeepsTheViewportAndScale() {
        g.fillRect(0, 0, 1, 1);
        g.translate(10, 0);
        g.fillRect(0, 0, 1, 1);
        // Only the translation changes, so the second batch reloads the matrix but sends no new
        // glViewport.
        assertTrue(render(g).contains("glLoadIdentity() glScalef[0.004166667,0.00625,1.0] glTranslatef[-230.0,160.0,0.0]"));
    }

    @Test
    public void framesTakeTheSecondaryColour() {
        QuadBatch frames = new QuadBatch(new AtlasTexture(64, 64), 1);
        frames.addQuad(0, 0, 8, 4);
        g.setSecondaryColor(0xff00ff00);
        // The frame placed at 100, 50 spans 100..108 and 50..54.
        g.drawFrame(frames, 0, 0, 100, 50);
        // Rotated, the 8 by 4 frame becomes 4 by 8.
        g.drawFrame(frames, 0, 5, 100, 50); // rotated
        // Stretched to 16 by 8.
        g.drawFrameScaled(frames, 0, 0, 100, 50, 16, 8);
        // The region is drawn at the frame's full 8 by 4.
        g.drawFrameRegion(frames, 0, 0, 10, 10, 2, 1, 4, 2, 8, 4);
        // Only 3 of the 8 columns, so x runs from 10 to 13.
        g.drawFramePart(frames, 0, 0, 10, 10, 3, 100);
        // A separate draw in its own colour, red, over a unit square.
        g.drawImageScaled(frames, 0, 0, 0, 1, 0, 0, -1, 1, -1, 0xffff0000);
        g.setClip(0, 0, 50, 50);
        g.drawFrame(frames, 0, 0, 100, 100); // outside the clip
        String gl = render(g);
        assertTrue(gl.contains("glBindTexture[3553,1]"));
        assertTrue(gl.contains("glColor4f[0.0,1.0,0.0,1.0]"));
        // All five frames go into one draw of 5 × 6 = 30 vertices, tinted by the secondary green.
        assertTrue(gl.contains("glDrawArrays(4,30)[100,-54,108,-54,100,-50,108,-54,100,-50,108,-50,"
                + "100,-50,100,-58,104,-50,100,-58,104,-50,104,-58,"
                + "100,-58,116,-58,100,-50,116,-58,100,-50,116,-50,"
                + "10,-14,18,-14,10,-10,18,-14,10,-10,18,-10,"
                + "10,-14,13,-14,10,-10,13,-14,10,-10,13,-10]"));
        assertTrue(gl.contains("glColor4f[1.0,0.0,0.0,1.0] glTexCoordPointer"));
        assertTrue(gl.contains("(4,6)[0,0,1,0,0,-1,1,0,0,-1,1,-1]"));
        // One draw for the frames and one for the scaled image; the clipped-out frame adds none.
        assertEquals(2, log.draws.size());
        // Colours multiply per channel, so red times green leaves opaque black.
        assertEquals(0xff000000, g.multiplyColors(0xffff0000, 0xff00ff00));
    }

    @Test
    public void otherGraphicsAreDrawnIn() {
        GlGraphics other = new GlGraphics();
        other.setColor(0xff00ff00);
        other.fillRect(0, 0, 2, 2);
        // Copies other's entries into this batch with red in place of their colour, so no new
        // batch is started.
        g.appendGraphics(other, 0xffff0000); // recoloured
        assertEquals(1, g.getBatchCount());
        g.setClip(0, 0, 100, 100);
        // Shifted by 5, 6 inside a clip, which takes two more batches.
        g.drawGraphics(other, 5, 6); // shifted, with this clip
        assertEquals(3, g.getBatchCount());
        String gl = render(g);
        assertTrue(gl.contains("glColor4f[1.0,0.0,0.0,1.0]"));
        // The viewport y is 320 - 100 = 220, and the clip's center 50, 50 moves by the shift: -(50
        // - 5) = -45 and 50 - 6 = 44.
        assertTrue(gl.contains("glViewport[0,220,100,100] glScalef[0.02,0.02,1.0] glTranslatef[-45.0,44.0,0.0]"
                + " glColor4f[0.0,1.0,0.0,1.0]"));
        g.releaseBatches(); // other's entries stay with it
        assertEquals(1, other.getItemCount());

        // A permanent graphics refuses both ways of taking in another graphics' entries.
        g.permanent = true;
        assertThrows(IllegalArgumentException.class, () -> g.appendGraphics(other));
        assertThrows(IllegalArgumentException.class, () -> g.drawGraphics(other, 0, 0));
    }

    @Test
    public void aCopyOfGraphicsResetSinceDrawsNothing() {
        GlGraphics other = new GlGraphics();
        other.fillRect(0, 0, 2, 2);
        g.drawGraphics(other, 0, 0);
        other.reset(); // empties the entry list the copy shares
        render(g);
        assertEquals(0, log.draws.size());
    }

    @Test
    public void substringTakesOffsetAndLength() {
        g.fontSize = 16;
        // Offset 5 and length 3 of "ABCDEFGH" give "FGH", which becomes the cache key.
        g.drawSubstring("ABCDEFGH", 5, 3, 0, 0, 0);
        assertTrue(FontCache.getFont(null, 16).textCache.containsKey("FGH"));
    }

    @Test
    public void stringsAreAnchored() {
        g.fontSize = 16; // the text size
        FontTexture font = FontCache.getFont(null, 16);
        // The width and height at size 16 give the anchor offsets checked below.
        int w = font.measureWidth("AB", 16);
        int h = font.scaleSize(16);
        // HCENTER | BOTTOM puts the left edge at 100 - w / 2 and the top at 50 - h.
        g.drawString("AB", 100, 50, Graphics.HCENTER | Graphics.BOTTOM);
        // BASELINE anchoring is refused.
        assertThrows(IllegalArgumentException.class, () -> g.drawString("AB", 0, 0, Graphics.BASELINE));
        g.setColor(0xffffff00);
        // The border is drawn before the text, in the border colour.
        g.drawBorderedString("C", 100, 50, Graphics.RIGHT | Graphics.VCENTER, 0x0000ff);
        int wc = font.measureWidth("C", 16);
        String gl = render(g);
        // AB is drawn in the default white.
        assertTrue(gl.contains("glColor4f[1.0,1.0,1.0,1.0]"));
        assertTrue(gl.contains("glColor4f[0.0,0.0,1.0,1.0] glTexCoordPointer"));
        assertTrue(gl.contains("glColor4f[1.0,1.0,0.0,1.0] glTexCoordPointer"));
        short[] ab = log.draws.get(0);
        assertEquals(24, ab.length);
        // Shorts 4 and 5 are the third vertex: the left edge x and the negated top y.
        assertEquals(100 - w / 2, ab[4]);
        assertEquals(-(50 - h), ab[5]);
        short[] outline = log.draws.get(1);
        // The outline is the glyph drawn eight times around the text, each copy 6 vertices.
        assertEquals(8 * 12, outline.length);
        // RIGHT | VCENTER puts the left edge at 100 - wc and the top at 50 - h / 2; the first
        // outline copy sits 2 to the left of and 1 above that point.
        assertEquals(100 - wc - 2, outline[4]);
        assertEquals(-(50 - h / 2 - 1), outline[5]);
        // The text itself, one quad.
        assertEquals(12, log.draws.get(2).length);
    }
}
