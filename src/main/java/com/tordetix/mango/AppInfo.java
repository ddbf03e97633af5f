/*
 * Process-wide static settings: activity, context and layout references, status flags, three mode
 * numbers, storage key and file names, and lookups of the installed package's version code and
 * name through PackageManager.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

public class AppInfo {
    public static Activity activity;
    public static Context context;
    public static FrameLayout frameLayout;
    public static boolean isOnline = false;
    public static boolean isDebug = false;
    public static boolean isLoaded = false;
    public static String uiVariant = "NewUI_AndroidLargeC";
    public static int modeA = 6;
    public static int modeB = 7;
    public static int modeC = 8;
    public static String firstTimeOpeningKey = "isFirstTimeOpening";
    public static String firstTimeKey = "isFirstTime";
    public static String fileExtension = ".etf";
    public static String clientDataFileName = "client.data";
    public static String configFileName = "config.txt";
    public static String defaultVersionName = "1.0.0";

    public static String getUiVariant(){
        return uiVariant;
    }

    /**
     * Needs context to be assigned first; a failed package lookup is swallowed and the method
     * returns 0.
     */
    public static int getVersionCode(){
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * A failed lookup is logged and leaves versionName null, which the check below then replaces.
     */
    public static String getVersionName(){
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null or empty version name falls back to defaultVersionName, so a failed lookup yields
        // "1.0.0" unless that field has been changed.
        if ((versionName == null || versionName.length() <= 0)) {
            versionName = AppInfo.defaultVersionName;
        }
        return versionName;
    }


    public static String crashReportUrl = "http://crashreports.example:8080/BreakpadServer/";
}
