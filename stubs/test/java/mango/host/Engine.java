// Stand-in for libmango, the native game engine, which is not rebuilt: the shadows of the native
// methods (ShadowNDKMain, ShadowHttpEngine, ShadowTextInputEngine) write here. It keeps the
// engine's globals, records every call with its arguments and counts gmainloop frames. No game
// logic.
package mango.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Engine {
    public static final Map<String, Object> globals = new HashMap<>();
    public static final List<Object[]> calls = new ArrayList<>();
    public static final AtomicInteger frames = new AtomicInteger();
    /** Set by the launcher: each call is printed as it comes. */
    public static boolean echo;

    /** Records one call: its name, then its arguments. */
    public static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        if (echo) System.out.println("engine: " + describe(call));
    }

    /** The recorded calls of that name, each as its arguments. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    public static synchronized String describe(Object[] call) {
        StringBuilder s = new StringBuilder(String.valueOf(call[0])).append('(');
        for (int i = 1; i < call.length; i++) {
            if (i > 1) s.append(", ");
            Object a = call[i];
            s.append(a instanceof int[] ? Arrays.toString((int[]) a)
                    : a instanceof float[] ? Arrays.toString((float[]) a) : String.valueOf(a));
        }
        return s.append(')').toString();
    }

    /** Forgets everything, between tests. */
    public static synchronized void reset() {
        globals.clear();
        calls.clear();
        frames.set(0);
    }
}
