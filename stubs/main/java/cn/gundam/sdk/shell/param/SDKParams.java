// Stand-in for the UC game SDK (sign-in and billing service), which no registry here serves.
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/** Named values handed to the SDK. */
public class SDKParams extends HashMap<String, Object> {
}
