// Stand-in for the UC game SDK (sign-in and billing service), which no registry here serves.
// It signs no one in and charges nothing: initSdk reports init done, login fails unless a test's
// own call set a session id, pay only reports the pay screen closed, exit reports the user
// confirmed it.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();
    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    /** Set only by a test; null means every login fails. */
    public String sessionId;
    public SDKParams initParams;
    public SDKParams roleData;
    public SDKParams payParams;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        initParams = params;
        post(1);
    }

    public void login(Activity activity, SDKParams params) {
        if (sessionId == null) {
            post(5, "not signed in");
        } else {
            post(4, sessionId);
        }
    }

    public void pay(Activity activity, SDKParams params) {
        payParams = params;
        post(8, (Object) null);
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        roleData = params;
    }

    public void exit(Activity activity, SDKParams params) {
        post(15, "exit");
    }

    /** Calls each registered receiver's methods subscribed to the event, with as many args as they take. */
    public void post(int event, Object... args) {
        for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
            for (Method m : receiver.getClass().getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                if (s != null && s.event() == event) {
                    try {
                        m.setAccessible(true);
                        m.invoke(receiver, Arrays.copyOf(args, m.getParameterCount()));
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
