/*
 * Reads the AFTF section into animation.cellEffects: a record count, then for each record a packed
 * cell reference followed by the fields of one FrameRecord, all read big-endian through
 * DataInputStream.
 */
package com.tordetix.mango.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AftfDecoder implements SectionParser {

    protected SpriteAnimation animation;

    public AftfDecoder(SpriteAnimation animation) {
        this.animation = animation;
    }

    @Override
    public String getTag() {
        return "AFTF";
    }

    @Override
    public void parse(byte[] data) throws Exception
    {
        
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        int recordCount = dis.readInt();
        
        // Cells without a record stay null.
        animation.cellEffects = new FrameRecord[animation.cellWords.length];

        for (int i = 0; i < recordCount; i++) {
            
            int v = dis.readInt();
            // The high 16 bits of v pick a group starting at cellStart, and the low 16 bits offset
            // within it; e.g. 0x00020003 with cellStart[2] 10 gives 13.
            int linearIndex = animation.cellStart[v >> 16] + (v & 0xffff);

            FrameRecord record = new FrameRecord();
            animation.cellEffects[linearIndex] = record;

            record.enabled = dis.readByte() == 1;
            record.easePercent = dis.readInt();
            record.duration = dis.readInt();
            record.rotation = dis.readShort();
            record.scaleX = dis.readShort();
            record.scaleY = dis.readShort();
            record.color = dis.readInt();
        }
    }

}
