// Stand-in for libmango's side of com.tordetix.mango.ndk.HttpEngine (see Engine).
package mango.host;

import com.tordetix.mango.ndk.HttpEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records the call; runs no native code.
 */
@Implements(HttpEngine.class)
public class ShadowHttpEngine {
    @Implementation
    protected static void onHttpRequestOver(long nativeHandle, boolean success) {
        Engine.record("onHttpRequestOver", nativeHandle, success);
    }
}
