/*
 * Hooks for Android activity events in pre and post variants, plus back-key, activity-result and
 * permission-result calls; BaseActivity keeps a list of these listeners and calls them from its
 * dispatch methods.
 */
package com.tordetix.mango;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ActivityListener {

    void preCreate(Bundle bundle);

    boolean onKeyBackDown();

    void postCreate(Bundle bundle);
    void postDestroy();
    void postLowMemory();
    void postPause();
    void postRestart();
    void postStart();
    void postStop();
    void postConfigurationChanged(Configuration newConfig);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void postResume();

    void prePause();

    void preDestroy();

    void preResume();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
