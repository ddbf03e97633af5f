/*
 * Robolectric tests that pausing, stopping, focus loss, screen-off, an incoming call and low
 * memory freeze sound and GL rendering, and that coming back thaws them. Resume must reuse the
 * same midlet and game thread rather than build new ones. SoundPlayer's static flags are reset by
 * hand between steps so each event shows its own effect.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tordetix.mango.media.SoundPlayer;
import com.tordetix.mango.ndk.GameMidlet;
import com.tordetix.sanguo.SanguoActivity;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.ShadowGLSurfaceView;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(MangoRunner.class)
public class LifecycleTest {
    @Test
    public void pauseAndStopFreezeTheGameAndResumeThawsIt() throws Exception {
        ActivityController<SanguoActivity> app = Start.activity(true);
        // Wait for at least one rendered frame, so the GL view and the game thread exist.
        Start.until(() -> Engine.frames.get() > 0);
        ShadowGLSurfaceView gl = Shadow.extract(GameMidlet.renderer.getView());
        // Kept to prove that resuming reuses these objects rather than recreating them.
        Object midlet = BaseActivity.instance.getMidlet();
        Thread gameThread = GameMidlet.gameThread;

        app.pause();
        assertTrue(gl.isPaused());
        assertTrue(SoundPlayer.allPaused);
        assertFalse(AppState.isForeground);
        // Cleared so the stop below must set it again on its own.
        SoundPlayer.allPaused = false;
        app.stop();
        assertTrue(SoundPlayer.allPaused);

        // The restart, start and resume path, as when a stopped app is brought back.
        app.restart().start().resume();
        assertFalse(gl.isPaused());
        assertTrue(AppState.isForeground);
        assertEquals(midlet, BaseActivity.instance.getMidlet());
        assertEquals(gameThread, GameMidlet.gameThread);
    }

    @Test
    public void focusScreenCallsAndLowMemory() {
        SanguoActivity activity = Start.activity(false).get();
        activity.onWindowFocusChanged(false);
        assertFalse(SoundPlayer.enabled);
        // Preset so that regaining focus is seen to clear it.
        SoundPlayer.allPaused = true;
        activity.onWindowFocusChanged(true);
        assertTrue(SoundPlayer.enabled);
        assertFalse(SoundPlayer.allPaused);

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SoundPlayer.allPaused);
        assertFalse(AppState.isForeground);

        SoundPlayer.allPaused = false;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must also pause all sound.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SoundPlayer.allPaused);

        AppState.isForeground = true;
        // In the foreground, low memory leaves the activity running; in the background it finishes
        // it.
        activity.onLowMemory();
        assertFalse(activity.isFinishing());
        AppState.isForeground = false;
        activity.onLowMemory();
        assertTrue(activity.isFinishing());
    }
}
