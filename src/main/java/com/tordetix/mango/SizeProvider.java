/*
 * Supplies a width and height; AppState reads them as renderer size.
 */
package com.tordetix.mango;

public interface SizeProvider {
    public abstract int getWidth();
    public abstract int getHeight();
}
