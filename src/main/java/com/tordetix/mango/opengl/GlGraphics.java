/*
 * Implements a lcdui Graphics that does not draw at once but records geometry into an ordered list
 * of SpriteBatch objects, each fixed to the offset, scale and clip it was created with; render
 * later flushes the current batch and renders every non-empty one through GL10. Changing
 * translation, scale or clip updates the current batch while it is still empty, and otherwise
 * starts a new batch, so earlier drawing keeps the state it was recorded under. Shape methods
 * write points into the shared static vertexBuffer with y negated, so the batch's y axis points
 * up, and tag them with the blended color. Narrowing the clip is lazy: setClip only records it,
 * and checkClip moves it into the batch once a drawn area reaches past it. Whole other instances
 * can be merged in through drawGraphics and appendGraphics.
 */
package com.tordetix.mango.opengl;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics that records its drawing into OpenGL ES sprite batches
 *
 */
public class GlGraphics extends Graphics {

    /**
     * Shared by all instances: the clip size reported when no clip is set, the viewport size in
     * render, and the area setClip treats as the whole screen.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Incremented once at the start of each render call.
     */
    public static int frameCounter = 0;


    /**
     * Render state shared by all instances; render clears it together with currentTexture,
     * currentColor and currentClip.
     */
    public static float cachedZoom, cachedX, cachedY;

    /**
     * render resets these to null, 0 and null at the start of every frame, before any batch
     * renders.
     */
    public static Texture currentTexture;
    public static int currentColor;
    public static Rectangle currentClip = null;
    /**
     * When true, appendGraphics and drawGraphics throw, and addQuads marks each entry's buffers
     * before adding it.
     */
    public boolean permanent = false;

    /**
     * The batch that receives new drawing. It is the last element of batches at all times except
     * in the middle of drawGraphics, which takes it out and puts it back.
     */
    protected SpriteBatch currentBatch;

    /**
     * Rendered in list order, so later batches draw over earlier ones. drawGraphics can add clones
     * of another instance's batches, and releaseBatches releases only the batches whose owner is
     * this instance.
     */
    protected List<SpriteBatch> batches = new ArrayList();

    /**
     * The current font
     */
    protected Typeface typeface;

    /**
     * The current font size
     */
    protected int fontSize;

    /**
     * The current color
     */
    protected int color = 0xffffffff;

    /**
     * The current color multiplied by the secondary color
     */
    protected int blendedColor = 0xffffffff;

    /**
     * The current X Offset
     */
    protected float offsetX = 0f;

    /**
     * The current Y Offset
     */
    protected float offsetY = 0f;

    /**
     * The current Zoom
     */
    protected float scale = 1f;

    /**
     * The current clip area
     */
    protected Rectangle clip = null;

    /**
     * When set, filled rectangles leave out their rightmost pixel column
     */
    public static boolean useCenteredCoords = true;

    /**
     * When set, a clip is compared against the screen size divided by the scale
     */
    public static boolean isFullScreen;


    /**
     * Color multiplied into the drawing color and into drawn frames
     */
    protected int secondaryColor = 0xffffffff;





    /**
     * Holds all cached geometries
     */
    protected GeometryPool vertexCache;
    
    // True while the current batch uses the current clip
    protected boolean clipApplied;



    /**
     * Static, so every instance and every shape call reuses the same array; fillRect writes 12
     * values and drawRect 10.
     */
    protected static short[] vertexBuffer = new short[24]; // Enough for a rectangle


    /**
     * The new batch takes the current offset, scale and clip, so clipApplied starts true.
     */
    public GlGraphics() {
        // Each instance gets its own pool, which createBatch hands to every batch it makes.
        vertexCache = new GeometryPool(100);
        createBatch();
        clipApplied = true;
    }

    /**
     * Copies the drawing state but not the batches, font, font size or permanent flag. The clip
     * goes into a new Rectangle so the two objects never share one.
     */
    public GlGraphics(GlGraphics other) {
        color = other.color;
        blendedColor = other.blendedColor;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        scale = other.scale;
        Rectangle otherClip = other.clip;
        if (otherClip != null) {
            clip = new Rectangle(otherClip.x, otherClip.y, otherClip.width, otherClip.height);
        }
        secondaryColor = other.secondaryColor;
        // The copy gets a fresh pool and a fresh batch, so none of the source's recorded drawing
        // comes along.
        vertexCache = new GeometryPool(100);
        createBatch();
        clipApplied = true;
    }

    private short[] cachedArc;

    private int cachedWidth;

    private int cachedHeight;

    private int cachedStartAngle;

    private int cachedArcAngle;



    private int cachedOffsetHeight;

    private int cachedOffsetWidth;

    private int[] cachedOffsets;

    /**
     * Points of an elliptic quarter with the given radii, cached for the last radii asked for.
     */
    private int[] cornerOffsets(int width, int height) {
        // Single-entry cache: asking again for the last pair of radii returns the same array,
        // while alternating between two pairs recomputes it every time.
        int[] offsets = cachedOffsets;
        if(offsets != null
                && cachedOffsetWidth == width
                && cachedOffsetHeight == height) {
            return offsets;
        }

        // Solves x²/w² + y²/h² = 1 for one coordinate while stepping the other by whole units
        // along the longer radius, so neighbouring points are never more than one unit apart along
        // that axis.
        float w2 = width * width;
        float h2 = height * height;
        // Example width 2, height 4: the array holds 5 points, (2,0), then y=1 gives
        // round(sqrt((64-4)/16)) = round(1.94) = 2, y=2 gives round(1.73) = 2, y=3 gives
        // round(1.32) = 1, and y=4 gives 0. The points run from (width,0) to (0,height) here, and
        // the other way in the else branch.
        if(width < height) {
            offsets = new int[(height + 1) * 2];
            offsets[0] = width;
            offsets[1] = 0;
            for(int y = 1; y <= height; y++) {
                offsets[y * 2 + 1] = y;
                offsets[y * 2] = (int)Math.round(Math.sqrt((w2 * h2 - y * y * w2) / h2));
            }
        } else {
            offsets = new int[(width + 1) * 2];
            offsets[0] = 0;
            offsets[1] = height;
            for(int x = 1; x <= width; x++) {
                offsets[x * 2] = x;
                offsets[x * 2 + 1] = (int)Math.round(Math.sqrt((w2 * h2 - x * x * h2) / w2));
            }
        }

        cachedOffsets = offsets;
        cachedOffsetWidth = width;
        cachedOffsetHeight = height;
        return offsets;
    }

    public void drawFrameScaled(QuadBatch frames, int frame, int transform, int x, int y, int width, int height, int color) {
        // Without a clip every area passes checkClip and nothing needs applying, so the whole test
        // is skipped.
        if (clip != null) {
            int clipWidth;
            int clipHeight;
            // transforms from 4 on swap width and height
            if (transform >= 4) {
                // A width or height of -1 stands for the frame's own size on that side.
                clipWidth = height != -1 ? height : frames.getHeight(frame);
                clipHeight = width != -1 ? width : frames.getWidth(frame);
            } else {
                clipWidth = width != -1 ? width : frames.getWidth(frame);
                clipHeight = height != -1 ? height : frames.getHeight(frame);
            }
            if (!checkClip(x, y, clipWidth, clipHeight)) {
                return;
            }
        }
        currentBatch.drawSpriteSized(frames, frame, transform, x, y, width, height, color);
    }

    public void drawFrameRegion(QuadBatch frames, int frame, int transform, int x, int y, int srcX, int srcY,
            int srcWidth, int srcHeight, int width, int height) {
        // As in drawImageScaled, the whole-screen test only moves a narrowed clip into the batch.
        checkClip(0, 0, screenWidth, screenHeight);
        // Tinted with secondaryColor only; the drawing color set by setColor plays no part.
        currentBatch.drawFrameRegion(frames, frame, transform, x, y, srcX, srcY, srcWidth, srcHeight, width, height, secondaryColor);
    }

    public void drawFramePart(QuadBatch frames, int frame, int transform, int x, int y, int clipWidth, int clipHeight) {
        checkClip(0, 0, screenWidth, screenHeight);
        currentBatch.drawFramePart(frames, frame, transform, x, y, clipWidth, clipHeight, secondaryColor);
    }

    /**
     * The corners come with y already negated, as the batch uses it, in drawPatch's order.
     */
    public void drawImageScaled(QuadBatch frames, int frame, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
            int y4, int color) {
        // As in drawLine, the whole-screen test only moves a narrowed clip into the batch.
        checkClip(0, 0, screenWidth, screenHeight);
        currentBatch.drawPatch(frames, frame, x1, y1, x2, y2, x3, y3, x4, y4, color);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // (x, y) is the centre of the ellipse and width and height are its full diameters, so the
        // tested box starts half a size up and to the left.
        if (!checkClip(x - width / 2, y - height / 2, width, height)) {
            return;
        }
        short[] points = arcPoints(width, height, startAngle, arcAngle);
        int count = points.length / 2;
        // Builds a fan of triangles from the centre to each pair of neighbouring arc points. A
        // pair whose rounded points coincide is skipped, since it would give a zero-area triangle.
        // Example: arcAngle 90 gives 91 points and at most 90 triangles.
        for (int index = 0; index < count - 1; index++) {
            int base = index * 2;
            short pointX = points[base];
            short nextX = points[base + 2];
            if (pointX != nextX || points[base + 1] != points[base + 3]) {
                // The arc points have y pointing up, so they are subtracted from screen y here,
                // and fillTriangle negates again for the batch.
                fillTriangle(x, y, x + pointX, y - points[base + 1], x + nextX, y - points[base + 3]);
            }
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        if (!checkClip(x, y, width, height)) {
            return;
        }
        // two triangles, y axis pointing up
        int top = -y;
        short[] buffer = vertexBuffer;
        short left = (short) x;
        short topY = (short) top;
        short bottom = (short) (top + -height);
        short right = useCenteredCoords ? (short) (x + width - 1) : (short) (x + width);
        buffer[0] = left;
        buffer[1] = topY;
        buffer[2] = left;
        buffer[3] = bottom;
        buffer[4] = right;
        buffer[5] = topY;
        buffer[6] = left;
        buffer[7] = bottom;
        buffer[8] = right;
        buffer[9] = topY;
        buffer[10] = right;
        buffer[11] = bottom;
        currentBatch.addVertices(vertexBuffer, 0, 12, blendedColor);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (!checkClip(x, y, width, height)) {
            return;
        }
        // Three rectangles cover everything except the corners: a top strip and a bottom strip
        // between the corner arcs, and a full-width middle band. Example x=0, y=0, width 20,
        // height 10, arcs 3 and 2: the strips run from x 3 to 17 at y 0 and y 8, and the band
        // covers y 2 to 8.
        int innerLeft = x + arcWidth;
        int innerWidth = width - arcWidth - arcWidth;
        fillRect(innerLeft, y, innerWidth, arcHeight);
        int bottomCenter = y + height - arcHeight;
        fillRect(innerLeft, bottomCenter, innerWidth, arcHeight);
        int topCenter = y + arcHeight;
        fillRect(x, topCenter, width, height - arcHeight - arcHeight);
        // In the example above, width 3 is not below height 2, so the offsets hold 4 points and
        // each corner gets 3 triangles.
        int[] offsets = cornerOffsets(arcWidth, arcHeight);
        int segments = offsets.length / 2 - 1;
        // Each corner is a fan around the inner corner point; the signs on the offsets pick the
        // quadrant. These triangles skip the clip test, which the whole rectangle already passed
        // at the top.
        for (int index = 0; index < segments; index++) {
            int base = index * 2;
            fillTriangle(innerLeft, topCenter, innerLeft - offsets[base], topCenter - offsets[base + 1],
                    innerLeft - offsets[base + 2], topCenter - offsets[base + 3]);
        }
        int innerRight = x + width - arcWidth;
        for (int index = 0; index < segments; index++) {
            int base = index * 2;
            fillTriangle(innerRight, topCenter, innerRight + offsets[base], topCenter - offsets[base + 1],
                    innerRight + offsets[base + 2], topCenter - offsets[base + 3]);
        }
        for (int index = 0; index < segments; index++) {
            int base = index * 2;
            fillTriangle(innerLeft, bottomCenter, innerLeft - offsets[base], bottomCenter + offsets[base + 1],
                    innerLeft - offsets[base + 2], bottomCenter + offsets[base + 3]);
        }
        for (int index = 0; index < segments; index++) {
            int base = index * 2;
            fillTriangle(innerRight, bottomCenter, innerRight + offsets[base], bottomCenter + offsets[base + 1],
                    innerRight + offsets[base + 2], bottomCenter + offsets[base + 3]);
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // No clip test here. The coordinates are in screen space and y is negated for the batch,
        // as in the other shape methods.
        short[] buffer = vertexBuffer;
        buffer[0] = (short) x1;
        buffer[1] = (short) -y1;
        buffer[2] = (short) x2;
        buffer[3] = (short) -y2;
        buffer[4] = (short) x3;
        buffer[5] = (short) -y3;
        currentBatch.addVertices(buffer, 0, 6, blendedColor);
    }

    /**
     * Multiplies two ARGB colors channel by channel; -1 leaves the other color as it is.
     */
    public int multiplyColors(int first, int second) {
        // -1 is opaque white, where every channel is 255, so returning the other color gives the
        // same result the channel products would.
        if (first == -1) {
            return second;
        }
        if (second == -1) {
            return first;
        }
        // Each channel is scaled to 0..1, multiplied, scaled back and truncated. Example:
        // 0xffff0000 times 0xff00ff00 keeps alpha 255 but gives 0 for red, green and blue, so the
        // result is 0xff000000.
        int blue = (int) ((first & 0xff) / 255.0F * ((second & 0xff) / 255.0F) * 255.0F);
        int alpha = (int) ((first >> 24 & 0xff) / 255.0F * ((second >> 24 & 0xff) / 255.0F) * 255.0F);
        int red = (int) ((first >> 16 & 0xff) / 255.0F * ((second >> 16 & 0xff) / 255.0F) * 255.0F);
        int green = (int) ((first >> 8 & 0xff) / 255.0F * ((second >> 8 & 0xff) / 255.0F) * 255.0F);
        return blue | (alpha << 24 | red << 16 | green << 8);
    }

    /**
     * One point per degree of an elliptic arc, cached for the last arc asked for.
     */
    public short[] arcPoints(int width, int height, int startAngle, int arcAngle) {
        // Single-entry cache keyed on all four arguments; callers receive the cached array itself.
        short[] points = cachedArc;
        if (points != null && cachedWidth == width && cachedHeight == height
                && cachedStartAngle == startAngle && cachedArcAngle == arcAngle) {
            return points;
        }
        // Example width 100, height 60, startAngle 0, arcAngle 90: 91 points from (50,0) to
        // (0,30). The coordinates are relative to the centre with y up, and the short cast
        // truncates toward zero.
        points = new short[(arcAngle + 1) * 2];
        int radiusX = width / 2;
        int radiusY = height / 2;
        for (int step = 0; step <= arcAngle; step++) {
            // The modulo keeps the angle within one turn, so an arc that passes 360 degrees
            // carries on from 0.
            double angle = (startAngle + step) % 360 * Math.PI / 180.0;
            int base = step * 2;
            points[base] = (short) (radiusX * Math.cos(angle));
            points[base + 1] = (short) (radiusY * Math.sin(angle));
        }
        cachedArc = points;
        cachedWidth = width;
        cachedHeight = height;
        cachedStartAngle = startAngle;
        cachedArcAngle = arcAngle;
        return points;
    }

    public int getItemCount() {
        // Counts the entries inside every batch, not the batches themselves; getBatchCount gives
        // the latter.
        int count = 0;
        for (int index = 0; index < batches.size(); index++) {
            count += batches.get(index).batches.size();
        }
        return count;
    }

    public int getBlueComponent() {
        return color & 0xff;
    }

    public int getClipHeight() {
        Rectangle area = clip;
        if (area == null) {
            // With no clip the whole screen is reported, starting at 0,0.
            return screenHeight;
        }
        return area.height;
    }

    public int getClipWidth() {
        Rectangle area = clip;
        if (area == null) {
            return screenWidth;
        }
        return area.width;
    }

    public int getClipX() {
        Rectangle area = clip;
        if (area == null) {
            return 0;
        }
        return area.x;
    }

    public int getClipY() {
        Rectangle area = clip;
        if (area == null) {
            return 0;
        }
        return area.y;
    }

    public int getColor() {
        // The alpha byte is masked off, so a half-transparent red reports as 0xff0000.
        return color & 0xffffff;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getGrayScale() {
        // Integer average of the three channels, so it rounds down; alpha is ignored.
        return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
    }

    public int getGreenComponent() {
        return color >>> 8 & 0xff;
    }

    public int getBatchCount() {
        return batches.size();
    }

    public int getRedComponent() {
        return color >>> 16 & 0xff;
    }

    public float getScale() {
        return scale;
    }

    public int getStrokeStyle() {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public int getTranslateX() {
        // The float offset is truncated toward zero.
        return (int) offsetX;
    }

    public int getTranslateY() {
        return (int) offsetY;
    }

    public void render(GL10 gl) {
        frameCounter++;
        // Reset before any batch draws, so nothing from the previous frame counts as current
        // state; GL's colour is set to match the colour cache.
        currentTexture = null;
        currentColor = 0;
        cachedX = 0.0F;
        currentClip = null;
        cachedY = 0.0F;
        cachedZoom = 0.0F;
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // All-zero GL color, matching the currentColor of 0 set above.
        gl.glColor4f(0.0F, 0.0F, 0.0F, 0.0F);
        gl.glViewport(0, 0, screenWidth, screenHeight);
        // Flushed so the batch still taking drawing is finished before it renders.
        if (currentBatch != null) {
            currentBatch.flushPending();
        }
        // Only batches with content render, in the order they were added.
        int size = batches.size();
        for (int index = 0; index < size; index++) {
            SpriteBatch batch = batches.get(index);
            if (!batch.isEmpty()) {
                batch.render(gl);
            }
        }
    }

    /**
     * True when the outer clip holds the inner one; no clip holds everything.
     */
    protected boolean containsClip(Rectangle outer, Rectangle inner) {
        // Example: an outer of null holds any inner, while a non-null outer never holds a null
        // inner, because null means the whole screen.
        if (outer == null) {
            return true;
        }
        if (inner == null) {
            return false;
        }
        return outer.containsRectangle(inner);
    }

    /**
     * A batch's clip can only change while it is empty; otherwise drawing continues in a new batch
     * that takes the current clip, and clipApplied goes true.
     */
    public void applyClip() {
        if (currentBatch.isEmpty()) {
            currentBatch.setClip(clip);
        } else {
            // The new batch picks up this.clip inside createBatch.
            createBatch();
        }
        clipApplied = true;
    }

    /**
     * Flushes the previous batch and starts one that captures the current offset, scale and clip.
     * Its owner is this, which releaseBatches checks.
     */
    protected void createBatch() {
        // The batch being replaced gets its pending work flushed before it stops being current.
        if (currentBatch != null) {
            currentBatch.flushPending();
        }
        currentBatch = new SpriteBatch(offsetX, offsetY, scale, clip, vertexCache);
        currentBatch.setOwner(this);
        batches.add(currentBatch);
    }

    /**
     * False when the area lies outside the clip; moves the clip into the batch when the area needs it.
     */
    protected boolean checkClip(int x, int y, int width, int height) {
        Rectangle area = clip;
        // The clip is compared against the area shifted by the current offset. Example: with
        // offsetX 10, drawing at x=5 is tested at x=15.
        if (area != null && !area.intersects((int) (x + offsetX), (int) (y + offsetY), width, height)) {
            return false;
        }
        // With clipApplied false the batch still holds a wider clip than this one. Drawing inside the
        // current clip looks the same under either, so the batch only needs the new clip once
        // something reaches past it.
        if (!clipApplied) {
            if (area != null && !area.containsArea((int) (x + offsetX), (int) (y + offsetY), width, height)) {
                applyClip();
            }
        }
        return true;
    }

    public void setClip(int x, int y, int width, int height) {
        boolean scaledScreen = isFullScreen;
        Rectangle newClip = null;
        // a clip that covers the whole screen is kept as no clip
        if (scaledScreen || x > 0 || y > 0 || x + width < screenWidth || y + height < screenHeight) {
            boolean coversScaledScreen = scaledScreen && x <= 0 && y <= 0
                    && x + width >= screenWidth / scale && y + height >= screenHeight / scale;
            if (!coversScaledScreen) {
                newClip = new Rectangle(x, y, width, height);
            }
        }
        Rectangle oldClip = clip;
        // Mostly catches both clips being null; the equals test below catches equal rectangles, so
        // an unchanged clip never splits a batch.
        if (oldClip == newClip) {
            return;
        }
        if (oldClip != null && newClip != null && oldClip.equals(newClip)) {
            return;
        }
        clip = newClip;
        // Narrowing to a clip inside the batch's own clip is deferred: clipApplied goes false and
        // checkClip applies it on the first drawing that needs it.
        if (containsClip(currentBatch.getClip(), newClip)) {
            clipApplied = false;
        } else {
            applyClip();
        }
    }

    public void reset() {
        // Restores the default drawing state; the font, font size and permanent flag keep their
        // values.
        releaseBatches();
        // -1 is 0xffffffff, opaque white, the same as the field defaults.
        color = -1;
        blendedColor = -1;
        offsetX = 0.0F;
        offsetY = 0.0F;
        scale = 1.0F;
        clip = null;
        secondaryColor = -1;
        createBatch();
        clipApplied = true;
    }

    public void setColor(int color) {
        // a color without alpha is opaque
        if (color >> 24 == 0) {
            color |= 0xff000000;
        }
        this.color = color;
        blendedColor = multiplyColors(color, secondaryColor);
    }

    public void clipRect(int x, int y, int width, int height) {
        if (clip == null) {
            setClip(x, y, width, height);
        } else {
            // The new rectangle is intersected with the current clip, and the result goes through
            // setClip, so it can still collapse to no clip or be deferred.
            Rectangle area = new Rectangle(x, y, width, height);
            area.intersect(clip);
            setClip(area.x, area.y, area.width, area.height);
        }
    }

    public void setColor(int red, int green, int blue) {
        // Alpha is always forced to 0xff here.
        color = red << 16 | 0xff000000 | green << 8 | blue;
        blendedColor = multiplyColors(color, secondaryColor);
    }

    public void releaseBatches() {
        int size = batches.size();
        for (int index = 0; index < size; index++) {
            SpriteBatch batch = batches.get(index);
            // Batches cloned in from other instances by drawGraphics keep their own owner and are
            // only dropped from the list. Afterwards currentBatch still refers to a batch that is
            // no longer listed, so reset follows with createBatch.
            if (batch.getOwner() == this) {
                batch.releaseBatches();
            }
        }
        batches.clear();
    }

    public void setColor(int alpha, int red, int green, int blue) {
        // Unlike setColor(int), an alpha of 0 is kept as given.
        color = alpha << 24 | red << 16 | green << 8 | blue;
        blendedColor = multiplyColors(color, secondaryColor);
    }

    public void drawBorderedString(String text, int x, int y, int anchor, int borderColor) {
        FontTexture font = FontCache.getFont(typeface, fontSize);
        if (anchor == 0) {
            anchor = TOP | LEFT;
        }
        // The extra 1 or 2 pixels make room for a one-pixel border on each side; the clip box
        // below is likewise 2 larger than the text.
        int horizontal = anchor & (HCENTER | LEFT | RIGHT);
        if (horizontal == HCENTER) {
            x -= font.measureWidth(text, fontSize) / 2 + 1;
        } else if (horizontal == RIGHT) {
            x -= font.measureWidth(text, fontSize) + 2;
        }
        int vertical = anchor & (VCENTER | TOP | BOTTOM | BASELINE);
        if (vertical == VCENTER) {
            y -= font.scaleSize(fontSize) / 2 + 1;
        } else if (vertical == BOTTOM) {
            y -= font.scaleSize(fontSize) + 2;
        } else if (vertical == BASELINE) {
            throw new IllegalArgumentException("this option is not allowed.");
        }
        if (clip != null && !checkClip(x, y, font.measureWidth(text, fontSize) + 2, font.scaleSize(fontSize) + 2)) {
            return;
        }
        // The border gets opaque alpha when its top byte is 0, as setColor(int) does, and is then
        // tinted by secondaryColor; the text itself uses blendedColor.
        int border = (borderColor & ~0xffffff) == 0 ? borderColor | 0xff000000 : borderColor;
        font.drawTextScaled(this, text, x, y, blendedColor, multiplyColors(border, secondaryColor), fontSize);
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        // Only drawing done afterwards gets the new tint; recorded geometry keeps the color it was
        // added with.
        blendedColor = multiplyColors(color, secondaryColor);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (!checkClip(x - width / 2, y - height / 2, width, height)) {
            return;
        }
        short[] points = arcPoints(width, height, startAngle, arcAngle);
        int length = points.length;
        // A separate array is needed because arcPoints returns its cached array, which must stay
        // relative to the centre for later calls.
        short[] shifted = new short[length];
        for (int index = 0; index < length; index += 2) {
            shifted[index] = (short) (points[index] + x);
            shifted[index + 1] = (short) (-y + points[index + 1]);
        }
        currentBatch.addRawBatch(shifted, 0, length, blendedColor);
    }

    public void setGrayScale(int value) {
        // The value goes into red, green and blue; for a value of 0 to 255 the top byte is 0, so
        // setColor makes it opaque.
        setColor(value | (value << 16 | value << 8));
    }

    public void appendGraphics(GlGraphics other) {
        if (permanent) {
            throw new IllegalArgumentException("this method can't be used in permanent context.");
        }
        // Non-empty batches of the other instance are appended into the current batch rather than
        // added as batches of their own.
        int size = other.batches.size();
        for (int index = 0; index < size; index++) {
            SpriteBatch batch = other.batches.get(index);
            if (!batch.isEmpty()) {
                currentBatch.appendBatch(batch);
            }
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Same pattern as translate: an empty batch is adjusted in place, and otherwise a new
        // batch starts at the new scale.
        if (currentBatch.getZoom() != this.scale) {
            if (currentBatch.isEmpty()) {
                currentBatch.setZoom(this.scale);
            } else {
                createBatch();
                clipApplied = true;
            }
        }
    }

    public void appendGraphics(GlGraphics other, int color) {
        if (permanent) {
            throw new IllegalArgumentException("this method can't be used in permanent context.");
        }
        int size = other.batches.size();
        for (int index = 0; index < size; index++) {
            SpriteBatch batch = other.batches.get(index);
            if (!batch.isEmpty()) {
                currentBatch.appendBatchWithColor(batch, color);
            }
        }
    }

    public void setStrokeStyle(int style) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public void addQuads(SpriteBatch.BatchEntry quads, int color) {
        if (permanent) {
            // In a permanent context both buffers of the entry are marked before it goes into the
            // batch.
            quads.vertices.setValid(false);
            quads.texCoords.setAvailable(false);
        }
        currentBatch.addBatchAfterFlush(quads, color);
    }

    public void translate(float dx, float dy) {
        // Offsets accumulate. Example: translate(5,0) twice leaves offsetX at 10, and a batch with
        // drawing already in it at 5 causes a new batch at 10.
        offsetX += dx;
        offsetY += dy;
        if (currentBatch.getX() != offsetX || currentBatch.getY() != offsetY) {
            if (currentBatch.isEmpty()) {
                currentBatch.setX(offsetX);
                currentBatch.setY(offsetY);
            } else {
                createBatch();
                clipApplied = true;
            }
        }
    }

    public void drawGraphics(GlGraphics other, int x, int y) {
        if (permanent) {
            throw new IllegalArgumentException("this method can't be used in permanent context.");
        }
        // an empty current batch is moved behind the copied batches
        if (currentBatch.isEmpty()) {
            batches.remove(batches.size() - 1);
        }
        int size = other.batches.size();
        for (int index = 0; index < size; index++) {
            SpriteBatch batch = other.batches.get(index);
            if (!batch.isEmpty()) {
                // Each copy is shifted by (x, y) and given this instance's clip in place of its
                // own, then listed after the existing batches.
                SpriteBatch copy = batch.clone();
                copy.setX(copy.getX() + x);
                copy.setY(copy.getY() + y);
                copy.setClip(clip);
                batches.add(copy);
            }
        }
        // This puts the current batch last again, so new drawing lands after the copies. A
        // non-empty one stays where it was and a fresh batch follows.
        if (currentBatch.isEmpty()) {
            batches.add(currentBatch);
        } else {
            createBatch();
        }
    }

    public void translate(int dx, int dy) {
        translate((float) dx, (float) dy);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        drawString(new String(new char[]{character}), x, y, anchor);
    }

    public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        drawString(new String(chars, offset, length), x, y, anchor);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public void drawImage(Image image, int x, int y, int anchor, float zoom) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        // The result is ignored. The full-screen test only moves a pending narrower clip into the
        // batch.
        checkClip(0, 0, screenWidth, screenHeight);
        short[] buffer = vertexBuffer;
        buffer[0] = (short) x1;
        buffer[1] = (short) -y1;
        buffer[2] = (short) x2;
        buffer[3] = (short) -y2;
        currentBatch.addRawBatch(buffer, 0, 4, blendedColor);
    }

    public void drawRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public void drawRect(int x, int y, int width, int height) {
        if (!checkClip(x, y, width, height)) {
            return;
        }
        // Five points trace the outline: top-left, bottom-left, bottom-right, top-right, then x-1
        // on the top edge. Example x=10, y=20, width 5, height 5: (10,-20), (10,-26), (14,-26),
        // (14,-20), (9,-20).
        int top = -y;
        short[] buffer = vertexBuffer;
        short left = (short) x;
        short topY = (short) top;
        short bottom = (short) (top + -height - 1);
        short right = (short) (width + x - 1);
        buffer[0] = left;
        buffer[1] = topY;
        buffer[2] = left;
        buffer[3] = bottom;
        buffer[4] = right;
        buffer[5] = bottom;
        buffer[6] = right;
        buffer[7] = topY;
        buffer[8] = (short) (x - 1);
        buffer[9] = topY;
        currentBatch.addRawBatch(buffer, 0, 10, blendedColor);
    }

    public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        throw new IllegalArgumentException("this method can't be used.");
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (!checkClip(x, y, width, height)) {
            return;
        }
        int innerLeft = x + arcWidth;
        int rightEdge = width + x;
        int innerRight = rightEdge - arcWidth;
        // Four straight edges between the corners; the bottom and right edges sit one pixel inside
        // the outer bounds.
        drawLine(innerLeft, y, innerRight, y);
        int bottomEdge = height + y;
        int bottomLine = bottomEdge - 1;
        drawLine(innerLeft, bottomLine, innerRight, bottomLine);
        int innerTop = y + arcHeight;
        int innerBottom = bottomEdge - arcHeight;
        drawLine(x, innerTop, x, innerBottom);
        int rightLine = rightEdge - 1;
        drawLine(rightLine, innerTop, rightLine, innerBottom);
        // One points array is filled for each of the four corners in turn, with signs picking the
        // quadrant.
        int[] offsets = cornerOffsets(arcWidth, arcHeight);
        int length = offsets.length;
        short[] points = new short[length];
        for (int index = 0; index < length; index += 2) {
            points[index] = (short) (innerLeft - offsets[index]);
            points[index + 1] = (short) (-innerTop + offsets[index + 1]);
        }
        currentBatch.addRawBatch(points, 0, length, blendedColor);
        // Shifts the right-hand corners in by one so they meet the right edge drawn at
        // rightEdge-1; the innerBottom decrement below does the same for the bottom edge.
        innerRight--;
        for (int index = 0; index < length; index += 2) {
            points[index] = (short) (offsets[index] + innerRight);
            points[index + 1] = (short) (-innerTop + offsets[index + 1]);
        }
        currentBatch.addRawBatch(points, 0, length, blendedColor);
        innerBottom--;
        for (int index = 0; index < length; index += 2) {
            points[index] = (short) (innerLeft - offsets[index]);
            points[index + 1] = (short) (-innerBottom - offsets[index + 1]);
        }
        currentBatch.addRawBatch(points, 0, length, blendedColor);
        for (int index = 0; index < length; index += 2) {
            points[index] = (short) (offsets[index] + innerRight);
            points[index + 1] = (short) (-innerBottom - offsets[index + 1]);
        }
        currentBatch.addRawBatch(points, 0, length, blendedColor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        FontTexture font = FontCache.getFont(typeface, fontSize);
        if (anchor == 0) {
            anchor = TOP | LEFT;
        }
        // Same anchor handling as drawBorderedString, but without the border padding.
        int horizontal = anchor & (HCENTER | LEFT | RIGHT);
        if (horizontal == HCENTER) {
            x -= font.measureWidth(text, fontSize) / 2;
        } else if (horizontal == RIGHT) {
            x -= font.measureWidth(text, fontSize);
        }
        int vertical = anchor & (VCENTER | TOP | BOTTOM | BASELINE);
        if (vertical == VCENTER) {
            y -= font.scaleSize(fontSize) / 2;
        } else if (vertical == BOTTOM) {
            y -= font.scaleSize(fontSize);
        } else if (vertical == BASELINE) {
            throw new IllegalArgumentException("this option is not allowed.");
        }
        if (clip != null && !checkClip(x, y, font.measureWidth(text, fontSize), font.scaleSize(fontSize))) {
            return;
        }
        font.drawText(this, text, x, y, blendedColor, fontSize);
    }

    public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
        // The end index is offset + length, so length counts characters from offset.
        drawString(text.substring(offset, offset + length), x, y, anchor);
    }

    public void drawFrame(QuadBatch frames, int frame, int transform, int x, int y) {
        // Without an explicit color the frame is tinted by secondaryColor.
        drawFrame(frames, frame, transform, x, y, secondaryColor);
    }

    public void drawFrame(QuadBatch frames, int frame, int transform, int x, int y, int color) {
        if (clip != null) {
            int clipWidth;
            int clipHeight;
            // transforms from 4 on swap width and height
            if (transform >= 4) {
                // Unlike drawFrameScaled, the frame's own size is always used.
                clipWidth = frames.getHeight(frame);
                clipHeight = frames.getWidth(frame);
            } else {
                clipWidth = frames.getWidth(frame);
                clipHeight = frames.getHeight(frame);
            }
            if (!checkClip(x, y, clipWidth, clipHeight)) {
                return;
            }
        }
        currentBatch.drawSprite(frames, frame, transform, x, y, color);
    }

    public void drawFrameScaled(QuadBatch frames, int frame, int transform, int x, int y, int width, int height) {
        drawFrameScaled(frames, frame, transform, x, y, width, height, secondaryColor);
    }

}
