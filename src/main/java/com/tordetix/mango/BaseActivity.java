/*
 * Bridges an Android activity to a MIDlet-style program: the host activity forwards its lifecycle,
 * key, focus, menu and result callbacks to the dispatch methods here. The MIDlet is loaded by
 * reflection on the first resume, started on each resume, paused on stop and pre-pause, and
 * destroyed on pre-destroy. Most dispatch methods also call the matching hook on every registered
 * ActivityListener, and several keep AppState.isForeground and SoundPlayer in step with screen,
 * phone-call and focus events. Subclasses supply the MIDlet class name, key handlers, render mode
 * and resource ids.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tordetix.mango.media.SoundPlayer;
import com.tordetix.mango.opengl.FontCache;

import host.MidletHost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public abstract class BaseActivity implements MidletHost,AssetLoader,SizeProvider {
    /**
     * Static references to the latest constructed wrapper and its activity; each construction
     * overwrites them together with the matching AppState fields.
     */
    public static BaseActivity instance;
    public static Activity activity;
    protected javax.microedition.midlet.MIDlet midlet;
    protected Menu menu;
    /**
     * Not assigned in this class; getViewWidth and getViewHeight read it, so it must be set before
     * either is called.
     */
    protected View view;
    /**
     * Plain ArrayList walked by the dispatch methods; adding or removing a listener from inside
     * one of its own callbacks would make the for-each loop throw ConcurrentModificationException.
     */
    protected List<ActivityListener> listeners = new ArrayList<ActivityListener>();
    protected BroadcastReceiver screenReceiver;
    public BaseActivity(Activity activity){
        BaseActivity.instance = this;
        BaseActivity.activity = activity;
        AppState.activity = activity;
        AppState.assetLoader = this;
        AppState.sizeProvider = this;
    }
    public abstract void setRenderMode(int mode);
    @Override
    public void sendBackKey() {
        // Builds a back key-down event and blocks until the activity has dispatched it on the UI
        // thread, so the caller returns only after the key has gone through the activity's key
        // handling.
        runOnUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });
    }
    public View getView() {
        return view;
    }
    public abstract int getResourceId(int id);
    protected void onScreenStateChanged(boolean enabled) {

    }
    /**
     * Only ringing and idle change state: ringing pauses all sound and marks the app as
     * background, idle marks it foreground again without resuming sound, and off-hook is only
     * logged.
     */
    class PhoneCallListener extends PhoneStateListener {

        private static final String logTag = "Telephony";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(logTag, "CALL_STATE_IDLE");
                    AppState.isForeground = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(logTag, "CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(logTag, "CALL_STATE_RINGING");
                    SoundPlayer.pauseAll();
                    AppState.isForeground = false;
                    break;
                default:
                    break;
            }
        }
    }
    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        // Each of these four keys is routed to its abstract handler, whose return value reports
        // whether the key was consumed; any other key returns false, reporting it as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackPressed();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return onMenuPressed();
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return onVolumeDownPressed();
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return onVolumeUpPressed();
        }
        return false;
    }
    protected abstract boolean onBackPressed();
    protected abstract boolean onMenuPressed();

    protected abstract boolean onVolumeDownPressed();

    protected abstract boolean onVolumeUpPressed();
    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Gaining focus resumes audio and marks the app foreground; losing it only disables
        // SoundPlayer, without pausing sounds or clearing the foreground flag.
        if (hasFocus) {
            resumeAudio();
        } else {
            SoundPlayer.enabled = false;
        }
    }
    public void dispatchConfigurationChanged(Configuration newConfig) {
        // The screen size is refreshed only while in the foreground; listeners are notified either
        // way.
        if (AppState.isForeground) {
            updateScreenSize();
        }
        for (ActivityListener l : listeners) {
            l.postConfigurationChanged(newConfig);
        }
    }

    public void dispatchCreate(Bundle bundle) {
        if (javax.microedition.lcdui.Canvas.fontCacheEnabled) FontCache.init(activity);
        // The Handler binds to the calling thread's looper and that thread is recorded as the main
        // thread, so this must run on the UI thread for AppState's post and wait helpers to target
        // it.
        AppState.mainHandler = new Handler();
        AppState.mainThread = Thread.currentThread();
        AppState.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Highest volume index of the music stream, kept in AppState.
        AppState.maxVolume = AppState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before the content view is set, so this
        // call belongs in the create path.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The short-edges cutout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowUtils.setDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        activity.getWindow().setAttributes(attributes);
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen off marks the app background and pauses all sound; screen on and USER_PRESENT
        // (the user has unlocked) mark it foreground but do not resume sound, and subclasses hear
        // each change through onScreenStateChanged.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("android.intent.action.SCREEN_OFF")) {
                    AppState.isForeground = false;
                    SoundPlayer.pauseAll();
                    onScreenStateChanged(false);
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    AppState.isForeground = true;
                    onScreenStateChanged(true);
                } else if (action.equals("android.intent.action.USER_PRESENT")) {
                    AppState.isForeground = true;
                    onScreenStateChanged(true);
                }
            }

        };
        activity.registerReceiver(screenReceiver, filter);
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(new PhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without the phone-state permission calls are not followed.
            e.printStackTrace();
        }
        // Listeners run last, after the handler, audio service and screen receiver are in place.
        for (ActivityListener l : listeners) {
            l.postCreate(bundle);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

        for (ActivityListener l : listeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchDestroy() {
        if (javax.microedition.lcdui.Canvas.fontCacheEnabled) {
            try {
                FontCache.releaseAll();
                FontCache.reloadTextures(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pairs with the registration in dispatchCreate, which must have run first so that
        // screenReceiver is set.
        activity.unregisterReceiver(screenReceiver);
        for (ActivityListener l : listeners) {
            l.postDestroy();
        }

    }

    public void dispatchLowMemory() {
        // Under memory pressure a background activity finishes itself; in the foreground only the
        // listeners are told.
        if (!AppState.isForeground) {
            activity.finish();
        }
        for (ActivityListener l : listeners) {
            l.postLowMemory();
        }
    }

    public void dispatchPause() {
        for (ActivityListener l : listeners) {
            l.postPause();
        }
    }

    public void dispatchRestart() {
        AppState.isForeground = true;
        for (ActivityListener l : listeners) {
            l.postRestart();
        }
    }

    /**
     * The midlet is created on the first resume and again after dispatchPreDestroy. On creation,
     * an exception from start() is only logged. On later resumes it is rethrown.
     */
    public void dispatchResume() {
        AppState.isForeground = true;
        if (midlet == null) {
            // If createMidlet returns null, midlet stays null and the next resume tries to create
            // it again.
            midlet = createMidlet();
            if (midlet != null) {
                try {

                    midlet.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                midlet.start();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("couldn't start MIDlet");
            }
        }
        for (ActivityListener l : listeners) {
            l.postResume();
        }
    }

    public void dispatchStart() {
        for (ActivityListener l : listeners) {
            l.postStart();
        }
    }

    /**
     * If pause() throws, the exception is rethrown before sound is paused and before listeners are
     * notified.
     */
    public void dispatchStop() {
        try {
            if (midlet != null) {
                midlet.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("unable to freeze app", e);
        }
        SoundPlayer.pauseAll();
        AppState.isForeground = false;
        for (ActivityListener l : listeners) {
            l.postStop();
        }
    }

    public void resumeAudio() {
        AppState.isForeground = true;
        SoundPlayer.enabled = true;
        // resumeAll is called only when SoundPlayer reports everything paused; enabling alone does
        // not restart sound.
        if (SoundPlayer.allPaused) {
            SoundPlayer.resumeAll();
        }
    }
    public void dispatchPreCreate(Bundle bundle) {
        // SDK level as a decimal string, for example "28".
        AppState.sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        // App-private files directory taken from the base context; listeners' preCreate hooks run
        // after both values are set.
        AppState.dataDir = activity.getBaseContext().getFilesDir();
        for (ActivityListener l : listeners) {
            l.preCreate(bundle);
        }

    }
    public int queryInt(String param) {
        // The base implementation answers 0 for every parameter.
        return 0;
    }
    public void dispatchCreateOptionsMenu(Menu menu) {
        // Before the MIDlet exists the menu is held in this object; createMidlet hands it over and
        // clears it.
        if (midlet != null) {
            midlet.setMenu(menu);
        } else {
            this.menu = menu;
        }
    }
    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityListener l : listeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public void dispatchPreDestroy() {
        try {
            if (midlet != null) {
                // midlet is cleared only after destroy succeeds, so the next dispatchResume builds
                // a fresh one; if destroy throws, the old instance stays and listeners are not
                // told.
                midlet.destroy(true);
                midlet = null;
            }
        } catch (Exception e) {
            throw new RuntimeException("unable to destroy", e);
        }
        for (ActivityListener l : listeners) {
            l.preDestroy();
        }
    }
    /**
     * Same order as dispatchStop except that the foreground flag is cleared before sound is
     * paused. A failing pause() skips both.
     */
    public void dispatchPrePause() {

        try {
            if (midlet != null) {
                midlet.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("unable to freeze app", e);
        }
        AppState.isForeground = false;
        SoundPlayer.pauseAll();
        for (ActivityListener l : listeners) {
            l.prePause();
        }
    }

    public void dispatchPreResume() {
        for (ActivityListener l : listeners) {
            l.preResume();
        }
    }

    @Override
    public int getViewWidth() {
        // View.getWidth, like getHeight below, is 0 until the view has been laid out.
        return view.getWidth();
    }

    @Override
    public int getViewHeight() {
        return view.getHeight();
    }

    @Override
    public void runOnUiThreadAndWait(Runnable runnable) {
        AppState.runOnMainThreadAndWait(runnable);
    }

    @Override
    public void postToUiThread(Runnable runnable) {
        AppState.postToMainThread(runnable);
    }


    protected abstract String getMidletClassName();
    @Override
    public Handler getHandler() {
        return AppState.mainHandler;
    }
    public abstract boolean handleCommand(String command);

    protected javax.microedition.midlet.MIDlet createMidlet() {
        // The screen size is recorded first, so AppState holds current values when the MIDlet
        // class is initialized and constructed.
        updateScreenSize();
        Properties jadProperties = new Properties();
        // jad.properties is read from the class path; if it is missing or unreadable the exception
        // is ignored and the properties stay empty or partly loaded.
        try (InputStream in = getClass().getResourceAsStream("/jad.properties")) {
            jadProperties.load(in);
        } catch (Exception e) {
        }
        Dictionary<Object,Object> systemProps = System.getProperties();
        Enumeration<Object> keys = jadProperties.keys();
        // Every JAD entry is copied into the JVM system properties, replacing any existing value
        // under the same key.
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            systemProps.put(key,jadProperties.get(key));
        }
        // Platform string from the device model and Android release: model X1 on release 9 gives
        // "Android.X1-9"; it replaces any JAD value under this key.
        systemProps.put("microedition.platform","Android."+Build.MODEL+"-"+android.os.Build.VERSION.RELEASE);
        String midletClass = getMidletClassName();
        ClassLoader loader = activity.getClassLoader();
        // The static MIDlet fields are set before the class is loaded and instantiated, so its
        // static initializer and constructor can read them.
        javax.microedition.midlet.MIDlet.activity = activity;
        javax.microedition.midlet.MIDlet.host = this;
        javax.microedition.midlet.MIDlet.jadProperties = jadProperties;
        javax.microedition.midlet.MIDlet result;
        try {
            // The class is initialized and created through its no-argument constructor with the
            // activity's class loader; any failure, including a failed cast, becomes a
            // RuntimeException naming the class.
            Class cls = Class.forName(midletClass, true, loader);
            result = (javax.microedition.midlet.MIDlet) cls.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("unable to load class " + midletClass, e);
        }
        // A menu created before the MIDlet existed is handed over once and then dropped from this
        // object.
        if (menu != null) {
            result.setMenu(menu);
            menu = null;
        }
        return result;
    }
    public abstract void onGameStart();
    public abstract void onGameStop();
    public void onMessage(String msg) {

    }
    public javax.microedition.midlet.MIDlet getMidlet(){
        return midlet;
    }
    public void updateScreenSize() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        // AppState acts only when the size differs; the rotation is stored on every call.
        AppState.updateScreenSize(size.x, size.y);
        AppState.rotation = d.getRotation();
    }

}
