/*
 * Checks the borderless input field the engine opens over the game. Each test opens the field for
 * a VM, types past its length limit and closes it a different way. Every way of closing must store
 * the cut text as the last input and resume that VM exactly once with true.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MangoRunner.class)
public class InputDialogTest {
    /**
     * Opens the transparent field as the engine does. Its arguments are taken in order as
     * (vm, input type, text, max length, text colour, back colour, x, y, width, height).
     */
    static InputDialog open(long vm, int height) {
        // Max length is 6, and the text colour 0x0000ff has no alpha byte.
        NDKFormEngine.openTransparentInputDialog(vm, NDKFormEngine.INPUT_ANY, "hi", 6,
                0x0000ff, 0xffffff, 30, 40, 200, height);
        // The dialog is built on the main looper, so the looper is idled before the dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        InputDialog d = (InputDialog) ShadowDialog.getLatestDialog();
        // Ten characters; the limit of 6 keeps "typed ".
        d.input.setText("typed text");
        return d;
    }

    static void closedWithText(InputDialog d, long vm) {
        // Closing also goes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals("typed ", NDKFormEngine.getLastInput());
        assertArrayEquals(new Object[] {vm, true}, Engine.calls("resumeVM").get(0));
        assertEquals(1, Engine.calls("resumeVM").size());
    }

    @Test
    public void fieldAtItsPlaceAndDoneResumes() {
        Start.activity(false);
        InputDialog d = open(4, 24);
        assertTrue(d.isShowing());
        // The field sits at the given x, y, width and height in pixels.
        assertEquals(30, d.input.getLeft());
        assertEquals(40, d.input.getTop());
        assertEquals(200, d.input.getWidth());
        assertEquals(24, d.input.getHeight());
        // The colour comes out opaque: 0xff is added as alpha to 0x0000ff.
        assertEquals(0xff0000ff, d.input.getCurrentTextColor());
        Paint.FontMetricsInt font = d.input.getPaint().getFontMetricsInt();
        // The font's full height is at most 14 inside the 24-pixel field.
        assertTrue(font.bottom - font.top <= 14);
        assertTrue(d.input.isFocused());
        d.input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        closedWithText(d, 4);
    }

    @Test
    public void backTouchOutsideAndStopInputResumeWithTrue() {
        Start.activity(false);
        View window = open(5, 50).getWindow().getDecorView();
        // Back is caught before the input method sees it, and a down and up pair closes the
        // dialog.
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        closedWithText((InputDialog) ShadowDialog.getLatestDialog(), 5);

        Start.activity(false);
        InputDialog d = open(6, 50);
        long t = SystemClock.uptimeMillis();
        // (300, 400) lies outside the field, which spans x 30 to 230 and y 40 to 90.
        d.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
        closedWithText(d, 6);

        Start.activity(false);
        d = open(7, 50);
        // A second stopInput after the dialog has closed does not resume the VM again.
        NDKFormEngine.stopInput();
        NDKFormEngine.stopInput();
        closedWithText(d, 7);
    }
}
