/*
 * Robolectric tests of AppState under MangoRunner, covering three areas. The first is asset lookup
 * with its cachedata override. The second is the wait for a main-thread runnable. The third is how
 * screen, display, GPU and cutout facts reach the engine. Each test boots the activity through
 * Start.activity, and Engine records the native calls and globals that the asserts read. The
 * screen test forges the display, ABIs, GL version and window insets before and after start.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

import com.tordetix.mango.ndk.GameRenderer;
import com.tordetix.mango.ndk.LogoView;
import com.tordetix.mango.ndk.NativeActivity;
import com.tordetix.sanguo.SanguoActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(MangoRunner.class)
public class AppStateTest {
    @Test
    public void assetComesFromTheApk() throws Exception {
        Start.activity(false);
        // The loaded asset must equal the file of the same name under src/main/assets, byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/piplogo_512.ctn")), AppState.loadAsset("piplogo_512.ctn"));
    }

    @Test
    public void cachedataWinsAndMissingAssetIsNull() throws Exception {
        Start.activity(false);
        // A one-byte file in dataDir/cachedata shadows the APK asset of the same name.
        Files.write(new File(AppState.dataDir, "cachedata/piplogo_512.ctn").toPath(), new byte[] {7});
        assertArrayEquals(new byte[] {7}, AppState.loadAsset("piplogo_512.ctn"));
        // A name found in neither place yields null rather than an exception.
        assertNull(AppState.loadAsset("none.ctn"));
    }

    @Test
    public void waitForTheMainThreadEndsOnlyOnceItsRunnableHasRun() throws Exception {
        Start.activity(false);
        boolean[] ran = new boolean[1];
        Thread caller = new Thread(() -> AppState.runOnMainThreadAndWait(() -> ran[0] = true));
        caller.start();
        while (caller.getState() != Thread.State.WAITING) Thread.sleep(1);
        synchronized (AppState.lock) {
            AppState.lock.notifyAll(); // a wakeup that is not its own
        }
        caller.join(200);
        // Still alive after 200 ms: the foreign wakeup did not end the wait, because the main
        // looper has not yet run the runnable.
        assertTrue(caller.isAlive());
        // Draining the main looper runs the queued runnable, which is what releases the caller.
        shadowOf(Looper.getMainLooper()).idle();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertTrue(ran[0]);
    }

    @Test
    @Config(qualifiers = "w400dp-h240dp-xhdpi")
    public void screenFactsReachTheEngine() throws Exception {
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        ReflectionHelpers.setStaticField(NativeActivity.class, "platformInfo", null); // built once per process
        // x86_64 is listed first, yet the expected description ends in arm64.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "arm64-v8a"});
        FeatureInfo gl = new FeatureInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x30002 is the 3.2 seen in the description.
        gl.reqGlEsVersion = 0x30002;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(gl);
        SanguoActivity activity = Start.activity(true).get();
        Object[] init = Engine.calls("gmaininitialization").get(0);
        // 400x240 dp at xhdpi, a density of 2, gives 800x480 pixels.
        assertEquals(800, init[0]);
        assertEquals(480, init[1]);
        assertEquals(Surface.ROTATION_90, AppState.rotation);
        assertEquals("Android." + Build.MODEL + "(Android" + Build.VERSION.RELEASE + ") API35 OpenGL3.2 arm64", init[4]);
        // xhdpi is 320 dpi, with a density and scaled density of 2.
        assertEquals(320, GameRenderer.getDpi());
        assertEquals(2f, GameRenderer.getScaledDensity(), 0);
        assertEquals(111, AppInfo.getVersionCode());

        // The logo reports its view's size from its GL thread: take it away first, as hideLogo does.
        AppInfo.frameLayout.removeView(LogoView.instance);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("GLThread-standin")) t.join(5000);
        // Robolectric gives the window no cutout: its decor view is handed insets with one on the
        // left; then the display turns 960x540 and the activity is told.
        DisplayCutout cutout = new DisplayCutout(Insets.of(36, 0, 0, 0), new Rect(0, 200, 36, 400), null, null, null);
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        shadowOf(display).setWidth(960);
        shadowOf(display).setHeight(540);
        // Tells the activity of the new configuration so it re-reads the 960x540 display and the
        // forged insets.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(960, AppState.screenWidth);
        assertEquals(1, Engine.globals.get("android_liuhai"));
        assertEquals(1, Engine.globals.get("notch_left_bottom"));
        // Integer division truncates 37.5 to 37.
        assertEquals(37, Engine.globals.get("notch_width_percent")); // 36 * 1000 / 960
    }
}
