// Stand-in for the GPU: replaces android.opengl.GLSurfaceView's GL thread with a thread of its own
// that calls the renderer with a GL that draws nothing. Once the view is attached and laid out it
// calls onSurfaceCreated, onSurfaceChanged on each size change, then onDrawFrame per
// requestRender (or continuously); it ends when the view is detached.
package mango.host;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /** A GL whose calls do nothing; glGen* fill their arrays with 1, 2, 3 ... */
    public static final GL10 GL = newGl();

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested = true;
    private boolean paused;
    private final List<Runnable> events = new ArrayList<>();

    static GL10 newGl() {
        AtomicInteger names = new AtomicInteger();
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("glGen") && args != null && args[1] instanceof int[]) {
                        int[] out = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) out[(Integer) args[2] + i] = names.incrementAndGet();
                    }
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    return r == float.class ? (Object) 0f : null;
                });
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // GLSurfaceView throws IllegalStateException when setRenderer is called a second time;
        // this stub instead starts another render thread for each call.
        this.renderer = renderer;
        Thread thread = new Thread(this::loop, "GLThread-standin");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        notifyAll();
    }

    @Implementation
    protected synchronized int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    @Implementation
    protected synchronized void queueEvent(Runnable r) {
        events.add(r);
        notifyAll();
    }

    @Implementation
    protected synchronized void onPause() {
        // GLSurfaceView by default releases its EGL context here, so the renderer gets
        // onSurfaceCreated again after resume; here loop calls it only once per thread.
        paused = true;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    @Implementation
    protected synchronized void onResume() {
        paused = false;
        renderRequested = true;
        notifyAll();
    }

    private void loop() {
        int width = 0, height = 0;
        boolean created = false, attached = false;
        try {
            while (true) {
                List<Runnable> todo;
                synchronized (this) {
                    while (events.isEmpty() && (paused || !(renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                            || view.getWidth() == 0 || !view.isAttachedToWindow())) {
                        if (attached && !view.isAttachedToWindow()) return;
                        attached |= view.isAttachedToWindow();
                        wait(16);
                    }
                    attached |= view.isAttachedToWindow();
                    renderRequested = false;
                    todo = new ArrayList<>(events);
                    events.clear();
                }
                for (Runnable r : todo) r.run();
                if (view.getWidth() == 0) continue;
                if (!created) {
                    renderer.onSurfaceCreated(GL, null);
                    created = true;
                }
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    renderer.onSurfaceChanged(GL, width, height);
                }
                // A batch of queued events is followed by a frame even while paused, whereas
                // GLSurfaceView draws nothing until onResume.
                renderer.onDrawFrame(GL);
                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) Thread.sleep(16);
            }
        } catch (InterruptedException e) {
            // the thread ends
        }
    }
}
