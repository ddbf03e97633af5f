/*
 * Writes the display cutout mode into the given window layout parameters.
 */
package com.tordetix.mango;

import android.view.WindowManager;

public final class WindowUtils {
    public static void setDisplayCutoutMode(WindowManager.LayoutParams lp, int layoutInDisplayCutoutMode) {
        lp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
