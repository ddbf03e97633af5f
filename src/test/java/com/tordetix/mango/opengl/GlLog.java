/*
 * Builds a GL10 that is also a GL11 from a dynamic proxy. Each call is turned into text in calls,
 * with buffers shown as buf, while draws and uploads keep the data that tests compare. Generated
 * names count up from 1, non-void calls return false, 0 or null, and no real GL work happens.
 */
package com.tordetix.mango.opengl;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** A GL that records its calls; glDrawArrays is kept with the vertices it draws. */
public class GlLog {
    public final List<String> calls = new ArrayList<>();
    public final List<short[]> draws = new ArrayList<>();
    public final List<Object> uploads = new ArrayList<>();
    private ShortBuffer vertices;
    /**
     * The last name handed out; every glGen call continues from it.
     */
    private int names;

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class}, (p, m, a) -> {
                String s = m.getName() + (a == null ? "()"
                        : Arrays.deepToString(Arrays.stream(a).map(x -> x instanceof Buffer ? "buf" : x).toArray()));
                // Fills the caller's array at the given offset, so objects get the names 1, 2, 3
                // in order.
                if (s.startsWith("glGen")) ((int[]) a[1])[(int) a[2]] = ++names;
                // glDrawArrays reads its vertices from this last pointer.
                if (s.startsWith("glVertexPointer")) vertices = (ShortBuffer) a[3];
                if (s.startsWith("glDrawArrays")) {
                    // Two shorts per vertex, with a[2] as the vertex count; duplicate leaves the
                    // buffer's own position untouched.
                    short[] v = new short[2 * (int) a[2]];
                    vertices.duplicate().get(v);
                    draws.add(v);
                    s = "glDrawArrays(" + a[0] + "," + a[2] + ")" + Arrays.toString(v);
                }
                if (s.startsWith("glTexSubImage2D")) {
                    // Logs only the offset and size; the pixel buffer goes to uploads.
                    s = "glTexSubImage2D(" + a[2] + "," + a[3] + "," + a[4] + "," + a[5] + ")";
                    uploads.add(a[8]);
                }
                // Spaces are removed, so arrays read as [1,2] and the text the tests look for
                // matches.
                calls.add(s.replace(" ", ""));
                // A proxy must return a value for primitive results; other return types, including
                // void, get null.
                return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
            });

    public String all() {
        return String.join(" ", calls);
    }
}
