/*
 * Renders single characters as white-on-black ARGB pixels using shared static state.
 * createTextBitmap must run first: it records the font name, picks a Paint through setFontHeight,
 * and allocates a 128 by 128 bitmap with its canvas. getCharPixels then erases the bitmap, draws
 * one character and copies its top-left block of pixels into an array headed by the block's width
 * and height, with getTextWidth giving that width.
 */
package com.tordetix.mango;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class TextBitmap {
    private static int charMargin;
    private static Bitmap bitmap;
    private static Canvas canvas;
    private static String s_fontname;
    private static Paint paint;
    private static int s_curFontHeight;
    /**
     * Tries whole sizes from 5 to 99 and returns the first Paint whose top-to-bottom height is
     * strictly greater than fontHeight; for fontHeight 22 a size giving height 22 is passed over
     * and the next one giving 23 is chosen. Returns null when no size exceeds it.
     */
    protected static Paint chooseBestPaintFor(String fontName, float fontHeight) {
        int minSize = 5;
        int maxSize = 100;
        for (int fontSize = minSize; fontSize < maxSize; fontSize++) {
            Paint paint = newPaint(fontName, fontSize);
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int currentHeight = fm.bottom - fm.top;
            if (currentHeight > fontHeight) {
                return paint;
            }
        }
        return null;
    }
    public static void createTextBitmap(String fontname,float fontHeight)
    {
        s_fontname=fontname;
        setFontHeight(fontHeight);


        bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        canvas = new Canvas(bitmap);
    }
    public static int[] getCharPixels(String ch)
    {

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        bitmap.eraseColor(Color.BLACK);
        int w = 0;
        int h = 0;
        // A space is not drawn; the erased black bitmap supplies an empty block.
        if(!" ".equals(ch))
        {
            paint.setColor(Color.WHITE);
            // With the baseline at charMargin minus fm.top, and fm.top negative, the glyph's top
            // lands at charMargin.
            canvas.drawText(ch, charMargin, charMargin+(-fm.top), paint);
            w = getTextWidth(ch);
            h = s_curFontHeight+2;
        }
        else
        {
            // a space is half the width of a full-width character
            String t = "\u56fd";
            w = getTextWidth(t)/2;
            h = s_curFontHeight+2;
        }
        // A non-positive size falls back to the space block, whose width comes from the reference
        // character.
        if(w<=0||h<=0)
            return getCharPixels(" ");
        // Index 0 holds the width, index 1 the height, then w*h pixels row by row; w and h must
        // fit inside the 128-pixel bitmap, or getPixels throws.
        int[] ret = new int[2 + w*h];
        ret[0] = w;
        ret[1] = h;
        bitmap.getPixels(ret, 2, w, 0, 0, w, h);

        return ret;
    }
    public static int getFontHeight()
    {
        return s_curFontHeight+charMargin*2;
    }
    public static int getTextWidth(String text){
        Rect bounds = new Rect();
        paint.getTextBounds(text,0,text.length(),bounds);
        // Right edge of the text bounds plus 2 and one margin on each side; bounds.right 15 with
        // margin 2 gives 21.
        return bounds.right+2+charMargin+charMargin;
    }
    private static Paint newPaint(String fontName, int fontSize) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // A null name uses the default typeface, a .ttf name is loaded from the app's assets with
        // a logged fallback to the default, and any other name is looked up as a system font
        // family.
        if (fontName == null) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        } else if (fontName.endsWith(".ttf")) {
            try {
                paint.setTypeface(Typeface.createFromAsset(AppState.activity.getAssets(), fontName));
            } catch (Exception e) {
                Log.e("Mango", "error to create ttf type face: " + fontName);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
        } else {
            paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        }
        return paint;
    }
    public static void setFontHeight(float h)
    {
        // Uses the stored font name, so createTextBitmap assigns it before calling this; the
        // chosen Paint's top-to-bottom height becomes the current font height.
        TextBitmap.paint = TextBitmap.chooseBestPaintFor(s_fontname,h);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        s_curFontHeight = (fm.bottom - fm.top);
    }
}
