/*
 * Abstract MIDP-style canvas that owns a lazily created GLSurfaceView, renders through it as its
 * Renderer and handles its touches. repaint marks the frame unfinished and asks for one render.
 * serviceRepaints then blocks on this object's monitor until frameEnded turns true again.
 * Subclasses supply paint and the key and pointer callbacks.
 */
package javax.microedition.lcdui;

import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.midlet.MIDlet;

/**
 * The GL canvas: renders into its own GLSurfaceView on request and takes that view's touches.
 */
public abstract class Canvas implements GLSurfaceView.Renderer, View.OnTouchListener {
    /** Glyph caches (FontCache) are in use. */
    public static boolean fontCacheEnabled;
    public static boolean H;
    /** FontCache keeps its glyph sheets on disk. */
    public static boolean fontCacheOnDisk;
    /** Set when a frame starts. */
    protected boolean frameStarted;
    /** Set when a frame ends. */
    protected boolean frameEnded;
    protected boolean fullScreen;
    protected MIDlet midlet;
    private GLSurfaceView view;

    public void setFullScreenMode(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** The view, created on first use: call it on the main thread before repaint(). */
    public GLSurfaceView getView() {
        if (view == null) {
            // Uses the static MIDlet.activity as the Context, so the host must have set it first.
            view = new GLSurfaceView(MIDlet.activity);
            view.setEGLContextClientVersion(1);
            view.setRenderer(this);
            // Frames render only on requestRender, so repaint is what drives drawing.
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            view.setOnTouchListener(this);
        }
        return view;
    }

    public void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void onPause() {
        // Before getView has run there is no view, so pause and resume do nothing.
        if (view != null) view.onPause();
    }

    public void onResume() {
        if (view != null) view.onResume();
    }

    /** Asks for a frame. */
    public void repaint() {
        // Cleared before the request, so serviceRepaints waits for this frame rather than seeing a
        // flag left from the last one.
        frameEnded = false;
        view.requestRender();
    }

    /** Waits until the frame asked for by repaint() has ended. */
    public synchronized void serviceRepaints() {
        // The loop survives stray wakeups. Whoever ends the frame must set frameEnded and notify
        // while holding this object's lock, or the wait never ends.
        while (!frameEnded) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // An interrupt returns at once, even if the frame has not ended.
                return;
            }
        }
    }

    protected abstract void l(int keyCode);

    protected abstract void k(int keyCode);

    protected abstract void pointerDragged(int x, int y);

    protected abstract void r(int x, int y);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void secondaryPointerPressed(int x, int y);

    protected abstract void pointerReleased(int x, int y);

    protected abstract void secondaryPointerReleased(int x, int y);

    public abstract void paint(Graphics g);
}
