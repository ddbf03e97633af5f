/*
 * Drives SoundEngine's id-based calls, and SoundPlayer directly, against Robolectric's shadow
 * MediaPlayer, checking playing state, looping, volume, asset caching and release. Each test gets
 * a fresh activity with sound turned on. Helpers write throwaway sound files into AppState.dataDir
 * and register them. A prepared player only starts once queued work runs, so every play is
 * followed by idling the main looper. SoundEngine.players maps ids to entries that hold the path
 * and the player, while SoundPlayer.players lists the live players that the all-player calls act
 * on.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.tordetix.mango.AppState;
import com.tordetix.mango.SizeProvider;
import com.tordetix.mango.media.SoundPlayer;
import com.tordetix.sanguo.SanguoActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mango.host.MangoRunner;
import mango.host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(MangoRunner.class)
public class SoundEngineTest {
    private SanguoActivity activity;

    @Before
    public void start() {
        // Every data source reports a 60 s duration and no preparation delay, so the shadow player
        // can prepare any path a test writes.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Start.activity(false).get();
        // A static switch, set in every test so that players are made and started at all.
        SoundPlayer.enabled = true;
    }

    /** Creates a player for a new sound file in the data directory. */
    static int sound(String name) throws Exception {
        // The eight zero bytes are never decoded, because the shadow player only needs the file to
        // exist; the returned id is the key of this path in SoundEngine.players.
        return SoundEngine.create(Files.write(new File(AppState.dataDir, name).toPath(), new byte[8]).toString());
    }

    /** Plays at 50%, looping; the prepared player starts when the main looper runs. */
    static void play(int id) {
        assertTrue(SoundEngine.play(id, null, 50, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A SoundPlayer over a new sound file, not yet played. */
    static SoundPlayer soundPlayer(String name) throws Exception {
        return new SoundPlayer(SoundEngine.players.get(sound(name)).path);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MediaPlayer player(int id) {
        // Reaches the entry's current MediaPlayer. A later play or close can replace it, so a
        // caller that needs the old one must keep its own reference.
        return SoundEngine.players.get(id).mediaPlayer.player;
    }

    @Test
    public void assetSoundPlaysFromItsCacheCopy() throws Exception {
        int id = SoundEngine.create("assets:piplogo_512.png");
        play(id);
        assertTrue(SoundEngine.isPlaying(id));
        assertTrue(player(id).isLooping());
        assertEquals(8 / 15f, shadowOf(player(id)).getLeftVolume(), 0); // 50% of 15, rounded up, as a gain
        // An asset path with the assets: prefix is copied under music_cache in the data directory
        // before it plays, keeping the asset's file name.
        File cached = new File(AppState.dataDir, "music_cache/piplogo_512.png");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/piplogo_512.png")), Files.readAllBytes(cached.toPath()));
        assertTrue(SoundEngine.pause(id));
        assertFalse(SoundEngine.isPlaying(id));
        assertTrue(SoundEngine.resume(id));
        assertTrue(SoundEngine.isPlaying(id));
        SoundEngine.setVolume(id, 100);
        assertEquals(1f, shadowOf(player(id)).getLeftVolume(), 0);
        assertTrue(SoundEngine.stop(id));
        assertFalse(SoundEngine.isPlaying(id));

        // Taken before close, because afterwards the entry's player is no longer the one being
        // checked.
        MediaPlayer mp = player(id);
        SoundEngine.close(id);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        // Overwriting the copy with one byte lets the next play show whether the copy is made
        // again.
        Files.write(cached.toPath(), new byte[] {1});
        play(id); // the id is kept; the cache copy is not made again
        assertTrue(SoundEngine.isPlaying(id));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(cached.toPath()));
        SoundEngine.free(id);
        // After free the id no longer resolves, so play fails and isPlaying reports false.
        assertFalse(SoundEngine.play(id, null, 50, true));
        assertFalse(SoundEngine.isPlaying(id));
    }

    @Test
    public void replayingAnIdLeavesOnePlayer() throws Exception {
        int id = sound("d.ogg");
        String path = SoundEngine.players.get(id).path;
        play(id);
        MediaPlayer first = player(id);
        play(id);
        // The second play releases the first MediaPlayer instead of keeping two.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // SoundPlayer.players is static, so the count is narrowed to this path.
        assertEquals(1, SoundPlayer.players.stream().filter(p -> p.path.equals(path)).count());
        assertTrue(SoundEngine.stop(id));
        assertFalse(player(id).isPlaying());
    }

    @Test
    public void missingSoundsFailAndLeaveNoCache() {
        // Neither the plain file nor the asset exists, yet create still returns an id; the failure
        // only shows at play.
        int lost = SoundEngine.create("/data/none/lost.ogg"), asset = SoundEngine.create("assets:sfx/none.ogg");
        assertFalse(SoundEngine.play(lost, null, 50, true));
        assertFalse(SoundEngine.play(asset, null, 50, true));
        // A failed asset copy leaves not even its subdirectory behind.
        assertFalse(new File(AppState.dataDir, "music_cache/sfx").exists());
        assertFalse(SoundEngine.play(asset, null, 50, true)); // again: still no player, nothing cached
        // Setting the volume on an id that has no player does not throw, and stop then reports
        // false.
        SoundEngine.setVolume(asset, 10);
        assertFalse(SoundEngine.stop(asset));
    }

    @Test
    public void allPlayersArePausedResumedAndStopped() throws Exception {
        int mid = sound("a.mid"), ogg = sound("b.ogg");
        play(mid);
        play(ogg);
        SoundPlayer.pauseAll();
        assertFalse(SoundEngine.isPlaying(mid) || SoundEngine.isPlaying(ogg));
        // Regaining window focus resumes only the players that pauseAll paused.
        activity.onWindowFocusChanged(true); // resumes what pauseAll paused
        assertTrue(SoundEngine.isPlaying(mid) && SoundEngine.isPlaying(ogg));
        // Only the .mid player stops here; the .ogg player keeps playing until stopAll.
        SoundPlayer.stopMidis();
        assertFalse(SoundEngine.isPlaying(mid));
        assertTrue(SoundEngine.isPlaying(ogg));
        SoundPlayer.stopAll();
        assertFalse(SoundEngine.isPlaying(ogg));
    }

    @Test
    public void nothingPlaysWhileFocusIsLost() throws Exception {
        int id = sound("c.ogg");
        activity.onWindowFocusChanged(false);
        // play still returns true, because the helper asserts it, but no player starts while the
        // window lacks focus.
        play(id);
        assertFalse(SoundEngine.isPlaying(id));
        activity.onWindowFocusChanged(true);
        play(id);
        assertTrue(SoundEngine.isPlaying(id));
    }

    @Test
    public void aLoopingSoundReplayedAfterItsFirstPassStillLoops() throws Exception {
        // A 1 ms duration makes the first pass end before the second play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1, 0));
        SoundPlayer sp = soundPlayer("e.ogg");
        sp.play(true);
        idle();
        Thread.sleep(5); // past its 1 ms
        sp.play(true);
        idle();
        assertTrue(sp.isLooping());
    }

    @Test
    public void aSoundPausedWhilePreparingPlaysWhenPlayedAgain() throws Exception {
        SoundPlayer sp = soundPlayer("f.ogg");
        sp.play(false);
        // Paused before the looper has run, so the pause lands while the player is still
        // preparing.
        sp.pause();
        idle();
        sp.play(false);
        idle();
        assertTrue(sp.isActive());
    }

    @Test
    public void aSoundPlaysAgainAfterAnError() throws Exception {
        SoundPlayer sp = soundPlayer("g.ogg");
        sp.play(false);
        idle();
        // With EMULATE, calls made in the error state fail as they would on hardware, so the next
        // play has to recover from the error by itself.
        shadowOf(sp.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        shadowOf(sp.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        sp.play(false);
        idle();
        assertTrue(sp.isActive());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingFileFailsItsSoundPlayer() {
        // The constructor checks the path at once and throws for a file that does not exist.
        new SoundPlayer("/data/none/lost.ogg");
    }

    @Test
    public void aSoundIsLoudestAtTheScreenCenter() throws Exception {
        // An 800 by 480 screen puts the center at (400, 240).
        AppState.sizeProvider = new SizeProvider() {
            public int getWidth() { return 800; }
            public int getHeight() { return 480; }
        };
        SoundPlayer sp = soundPlayer("h.ogg");
        sp.updatePosition(100, 400, 240);
        // At the center the gain is full, 1.
        assertEquals(1f, shadowOf(sp.player).getLeftVolume(), 0);
        sp.updatePosition(100, 0, 0); // 466 from the center: silent
        // The point (0, 0) lies sqrt(400² + 240²) ≈ 466 pixels from the center, and the gain there
        // has fallen to 0.
        assertEquals(0f, shadowOf(sp.player).getLeftVolume(), 0);
    }
}
