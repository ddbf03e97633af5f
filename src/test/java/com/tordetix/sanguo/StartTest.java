package com.tordetix.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.BaseActivity;
import com.tordetix.mango.ndk.NativeActivity;

import java.util.List;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MangoRunner.class)
public class StartTest {
    @Test
    public void startInitsTheEngineThroughTheDelegate() {
        SanguoActivity activity = Start.activity(true).get();
        assertTrue(BaseActivity.instance instanceof delegate.ActivityDelegate);
        assertEquals(activity, AppState.activity);
        assertTrue(AppInfo.frameLayout.getParent() != null);
        List<Object[]> init = Engine.calls("gmaininitialization");
        assertEquals(1, init.size());
        assertEquals(AppState.dataDir + "/", init.get(0)[2]);
        assertEquals("6.2.0", init.get(0)[5]);
        assertEquals(NativeActivity.channelCode, init.get(0)[8]);
    }
}
