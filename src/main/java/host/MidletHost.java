/*
 * Contract only: the threading and blocking behaviour of each call belongs to whichever host class
 * implements it.
 */
package host;

import android.os.Handler;

/**
 * What a midlet asks of the activity that hosts it: keys, the view's size and the UI thread.
 */
public interface MidletHost {
    void sendBackKey();
    int getViewWidth();
    int getViewHeight();
    void runOnUiThreadAndWait(Runnable runnable);
    void postToUiThread(Runnable runnable);
    Handler getHandler();
}
