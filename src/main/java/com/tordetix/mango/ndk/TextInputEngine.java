/*
 * Native-driven single-line text field. startInput creates one on the main thread, adds it to the
 * app's frame layout and keeps it in currentInput. A done-style IME action or the back key removes
 * it and reports the text or the cancellation to native code through the source handle. stopInput
 * removes the current field without reporting anything.
 */
package com.tordetix.mango.ndk;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;

public class TextInputEngine extends EditText
{
	static protected TextInputEngine currentInput;
	/**
	 * Opaque handle passed back unchanged to onInputAccepted and onInputCanceled.
	 */
	protected long source;
	
	public TextInputEngine(Context context, long source, int maxLen, String text)
	{
		super(context);
		this.source = source;
		setBackgroundColor(0xFFFFFFFF);
		setTextColor(0xFF000000);
		setText(text);
		setMovementMethod( new ArrowKeyMovementMethod());
        setTransformationMethod( new SingleLineTransformationMethod());
        setInputType(InputType.TYPE_CLASS_TEXT);
        setFilters(new InputFilter[] 
		{ new InputFilter.LengthFilter(maxLen) });
        setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | 
        		EditorInfo.IME_ACTION_DONE);
		AppInfo.frameLayout.addView(this); 
		
		// set cursor
		new Thread() {
			public void run() {
				try{Thread.sleep(50);}catch(Exception e){}
				AppState.postToMainThread(new Runnable() {
					@Override
					public void run() {
						// send a touch event to it
						MotionEvent ev = MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 
								1, 
								1, 
								0);
						onTouchEvent(ev);
						ev.recycle();
						ev = MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 
								1, 
								1, 
								0);
						onTouchEvent(ev);
						ev.recycle();
					}
				});
			};
		}.start();
	}
	
	public static void startInput(final long source, final int maxLen, final String text)
	{
		AppState.postToMainThread(
			new Runnable() {
				public void run() {
					currentInput = new TextInputEngine(
							AppState.activity, source, maxLen, text);
				}
			});
	}
	
	public static void stopInput()
	{
		AppState.postToMainThread(
			new Runnable() {
				public void run() {
					// The null check keeps repeated stopInput calls from failing; only the field
					// held in currentInput is removed.
					if(currentInput != null)
					{
						AppInfo.frameLayout.removeView(currentInput); 
						currentInput = null;
					}
				}
			});
	}
	
	@Override
    public void onEditorAction(int actionCode)  
    {
    	// Done, go, next, search and send all accept the text; other actions keep EditText's
    	// default handling.
    	if (actionCode == EditorInfo.IME_ACTION_DONE ||
    		actionCode == EditorInfo.IME_ACTION_GO ||
    		actionCode == EditorInfo.IME_ACTION_NEXT ||
    		actionCode == EditorInfo.IME_ACTION_SEARCH ||
    		actionCode == EditorInfo.IME_ACTION_SEND)
        {
    		AppInfo.frameLayout.removeView(this); 
    		onInputAccepted(source, getText().toString());
        }
    	else
    	{
    		super.onEditorAction(actionCode);
    	}
    }
	
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
        // Back removes the field and reports a cancel; returning false lets the key continue
        // through normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	AppInfo.frameLayout.removeView(this); 
    		onInputCanceled(source);
        }
        return false;
    }
	
	/**
	 * Implemented in native code; both receive the source handle given to startInput.
	 */
	static public native void onInputCanceled(long source);
	static public native void onInputAccepted(long source, String text);
	
}
