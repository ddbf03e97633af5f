/*
 * Drives the UC adapter the way the game does: partner commands go in through
 * NDKMain.handleCommand, and UCGameSdk events come back through the adapter. The results are read
 * from the engine record (resumeVM, sendEvent, globals) and from the fields UCGameSdk keeps. Each
 * test starts from a newly created activity whose own adapter is the only command listener.
 */
package com.tordetix.uc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;

import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.tordetix.mango.ndk.NDKMain;
import com.tordetix.mango.partner.PartnerInterface;

import java.lang.reflect.Field;
import java.util.List;

import mango.host.Engine;
import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(MangoRunner.class)
public class UCInterfaceTest {
    /**
     * A static singleton, so its receivers, session and role data carry over between tests unless
     * start() clears them.
     */
    static final UCGameSdk SDK = UCGameSdk.defaultSdk();
    Activity activity;
    UCInterface uc;

    /** A fresh activity whose UCInterface is the only registered adapter. */
    @Before
    public void start() throws Exception {
        Field f = NDKMain.class.getDeclaredField("commandListeners");
        f.setAccessible(true);
        List<?> listeners = (List<?>) f.get(null);
        // Earlier adapters are destroyed before the list is cleared so they stop taking SDK
        // events; otherwise each SDK.post here would also reach them and the sendEvent counts
        // would grow.
        for (Object l : listeners) ((PartnerInterface) l).postDestroy();
        listeners.clear();
        SDK.sessionId = null;
        SDK.roleData = null;
        // Only created, not resumed; creating it registers its adapter, which becomes the first
        // entry of the emptied list.
        activity = Start.activity(false).get();
        uc = (UCInterface) listeners.get(0);
    }

    static String cmd(long vm, String name, String params) {
        return NDKMain.handleCommand(vm, "partner:" + name, params);
    }

    @Test
    public void partnerCommandsRunTheAdapterMethods() {
        assertEquals("UC3", cmd(1, "type", ""));
        assertEquals("true", cmd(1, "supportLogin", ""));
        assertEquals("false", cmd(1, "supportUsercenter", ""));
        assertEquals("true", cmd(1, "supportCharge", ""));
        assertEquals("false", cmd(1, "noSuchMethod", ""));
        // A failing command answers with the exception's text instead of throwing; charge takes
        // eight lines, as the charge in the role test shows.
        assertEquals("java.lang.IllegalArgumentException: Too few parameter.", cmd(1, "charge", "a\nb"));
    }

    @Test
    public void createStartsTheSdkAndDestroyStopsTheEvents() {
        ParamInfo game = (ParamInfo) SDK.initParams.get("gameParams");
        assertEquals(35165, game.gameId);
        assertEquals(UCOrientation.LANDSCAPE, game.orientation);
        // Event 13 is posted once before and once after postDestroy, and only the first one may
        // reach sendEvent.
        SDK.post(13);
        uc.postDestroy();
        SDK.post(13);
        assertEquals(1, Engine.calls("sendEvent").size());
    }

    @Test
    public void loginAnswersThroughResumeVm() {
        // With no session id, UCGameSdk posts event 5, so vm 7 is resumed with false; the command
        // itself answers "true" at once.
        assertEquals("true", cmd(7, "login", ""));
        SDK.sessionId = "sid";
        assertEquals("true", cmd(8, "login", ""));
        assertEquals("sid", Engine.globals.get(PartnerInterface.PARAM_UID));
        List<Object[]> resumed = Engine.calls("resumeVM");
        assertArrayEquals(new Object[] {7L, false}, resumed.get(0));
        assertArrayEquals(new Object[] {8L, true}, resumed.get(1));
    }

    @Test
    public void loginBeforeSdkInitShowsAToastAndResumesWithFalse() {
        // Built outside the activity; the test expects it to treat the SDK as not yet initialised.
        UCInterface early = new UCInterface(false, 35165, true);
        assertEquals("true", early.handleCommand(3, "partner:login", ""));
        assertEquals("SDK尚未初始化完成", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new Object[] {3L, false}, Engine.calls("resumeVM").get(0));
    }

    @Test
    public void roleInfoIsSubmittedForReportTypesAndUsedByCharge() {
        // The fields that follow the report type, one per line; "uc:42" is the account whose
        // number charge later sends.
        String role = "\ns1\nZone\nacc\nuc:42\nr1\nRole\n12\n3\nguild\n100";
        // Report type 5 leaves roleData null, while type 1 below submits it.
        assertEquals("true", cmd(1, "reportRoleInfo", "5" + role));
        assertNull(SDK.roleData);
        assertEquals("true", cmd(1, "reportRoleInfo", "1" + role));
        SDKParams d = SDK.roleData;
        assertEquals("r1", d.get("roleId"));
        assertEquals("Role", d.get("roleName"));
        assertEquals(12, d.get("roleLevel"));
        assertEquals("s1", d.get("zoneId"));
        assertEquals("Zone", d.get("zoneName"));
        // A non-numeric report type comes back as the NumberFormatException's text.
        assertTrue(cmd(1, "reportRoleInfo", "x" + role).startsWith("java.lang.NumberFormatException"));
        ShadowLog.clear();
        // These lines hold no account: accountId "42" comes from the role reported above, "uc:42"
        // without its prefix.
        assertEquals("true", cmd(1, "charge", "o1\n600\nhttp://n\ns1\nsig\ngoods\nsubj\n0"));
        assertEquals("42", SDK.payParams.get("accountId"));
        assertEquals("o1", SDK.payParams.get("cpOrderId"));
        assertEquals("600", SDK.payParams.get("amount"));
        // UCGameSdk.pay posts event 8, which the adapter logs; the log was cleared first so that
        // only this charge counts.
        assertTrue(ShadowLog.getLogsForTag("scryer").stream().anyMatch(l -> l.msg.equals("UCSDK onPayUserExit")));
    }

    @Test
    public void sdkEventsReachTheGame() throws Exception {
        SDK.post(23, "switch");
        SDK.post(13);
        for (Object[] e : Engine.calls("sendEvent")) assertArrayEquals(new Object[] {30021, null}, e);
        assertEquals(2, Engine.calls("sendEvent").size());
        SDK.post(2, "failed");
        Field failed = UCInterface.class.getDeclaredField("initFailed");
        failed.setAccessible(true);
        assertTrue(failed.getBoolean(uc));
        // With initFailed set by event 2, a back press is expected to finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
