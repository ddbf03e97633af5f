/*
 * Mutable holder for one decoded frame part: child, cell, transform code, x,y offset and the
 * override flag.
 */
package com.tordetix.mango.animate;

/**
 * A frame part as decoded by SpriteAnimation.decodePart. The inherited override values hold only
 * while overridden is true.
 */
public class GridPosition extends CellTransform
{
    public int childIndex;
    public int cellId;
    public int transform;
    public int x, y;
    public boolean overridden;
}
