package com.tordetix.mango.animate;

/**
 * One effect record per cell, filled field by field by AftfDecoder.
 */
public class FrameRecord {
    
    public boolean enabled;
    public int startTime;
    public int endTime;
    public int offsetX;
    public int offsetY;
    public int angle;
    public int duration;
}
