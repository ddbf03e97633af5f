// Stand-in for libmango's side of com.tordetix.mango.ndk.NDKMain (see Engine): each native method
// is answered here. Robolectric instruments the class for this shadow, so its System.loadLibrary
// does nothing while its static initialiser still runs.
package mango.host;

import android.content.res.AssetManager;

import com.tordetix.mango.ndk.NDKMain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers libmango's native calls in Java: setters store into Engine.globals, which getters read
 * back, and most other calls are only recorded.
 */
@Implements(NDKMain.class)
public class ShadowNDKMain {
    @Implementation
    protected static void MultiWndTouchEventProc(int[] ids, float[] xs, float[] ys, int evcount) {
        Engine.record("MultiWndTouchEventProc", ids, xs, ys, evcount);
    }

    @Implementation
    protected static void resumeVM(long vm, boolean result) {
        Engine.record("resumeVM", vm, result);
    }

    @Implementation
    protected static void sendEvent(int key, String text) {
        Engine.record("sendEvent", key, text);
    }

    @Implementation
    protected static void gmaincreate(int width, int height) {
        Engine.record("gmaincreate", width, height);
    }

    @Implementation
    protected static void gmaindestroy() {
        Engine.record("gmaindestroy");
    }

    @Implementation
    protected static void gmaininitgl() {
        Engine.record("gmaininitgl");
    }

    @Implementation
    protected static void gmaininitialization(int cpu, int defaultFrameDelay, String library, String datapath,
            String defaultPlatformName, String defaultIndexFile, String defaultIndexExt, String data1,
            String data2, String isDebug, AssetManager am) {
        // The AssetManager argument is ignored, not recorded.
        Engine.record("gmaininitialization", cpu, defaultFrameDelay, library, datapath, defaultPlatformName,
                defaultIndexFile, defaultIndexExt, data1, data2, isDebug);
    }

    @Implementation
    protected static void gmainloop() {
        // Counts only; draws nothing.
        Engine.frames.incrementAndGet();
    }

    @Implementation
    protected static int engineGetGlobalInt(String name) {
        synchronized (Engine.class) {
            Object v = Engine.globals.get(name);
            // An unset or non-integer global reads as 0.
            return v instanceof Integer ? (Integer) v : 0;
        }
    }

    @Implementation
    protected static String engineGetGlobalString(String name) {
        synchronized (Engine.class) {
            Object v = Engine.globals.get(name);
            // An unset or non-text global reads as null.
            return v instanceof String ? (String) v : null;
        }
    }

    @Implementation
    protected static void engineSetGlobalInt(String name, int value) {
        synchronized (Engine.class) {
            Engine.globals.put(name, value);
        }
        Engine.record("engineSetGlobalInt", name, value);
    }

    @Implementation
    protected static void engineSetGlobalString(String name, String value) {
        synchronized (Engine.class) {
            Engine.globals.put(name, value);
        }
        Engine.record("engineSetGlobalString", name, value);
    }

    @Implementation
    protected static void WndKeyEventProc(int keycode, int evcode) {
        Engine.record("WndKeyEventProc", keycode, evcode);
    }

    @Implementation
    protected static void WndTouchEventProc(int code, int x, int y) {
        Engine.record("WndTouchEventProc", code, x, y);
    }
}
