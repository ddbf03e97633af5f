/*
 * Anchor values are distinct bits, so one horizontal and one vertical anchor combine with OR, e.g.
 * LEFT | TOP = 4 + 16 = 20.
 */
package javax.microedition.lcdui;

/**
 * Base of the drawing contexts; holds the anchor constants.
 */
public abstract class Graphics {
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;
    public static final int BASELINE = 64;
}
