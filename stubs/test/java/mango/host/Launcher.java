// Host setup, not project code: starts the game as Android would, under Robolectric, with the
// engine and GPU stand-ins. Run it with: mvn -q test-compile exec:exec@run [-Drun.seconds=N]
package mango.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordetix.sanguo.SanguoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        // Reached only when the activity did not end the process on destroy.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(1);
    }

    @RunWith(MangoRunner.class)
    public static class Run {
        @Test
        public void run() throws InterruptedException {
            Engine.echo = true;
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            ActivityController<SanguoActivity> app = Robolectric.buildActivity(SanguoActivity.class).setup();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 5);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            System.out.println("engine: frames looped: " + Engine.frames.get());
            // The user leaves: NativeActivity.dispatchDestroy ends the process after gmaindestroy.
            app.pause().stop().destroy();
        }
    }
}
