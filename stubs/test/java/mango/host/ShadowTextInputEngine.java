// Stand-in for libmango's side of com.tordetix.mango.ndk.TextInputEngine (see Engine).
package mango.host;

import com.tordetix.mango.ndk.TextInputEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

// A TextInputEngine view gets this shadow, and View's constructor casts it to ShadowView.
@Implements(TextInputEngine.class)
public class ShadowTextInputEngine extends ShadowTextView {
    @Implementation
    protected static void onInputCanceled(long source) {
        Engine.record("onInputCanceled", source);
    }

    @Implementation
    protected static void onInputAccepted(long source, String text) {
        Engine.record("onInputAccepted", source, text);
    }
}
