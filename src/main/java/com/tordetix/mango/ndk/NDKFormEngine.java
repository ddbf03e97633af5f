/*
 * Builds forms and single-line input dialogs for native code, and returns each result by resuming
 * a paused VM. createForm, addCommand, addTextField and insertStringItem assemble one static
 * FormLayout. showForm then wraps it in a scroll view inside an AlertDialog, and each button
 * records lastSelection and resumes the vm with true or false. openInputDialog and
 * openTransparentInputDialog keep their vm in waitingInputVM and leave the typed text in
 * lastInput; the first end of the input resumes that vm and clears the field, so a later end finds
 * nothing to resume. Dialogs are built on the main thread, but the form builders use currentForm
 * at once, so createForm must come before them.
 */
package com.tordetix.mango.ndk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;

import java.util.ArrayList;
import java.util.List;

public class NDKFormEngine {
	public static final int COMMAND_BACK = 2;
	public static final int COMMAND_CANCEL = 3;
	public static final int COMMAND_OK = 4;
	/**
	 * INPUT_ values are matched exactly by setInputConstraints, so a combined value such as
	 * INPUT_PASSWORD | INPUT_NUMERIC (0x10002) matches no case and leaves the box's input type as
	 * it was.
	 */
	public static final int INPUT_ANY = 0;
	public static final int INPUT_EMAILADDR = 1;
	public static final int INPUT_NUMERIC = 2;
	public static final int INPUT_PASSWORD = 0x10000;
	public static final int INPUT_PHONENUMBER = 3;
	/**
	 * Replaced by each createForm call; every other form method reads it and throws
	 * NullPointerException if no form has been created.
	 */
	private static FormLayout currentForm;
	private static AlertDialog currentInputDialog;
	private static InputDialog currentTransparentDialog;
	private static String lastInput;
	/**
	 * Handle of the VM blocked on the open input dialog, or 0 when none waits; the button and
	 * dismiss callbacks read and clear it under the class lock.
	 */
	private static long waitingInputVM;
	/**
	 * COMMAND_BACK and COMMAND_CANCEL fill the negative button and every other value, COMMAND_OK
	 * included, fills the positive one; a second call for the same side replaces the label.
	 */
	public static void addCommand(String label, int command) {
		if (command == COMMAND_BACK || command == COMMAND_CANCEL) {
			currentForm.negativeLabel = label;
		}else {
			currentForm.positiveLabel = label;
		}
	}
	@SuppressWarnings("deprecation")
	public static void addTextField(String label, String defaultValue, int maxlen, int constraints) {
		TextView tv = new TextView(AppState.activity);
		// RelativeLayout BELOW rules refer to views by id, so every view that can anchor another
		// needs a generated id.
		tv.setId(View.generateViewId());
		tv.setText(label);
		RelativeLayout.LayoutParams rp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (currentForm.fieldRows.size() > 0) {
			// place below the last view of the previous row
			View vw = currentForm.fieldRows.get(currentForm.fieldRows.size() - 1)[currentForm.fieldRows.get(currentForm.fieldRows.size() - 1).length - 1];
			rp0.addRule(RelativeLayout.BELOW, vw.getId());
		}
		// Margins are 20 pixels on every side, matching the EditText and the string items.
		rp0.setMargins(20, 20, 20, 20);
		tv.setLayoutParams(rp0);
		currentForm.addView(tv);
		EditText et = createInputBox(defaultValue, constraints, maxlen, Color.BLACK, Color.WHITE);
		et.setId(View.generateViewId());
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp1.addRule(RelativeLayout.BELOW, tv.getId());
		rp1.setMargins(20, 20, 20, 20);
		et.setLayoutParams(rp1);
		currentForm.addView(et);
		// The row is registered only after both views are added, so the next row anchors below
		// this EditText.
		currentForm.fieldRows.add(new View[]{tv, et});
	}
	public static void createForm(String title) {
		currentForm = new FormLayout(AppState.activity, title);
	}
	@SuppressWarnings("deprecation")
	private static EditText createInputBox(String defaultValue, int constraints, int maxlen, int textcolor, int backcolor) {
		EditText inputEditText = new EditText(AppState.activity);
		inputEditText.setBackgroundColor(backcolor);
		inputEditText.setTextColor(textcolor);
		inputEditText.setText(defaultValue);
		inputEditText.setMovementMethod(new ArrowKeyMovementMethod());
		inputEditText.setTransformationMethod(new SingleLineTransformationMethod());
		setInputConstraints(inputEditText, constraints);
		inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen)});
		return inputEditText;
	}
	/**
	 * fieldIndex counts all rows, string items included: after addTextField("A") and then
	 * insertStringItem(0, "T"), field A is at index 1. The row must be a text-field row, because a
	 * string-item row has only element 0.
	 */
	public static String getFieldText(int fieldIndex) {
		return ((EditText)currentForm.fieldRows.get(fieldIndex)[1]).getText().toString();
	}
	public static String getLastFormSelection() {
		return currentForm.lastSelection;
	}
	public static String getLastInput() {
		return lastInput;
	}
	/**
	 * Example: with rows [f0, f1], insertStringItem(1, "T") puts T below f0's EditText, adds it at
	 * f1's child position and moves f1's label below T, giving [f0, T, f1].
	 */
	public static void insertStringItem(int index, String label) {
		TextView tv = new TextView(AppState.activity);
		tv.setId(View.generateViewId());
		tv.setText(label);
		RelativeLayout.LayoutParams rp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The label goes below the last view of the row before index (at the top for index 0).
		int above = Math.min(index, currentForm.fieldRows.size()) - 1;
		if (above >= 0) {
			View vw = currentForm.fieldRows.get(above)[currentForm.fieldRows.get(above).length - 1];
			rp0.addRule(RelativeLayout.BELOW, vw.getId());
		}
		rp0.setMargins(20, 20, 20, 20);
		tv.setLayoutParams(rp0);
		// An index at or past the end appends. Otherwise the label is inserted at the child
		// position of the row now at index, and the later rows shift up by one; that row now
		// goes below the label.
		if (index >= currentForm.fieldRows.size()) {
			currentForm.fieldRows.add(new View[]{tv});
			currentForm.addView(tv);
		}else {
			View vw = currentForm.fieldRows.get(index)[0];
			((RelativeLayout.LayoutParams)vw.getLayoutParams()).addRule(RelativeLayout.BELOW, tv.getId());
			int insertPos = currentForm.indexOfChild(vw);
			currentForm.addView(tv, insertPos);
			currentForm.fieldRows.add(index, new View[]{tv});
		}
	}
	/**
	 * Not cancelable, so only the two buttons or stopInput end it. Done stores the text and
	 * resumes true; Cancel resumes false and leaves lastInput as the earlier input.
	 */
	public static void openInputDialog(final long vm, final int constraints, final String defaultValue, final int maxlen) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(AppState.activity);
				builder.setTitle("请输入");
				builder.setCancelable(false);
				final EditText inputEditText = createInputBox(defaultValue, constraints, maxlen, Color.BLACK, Color.WHITE);
				builder.setView(inputEditText);
				builder.setPositiveButton("完成", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						lastInput = inputEditText.getText().toString();
						currentInputDialog = null;
						synchronized (NDKFormEngine.class) {
							if (waitingInputVM != 0) {
								NDKMain.resumeVM(waitingInputVM, true);
								waitingInputVM = 0;
							}
						}
					}
				});
				builder.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						currentInputDialog = null;
						synchronized (NDKFormEngine.class) {
							if (waitingInputVM != 0) {
								NDKMain.resumeVM(waitingInputVM, false);
								waitingInputVM = 0;
							}
						}
					}
				});
				// Set inside the posted runnable, so a stopInput that runs before this runnable
				// finds no dialog and does not resume this vm.
				waitingInputVM = vm;
				currentInputDialog = builder.show();
			}
		});
	}
	/**
	 * Every dismissal counts as success: onDismissed stores the dialog text and resumes the
	 * waiting vm with true.
	 */
	public static void openTransparentInputDialog(final long vm, final int constraints, final String defaultValue, final int maxlen, final int textcolor, final int backcolor, final int custx, final int custy, final int width, final int height) {
		AppState.postToMainThread(() -> {
            // ORing with 0xff000000 makes both colours opaque. For example, a text colour of
            // 0x0000ff is passed as 0xff0000ff.
            InputDialog dlg = new InputDialog(AppState.activity, defaultValue, constraints, maxlen, 0xff000000|textcolor, 0xff000000|backcolor, custx, custy, width, height) {
				@Override
				public void onDismissed() {
					lastInput = getText();
					currentTransparentDialog = null;
					synchronized (NDKFormEngine.class) {
						if (waitingInputVM != 0) {
							NDKMain.resumeVM(waitingInputVM, true);
							waitingInputVM = 0;
						}
					}
				}
			};
			waitingInputVM = vm;
            currentTransparentDialog = dlg;
			dlg.display();
        });
	}
	public static void setFieldText(int fieldIndex, String text) {
		((EditText)currentForm.fieldRows.get(fieldIndex)[1]).setText(text);
	}
	/**
	 * Unknown constraint values fall to the default case and change nothing.
	 */
	public static void setInputConstraints(EditText et, int constraints) {
		switch (constraints) {
		case INPUT_ANY:
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case INPUT_EMAILADDR:
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case INPUT_NUMERIC:
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case INPUT_PASSWORD:
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case INPUT_PHONENUMBER:
			et.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		default:
			break;
		}
	}
	/**
	 * Adds a full-width overlay to AppInfo.frameLayout: selectable text on top and a close button
	 * below it that removes the overlay.
	 */
	public static void showDebugView(final String content) {
		AppState.postToMainThread(() -> {
            RelativeLayout rl = new RelativeLayout(AppState.activity);
            Button closeButton = new Button(AppState.activity);
            closeButton.setText("关闭");
            // measure(0, 0) asks for the button's natural size before layout, so its height is
            // known while the other views are sized.
            closeButton.measure(0, 0);
            int buttonHeight = closeButton.getMeasuredHeight();
            TextView tvContent = new TextView(AppState.activity);
            tvContent.setId(View.generateViewId());
            tvContent.setText(content);
            tvContent.setTextIsSelectable(true);
            tvContent.setBackgroundColor(Color.WHITE);
            tvContent.setTextColor(Color.BLACK);
            // The text takes the screen height minus the button height, leaving room for the
            // button under it; for example 1920 - 144 = 1776.
            RelativeLayout.LayoutParams contentLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, AppState.screenHeight - buttonHeight);
            contentLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            contentLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // Side margins are a twentieth of the screen width, for example 54 pixels on a
            // 1080-pixel screen.
            contentLP.setMargins(AppState.screenWidth / 20, 0, AppState.screenWidth / 20, 0);
            rl.addView(tvContent, contentLP);
            RelativeLayout.LayoutParams closeLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, buttonHeight);
            closeLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            closeLP.addRule(RelativeLayout.BELOW, tvContent.getId());
            closeLP.setMargins(AppState.screenWidth / 20, 0, AppState.screenWidth / 20, 0);
            closeButton.setOnClickListener(v -> AppInfo.frameLayout.removeView(rl));
            rl.addView(closeButton, closeLP);
            AppInfo.frameLayout.addView(rl);
        });
	}
	/**
	 * Shows the current form in a non-cancelable dialog with a button for each label that was set;
	 * a click stores that label in lastSelection and resumes vm.
	 */
	public static void showForm(final long vm) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder formBuilder = new AlertDialog.Builder(AppState.activity);
				formBuilder.setTitle(currentForm.title);
				formBuilder.setCancelable(false);
				ScrollView sw = new ScrollView(AppState.activity);
				// A view can have only one parent, so the form is detached from the scroll view of
				// an earlier showing; otherwise addView would throw IllegalStateException.
				if (currentForm.getParent() != null) {
					((ViewGroup)currentForm.getParent()).removeView(currentForm);
				}
				sw.addView(currentForm);
				formBuilder.setView(sw);
				if (currentForm.positiveLabel != null) {
					formBuilder.setPositiveButton(currentForm.positiveLabel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentForm.lastSelection = currentForm.positiveLabel;
							NDKMain.resumeVM(vm, true);
						}
					});
				}
				if (currentForm.negativeLabel != null) {
					formBuilder.setNegativeButton(currentForm.negativeLabel, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentForm.lastSelection = currentForm.negativeLabel;
							NDKMain.resumeVM(vm, false);
						}
					});
				}
				formBuilder.show();
			}
		});
	}
	/**
	 * Ends any open input early. The system dialog resumes its vm with false. The transparent
	 * dialog goes through onDismissed and so resumes with true and the typed text.
	 */
	public static void stopInput() {
		if (currentInputDialog != null) {
			synchronized (NDKFormEngine.class) {
				if (waitingInputVM != 0) {
					NDKMain.resumeVM(waitingInputVM, false);
					waitingInputVM = 0;
				}
			}
			// The reference is copied because the field is cleared before the posted dismiss runs.
			final AlertDialog dialog = currentInputDialog;
			currentInputDialog = null;
			AppState.postToMainThread(() -> dialog.dismiss());
		}
        // The instance is captured first, so the posted dismiss targets this dialog even after
        // onDismissed clears currentTransparentDialog.
        final InputDialog dlg = currentTransparentDialog;
		if (dlg != null) {
			dlg.onDismissed();
			AppState.postToMainThread(() -> dlg.dismiss());
		}
	}
	/**
	 * Holds the form's views plus its title, button labels and last choice; the outer class reads
	 * and writes these public fields directly.
	 */
	private static class FormLayout extends RelativeLayout {
		/**
		 * Rows in display order; the last view of a row is the anchor for the row below it.
		 */
		public List<View[]> fieldRows;
		public String lastSelection;
		public String negativeLabel;
		public String positiveLabel;
		public String title;
		public FormLayout(Context context, String title) {
			super(context);
			fieldRows = new ArrayList<View[]>();
			this.title = title;
		}
	}
}
