/*
 * Thin subclass of NativeActivity that only forwards the wrapped Activity to its constructor; all
 * behaviour is inherited.
 */
package delegate;

import android.app.Activity;

import com.tordetix.mango.ndk.NativeActivity;

/**
 * The delegate an activity forwards its lifecycle to.
 */
public class ActivityDelegate extends NativeActivity {
    public ActivityDelegate(Activity activity) {
        super(activity);
    }
}
