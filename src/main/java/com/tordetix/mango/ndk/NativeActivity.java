/*
 * Android host activity that prepares shared app state, the device identity and the native game,
 * then routes lifecycle and key events to it. dispatchPreCreate fills AppInfo, chooses uniqueId
 * and reads the channel code. dispatchCreate creates the cache directory, shows the logo view,
 * measures the screen and passes all of these to NDKMain.init. Assets come from the cachedata copy
 * in the data directory when present, otherwise from the APK. Destroy shuts the native side down
 * and exits the process.
 */
package com.tordetix.mango.ndk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.tordetix.mango.ActivityListener;
import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.BaseActivity;
import com.tordetix.mango.StreamUtils;
import com.tordetix.mango.opengl.GlGraphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

abstract public class NativeActivity extends BaseActivity
{
	protected static String platformInfo;
	public static String channelCode;
	public static String packageName;
	public static String uniqueId = "";
	protected Hashtable<String, int[]> dataCache = new Hashtable<String, int[]>();
	protected String userSeed = "";
	protected String userKey = "";
	
	public NativeActivity(Activity activity) {
		super(activity);
		AppState.isReady = false;
		// Any uncaught Java exception on any thread is reported and then ends the process with
		// status 0.
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
			        public void uncaughtException(Thread thread, 
			        		Throwable ex) {
			        	CrashReporter.reportJavaCrash(ex);
			        	System.exit(0);
			        } 
		});
	}
	
	/**
	 * Drops colons, then emits the even-index characters followed by the odd-index ones; e.g.
	 * "ab:cd" becomes "abcd" and then "acbd".
	 */
	protected String interleaveKey(String key)
	{
		String buffer = "";
		key = key.replaceAll(":", "");
		int count = key.length();
		for(int i=0; i<count; i+=2)
		{
			buffer += key.charAt(i);
		}
		for(int i=1; i<count; i+=2)
		{
			buffer += key.charAt(i);
		}
		return buffer;
	}
	
	protected String getLogoName()
	{
		return "piplogo_512.ctn";
	}
	
	protected int getLogoSize()
	{
		return 200;
	}
	
	@Override
	public int getResourceId(int resId)
	{
		return 0;
	}

	/**
	 * Returns the Wi-Fi hardware address uppercased without colons, or null when the service, the
	 * connection info or the address is missing, when it equals 020000000000, or on any exception.
	 */
	protected String getWifiMacAddress()
	{
		try
		{
			WifiManager manager = (WifiManager)
					BaseActivity.activity.getApplicationContext ().
					getSystemService (Context.WIFI_SERVICE);
			if(manager == null)
			{
				return null;
			}
			WifiInfo wInfo = manager.getConnectionInfo();
			if(wInfo == null)
			{
				return null;
			}
			String macAddress = wInfo.getMacAddress(); 
			if(macAddress != null)
			{
				macAddress = macAddress.toUpperCase();
				macAddress = macAddress.replace(":", "");
			}
			else
			{
				return null;
			}
			return macAddress.equals("020000000000") ? 
					null : macAddress;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public byte[] loadAssetBytes(String resourceId)
	{
		// try-with-resources closes the asset stream on both paths; a missing asset is logged and
		// yields null.
		try (InputStream stream = BaseActivity.activity.getAssets().
					open(resourceId))
		{
			Log.i("Mango", 
					"loadLocalResource /assets/" + resourceId);
			return StreamUtils.readAllBytes(stream);
		}
		catch (Exception e)
		{
			Log.e("Mango", 
					"loadLocalResource miss: " + resourceId);
		}
		return null;
	}
	
	@Override
	public byte[] loadAsset(String resourceId)
	{
		File cFile = new File(AppState.dataDir, 
				"cachedata/" + resourceId);
		// A cached copy under cachedata shadows the bundled asset; if reading it fails, the method
		// returns null rather than trying the asset.
		if(cFile.exists())
		{
			try {
				return StreamUtils.readFileBytes(cFile);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return loadAssetBytes(resourceId);
	}
	
	protected String loadIconSeed()
	{
		File iFile = new File(AppState.dataDir, "ficon.pip");
		if(iFile.exists())
		{
			// Reads the file in one read call into a buffer sized to its length; any failure
			// returns null, which makes dispatchPreCreate generate a new id.
			byte[] buf = new byte[(int) iFile.length()];
			try{
				FileInputStream fis = new FileInputStream(iFile);
				fis.read(buf);
				fis.close();
				return new String(buf, "UTF-8");
				
			}catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	protected void saveIconSeed()
	{
		File iFile = new File(AppState.dataDir, "ficon.pip");
		try{
			FileOutputStream fos = new FileOutputStream(iFile);
			// Persists the current uniqueId so later launches reuse it through loadIconSeed; write
			// errors are only printed.
			fos.write(uniqueId.getBytes("UTF-8"));
			fos.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getPlatformInfo()
	{
		// Built once and cached in the static field, e.g. "Android.<model>(Android<release>)
		// API<level> <GL version> arm64".
		if(platformInfo == null)
		{
			platformInfo = 
					"Android." + Build.MODEL + 
					"(Android" + Build.VERSION.RELEASE + ") " + 
					("API" + Build.VERSION.SDK_INT) + " " + 
					AppState.getOpenGlVersion() + " ";
			
            boolean as64 = false;
            // Reports arm64 if any supported ABI name contains arm64, otherwise arm32.
            for(String t : Build.SUPPORTED_ABIS){
                if(t.contains("arm64")){
                    as64 = true;
                }
            }
            platformInfo += (as64 ? "arm64" : "arm32");
            Log.i("Mango", "model=" + platformInfo);
		}
		return platformInfo;
	}
	
	@Override
	public void dispatchPreCreate(Bundle icicle) 
	{
		super.dispatchPreCreate(icicle);

		Canvas.fontCacheEnabled = 
		Canvas.H = true;
		AppInfo.context = BaseActivity.activity;
		AppInfo.activity = BaseActivity.activity;
		AppInfo.frameLayout = new FrameLayout(
				BaseActivity.activity);
		
		userSeed = "";
		userKey = "";
		
		// Precedence for uniqueId is an interleaved userKey, then a userSeed of at least 10
		// characters, then the saved seed file, and finally the current time in milliseconds,
		// which is saved for the next launch. With both strings cleared just above, one of the
		// last two is used.
		if (userKey.length() > 0) 
        {
			uniqueId = interleaveKey(userKey);
        }
        else if(userSeed.length() >= 10){
        	uniqueId = userSeed;
        }
        else{
	        uniqueId = loadIconSeed();
	        if (uniqueId == null){
	        	uniqueId = System.currentTimeMillis()+"";
	        	saveIconSeed();
	        }
        }
        
        try {
			packageName = BaseActivity.activity.getApplication().getPackageName();
			ApplicationInfo info = BaseActivity.activity.getApplication().getPackageManager().
					getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// Missing metadata throws here and is caught, so channelCode falls back to CUNKNOWN
			// below when no value was read.
			channelCode = info.metaData.getString("ChannelCode");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(channelCode == null || channelCode.isEmpty())
        	channelCode = "CUNKNOWN";
        
	}
	
	@Override
	public int queryInt(String qualifier){return 0;}

	@Override
	public void dispatchCreate(Bundle icicle) 
	{
		super.dispatchCreate(icicle);
		// This is the directory loadAsset checks first.
		new File(AppState.dataDir, "cachedata").mkdirs();
		// When AppInfo.isOnline is true, the frame layout is not installed as the content view
		// here.
		if(!AppInfo.isOnline)
			BaseActivity.activity.setContentView(AppInfo.frameLayout);
		GlGraphics.isFullScreen = true;
		AppInfo.frameLayout.addView(
				new LogoView(BaseActivity.activity, 
				getLogoName(), getLogoSize()));
		// Measured before NDKMain.init reads AppState.screenWidth and screenHeight.
		updateScreenSize();  
	      
		CrashReporter.uploadNativeDumpAsync(AppState.dataDir);
		Log.i("mango", "screenWidth:"+AppState.screenWidth+"; screenHeight"+AppState.screenHeight);
		NDKMain.init(AppState.screenWidth, AppState.screenHeight, 
				AppState.dataDir+"/", userSeed, getPlatformInfo(),
				AppInfo.getVersionName(), userKey, uniqueId, channelCode, 
				packageName, BaseActivity.activity.getAssets());
	}

	@Override
	public void dispatchPrePause() {
		super.dispatchPrePause();
		try{
			InputMethodManager imm = (InputMethodManager) 
					BaseActivity.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard on pause; a null focused view makes
			// getCurrentFocus().getWindowToken() throw, which is caught and printed.
			if(imm.isActive() )
			{
				imm.hideSoftInputFromWindow(
						BaseActivity.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onGameStop() {}
	
	@Override
	protected String getMidletClassName() {
		return GameMidlet.class.getName();
	}

	@Override
	public void onMessage(String qualifier) {}
	
	@Override
	public void onGameStart() {}
	
	@Override
	public void setRenderMode(int mode) {}

	@Override
	public int getHeight() {
		return -1;
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public boolean handleCommand(String qualifier) {
		return false;
	}

	@Override
	protected boolean onBackPressed() {
		// A listener returning true consumes the back key; otherwise the native game gets
		// GAME_EVENT_BACKKEY. The method returns true in both cases.
		for (ActivityListener listener : listeners)
        {
            if (listener.onKeyBackDown())
            {
                return true;
            }
        }
		NDKMain.sendEvent(NDKMain.GAME_EVENT_BACKKEY, null);
		return true;
	}

	@Override
	protected boolean onMenuPressed() {
		// The menu key is always reported as handled, while both volume keys return false.
		return true;
	}

	@Override
	protected boolean onVolumeDownPressed() {
		return false;
	}

	@Override
	protected boolean onVolumeUpPressed() {
		return false;
	}
	
	@Override
	public void dispatchDestroy() {
		super.dispatchDestroy();
		// Native teardown runs after the base destroy, then the whole process exits.
		NDKMain.gmaindestroy();
		Log.i("mango", "postdestroy");
		System.exit(0);
	}
}
