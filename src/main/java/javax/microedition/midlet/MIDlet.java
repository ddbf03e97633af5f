/*
 * Lifecycle base whose public start, pause and destroy forward to the protected abstract
 * callbacks, so host code outside the package can drive them. The static activity, host and
 * jadProperties are shared by every midlet in the process and must be set before one is created.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.view.Menu;

import host.MidletHost;

import java.util.Properties;

/**
 * The MIDlet: the host activity drives its start, pause and destroy. The statics are set by the
 * host before the midlet is created.
 */
public abstract class MIDlet {
    /** The host activity. */
    public static Activity activity;
    /** The host. */
    public static MidletHost host;
    /** The jad properties. */
    public static Properties jadProperties;
    /** The options menu handed over by the host. */
    protected Menu menu;

    /** Destroys the midlet. */
    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /** Pauses the midlet. */
    protected abstract void pauseApp();

    /** Starts or resumes the midlet. */
    protected abstract void startApp() throws MIDletStateChangeException;

    public void start() throws MIDletStateChangeException {
        // Any MIDletStateChangeException from startApp reaches the caller unchanged.
        startApp();
    }

    public void pause() {
        pauseApp();
    }

    public void destroy(boolean unconditional) throws MIDletStateChangeException {
        destroyApp(unconditional);
    }

    public void setMenu(Menu menu) {
        // Only stored here; subclasses read the protected field.
        this.menu = menu;
    }
}
