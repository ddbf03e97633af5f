package javax.microedition.midlet;

import android.app.Activity;
import android.view.Menu;

import host.MidletHost;

import java.util.Properties;

/**
 * The MIDlet: the host activity drives its start, pause and destroy. The statics are set by the
 * host before the midlet is created.
 */
public abstract class a_2 {
    /** The host activity. */
    public static Activity l;
    /** The host. */
    public static MidletHost k;
    /** The jad properties. */
    public static Properties m;
    /** The options menu handed over by the host. */
    protected Menu menu;

    /** Destroys the midlet. */
    protected abstract void a(boolean unconditional) throws b_2;

    /** Pauses the midlet. */
    protected abstract void o();

    /** Starts or resumes the midlet. */
    protected abstract void u() throws b_2;

    public void d() throws b_2 {
        u();
    }

    public void c() {
        o();
    }

    public void b(boolean unconditional) throws b_2 {
        a(unconditional);
    }

    public void s(Menu menu) {
        this.menu = menu;
    }
}
