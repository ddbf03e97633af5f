/*
 * Holds a sprite in one of two modes: a PNG or JPEG image treated as a single-cell grid, or a
 * SpriteSheet decoded from any other bytes. With a decoder, queries and drawing go to it.
 * Otherwise cells come from cellData as packed by initGrid, and prepareModel must run before
 * drawing to build the QuadBatch that drawCell hands to GlGraphics. Every draw helper ends in
 * drawCell.
 */
package com.tordetix.mango.animate;

import com.tordetix.mango.opengl.FontCache;
import com.tordetix.mango.opengl.GlGraphics;
import com.tordetix.mango.opengl.GlyphBitmap;
import com.tordetix.mango.opengl.QuadBatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite
{
    public AnimSprite(byte[] data) throws IOException
    {
        // && binds tighter than ||, so this tests for the PNG signature or the JPEG start bytes;
        // an empty array throws ArrayIndexOutOfBoundsException at data[0].
        if (data[0] == (byte) 0x89 &&
            data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ||
            data[0] == (byte)0xFF &&
            data[1] == (byte)0xD8 && data[2] == (byte)0xFF)
        {
            Image i = Image.createImage(data, 0, data.length);
            initGrid(i, i.getWidth(), i.getHeight(), 1, 1);
        }
        else {
            decoder = new SpriteSheet(new ByteArrayInputStream(data));
        }
    }

    // Modelo de renderização
    private QuadBatch model;
    // Codificador
    public SpriteSheet decoder;
    // Imagens de origem
    public Image[] frames;
    // Dados das células: x (16 bits, os 2 mais altos indicam a textura) | y | largura | altura
    protected long[] cellData;

    protected int cellCount;

    public void prepareModel(String group, String key)
    {
        if (decoder != null) {
            decoder.createBatch(group, key);
            return;
        }
        // A built model means frames was already released, so a repeat call stops here.
        if (model != null)
        {
            return;
        }
        int[][] metrics = new int[frames.length][];
        GlyphBitmap[] images = new GlyphBitmap[frames.length];
        for (int i = 0; i < frames.length; i++)
        {
            images[i] = new GlyphBitmap(frames[i].getBitmap(), new byte[0], true);
        }
        // metrics starts with null rows; after FontCache.addTexture the loop reads metrics[ti][0]
        // and [1] as offsets added to each cell's x and y.
        model = new QuadBatch(FontCache.addTexture(group, key, images, metrics), cellData.length);
        for (int i = 0; i < cellData.length; i++)
        {
            long v = cellData[i];
            short w = (short)(v >> 16);
            short h = (short)v;
            short dy = (short)(v >> 32);

            // After the shift the top 16 bits hold x: the highest 2 bits pick the texture index
            // and the low 14 the offset, e.g. 0x4010 gives texture 1, x 16. The short keeps the
            // sign bit, so the & 0x3 mask keeps ti in 0..3.
            v >>= 48;
            short dx = (short)v;
            int ti = (dx >> 14) & 0x3;
            dx &= 0x3fff;

            model.addQuad(dx + metrics[ti][0], dy +metrics[ti][1], w, h);
        }
        // Images are released once uploaded, so this path cannot build the model again.
        frames = null;
    }

    public void drawFrame(Graphics g, int cellIndex, int x, int y)
    {
        // drawCell handles neither TOP nor LEFT, so x and y stay the top-left corner.
        drawFrameAnchored(g, cellIndex, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameScaled(Graphics g, int cellIndex, int x, int y, int transform)
    {
        drawFrameAnchored(g, cellIndex, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameAnchored(Graphics g, int cellIndex, int x, int y, int transform, int anchor)
    {
        drawCell(g, cellIndex, x, y, -1, -1, transform, anchor);
    }

    public void drawCell(Graphics g, int cellIndex, int x, int y, int w, int h, int transform, int anchor)
    {
        if (decoder != null)
        {
            // Decoder errors are printed and swallowed, so a failed frame draws nothing instead of
            // propagating.
            try {
                decoder.drawFrame(g, cellIndex, x, y, w, h, transform, anchor);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        long data = cellData[cellIndex];
        short cw = (short)(data >> 16);
        short ch = (short)(data);
        // -1 selects the cell's own width or height.
        if (w == -1) w = cw;
        if (h == -1) h = ch;
        // For transform 4 and above, anchoring uses h as the width and w as the height; e.g. w 20,
        // h 10 with HCENTER moves x by 5, not 10. HCENTER beats RIGHT and VCENTER beats BOTTOM
        // when both bits are set.
        if (transform < 4) {
            if ((anchor & Graphics.HCENTER) > 0)
            {
                x -= w / 2;
            }
            else if ((anchor & Graphics.RIGHT) > 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) > 0)
            {
                y -= h / 2;
            }
            else if ((anchor & Graphics.BOTTOM) > 0) {
                y -= h;
            }
        }
        else
        {
            if ((anchor & Graphics.HCENTER) > 0)
            {
                x -= h / 2;
            }
            else if ((anchor & Graphics.RIGHT) > 0) {
                x -= h;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
                y -= w / 2;
            }
            else if ((anchor & Graphics.BOTTOM) > 0) {
                y -= w;
            }
        }
        // This path requires g to be a GlGraphics. Any other Graphics throws ClassCastException.
        GlGraphics gg = (GlGraphics)g;
        // model is set only by prepareModel, so that must run first.
        gg.drawFrameScaled(model, cellIndex, transform, x, y, w, h);
    }

    public void drawFrameOriented(Graphics g, int cellIndex, int alignX, int alignY, int transform, boolean mirrored)
    {
        if (mirrored)
        {
            // Anchoring at the right edge makes alignX the sprite's right side when mirrored.
            drawFrameAnchored(g, cellIndex, alignX, alignY, transform, Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            drawFrameAnchored(g, cellIndex, alignX, alignY, transform, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getSequenceCount()
    {
        if (decoder != null) {
            return decoder.getSequenceCount();
        }
        return 0;
    }

    public int getFrameCount()
    {
        if (decoder != null) {
            return decoder.getFrameCount();
        }
        return cellCount;
    }

    public int getCellHeight(int index)
    {
        // A negative index returns 0 in both modes before any lookup.
        if (index < 0)
        {
            return 0;
        }
        if (decoder != null) {
            return decoder.getFrameHeight(index);
        }
        return (int)(cellData[index] & 0xFFFF);
    }

    public int getCellWidth(int index)
    {
        if (index < 0)
        {
            return 0;
        }
        if (decoder != null) {
            return decoder.getFrameWidth(index);
        }
        return (int)((cellData[index] >> 16) & 0xFFFF);
    }

    public QuadBatch getModel()
    {
        if (decoder != null) {
            return decoder.getBatch();
        }
        // Null until prepareModel runs.
        return model;
    }

    /**
     * Packs each cell as x<<48 | y<<32 | w<<16 | h with texture bits zero, so x must stay below
     * 16384. Cells advance along x, with columns cells per line. For example, columns 4, i 5, and
     * a 32x16 grid give x 32, y 16.
     */
    public void initGrid(Image im, int grid_w, int grid_h, int rows, int columns)
    {
        frames = new Image[1];
        frames[0] = im;
        cellCount = rows * columns;
        cellData = new long[cellCount];

        // Held as long because an int shifted by 48 uses only the low 5 bits of the count and
        // would land in the wrong field.
        long fw = grid_w;
        long fh = grid_h;

        for (int i = 0; i < cellCount; i++)
        {
            long dx = i % columns * fw;
            long dy = i / columns * fh;
            cellData[i] = dx << 48 | dy << 32 | fw << 16 | fh;
        }
    }
}
