package javax.microedition.lcdui;

import android.view.View;

import com.tordetix.mango.opengl.GLSurfaceView;

/**
 * The GL canvas: renders into its own GLSurfaceView on request and takes that view's touches.
 */
public abstract class a_2 implements GLSurfaceView.Renderer, View.OnTouchListener {
    /** Glyph caches (FontCache) are in use. */
    public static boolean G;
    public static boolean H;
    /** FontCache keeps its glyph sheets on disk. */
    public static boolean I;
    /** Set when a frame starts. */
    protected boolean e;
    /** Set when a frame ends. */
    protected boolean d;
    protected boolean fullScreen;
    protected javax.microedition.midlet.a_2 midlet;
    private GLSurfaceView view;

    public void z(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** The view, created on first use: call it on the main thread before w(). */
    public GLSurfaceView g() {
        if (view == null) {
            view = new GLSurfaceView(javax.microedition.midlet.a_2.l);
            view.setEGLContextClientVersion(1);
            view.setRenderer(this);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            view.setOnTouchListener(this);
        }
        return view;
    }

    public void j(javax.microedition.midlet.a_2 midlet) {
        this.midlet = midlet;
    }

    public void n() {
        if (view != null) view.onPause();
    }

    public void o() {
        if (view != null) view.onResume();
    }

    /** Asks for a frame. */
    public void w() {
        d = false;
        view.requestRender();
    }

    /** Waits until the frame asked for by w() has ended. */
    public synchronized void y() {
        while (!d) {
            try {
                wait();
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    protected abstract void l(int keyCode);

    protected abstract void k(int keyCode);

    protected abstract void q(int x, int y);

    protected abstract void r(int x, int y);

    protected abstract void s(int x, int y);

    protected abstract void t(int x, int y);

    protected abstract void u(int x, int y);

    protected abstract void v(int x, int y);

    public abstract void p(Graphics g);
}
