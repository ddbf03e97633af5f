/*
 * Per-cell values filled field by field by AftfDecoder from its section.
 */
package com.tordetix.mango.animate;

public class FrameRecord {
    
    public boolean enabled;
    public int easePercent;
    public int duration;
    public int rotation;
    public int scaleX;
    public int scaleY;
    public int color;
}
