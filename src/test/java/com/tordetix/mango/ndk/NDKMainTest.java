/*
 * Tests NDKMain's static bridge between the engine and the activity. It covers global values,
 * prefix-routed commands, alerts and exit prompts that resume a waiting VM, browsers, the progress
 * overlay and the frame delay. Calls the engine receives are read back from Engine. Dialogs are
 * handled on the main looper, which the tests idle before checking.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.partner.CommandHandler;

import java.lang.reflect.Field;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MangoRunner.class)
public class NDKMainTest {
    /**
     * A listener for the prefix that answers with reply plus command plus parameter, or throws
     * when reply is null.
     */
    static CommandHandler handler(String prefix, String reply) {
        return new CommandHandler() {
            public String getCommandPrefix() { return prefix; }
            public String handleCommand(long vm, String c, String p) {
                if (reply == null) throw new IllegalStateException();
                return reply + c + p;
            }
        };
    }

    /**
     * Clicks a button of the newest alert and idles the main looper so its listener runs, then
     * returns the dialog for further checks.
     */
    static AlertDialog click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void globalsWaitInTheCacheUntilInit() throws Exception {
        // inited is private, so it is cleared by reflection to make the globals start in the
        // pre-init cache.
        Field inited = NDKMain.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(null, false);
        NDKMain.setGlobalInt("n", 5);
        NDKMain.setGlobalString("s", "x");
        // Before init, values are kept locally, and an unknown name reads as 0 or null.
        assertEquals(5, NDKMain.getGlobalInt("n"));
        assertEquals("x", NDKMain.getGlobalString("s"));
        assertEquals(0, NDKMain.getGlobalInt("u"));
        assertNull(NDKMain.getGlobalString("u"));
        // Starting the activity inits the engine, which then receives the cached values.
        Start.activity(false);
        assertEquals(5, Engine.globals.get("n"));
        assertEquals("x", Engine.globals.get("s"));
        // After init, sets go straight to the engine and gets read from it.
        NDKMain.setGlobalInt("m", 7);
        Engine.globals.put("s", "y");
        assertEquals(7, Engine.globals.get("m"));
        assertEquals("y", NDKMain.getGlobalString("s"));
        inited.set(null, false);
        // With inited cleared again, n is no longer in the cache, so the cache was emptied when
        // its values were passed on.
        assertEquals(0, NDKMain.getGlobalInt("n"));
    }

    @Test
    public void commandGoesToTheFirstMatchingListener() {
        // commandListeners is static, so it is cleared both before and after the test.
        NDKMain.commandListeners.clear();
        NDKMain.addCommandListener(handler("a:", "1"));
        NDKMain.addCommandListener(handler("a:", "2"));
        NDKMain.addCommandListener(handler("t:", null));
        // Both a: listeners match, and the first one added answers, giving 1 + a:b + p.
        assertEquals("1a:bp", NDKMain.handleCommand(1, "a:b", "p"));
        // When no prefix matches, the result is the empty string.
        assertEquals("", NDKMain.handleCommand(1, "z:b", "p"));
        // A listener that throws also gives the empty string, and the exception does not reach the
        // caller.
        assertEquals("", NDKMain.handleCommand(1, "t:b", "p"));
        NDKMain.commandListeners.clear();
    }

    @Test
    public void alertResumesTheWaitingVmOnOkOrCancel() {
        Start.activity(false);
        // OK on the alert for VM 5 resumes it with true.
        NDKMain.showAlert(5, "T", "text");
        assertEquals("text", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage());
        // VM 0 resumes nothing, as the count of two at the end shows.
        NDKMain.showAlert(0, "T", "text");
        click(DialogInterface.BUTTON_POSITIVE);
        NDKMain.showAlert(6, "T", "text");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog, rather than pressing a button, resumes VM 6 with false.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls("resumeVM").size());
        assertArrayEquals(new Object[] {5L, true}, Engine.calls("resumeVM").get(0));
        assertArrayEquals(new Object[] {6L, false}, Engine.calls("resumeVM").get(1));
    }

    @Test
    public void confirmExitFinishesOnlyOnYes() {
        Activity a = Start.activity(false).get();
        NDKMain.confirmExit();
        // The negative button of the exit prompt closes it without finishing the activity.
        assertEquals("退出", shadowOf(click(DialogInterface.BUTTON_NEGATIVE)).getTitle());
        assertFalse(a.isFinishing());
        NDKMain.confirmExit();
        // The positive button finishes the activity.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void exitAppFinishes() {
        Activity a = Start.activity(false).get();
        NDKMain.exitApp();
        assertTrue(a.isFinishing());
    }

    @Test
    public void browsersOpenTheUrl() {
        Activity a = Start.activity(false).get();
        // The outer browser is an ACTION_VIEW intent with the URL as its data.
        NDKMain.openBrowser("http://example.invalid/a");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.invalid/a", i.getDataString());
        // The inner browser is a WebViewDialog that loads the URL and is sized to the whole
        // screen.
        NDKMain.openInnerBrowser("http://example.invalid/b");
        WebViewDialog d = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("http://example.invalid/b", shadowOf(d.webView).getLastLoadedUrl());
        assertEquals(AppState.screenWidth, d.getWindow().getAttributes().width);
        assertEquals(AppState.screenHeight, d.getWindow().getAttributes().height);
    }

    @Test
    public void progressOverlayIsBuiltOnceAndRemoved() {
        Start.activity(false);
        int n = AppInfo.frameLayout.getChildCount();
        // The overlay is added as the last child of the frame layout: half-transparent black over
        // a ProgressBar.
        NDKMain.showSystemProgress("");
        android.view.ViewGroup overlay = NDKMain.loadingContainer;
        assertSame(overlay, AppInfo.frameLayout.getChildAt(n));
        assertEquals(0x80000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertTrue(overlay.getChildAt(0) instanceof android.widget.ProgressBar);
        NDKMain.hideSystemProgress();
        assertEquals(n, AppInfo.frameLayout.getChildCount());
        // Showing the overlay again reuses the same container at the same place.
        NDKMain.showSystemProgress("");
        assertSame(overlay, AppInfo.frameLayout.getChildAt(n));
        NDKMain.hideSystemProgress();
        // setFrameDelay writes the renderer's static delay, so the test sets it back to 16 at the
        // end.
        NDKMain.setFrameDelay(40);
        assertEquals(40, GameRenderer.frameDelayMs);
        NDKMain.setFrameDelay(16);
    }
}
