/*
 * Shows a transparent full-screen dialog that places a single-line EditText at given screen
 * coordinates and reports closing through the abstract onDismissed. The constructor builds and
 * sizes the field, then defers its placement to the show listener. An IME action, the back key or
 * a touch on the surrounding layout each dismiss the dialog and then call onDismissed, after which
 * getText reads the entered text.
 */
package com.tordetix.mango.ndk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tordetix.mango.AppState;

public abstract class InputDialog extends Dialog
{
	protected RelativeLayout layout;
	protected EditText input;
	
	public InputDialog(Context context, String text, 
			int inputType, int maxLen, int tcolor,
			int bgcolor, int x, int y, int width, int height)
	{
		super(context, 
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// Not cancelable, so closing goes through the dismiss paths below that also call
		// onDismissed.
		setCancelable(false);

		input = createInputField(
				text, inputType, maxLen, tcolor, bgcolor);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN 
				| EditorInfo.IME_ACTION_DONE);
		input.setPadding(10, 2, 10, 2);
		// The font shrinks until one line fits in height minus 10 pixels.
		fitTextSize(height - 10);
		
		layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setOnTouchListener(
				(view, event) -> onLayoutTouch(view, event));
		addContentView(
				layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Placement waits for onShow because it reads the layout's on-screen location, which is
		// taken once the dialog is showing.
		setOnShowListener(di -> showInputAt(width, height, x, y, di));
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	private EditText createInputField(String text, 
			int inputType, int maxLen, 
			int tcolor, int bgcolor)
	{
		EditText re = new EditText(
				AppState.activity){
					@Override
				    public void onEditorAction(int actionCode)  
				    {
				    	if (actionCode == EditorInfo.IME_ACTION_DONE ||
				    		actionCode == EditorInfo.IME_ACTION_GO ||
				    		actionCode == EditorInfo.IME_ACTION_NEXT ||
				    		actionCode == EditorInfo.IME_ACTION_SEARCH ||
				    		actionCode == EditorInfo.IME_ACTION_SEND)
				        {
				    		dismiss();
				    		onDismissed();
				        }
				    	else
				    	{
				    		super.onEditorAction(actionCode);
				    	}
				    }
					
					// Intercepts back before the IME handles it and closes the dialog instead.
					public boolean onKeyPreIme(
							int keyCode, KeyEvent event){
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dismiss();
							onDismissed();
							return true;
						}
						return false;
					}
		};
		
		re.setBackgroundColor(bgcolor);
		re.setTextColor(tcolor);
		re.setText(text);
		re.setMovementMethod( new ArrowKeyMovementMethod());
		re.setTransformationMethod( new SingleLineTransformationMethod());
		// Input-type restrictions come from NDKFormEngine; the length filter then caps the text at
		// maxLen characters.
		NDKFormEngine.setInputConstraints(re, inputType);
		re.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLen)});
		return re;
	}
	
	public abstract void onDismissed();
	
	private boolean onLayoutTouch(View v, MotionEvent event){
		dismiss();
		onDismissed();
		return true;
	}
	
	private void fitTextSize(int th)
	{
		Paint.FontMetricsInt fmi;
		// Steps the text size down by 1 px until bottom minus top of the font metrics is at most
		// th; e.g. a 48 px line with th 40 takes about eight passes.
		while(true)
		{
			fmi = input.getPaint().getFontMetricsInt();
			if(fmi.bottom-fmi.top <= th) break;
			input.setTextSize(
					TypedValue.COMPLEX_UNIT_PX, 
					input.getTextSize()-1);
		}
	}
	
	private void simulateTouch(int x)
	{
		// A synthetic down then up at (x-1, 1) in field coordinates places the cursor as a real
		// tap there would; each event is recycled after use.
		MotionEvent ev = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 
				x-1, 
				1, 
				0);
		input.onTouchEvent(ev);
		ev.recycle();
		ev = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, 
				x-1, 
				1, 
				0);
		input.onTouchEvent(ev);
		ev.recycle();
	}
	
	private void showInputAt(int width, int height, int x, int y, DialogInterface di)
	{
		// window position
		int[] loc = new int[]{0, 0};
		// Subtracting loc[0] turns the screen x into an offset inside the layout; e.g. x 300 with
		// the layout at 20 gives a left margin of 280, while y is used unchanged.
		layout.getLocationOnScreen(loc);
		
		// layout
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(x-loc[0], y, 0, 0);
		layout.addView(input, params); 
		
		// focus
		input.requestFocus();
		// The cursor starts at the end of the existing text.
		input.setSelection(input.getText().length());
		
		// set cursor
		// After 100 ms, taps at width-1, the last pixel column inside the field.
		AppState.postToMainThreadDelayed(() -> simulateTouch(width), 100);
	}
	
	public String getText(){
		return input.getText().toString();
	}
	
	public void display(){
		show();
	}
}
