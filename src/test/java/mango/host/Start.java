/*
 * Builds the game activity under Robolectric against a freshly reset engine record, and pumps the
 * main looper until a test's condition holds.
 */
package mango.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordetix.sanguo.SanguoActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the game's activity for a test, with a fresh engine record. */
public final class Start {
    /**
     * create() only, or the whole setup() with resume (which starts the midlet and its render
     * thread). The JVM's uncaught-exception handler, which the activity replaces with one that
     * exits, is put back.
     */
    public static ActivityController<SanguoActivity> activity(boolean resume) {
        // Saved before the build and restored in finally, even when create throws, so that a later
        // uncaught exception does not exit the test JVM.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Engine.reset();
        try {
            ActivityController<SanguoActivity> app = Robolectric.buildActivity(SanguoActivity.class);
            // setup() also starts and resumes the activity; create() leaves it only created.
            return resume ? app.setup() : app.create();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Keeps the main looper running until the condition holds; fails after 20 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the tasks posted to the main looper, then sleeps so that other
            // threads such as the render thread can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
