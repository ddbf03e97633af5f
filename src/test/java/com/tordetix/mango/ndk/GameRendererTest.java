/*
 * Drives the activity through the logo splash into the game loop and checks the engine calls
 * recorded by Engine. Touches taken by the renderer's view are handed to MultiWndTouchEventProc
 * later, which is why the test polls for them. Touches arriving before NDKMain.ready are dropped
 * rather than held.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.ShadowGLSurfaceView;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MangoRunner.class)
public class GameRendererTest {
    @Test
    public void theSplashGivesWayToTheGameLoopWhichTakesTouches() throws Exception {
        // With true, LogoView has an animation when the activity starts.
        Start.activity(true);
        LogoView logo = LogoView.instance;
        assertTrue(logo.animation != null);
        // Start.until polls until the engine has drawn more than two frames.
        Start.until(() -> Engine.frames.get() > 2);
        // By then the splash has run at least 200 frames, and its view has left the layout in
        // favour of the renderer's view.
        assertTrue(logo.frameCount >= 200);
        assertEquals(-1, AppInfo.frameLayout.indexOfChild(logo));
        assertEquals(AppInfo.frameLayout, GameMidlet.renderer.getView().getParent());
        // gmaincreate received the screen size, and GL init ran exactly once.
        assertArrayEquals(new Object[] {AppState.screenWidth, AppState.screenHeight}, Engine.calls("gmaincreate").get(0));
        assertEquals(1, Engine.calls("gmaininitgl").size());

        GameMidlet.renderer.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        Start.until(() -> !Engine.calls("MultiWndTouchEventProc").isEmpty());
        Object[] touch = Engine.calls("MultiWndTouchEventProc").get(0);
        // The arguments are pointer ids, x values, y values, then the action: one pointer, id 0,
        // at (10, 20).
        assertArrayEquals(new int[] {0}, (int[]) touch[0]);
        assertArrayEquals(new float[] {10}, (float[]) touch[1], 0);
        assertArrayEquals(new float[] {20}, (float[]) touch[2], 0);
        assertEquals(MotionEvent.ACTION_DOWN, touch[3]);
    }

    @Test
    public void touchesBeforeReadyAreDropped() {
        Engine.reset();
        GameRenderer renderer = new GameRenderer();
        // The touch arrives while ready is false. Drawing a frame after ready turns true still
        // forwards nothing, so the touch was not queued.
        NDKMain.ready = false;
        renderer.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        renderer.onDrawFrame(ShadowGLSurfaceView.GL);
        NDKMain.ready = true;
        renderer.onDrawFrame(ShadowGLSurfaceView.GL);
        assertTrue(Engine.calls("MultiWndTouchEventProc").isEmpty());
    }
}
