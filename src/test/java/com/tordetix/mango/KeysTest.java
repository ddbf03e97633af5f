/*
 * Robolectric tests of key routing and of the options menu hand-off in SanguoActivity. A listener
 * registered on BaseActivity.instance takes back first; with none, back becomes an engine
 * sendEvent. Menu is consumed and volume keys are left to the system. A menu created before the
 * midlet exists is held and passed on once it does.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.Menu;

import com.tordetix.sanguo.SanguoActivity;

import java.lang.reflect.Field;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(MangoRunner.class)
public class KeysTest {
    private static boolean press(SanguoActivity activity, int keyCode) {
        // Returns onKeyDown's handled flag for a synthetic down event.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void backGoesToTheUcAdapterWhichExitsElseToTheEngine() {
        SanguoActivity activity = Start.activity(false).get();
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // The listener took back and finished the activity, so nothing reached the engine.
        assertTrue(Engine.calls("sendEvent").isEmpty());

        activity = Start.activity(false).get();
        // With the listeners gone, back falls through to the engine.
        BaseActivity.instance.listeners.clear();
        assertTrue(press(activity, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // Back is forwarded as a single sendEvent, and the activity stays open.
        assertArrayEquals(new Object[] {100, null}, Engine.calls("sendEvent").get(0));

        assertTrue(press(activity, KeyEvent.KEYCODE_MENU));
        // False means the volume keys are left to the system.
        assertFalse(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void theOptionsMenuIsHeldUntilTheMidletExists() throws Exception {
        ActivityController<SanguoActivity> app = Start.activity(false);
        Menu menu = new RoboMenu();
        app.get().onCreateOptionsMenu(menu);
        // The menu arrives before start, while there is no midlet to take it.
        assertNull(BaseActivity.instance.getMidlet());
        app.start().resume();
        // The field is protected and in another package, so reflection reads it.
        Field taken = javax.microedition.midlet.MIDlet.class.getDeclaredField("menu");
        taken.setAccessible(true);
        assertEquals(menu, taken.get(BaseActivity.instance.getMidlet()));
    }
}
