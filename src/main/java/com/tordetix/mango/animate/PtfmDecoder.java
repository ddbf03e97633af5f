/*
 * Builds a CellTransform per animation part from the PTFM section. An origin table is read first,
 * then explicit part records, each resolved to a linear part index and decoded with
 * animation.decodePart so its child index and cell id can find an origin. Afterwards each part
 * still without a transform but with an origin gets a default transform carrying only that origin;
 * other parts stay null.
 */
package com.tordetix.mango.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

public class PtfmDecoder implements SectionParser {

    protected SpriteAnimation animation;

    public PtfmDecoder(SpriteAnimation animation) {
        this.animation = animation;
    }

    @Override
    public String getTag() {
        return "PTFM";
    }

    @Override
    public void parse(byte[] data) throws Exception
    {

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        // Keyed by (childIndex << 16) | cellId. Each value packs a signed originX in the high 16
        // bits and a signed originY in the low 16 bits.
        Map<Integer, Integer> originPoints = new HashMap<Integer, Integer>();

        int pointCount = dis.readInt();
        for (int i = 0; i < pointCount; i++) {
            int idx = dis.readInt();
            int v = dis.readInt();
            // A repeated idx keeps the last value read.
            originPoints.put(idx, v);
        }

        int partCount = dis.readInt();

        animation.partOverrides = new CellTransform[animation.partWords.length];

        // One GridPosition is reused; each decodePart call overwrites it before its fields are
        // read.
        GridPosition pos = new GridPosition();

        for (int i = 0; i < partCount; i++) {
            
            int linearIndex = dis.readInt();
            // The high 16 bits pick a frame whose first linear part is at frameStart, and the low
            // 16 bits offset from it; e.g. 0x00010002 with frameStart[1] 5 gives 7.
            linearIndex = animation.frameStart[linearIndex >> 16] + (linearIndex & 0xffff);
            animation.decodePart(linearIndex, false, pos);
            // pos.childIndex and pos.cellId form the same key as the origin table, so the two can
            // be matched.
            int key = (pos.childIndex << 16) | pos.cellId;

            CellTransform cellTransform = new CellTransform();
            animation.partOverrides[linearIndex] = cellTransform;

            if (originPoints.containsKey(key)) {
                int v = originPoints.get(key);
                // The short casts sign-extend, so v 0xFFFE0003 gives originX -2 and originY 3.
                cellTransform.originX = (short)(v >> 16);
                cellTransform.originY = (short)v;
            }
            else {
                cellTransform.originX = 0;
                cellTransform.originY = 0;
            }

            cellTransform.rotation = dis.readShort();
            cellTransform.scaleX = dis.readShort();
            cellTransform.scaleY = dis.readShort();
            cellTransform.color = dis.readInt();
        }

        for (int i = 0; i < animation.partWords.length; i++) {
            if (animation.partOverrides[i] == null) {
                animation.decodePart(i, false, pos);
                int key = (pos.childIndex << 16) | pos.cellId;
                if (originPoints.containsKey(key)) {
                    CellTransform cellTransform = new CellTransform();
                    animation.partOverrides[i] = cellTransform;

                    int v = originPoints.get(key);
                    cellTransform.originX = (short)(v >> 16);
                    cellTransform.originY = (short)v;

                    // Neutral values matching CellTransform's stated defaults: scale 100 percent
                    // and color -1, which is 0xFFFFFFFF.
                    cellTransform.rotation = 0;
                    cellTransform.scaleX = 100;
                    cellTransform.scaleY = 100;
                    cellTransform.color = -1;
                }
            }
        }

    }

}
