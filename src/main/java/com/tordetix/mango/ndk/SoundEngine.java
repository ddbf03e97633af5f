/*
 * Keeps numbered sound players for native code. create hands out an id from a counter starting at
 * 1 and stores a Player in a synchronized Hashtable; the other static calls look up the id and
 * forward to it. Unknown ids give false or do nothing. close releases the SoundPlayer but keeps
 * the id, so play can use it again; free removes the id as well.
 */
package com.tordetix.mango.ndk;

import com.tordetix.mango.media.SoundPlayer;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundEngine {
	protected static AtomicInteger idGen=new AtomicInteger(1);
	protected static Map<Integer, Player> players=new Hashtable<Integer, Player>();
	protected static class Player {
		protected SoundPlayer mediaPlayer;
		protected int id;
		protected String path;
		public Player(int id, String path) {
			this.id=id;
			this.path=path;
		}
		/**
		 * Safe to call repeatedly: the field is nulled, so the second call does nothing.
		 */
		public void release() {
			if(mediaPlayer!=null) {
				mediaPlayer.release();
				mediaPlayer=null;
			}
		}
		public boolean isPlaying() {
			if(mediaPlayer!=null) {
				return mediaPlayer.isActive();
			}
			return false;
		}
		/**
		 * True means a SoundPlayer existed, not that anything was playing; pause, resume and stop
		 * share this rule.
		 */
		public boolean pause() {
			if(mediaPlayer!=null) {
				mediaPlayer.pause();
				return true;
			}
			return false;
		}
		/**
		 * A null path keeps the stored path. The old player is released first and a new
		 * SoundPlayer is created on every call; a play failure, a missing file included, returns
		 * false and leaves no player.
		 */
		public boolean play(String path, int volpercent,boolean asAmbient) {
			if(path!=null) {
				this.path=path;
			}
			release();
			try {
				mediaPlayer=new SoundPlayer(this.path);
				mediaPlayer.setVolumePercent(volpercent);
				mediaPlayer.play(asAmbient);
			}catch(Exception e) {
				e.printStackTrace();
				release();
				return false;
			}
			return true;
		}
		public boolean resume() {
			if(mediaPlayer!=null) {
				mediaPlayer.resume();
				return true;
			}
			return false;
		}
		public void setVolume(int volpercent) {
			if(mediaPlayer!=null) {
				mediaPlayer.setVolumePercent(volpercent);
			}
		}
		public boolean stop() {
			if(mediaPlayer!=null) {
				mediaPlayer.stop();
				return true;
			}
			return false;
		}
	}
	/**
	 * The entry stays, so a later play(id, null, ...) rebuilds the player from the stored path.
	 */
	public static void close(int id) {
		Player p=players.get(id);
		if(p!=null) {
			p.release();
		}
	}
	/**
	 * No file is opened here; the path is stored and first used by play.
	 */
	public static int create(String path) {
		int id=idGen.getAndIncrement();
		players.put(id, new Player(id, path));
		return id;
	}
	public static void free(int id) {
		Player p=players.remove(id);
		if(p!=null) {
			p.release();
		}
	}
	public static boolean isPlaying(int id) {
		Player p=players.get(id);
		return p!=null?p.isPlaying():false;
	}
	public static boolean pause(int id) {
		Player p=players.get(id);
		return p!=null?p.pause():false;
	}
	public static boolean play(int id, String path, int volpercent, boolean asAmbient) {
		Player p=players.get(id);
		return p!=null?p.play(path,volpercent,asAmbient):false;
	}
	public static boolean resume(int id) {
		Player p=players.get(id);
		return p!=null?p.resume():false;
	}
	public static void setVolume(int id, int volpercent) {
		Player p=players.get(id);
		if(p!=null) p.setVolume(volpercent);
	}
	public static boolean stop(int id) {
		Player p=players.get(id);
		return p!=null?p.stop():false;
	}
}
