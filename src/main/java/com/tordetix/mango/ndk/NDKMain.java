/*
 * Java side of the native engine. It loads the "mango" library when the class is first used and
 * declares the native entry points. It also offers static callbacks the engine can call to show
 * dialogs, progress and browsers, to route commands to listeners and to read or write global
 * values. Globals set before init are kept in a Hashtable; init runs the native initialization and
 * then copies them into the engine. From then on, reads and writes go straight to the engine. UI
 * work is posted to the main thread.
 */
package com.tordetix.mango.ndk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.partner.CommandHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class NDKMain {
	public static final int GAME_EVENT_BACKKEY = 100;
	public static boolean ready = false;
	public static boolean isArm64 = false;
	/**
	 * Turned true only after gmaininitialization returns, so globals set during that call still go
	 * to the cache and are flushed right after.
	 */
	private static boolean inited = false;
	// values set before the engine is initialized; flushed to the engine in init()
	private static Hashtable<String, Object> globalValueCache = new Hashtable<String, Object>();
	static {
		System.loadLibrary("mango");
	}
	/**
	 * Searched in order by handleCommand, and the first listener whose prefix matches wins.
	 */
	protected static Vector<CommandHandler> commandListeners = new Vector<CommandHandler>();
	protected static LinearLayout loadingContainer = null;
	/**
	 * Removing before adding keeps each listener listed once; adding it again moves it to the end
	 * and lowers its priority.
	 */
	public static void addCommandListener(CommandHandler l) {
		commandListeners.remove(l);
		commandListeners.add(l);
	}
	/**
	 * Only the positive button finishes the activity; the negative button and a cancel just close
	 * the dialog.
	 */
	public static void confirmExit() {
		AppState.postToMainThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppState.activity);
            builder.setTitle("退出");
            builder.setMessage("确定退出游戏？");
            builder.setCancelable(true);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AppState.activity.finish();
                    }
                }
            };
            builder.setPositiveButton("确定", listener);
            builder.setNegativeButton("取消", listener);
            builder.create().show();
        });
	}
	public static native void MultiWndTouchEventProc(int[] ids, float[] xs, float[] ys, int evcount);
	public static void exitApp() {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				try {AppState.activity.finish();} catch (Throwable e) {e.printStackTrace();}
			}
		});
	}
	/**
	 * Before init, a missing name returns 0. The cached value is cast to Integer, so a name last
	 * set with setGlobalString throws ClassCastException here.
	 */
	public static int getGlobalInt(String name) {
		if (inited) {
			return engineGetGlobalInt(name);
		}else {
			Integer tmp = (Integer)globalValueCache.get(name);
			if (tmp == null) {
				return 0;
			}else {
				return tmp;
			}
		}
	}
	public static String getGlobalString(String name) {
		if (inited) {
			return engineGetGlobalString(name);
		}else {
			// Null for a name never set.
			return (String)globalValueCache.get(name);
		}
	}
	/**
	 * Example: with listeners for prefixes "pay" and "pay.x" in that order, key "pay.x.buy" goes
	 * to the first one. An empty prefix matches every key. The result is "" when nothing matches
	 * or the listener throws, and the exception is printed, not rethrown.
	 */
	public static String handleCommand(long vm, final String commandKey, String arg) {
		try {
			for (int i=0;i<commandListeners.size();i++) {
				if (commandKey.startsWith(commandListeners.get(i).getCommandPrefix())) {
					return commandListeners.get(i).handleCommand(vm, commandKey, arg);
				}
			}
		}catch (Throwable e){e.printStackTrace();}
		return "";
	}
	/**
	 * The container is removed but kept, so showSystemProgress can add the same one again.
	 */
	public static void hideSystemProgress() {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				AppInfo.frameLayout.removeView(loadingContainer);
			}
		});
	}
	public static void init(int cpu, int defaultFrameDelay, String library, String datapath, String defaultPlatformName, String defaultIndexFile, String defaultIndexExt, String data1, String data2, String isDebug, AssetManager am) {
		gmaininitialization(cpu, defaultFrameDelay, library, datapath, defaultPlatformName, defaultIndexFile, defaultIndexExt, data1, data2, isDebug, am);
		inited = true;
		// Values are flushed by type: Strings through engineSetGlobalString, and any other value
		// is cast to Integer.
		for(Iterator<Map.Entry<String, Object>> i = globalValueCache.entrySet().iterator();i.hasNext();) {
			Map.Entry<String, Object> e = i.next();
			if (e.getValue() instanceof String) {
				engineSetGlobalString(e.getKey(), (String)e.getValue());
			}else {
				engineSetGlobalInt(e.getKey(), (Integer)e.getValue());
			}
		}
		globalValueCache.clear();
	}
	/**
	 * Failures such as no app to handle the URI are printed and ignored.
	 */
	public static void openBrowser(final String url) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(url); 
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					AppState.activity.startActivity(intent);
				}catch(Throwable e){e.printStackTrace();}
			}
		});
	}
	public static void openInnerBrowser(final String url) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				WebViewDialog wvd = new WebViewDialog(AppState.activity, "web");
				wvd.setWindowBounds(0, 0, AppState.screenWidth, AppState.screenHeight);
				wvd.loadUrl(url);
				wvd.show();
			}
		});
	}
	public static native void resumeVM(
		long vm,
		boolean result
	);
	public static void removeCommandListener(CommandHandler l) {
		commandListeners.remove(l);
	}
	public static native void sendEvent(int key, String text);
	/**
	 * Writes GameRenderer.frameDelayMs directly, with no range check.
	 */
	public static void setFrameDelay(int delay) {
		GameRenderer.frameDelayMs = delay;
	}
	/**
	 * Before init, the last write for a name wins, even if that replaces a cached String with an
	 * Integer.
	 */
	public static void setGlobalInt(String name, int value) {
		if (inited) {
			engineSetGlobalInt(name, value);
		}else {
			globalValueCache.put(name, value);
		}
	}
	public static void setGlobalString(String name, String value) {
		if (inited) {
			engineSetGlobalString(name, value);
		}else {
			globalValueCache.put(name, value);
		}
	}
	/**
	 * A vm of 0 means nothing is waiting. The dialog is cancelable: closing it without the button
	 * resumes the VM with false.
	 */
	public static void showAlert(final long vm, final String title, final String text) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppState.activity);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setCancelable(true);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (vm != 0) {
							resumeVM(vm, true);
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (vm != 0) {
							resumeVM(vm, false);
						}
					}
				});
				builder.create().show();
			}
		});
	}
	/**
	 * Built once and reused. It needs a matching hideSystemProgress before the next call, because
	 * adding a view that already has a parent throws IllegalStateException.
	 */
	public static void showSystemProgress(final String text) {
		AppState.postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (loadingContainer == null) {
					loadingContainer = new LinearLayout(AppState.activity);
					loadingContainer.setOrientation(LinearLayout.VERTICAL);
					// 0x80000000 is black at about half opacity, dimming the game behind the
					// spinner.
					loadingContainer.setBackgroundColor(0x80000000);
					ProgressBar progress = new ProgressBar(AppState.activity);
					progress.setIndeterminate(true);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					// Centres the spinner vertically: a 1920-pixel screen and a 96-pixel minimum
					// height give a top margin of 960 - 48 = 912.
					lp.topMargin = AppState.screenHeight / 2 - progress.getMinimumHeight() / 2;
					progress.setLayoutParams(lp);
					loadingContainer.addView(progress);
				}
				AppInfo.frameLayout.addView(loadingContainer);
			}
		});
	}
	public static native void gmaincreate(int width, int height);
	public static native void gmaindestroy();
	public static native void gmaininitgl();
	public static native void gmaininitialization(int cpu, int defaultFrameDelay, String library, String datapath, String defaultPlatformName, String defaultIndexFile, String defaultIndexExt, String data1, String data2, String isDebug, AssetManager am);
	public static native void gmainloop();
	private static native int engineGetGlobalInt(String name);
	private static native String engineGetGlobalString(String name);
	private static native void engineSetGlobalInt(String name, int value);
	private static native void engineSetGlobalString(String name, String value);
	public static native void WndKeyEventProc(int keycode, int evcode);
	public static native void WndTouchEventProc(int code, int x, int y);
}
