/*
 * Plays one audio file through an Android MediaPlayer that reads from an open file descriptor, and
 * keeps its own four-state machine (idle, preparing, playing, paused) on top of MediaPlayer's
 * asynchronous preparation. play and playLocked call prepareAsync from IDLE, and onPrepared then
 * starts playback, or throws the player away if a stop came in meanwhile (stopWhenPrepared).
 * Stopping releases the MediaPlayer and builds a new one on a reopened stream, so the next play
 * prepares again from scratch. The static players list holds every instance that has been played
 * and not released, and the static pauseAll, resumeAll, stopAll and stopMidis act on that list
 * while holding its monitor.
 */
package com.tordetix.mango.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.tordetix.mango.AppState;
import com.tordetix.mango.BaseActivity;
import com.tordetix.mango.ndk.CrashReporter;
import com.tordetix.mango.ndk.NativeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class SoundPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	/**
	 * These are this wrapper's states, not MediaPlayer's; because PLAYING can outlast the sound,
	 * isActive and play also compare the elapsed time against the duration.
	 */
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_PREPARING = 1;
	protected static final int STATE_PLAYING = 2;
	protected static final int STATE_PAUSED = 3;
	
	/**
	 * Filled by play and playLocked and emptied by release; the batch methods hold its monitor
	 * while they iterate, and play holds it so that registration and state changes happen
	 * together.
	 */
	public static Vector<SoundPlayer> players = new Vector<SoundPlayer>();
	/**
	 * Set by pauseAll after it pauses every player, and cleared by resumeAll.
	 */
	public static boolean allPaused = false;
	/**
	 * When false, play and playLocked return at once, so a disabled sound is neither started nor
	 * added to players.
	 */
	public static boolean enabled = true;
	
	protected int state = STATE_IDLE;
	/**
	 * Set when stop or stopAsync arrives during PREPARING, which puts the teardown off until
	 * onPrepared; playLocked clears it to undo that cancel.
	 */
	protected boolean stopWhenPrepared = false;
	/**
	 * The last position passed to updatePosition.
	 */
	public int positionX, positionY;
	/**
	 * Wall-clock milliseconds of the last start(); together with getDuration it tells whether one
	 * pass through the sound should be over.
	 */
	protected long startTime;
	
	public MediaPlayer player;
	/**
	 * Stays open while the MediaPlayer reads its descriptor; it is closed and reopened whenever
	 * the player is rebuilt, and closed in release.
	 */
	protected FileInputStream stream;
	public String path;
	protected File file;
	
	public static boolean globalMuted = false;
	public static boolean globalLooping = false;
	
	public SoundPlayer(String path)
	{
		// A file that can't be opened fails the constructor with an IllegalArgumentException.
		this.file = resolveFile(path);
		this.path = path;
		try
		{
			stream = new FileInputStream(file);
			player = new MediaPlayer();
			player.setDataSource(stream.getFD());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// All four callbacks go to this object, so nothing plays until play calls prepareAsync
			// and onPrepared fires.
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * A player that is still PREPARING is cancelled by pause rather than paused, so resumeAll will
	 * not restart it.
	 */
	public static void pauseAll()
	{
		synchronized(players)
		{
			int count = players.size();
			for(int i=0; i<count; i++)
				players.elementAt(i).pause();
		}
		allPaused = true;
	}
	
	/**
	 * resume only acts on PAUSED players, so anything stopped or cancelled during pauseAll stays
	 * silent.
	 */
	public static void resumeAll()
	{
		synchronized(players)
		{
			int count = players.size();
			for(int i=0; i<count; i++)
				players.elementAt(i).resume();
		}
		allPaused = false;
	}
	
	public static void stopAll()
	{
		synchronized(players)
		{
			int count = players.size();
			for(int i=0; i<count; i++)
				players.elementAt(i).stop();
		}
	}
	
	/**
	 * Matches on the resolved file's name ending in "mid"; for example "assets:theme.mid" resolves
	 * to music_cache/theme.mid and is stopped.
	 */
	public static void stopMidis()
	{
		synchronized(players)
		{
			int count = players.size();
			for(int i=0; i<count; i++)
			{
				SoundPlayer p = players.elementAt(i);
				if(p.file.getName().endsWith("mid"))
					p.stop();
			}
		}
	}
	
	/**
	 * Stops and frees the MediaPlayer, closes the stream and removes this instance from players,
	 * all under the players monitor so that no batch loop is iterating at the same moment.
	 */
	public void release()
	{
		if(player==null)
			return;
		
		synchronized(players)
		{
			player.stop();
			player.release();
			try{stream.close();}catch(Exception e){}
			players.remove(this);
		}
	}
	
	public int getPosition()
	{
		return player.getCurrentPosition();
	}
	
	public int getDuration()
	{
		return player.getDuration();
	}
	
	/**
	 * Takes a path with the seven-character "assets:" prefix, for example "assets:bgm/a.ogg", and
	 * copies the asset once to dataDir/music_cache/bgm/a.ogg, because the constructor opens files
	 * with FileInputStream; later calls reuse that cached copy. Any other path is used as a plain
	 * File.
	 */
	public File resolveFile(String path)
	{
		if(path.startsWith("assets:"))
		{
			String assetPath = path.substring(7);
			File assetFile = new File(AppState.dataDir, "music_cache/"+assetPath);
			if(!assetFile.exists())
			{
				// A missing asset writes nothing, so the file stays absent and the constructor fails.
				byte data[] = ((NativeActivity)BaseActivity.instance).loadAssetBytes(assetPath);
				if(data!=null)
				{
					assetFile.getParentFile().mkdirs();
					CrashReporter.writeFile(assetFile, data);
				}
			}
			return assetFile;
		}
		else
			return new File(path);
	}
	
	/**
	 * Maps a percent onto the music stream's 0..maxVolume scale and rounds up any remainder; with
	 * maxVolume 15 and 50 percent, 750/100 gives 7 and the remainder of 50 raises it to 8. Zero
	 * stays 0.
	 */
	public int scaleVolume(int volume)
	{
		int max = AppState.maxVolume;
		int scaledVolume = volume * max/100;
		if(volume*max%100>0)
			scaledVolume++;
		return scaledVolume;
	}
	
	/**
	 * Reads the system music-stream level, not this player's gain, and turns it into a percent
	 * rounded down; level 8 of 15 gives 53.
	 */
	public int getVolume()
	{
		return AppState.audioManager.getStreamVolume (AudioManager.STREAM_MUSIC) * 100 / AppState.maxVolume;
	}
	
	public boolean isLooping()
	{
		return player.isLooping();
	}
	
	/**
	 * True only while the state is PLAYING, MediaPlayer reports playing, and less than one
	 * duration has passed since startTime; a 3000 ms sound started at time t reads false after
	 * t+3000.
	 */
	public boolean isActive()
	{
		if(state!=STATE_PLAYING)
			return false;
		if(!player.isPlaying())
			return false;
		if(startTime+player.getDuration()<System.currentTimeMillis())
			return false;
		return true;
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
	}

	/**
	 * Goes back to IDLE without rebuilding the player; the next play's prepareAsync then throws
	 * IllegalStateException on the completed MediaPlayer, and the catch there restarts it
	 * directly.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		state = STATE_IDLE;
	}

	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.d("SoundPlayer", "onError "+path);
		// A player in its error state can't be prepared again: stop(), from any state past
		// PREPARING, rebuilds it and leaves IDLE.
		state = STATE_PLAYING;
		// With the state forced to PLAYING, stop takes the rebuild branch, and clearing the flag
		// keeps an old cancel from discarding the next preparation.
		stopWhenPrepared = false;
		stop();
		return false;
	}
	
	/**
	 * Holds this object's monitor, as stop, resume and onPrepared do; it does nothing in IDLE or
	 * PAUSED.
	 */
	public synchronized void pause()
	{
		if(player==null)
			return;
		
		if(state==STATE_PLAYING)
		{
			player.pause();
			state = STATE_PAUSED;
		}
		else if(state==STATE_PREPARING)
		{
			// Pausing during preparation cancels the play instead of pausing it: onPrepared
			// discards the prepared player.
			stop();
		}
	}
	
	/**
	 * Holds only the players monitor, whereas playLocked also takes this object's; a call during
	 * PREPARING changes nothing beyond the looping flag.
	 */
	public void play(boolean loop) throws IllegalArgumentException, IllegalStateException, IOException
	{
		if(!enabled)
			return;
		
		synchronized(players)
		{
			// Set before any branch so that the new looping choice applies even when the state is
			// left unchanged.
			player.setLooping(loop);
			if(state==STATE_IDLE)
			{
				try
				{
					state = STATE_PREPARING;
					player.prepareAsync();
				}
				catch(IllegalStateException e)
				{
					player.start();
					state = STATE_PLAYING;
					startTime = System.currentTimeMillis();
				}
			}
			else if(state==STATE_PAUSED)
			{
				// A non-looping sound that was paused replays from its start, while a looping one
				// carries on where it stopped.
				if(!loop)
					player.seekTo(0);
				player.start();
				state = STATE_PLAYING;
				startTime = System.currentTimeMillis();
			}
			else if(state==STATE_PLAYING)
			{
				// restart only when playback has finished
				if(!player.isPlaying() || startTime+player.getDuration()<System.currentTimeMillis())
				{
					stop();
					// stop has replaced the MediaPlayer, so looping must be set again on the new
					// one.
					player.setLooping(loop);
					try
					{
						state = STATE_PREPARING;
						player.prepareAsync();
					}
					catch(IllegalStateException e)
					{
						player.start();
						state = STATE_PLAYING;
						startTime = System.currentTimeMillis();
					}
				}
			}
			if(!players.contains(this))
				players.add(this);
		}
	}
	
	/**
	 * Locks players first and then this object, the same order stopAsync's thread uses, so the
	 * work cannot interleave with onPrepared, stop or pause. It also catches any failure of
	 * start() when resuming from pause and falls back to IDLE.
	 */
	public void playLocked(boolean loop)
	{
		synchronized(players)
		{
			synchronized(this)
			{
				// Returning here releases both monitors and skips registration.
				if(!enabled)
					return;
				
				player.setLooping(loop);
				if(state==STATE_IDLE)
				{
					try
					{
						state = STATE_PREPARING;
						player.prepareAsync();
					}
					catch(IllegalStateException e)
					{
						player.start();
						state = STATE_PLAYING;
						startTime = System.currentTimeMillis();
					}
				}
				else if(state==STATE_PAUSED)
				{
					if(!loop)
						player.seekTo(0);
					
					try
					{
						player.start();
						state = STATE_PLAYING;
						startTime = System.currentTimeMillis();
					}
					catch(Throwable t)
					{
						state = STATE_IDLE;
					}
				}
				else if(state==STATE_PLAYING)
				{
					if(!player.isPlaying() || startTime+player.getDuration()<System.currentTimeMillis())
					{
						stop();
						player.setLooping(loop);
						try
						{
							state = STATE_PREPARING;
							player.prepareAsync();
						}
						catch(IllegalStateException e)
						{
							player.start();
							state = STATE_PLAYING;
							startTime = System.currentTimeMillis();
						}
					}
				}
				else if(state==STATE_PREPARING)
				{
					stopWhenPrepared = false;
				}
			}
			if(!players.contains(this))
				players.add(this);
		}
	}

	/**
	 * Only acts in PREPARING: it either starts playback or, when a stop was deferred, carries out
	 * the same teardown stop would have done, then leaves IDLE with the flag cleared so that the
	 * next play prepares the new player.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		synchronized(this)
		{
			if(state==STATE_PREPARING)
			{
				if(!stopWhenPrepared)
				{
					try
					{
						player.start();
						state = STATE_PLAYING;
						startTime = System.currentTimeMillis();
					}
					catch(Throwable t)
					{
						state = STATE_IDLE;
					}
				}
				else
				{
					try
					{
						player.stop();
						player.release();
						player = new MediaPlayer();
						player.reset();
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
					
					try
					{
						stream.close();
						stream = new FileInputStream(file);
						player.setDataSource(stream.getFD());
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setOnBufferingUpdateListener(this);
						player.setOnCompletionListener(this);
						player.setOnErrorListener(this);
						player.setOnPreparedListener(this);
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
					state = STATE_IDLE;
					stopWhenPrepared = false;
				}
			}
		}
	}
	
	/**
	 * Resets only the MediaPlayer; the state field keeps its value.
	 */
	public void reset()
	{
		player.reset();
	}
	
	/**
	 * Unlike play, this continues from the current position whether the sound loops or not.
	 */
	public synchronized void resume()
	{
		if(player==null)
			return;
		
		if(state==STATE_PAUSED)
		{
			player.start();
			state = STATE_PLAYING;
			startTime = System.currentTimeMillis();
		}
	}
	
	public void seekTo(int milliseconds)
	{
		player.seekTo(milliseconds);
	}
	
	/**
	 * With maxVolume 15, 50 percent gives scaleVolume 8, so a gain of 8/15, about 0.53.
	 */
	public void setVolumePercent(int percent)
	{
		// MediaPlayer takes a gain from 0 to 1: the scaled level over the stream's maximum.
		float vol = scaleVolume(percent)/(float)AppState.maxVolume;
		player.setVolume(vol, vol);
	}
	
	/**
	 * radius is the percent heard at the renderer's center, and the volume drops one point for
	 * every two pixels of distance from there.
	 */
	public void updatePosition(int radius, int xPos, int yPos)
	{
		positionX = xPos;
		positionY = yPos;
		
		// Distance is measured from the renderer's center. For example, at 800x480 with position
		// (100, 640): 300 and 400 give a distance of 500, so the percent is radius - 250, or 0
		// if that is negative.
		int midX = (AppState.getRendererWidth()/2 - xPos);
		int midY = (AppState.getRendererHeight()/2 - yPos);
		int dist = (int) Math.sqrt((midX*midX + midY*midY));
		int volumePercent = Math.max(0, radius - (dist>>1));
		float vol = scaleVolume(volumePercent)/(float)AppState.maxVolume;
		player.setVolume(vol, vol);
	}
	
	/**
	 * PREPARING only marks the stop for onPrepared, IDLE is a no-op, and any other state tears
	 * down now on the caller's thread. If reopening the file fails, the error is only printed and
	 * the state still becomes IDLE.
	 */
	public synchronized void stop()
	{
		if(player==null)
			return;
		
		if(state==STATE_PREPARING)
			stopWhenPrepared = true;
		else if (state!=STATE_IDLE)
		{
			player.stop();
			player.release();
			player = new MediaPlayer();
			player.reset();
			
			try
			{
				stream.close();
				stream = new FileInputStream(file);
				player.setDataSource(stream.getFD());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnPreparedListener(this);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			state = STATE_IDLE;
		}
	}
	
	/**
	 * The state check runs without a lock, and until the thread finishes the state still reads
	 * PLAYING or PAUSED.
	 */
	public void stopAsync()
	{
		if(player==null)
			return;
		
		if(state==STATE_PREPARING)
			stopWhenPrepared = true;
		else if(state!=STATE_IDLE)
		{
			// Does the teardown on a new thread under the players monitor and this object's, the
			// ones play, stop and pause take, so the caller isn't blocked. The player field is
			// replaced from that thread.
			new Thread()
			{
				public void run()
				{
					synchronized(players)
					{
						synchronized(SoundPlayer.this)
						{
							player.stop();
							player.release();
							player = new MediaPlayer();
							player.reset();
							try
							{
								stream.close();
								stream = new FileInputStream(file);
								player.setDataSource(stream.getFD());
								player.setAudioStreamType(AudioManager.STREAM_MUSIC);
								player.setOnBufferingUpdateListener(SoundPlayer.this);
								player.setOnCompletionListener(SoundPlayer.this);
								player.setOnErrorListener(SoundPlayer.this);
								player.setOnPreparedListener(SoundPlayer.this);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							state = STATE_IDLE;
						}
					}
				}
			}.start();
		}
	}
}
