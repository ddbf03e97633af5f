/*
 * Tests forms and input dialogs built through NDKFormEngine's static calls. A form is started with
 * createForm, filled with text fields, string items and commands, and shown for a VM. The dialog
 * lays its rows out in a layout inside a scroll view. Pressing a command or calling stopInput
 * closes the dialog, records the chosen label or text, and resumes the VM with true or false.
 * Dialog work is posted to the main looper, so tests idle it before checking.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetix.mango.AppInfo;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(MangoRunner.class)
public class NDKFormEngineTest {
    @Before
    public void start() {
        // Every test needs the activity that the dialogs attach to.
        Start.activity(false);
    }

    /** The form's rows as shown in the dialog: the layout inside its scroll view. */
    static ViewGroup form(AlertDialog d) {
        // android.R.id.custom holds the scroll view as its first child, and the scroll view holds
        // the row layout.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    /** Presses a dialog button: its listener runs from the main looper. */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(ViewGroup form, int child) {
        // Labels and edits are both TextViews, so their contents read the same way.
        return ((TextView) form.getChildAt(child)).getText().toString();
    }

    @Test
    public void formRowsAndPositiveButton() {
        NDKFormEngine.createForm("Sign in");
        NDKFormEngine.addTextField("Name", "bob", 4, NDKFormEngine.INPUT_ANY);
        NDKFormEngine.addTextField("Pin", "", 6, NDKFormEngine.INPUT_PASSWORD);
        // Indices count form items, not rows: inserting at 1 puts Note after the Name field and
        // before Pin.
        NDKFormEngine.insertStringItem(1, "Note");
        // An index past the end appends the item.
        NDKFormEngine.insertStringItem(9, "End");
        NDKFormEngine.addCommand("Back", NDKFormEngine.COMMAND_BACK);
        NDKFormEngine.addCommand("Go", NDKFormEngine.COMMAND_OK);
        // 5 is the VM that is resumed when a command closes the form.
        NDKFormEngine.showForm(5);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign in", shadowOf(d).getTitle());
        ViewGroup form = form(d);
        // A text field makes two rows, a label and its edit, while a string item makes one. The
        // rows are Name, bob, Note, Pin, the empty pin field, End.
        assertEquals("Name bob Note Pin  End", text(form, 0) + " " + text(form, 1) + " "
                + text(form, 2) + " " + text(form, 3) + " " + text(form, 4) + " " + text(form, 5));
        ((EditText) form.getChildAt(4)).setText("1234567");
        // Field index 2 is the Pin item, counting Note as item 1, and its text was cut to 123456.
        assertEquals("123456", NDKFormEngine.getFieldText(2));
        // setFieldText writes to the shown edit straight away.
        NDKFormEngine.setFieldText(0, "al");
        assertEquals("al", text(form, 1));
        // COMMAND_OK becomes the positive button, carrying its label.
        assertEquals("Go", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("Go", NDKFormEngine.getLastFormSelection());
        // The positive command resumes VM 5 with true.
        assertArrayEquals(new Object[] {5L, true}, Engine.calls("resumeVM").get(0));
    }

    @Test
    public void insertedLabelsShowAtTheirIndex() {
        NDKFormEngine.createForm("Pay");
        NDKFormEngine.addTextField("Name", "", 9, NDKFormEngine.INPUT_ANY);
        NDKFormEngine.addTextField("Gold", "", 9, NDKFormEngine.INPUT_NUMERIC);
        // At index 0 the label comes first; at index 2 it lands after the Name field. The rows are
        // Fill in both fields, Name, its edit, Then the gold, Gold, its edit.
        NDKFormEngine.insertStringItem(0, "Fill in both fields");
        NDKFormEngine.insertStringItem(2, "Then the gold");
        NDKFormEngine.showForm(7);
        ViewGroup form = form(ShadowAlertDialog.getLatestAlertDialog());
        // Idling lays out the rows. Each row's top must lie below the bottom of the row before it,
        // leaving a gap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fill in both fields", text(form, 0));
        assertEquals("Then the gold", text(form, 3));
        for (int i = 1; i < form.getChildCount(); i++) {
            assertTrue(form.getChildAt(i).getTop() > form.getChildAt(i - 1).getBottom());
        }
    }

    @Test
    public void negativeButtonAndInputTypes() {
        NDKFormEngine.createForm("Types");
        // The last constraint, 4, is not one of the named ones.
        int[] constraints = {NDKFormEngine.INPUT_ANY, NDKFormEngine.INPUT_EMAILADDR,
                NDKFormEngine.INPUT_NUMERIC, NDKFormEngine.INPUT_PASSWORD,
                NDKFormEngine.INPUT_PHONENUMBER, 4};
        for (int c : constraints) NDKFormEngine.addTextField("f", "", 9, c);
        NDKFormEngine.addCommand("Ok", 1);
        NDKFormEngine.addCommand("Cancel", NDKFormEngine.COMMAND_CANCEL);
        NDKFormEngine.showForm(6);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The field for constraint 4 gets the same input type as a new EditText.
        int[] types = {InputType.TYPE_CLASS_TEXT,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_PHONE,
                new EditText(AppInfo.activity).getInputType()};
        for (int i = 0; i < types.length; i++) {
            // Edits are the odd rows, each following its label.
            assertEquals(types[i], ((EditText) form(d).getChildAt(2 * i + 1)).getInputType());
        }
        assertEquals("Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancel", NDKFormEngine.getLastFormSelection());
        // COMMAND_CANCEL becomes the negative button; it records its label and resumes VM 6 with
        // false.
        assertArrayEquals(new Object[] {6L, false}, Engine.calls("resumeVM").get(0));
    }

    @Test
    public void inputDialogDoneKeepsTheText() {
        // A numeric dialog for VM 3 with starting text 12 and max length 4.
        NDKFormEngine.openInputDialog(3, NDKFormEngine.INPUT_NUMERIC, "12", 4);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The title and button labels are fixed strings, not passed in.
        assertEquals("请输入", shadowOf(d).getTitle());
        EditText field = (EditText) shadowOf(d).getView();
        assertEquals("12", field.getText().toString());
        field.setText("123456");
        assertEquals("完成", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // The max length of 4 keeps only the first four characters of 123456.
        assertEquals("1234", NDKFormEngine.getLastInput());
        assertArrayEquals(new Object[] {3L, true}, Engine.calls("resumeVM").get(0));
    }

    @Test
    public void inputDialogCancelAndStopInputResumeWithFalse() throws Exception {
        NDKFormEngine.openInputDialog(3, NDKFormEngine.INPUT_ANY, "", 9);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel resumes VM 3 with false.
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        NDKFormEngine.openInputDialog(4, NDKFormEngine.INPUT_ANY, "", 9);
        d = ShadowAlertDialog.getLatestAlertDialog();
        // stopInput is called twice from another thread, and the close still runs on the main
        // looper. The second call adds no resume, so VM 4 is resumed once with false.
        Thread engine = new Thread(() -> { NDKFormEngine.stopInput(); NDKFormEngine.stopInput(); });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(2, Engine.calls("resumeVM").size());
        assertArrayEquals(new Object[] {3L, false}, Engine.calls("resumeVM").get(0));
        assertArrayEquals(new Object[] {4L, false}, Engine.calls("resumeVM").get(1));
    }

    @Test
    public void debugViewClosesWithItsButton() {
        int shown = AppInfo.frameLayout.getChildCount();
        // The debug view is added as the last child of the frame layout, holding the selectable
        // text and a close label.
        NDKFormEngine.showDebugView("trace");
        ViewGroup view = (ViewGroup) AppInfo.frameLayout.getChildAt(shown);
        TextView content = (TextView) view.getChildAt(0);
        assertEquals("trace", content.getText().toString());
        assertTrue(content.isTextSelectable());
        TextView close = (TextView) view.getChildAt(1);
        assertEquals("关闭", close.getText().toString());
        // Clicking the close label detaches the view.
        close.performClick();
        assertNull(view.getParent());
    }
}
