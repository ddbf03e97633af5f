/*
 * Checks the native text field. startInput, called off the main thread as the engine does, puts a
 * TextInputEngine view into AppInfo.frameLayout and focuses it. An editor action sends the text
 * through onInputAccepted, Back sends onInputCanceled, and stopInput just removes the field.
 * Engine.calls records the native callbacks with their arguments, so each test reads what reached
 * the engine.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MangoRunner.class)
public class TextInputEngineTest {
    @Before
    public void start() {
        // The activity must be visible for the field to be attached and take focus.
        Start.activity(false).visible();
    }

    /** Starts a field as the engine does, from a thread of its own, and waits for its tap. */
    static TextInputEngine field(long source, int maxLen, String text) throws Exception {
        Thread engine = new Thread(() -> TextInputEngine.startInput(source, maxLen, text));
        engine.start();
        // join only waits for startInput to return; the field is attached later, which is why the
        // next line polls.
        engine.join();
        // Polls until the new field exists and has focus, so the test sees it fully set up.
        Start.until(() -> TextInputEngine.currentInput != null && TextInputEngine.currentInput.isFocused());
        return TextInputEngine.currentInput;
    }

    @Test
    public void doneSendsTheTypedTextCappedAtMaxLen() throws Exception {
        TextInputEngine f = field(7, 5, "abc");
        assertSame(AppInfo.frameLayout, f.getParent());
        assertEquals("abc", f.getText().toString());
        assertTrue(f.isFocused());
        f.setText("hello world");
        f.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Accepting the text detaches the field.
        assertNull(f.getParent());
        // The source comes back as a long, with the text cut to maxLen: "hello world" at 5 gives
        // "hello".
        assertArrayEquals(new Object[] {7L, "hello"}, Engine.calls("onInputAccepted").get(0));
        int[] others = {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND};
        // Each of the four other actions also accepts, which makes five accepts in all and no
        // cancel.
        for (int action : others) field(8, 5, "x").onEditorAction(action);
        assertEquals(5, Engine.calls("onInputAccepted").size());
        assertEquals(0, Engine.calls("onInputCanceled").size());
    }

    @Test
    public void backCancelsOnce() throws Exception {
        TextInputEngine f = field(9, 5, "abc");
        View window = AppState.activity.getWindow().getDecorView();
        // Both halves of a Back press reach the window before the IME; together, the down and the
        // up still cancel only once.
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(f.getParent());
        assertEquals(1, Engine.calls("onInputCanceled").size());
        assertEquals(9L, Engine.calls("onInputCanceled").get(0)[0]);
        assertEquals(0, Engine.calls("onInputAccepted").size());
    }

    @Test
    public void stopInputRemovesTheField() throws Exception {
        TextInputEngine f = field(10, 5, "abc");
        // Called from another thread, as the engine would call it; the removal happens later, so
        // it is polled for.
        new Thread(TextInputEngine::stopInput).start();
        Start.until(() -> f.getParent() == null);
        assertNull(f.getParent());
        // Removal through stopInput sends neither callback.
        assertEquals(0, Engine.calls("onInputCanceled").size() + Engine.calls("onInputAccepted").size());
    }
}
