// Stand-in for the UC game SDK (sign-in and billing service), which no registry here serves.
package cn.gundam.sdk.shell.even;

/** Base of the objects that take SDK events through their @Subscribe methods. */
public abstract class SDKEventReceiver {
}
