/*
 * Process-wide static state shared by the activity wrapper and the rest of the program: the
 * activity, main-thread handler, audio service, data directory, screen size and rotation, and
 * hooks for loading assets and reading renderer size. BaseActivity fills most of it: its
 * constructor sets activity, assetLoader and sizeProvider, and dispatchCreate sets mainHandler,
 * mainThread and the audio fields. The thread helpers depend on mainThread and mainHandler, so
 * they behave as intended only after dispatchCreate has run. updateScreenSize also passes notch
 * data to native code through NDKMain.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.tordetix.mango.ndk.NDKMain;

import java.io.File;

public class AppState {
    public static boolean isReady = true;
    public static AudioManager audioManager;
    public static int maxVolume;
    public static Activity activity;
    public static File dataDir;
    public static String sdkVersion;
    public static AssetLoader assetLoader;
    public static SizeProvider sizeProvider;
    public static Handler mainHandler;
    public static Thread mainThread;
    public static boolean isForeground;
    /**
     * Monitor that runOnMainThreadAndWait waits on and that its posted runnable holds while
     * running and notifying.
     */
    public static Object lock = new Object();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Display rotation constant from Display.getRotation, written by
     * BaseActivity.updateScreenSize.
     */
    public static int rotation;
    /**
     * Delegates to the registered loader and returns null when none is registered, so callers must
     * handle a null result.
     */
    public static byte[] loadAsset(String id){
        if (AppState.assetLoader != null) {
            return AppState.assetLoader.loadAsset(id);
        } else {
            return null;
        }
    }
    /**
     * Returns the path of the installed package file from ApplicationInfo.sourceDir; a failed
     * lookup is logged and turned into an unchecked RuntimeException.
     */
    public static String getApkPath(){
        String packageName = activity.getApplication().getPackageName();
        PackageManager packageManager = activity.getApplication().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        return applicationInfo.sourceDir;
    }
    public static String getOpenGlVersion() {
        final PackageManager pm = activity.getPackageManager();
        FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
        // Starts at "1.0" and keeps the greatest version string reported by any system feature,
        // compared as strings; features reporting 2.0 and 3.2 give "OpenGL3.2", and if none
        // reports more than 1.0 the result is "OpenGL1.0".
        String vers = "1.0";
        if (featureInfos != null && featureInfos.length > 0)
            for (FeatureInfo info : featureInfos)
                if (vers.compareTo(info.getGlEsVersion()) < 0) vers = info.getGlEsVersion();
        return "OpenGL"+vers;
    }
    public static int getRendererWidth() {

        // Zero when no size provider has been registered; the same holds for the height below.
        if (AppState.sizeProvider != null)
            return AppState.sizeProvider.getWidth();
        else
            return 0;
    }

    public static int getRendererHeight() {
        if (AppState.sizeProvider != null)
            return AppState.sizeProvider.getHeight();
        else
            return 0;
    }
    public static void postToMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, synchronously; from any other thread it is
        // queued and this returns without waiting.
        if (Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Blocks the caller until the runnable has run on the main thread. The post happens while this
     * thread holds lock, so waitRunnable cannot notify until the wait has begun, and the
     * notification is not lost. Each caller waits for its own done flag, so a wakeup meant for
     * another caller, or a spurious one, does not end its wait. An interrupt ends the wait silently.
     */
    public static void runOnMainThreadAndWait(final Runnable runnable) {
        // Running inline here is required: posting and then waiting on the main thread would block
        // the very thread that must run the runnable, and the wait would never end.
        if (Thread.currentThread() == mainThread) {
            runnable.run();
        } else {
            // A one-element array gives the anonymous runnable a flag it can set, since captured
            // locals must be effectively final.
            final boolean[] done = new boolean[1];
            Runnable waitRunnable = new Runnable() {
                public void run() {
                    synchronized (lock) {
                        runnable.run();
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            };
            synchronized (lock) {
                mainHandler.post(waitRunnable);
                try {
                    while (!done[0])
                        lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Always queues, even when called on the main thread; the delay is in milliseconds.
     */
    public static void postToMainThreadDelayed(Runnable r, int delay) {
        mainHandler.postDelayed(r, delay);
    }

    public static void finishActivity() {
        activity.finish();
    }
    public static void updateScreenSize(int width, int height) {
        // Nothing happens when the size is unchanged, so repeated calls with the same size do not
        // resend the cutout values.
        if (screenWidth != width || screenHeight != height) {
            screenWidth = width;
            screenHeight = height;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout displayCutout = insets.getDisplayCutout();
                    if (displayCutout != null) {
                        // Two probe strips along the left edge, one twentieth of the width wide,
                        // covering the middle third and the bottom third of the height; for width
                        // 2400 and height 1080 they are (0,360,120,720) and (0,720,120,1080).
                        Rect checkRect_left = new Rect(0, height / 3, width / 20, height * 2 / 3);
                        Rect checkRect_left_bottom = new Rect(0, height * 2 / 3, width / 20, height);
                        int maxWidth = 0;
                        // Each cutout rectangle touching a strip raises that strip's native flag,
                        // and maxWidth keeps the largest right edge among those rectangles, so
                        // cutouts touching neither strip leave it at 0.
                        for (Rect rect : displayCutout.getBoundingRects()) {
                            if (Rect.intersects(checkRect_left, rect)) {
                                NDKMain.setGlobalInt("android_liuhai", 1);//global var name in native code
                                if (rect.right > maxWidth) maxWidth = rect.right;
                            }
                            if (Rect.intersects(checkRect_left_bottom, rect)) {
                                NDKMain.setGlobalInt("notch_left_bottom", 1);//global var name in native code
                                if (rect.right > maxWidth) maxWidth = rect.right;
                            }
                        }
                        // Cutout width in thousandths of the screen width. For example, maxWidth
                        // 80 on a width of 2400 gives 33.
                        NDKMain.setGlobalInt("notch_width_percent", maxWidth * 1000 / width);
                    }
                }
            }
        }
    }
}
