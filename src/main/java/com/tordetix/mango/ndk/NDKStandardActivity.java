/*
 * Forwards each lifecycle, input and result callback of the activity to a BaseActivity delegate,
 * logging the main lifecycle steps. Create, destroy, pause and resume get both a pre-dispatch
 * before super and a dispatch after it; the other callbacks dispatch once, before or after super.
 * Every callback dereferences activityDelegate, so a subclass must assign it before onCreate runs.
 */
package com.tordetix.mango.ndk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.tordetix.mango.BaseActivity;

public class NDKStandardActivity extends Activity {
	protected BaseActivity activityDelegate;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The delegate sees the result before the framework's default handling.
		activityDelegate.dispatchActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		activityDelegate.dispatchConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("LifeCycle", "onCreate()");
		View v = getWindow().getDecorView();
		// Immersive sticky full-screen flags are set on the decor view before super.onCreate, so
		// the window starts without status and navigation bars.
		v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// The pre-dispatch runs before super.onCreate, so the delegate can prepare the window
		// before the framework creates the activity.
		activityDelegate.dispatchPreCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		activityDelegate.dispatchCreate(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		activityDelegate.dispatchCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		Log.i("LifeCycle", "onDestroy()");
		// dispatchPreDestroy runs while the activity is still alive and dispatchDestroy after
		// super has torn it down.
		activityDelegate.dispatchPreDestroy();
		super.onDestroy();
		activityDelegate.dispatchDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A delegate returning true consumes the key, so the default handling, such as Back
		// finishing the activity, is skipped.
		if (activityDelegate.dispatchKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onLowMemory() {
		Log.i("LifeCycle", "onLowMemory()");
		super.onLowMemory();
		activityDelegate.dispatchLowMemory();
	}
	@Override
	protected void onPause() {
		Log.i("LifeCycle", "onPause()");
		activityDelegate.dispatchPrePause();
		super.onPause();
		activityDelegate.dispatchPause();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		activityDelegate.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
	protected void onRestart() {
		Log.i("LifeCycle", "onRestart()");
		super.onRestart();
		activityDelegate.dispatchRestart();
	}
	@Override
	protected void onResume() {
		Log.i("LifeCycle", "onResume()");
		activityDelegate.dispatchPreResume();
		super.onResume();
		activityDelegate.dispatchResume();
	}
	@Override
	protected void onStart() {
		Log.i("LifeCycle", "onStart()");
		super.onStart();
		activityDelegate.dispatchStart();
	}
	@Override
	protected void onStop() {
		Log.i("LifeCycle", "onStop()");
		super.onStop();
		activityDelegate.dispatchStop();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		activityDelegate.dispatchWindowFocusChanged(hasFocus);
	}
}
