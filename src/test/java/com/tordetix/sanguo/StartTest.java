/*
 * Starts the activity through the test host and checks what start-up sets up: the delegate, the
 * shared activity and frame layout, the full-screen flag, the data directories and the arguments
 * of the native gmaininitialization call recorded by Engine. The second test shows that the id
 * stored in ficon.pip survives a restart, and that a channel missing from the manifest metadata is
 * reported as CUNKNOWN.
 */
package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.BaseActivity;
import com.tordetix.mango.ndk.NativeActivity;

import java.io.File;
import java.nio.file.Files;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MangoRunner.class)
public class StartTest {
    @Test
    public void startSetsUpTheDelegateAndInitsTheEngine() throws Exception {
        SanguoActivity activity = Start.activity(false).get();
        // Start-up installs the delegate from this package as BaseActivity.instance.
        assertTrue(BaseActivity.instance instanceof delegate.ActivityDelegate);
        assertEquals(activity, AppState.activity);
        assertEquals(activity, AppInfo.activity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The shared frame layout is placed directly in the content view.
        assertEquals(activity.findViewById(android.R.id.content), AppInfo.frameLayout.getParent());
        // Start-up creates the cachedata directory under the data directory.
        assertTrue(new File(AppState.dataDir, "cachedata").isDirectory());
        Object[] init = Engine.calls("gmaininitialization").get(0);
        assertEquals(AppState.screenWidth, init[0]);
        assertEquals(AppState.screenHeight, init[1]);
        // The data directory is passed with a trailing slash.
        assertEquals(AppState.dataDir + "/", init[2]);
        assertEquals(NativeActivity.getPlatformInfo(), init[4]);
        assertEquals("6.2.0", init[5]);
        // The id passed at index 7 is the text of ficon.pip, as written on the first start.
        assertEquals(new String(Files.readAllBytes(new File(AppState.dataDir, "ficon.pip").toPath()), "UTF-8"), init[7]);
        assertEquals("UC", init[8]);
        assertEquals("com.tordetix.android.uc", init[9]);
    }

    @Test
    public void theIdIsKeptAcrossStartsAndAMissingChannelIsUnknown() throws Exception {
        Start.activity(false);
        // Index 7 holds the id from the first start.
        Object id = Engine.calls("gmaininitialization").get(0)[7];
        PackageManager pm = AppState.activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(AppState.activity.getPackageName(), PackageManager.GET_META_DATA);
        // The package is reinstalled without metadata, so no channel can be read.
        info.applicationInfo.metaData = null;
        shadowOf(pm).installPackage(info);
        // Clears the channel cached by the first start, so it is read again.
        NativeActivity.channelCode = null;
        Start.activity(false);
        Object[] init = Engine.calls("gmaininitialization").get(0);
        // The second start reuses the stored id instead of making a new one.
        assertEquals(id, init[7]);
        assertNotEquals("", id);
        assertEquals("CUNKNOWN", init[8]);
    }
}
