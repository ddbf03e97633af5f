/*
 * Packs glyph bitmaps into atlas sheets grouped under a string key, and keeps one font texture per
 * size. addTexture finds or creates a SheetGroup. Its addGlyphs tries the current sheet, then the
 * other sheets in turn, then a new sheet taken from the shared free list or newly allocated. When
 * the Canvas on-disk flag is set, each key's glyphs are also written to a file, so restoreContext
 * can refill the sheets after the GL context is rebuilt. init must run before any group lookup,
 * because groups is null until then.
 */
package com.tordetix.mango.opengl;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class FontCache {

	/**
	 * One named set of sheets. textures and metrics map each glyph key to the sheet holding it and
	 * to its placement metrics, and currentIndex marks the sheet tried first, with -1 meaning the
	 * group has no sheet yet.
	 */
	protected static class SheetGroup {
		protected String key;
		protected List<AtlasTexture> sheets = new ArrayList<AtlasTexture>();
		protected int currentIndex = -1;
		protected Map<String, AtlasTexture> textures = new HashMap<String, AtlasTexture>();

		/**
		 * key string -> char metrics
		 */
		protected Map<String, int[][]> metrics = new HashMap<String, int[][]>();
		/**
		 * Sheet size used for this group's new sheets; setGroupSize changes it, and obtainSheet
		 * reuses only free sheets of exactly this size.
		 */
		protected int sheetWidth = MAX_SHEET_WIDTH;
		protected int sheetHeight = MAX_SHEET_HEIGHT;

		public void reloadSheets(GL10 gl) {
			for (int i = 0; i < sheets.size(); i++) {
				sheets.get(i).bind(gl);
			}
		}

		/**
		 * With delete false, each sheet is reset and parked in the shared free list instead of
		 * releasing its GL texture. Cache files are deleted before textures is cleared, because
		 * their names come from its keys.
		 */
		public void release(boolean delete) {
			for (int i = 0; i < sheets.size(); i++) {
				if (delete) {
					sheets.get(i).release(gl);
				} else {
					// add to free list
					sheets.get(i).reset();
					freeSheets.add(sheets.get(i));
				}
			}

			sheets.clear();
			currentIndex = -1;
			if (javax.microedition.lcdui.Canvas.fontCacheOnDisk) {
				for (String key : textures.keySet()) {
					deleteCacheFile(key);
				}
			}
			textures.clear();
			metrics.clear();
		}

		/**
		 * Rebuilds the sheets from the disk cache.
		 */
		public void restoreFromDisk(GL10 gl) {
			// Every sheet is invalidated first, then each key's glyphs are queued again on the
			// sheet it was mapped to, with its stored metrics. A key whose file is missing or
			// unreadable is skipped and stays mapped to its invalidated sheet.
			for (int i = 0; i < sheets.size(); i++) {
				sheets.get(i).invalidate();
			}
			for (String key : textures.keySet()) {
				GlyphBitmap[] glyphs = readCacheFile(key);
				if (glyphs == null) {
					continue;
				}
				int[][] glyphMetrics = metrics.get(key);
				AtlasTexture sheet = textures.get(key);
				sheet.addPending(glyphs, glyphMetrics);
				sheet.bind(gl);
			}
		}

		public Texture addGlyphs(String key, GlyphBitmap[] glyphs,
				int[][] glyphMetrics) {
			// Re-adding a key frees its old area first, so a key never occupies two sheets.
			if (textures.containsKey(key)) {
				removeGlyph(key);
			}

			if (currentIndex == -1) {
				// new sheet
				sheets.add(obtainSheet(sheetWidth, sheetHeight));
				// The locked check uses the group's key, not the glyph key, so every sheet of a
				// locked group gets setLinear(false).
				if (lockedKeys.contains(this.key)) {
					sheets.get(sheets.size() - 1).setLinear(false);
				}
				currentIndex = 0;
			}

			// look for a valid spot
			AtlasTexture sheet = sheets.get(currentIndex);
			// One key's glyphs always go onto a single sheet, since textures maps each key to
			// exactly one sheet.
			if (sheet.placeAll(glyphs, glyphMetrics)) {
				textures.put(key, sheet);
				metrics.put(key, glyphMetrics);
				if (javax.microedition.lcdui.Canvas.fontCacheOnDisk) {
					writeCacheFile(key, glyphs);
				}
				return sheet;
			} else {
				// look for an existing sheet
				int i = currentIndex;
				// Tries the other sheets in order after the current one. With 3 sheets and
				// currentIndex 1, it tries 2 and then 0, and stops on returning to 1, which
				// already failed.
				do {
					i = (i + 1) % sheets.size();
					if (i == currentIndex) {
						break;
					}
					sheet = sheets.get(i);
					if (sheet.placeAll(glyphs, glyphMetrics)) {
						textures.put(key, sheet);
						metrics.put(key, glyphMetrics);
						currentIndex = i;
						if (javax.microedition.lcdui.Canvas.fontCacheOnDisk) {
							writeCacheFile(key, glyphs);
						}
						return sheet;
					}
				} while (true);

				// finally, try creating a new sheet
				sheet = obtainSheet(sheetWidth, sheetHeight);
				sheets.add(sheet);
				if (lockedKeys.contains(this.key)) {
					sheets.get(sheets.size() - 1).setLinear(false);
				}
				if (sheet.placeAll(glyphs, glyphMetrics)) {
					textures.put(key, sheet);
					metrics.put(key, glyphMetrics);
					currentIndex = sheets.size() - 1;
					if (javax.microedition.lcdui.Canvas.fontCacheOnDisk) {
						writeCacheFile(key, glyphs);
					}
					return sheet;
				} else {
					// Reached only when the glyphs do not fit even on a fresh sheet of this
					// group's size.
					throw new IllegalArgumentException("Image file is too large.");
				}
			}
		}

		public void removeGlyph(String key) {
			AtlasTexture sheet = textures.remove(key);
			if (sheet == null) {
				return;
			}
			// The key's metrics rectangles are handed back to the sheet as free space.
			sheet.addFreeRects(metrics.remove(key));
			if (javax.microedition.lcdui.Canvas.fontCacheOnDisk) {
				deleteCacheFile(key);
			}
			// A sheet emptied by this removal is recycled unless it is the current one.
			// currentIndex is reset to 0 because removing a sheet can shift later indexes.
			if (sheet.isEmpty() && sheet != sheets.get(currentIndex)) {
				// remove from list and add to free list
				sheets.remove(sheet);
				freeSheets.add(sheet);
				currentIndex = 0;
			}
		}
	}

	public static final int MAX_SHEET_WIDTH = 1024;
	public static final int MAX_SHEET_HEIGHT = 1024;
	public static final int MAX_GLYPH_WIDTH = 1024;
	public static final int MAX_GLYPH_HEIGHT = 1024;

	/**
	 * Stored by restoreContext and reloadTextures, and used for GL release in releaseAll and
	 * SheetGroup.release(true).
	 */
	protected static GL10 gl;
	protected static File cacheDir;
	/**
	 * group key -> SheetGroup
	 */
	protected static Map<String, SheetGroup> groups;
	protected static Set<String> lockedKeys = new HashSet<String>();
	protected static Map<Integer, FontTexture> fonts = new HashMap<Integer, FontTexture>();
	protected static List<AtlasTexture> freeSheets = new ArrayList<AtlasTexture>();
	public static int textureCount = 0;
	public static float fontScale = 1;

	/**
	 * Releases every group's sheets, every font and every free sheet with the stored gl, then
	 * starts an empty groups map.
	 */
	public static void releaseAll() {
		for (SheetGroup sheetGroup : groups.values()) {
			sheetGroup.release(true);
		}
		groups = new HashMap<String, SheetGroup>();
		// fonts
		for (FontTexture font : fonts.values()) {
			font.release(gl);
		}
		fonts.clear();
		for (AtlasTexture atlasTexture : freeSheets) {
			atlasTexture.release(gl);
		}
		freeSheets.clear();
	}

	/**
	 * Keeps the group entry and its sheet size, but moves its sheets to the free list for reuse by
	 * any group.
	 */
	public static void recycleGroup(String key) {
		SheetGroup group = groups.get(key);
		if (group != null) {
			group.release(false);
		}
	}

	/**
	 * Takes the first free sheet whose size matches exactly. A free 512x512 sheet is never handed
	 * out for a 1024x1024 request; a new sheet is allocated instead.
	 */
	protected static AtlasTexture obtainSheet(int w, int h) {
		for (int i = 0; i < freeSheets.size(); i++) {
			AtlasTexture sheet = freeSheets.get(i);
			if (sheet.getWidth() == w && sheet.getHeight() == h) {
				freeSheets.remove(i);
				return sheet;
			}
		}
		return new AtlasTexture(w, h);
	}

	protected static void deleteCacheFile(String key) {
		// The key is used directly as the file name, with ".cache" appended, in the app's files
		// directory.
		new File(cacheDir, key + ".cache").delete();
	}

	public static int[][] getMetrics(String group, String key) {
		SheetGroup sheetGroup = groups.get(group);
		if (sheetGroup == null) {
			return null;
		}
		return sheetGroup.metrics.get(key);
	}

	public static Texture getTexture(String group, String key) {
		SheetGroup sheetGroup = groups.get(group);
		if (sheetGroup == null) {
			return null;
		}
		return sheetGroup.textures.get(key);
	}

	public static String getStats() {
		return "p: " + groups.size() + ", f: " + fonts.size() + ", t: "
				+ textureCount + ", c:" + freeSheets.size() + ", m: "
				+ Debug.getNativeHeapAllocatedSize();
	}

	public static void init(Context context) {
		groups = new HashMap<String, SheetGroup>();
		cacheDir = context.getFilesDir();
	}

	public static boolean hasTexture(String group, String key) {
		SheetGroup sheetGroup = groups.get(group);
		if (sheetGroup == null) {
			return false;
		}
		return sheetGroup.textures.containsKey(key);
	}

	/**
	 * @return all glyphs read, or null on failure
	 */
	protected static GlyphBitmap[] readCacheFile(String key) {
		File cacheFile = new File(cacheDir, key + ".cache");
		// File layout is an int glyph count followed by each glyph's own serialization. Any
		// exception, including a missing file, is printed and turns into null.
		try (FileInputStream in = new FileInputStream(cacheFile)) {
			DataInputStream din = new DataInputStream(new BufferedInputStream(
					in, 8 * 1024));
			int count = din.readInt();
			GlyphBitmap[] glyphs = new GlyphBitmap[count];
			for (int i = 0; i < count; i++) {
				glyphs[i] = GlyphBitmap.read(din);
			}
			din.close();
			return glyphs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Restores all sheet groups for the given context and drops the fonts.
	 */
	public static void restoreContext(GL10 gl) {
		// Sheets are refilled from disk, fonts are released with a null GL, and free sheets are
		// dropped from the list without a release call.
		FontCache.gl = gl;
		for (SheetGroup group : groups.values()) {
			group.restoreFromDisk(gl);
		}
		
		for (FontTexture font : fonts.values()) {
			font.release(null);
		}
		fonts.clear();
		
		freeSheets.clear();
	}

	public static Texture addTexture(String group, String key,
			GlyphBitmap[] glyphs, int[][] metrics) {
		SheetGroup sheetGroup = groups.get(group);
		if (sheetGroup == null) {
			// A group created here uses the default 1024x1024 sheet size unless setGroupSize was
			// called first.
			sheetGroup = new SheetGroup();
			sheetGroup.key = group;
			groups.put(group, sheetGroup);
		}
		return sheetGroup.addGlyphs(key, glyphs, metrics);
	}

	public static FontTexture getFont(Typeface font, int size) {
		// Fonts are keyed by size alone, so a later request with a different Typeface at a cached
		// size gets the first font.
		if (fonts.containsKey(size)) {
			return fonts.get(size);
		}

		int sheetVWidth, sheetVHeight;
		// Font sheet size follows the point size: size 12 gets 512x512 sheets, size 20 gets
		// 1024x1024.
		if (size <= 16) {
			sheetVWidth = 512;
			sheetVHeight = 512;
		} else {
			sheetVWidth = 1024;
			sheetVHeight = 1024;
		}
		FontTexture fontTexture = new FontTexture(font, size, sheetVWidth,
				sheetVHeight, fontScale);
		fonts.put(size, fontTexture);
		return fontTexture;
	}

	protected static void writeCacheFile(String key, GlyphBitmap[] glyphs) {
		File cacheFile = new File(cacheDir, key + ".cache");
		// Writes the same count-then-glyphs layout that readCacheFile expects. Failures are only
		// printed, so the caller still returns the sheet normally.
		try (FileOutputStream out = new FileOutputStream(cacheFile)) {
			DataOutputStream dout = new DataOutputStream(
					new BufferedOutputStream(out, 8 * 1024));
			dout.writeInt(glyphs.length);
			for (int i = 0; i < glyphs.length; i++) {
				glyphs[i].write(dout);
			}
			dout.flush();
			dout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setLocked(String key, boolean lock) {
		if (lock) {
			lockedKeys.add(key);
		} else {
			lockedKeys.remove(key);
		}
	}

	/**
	 * Only sheets obtained later use the new size; sheets the group already has keep theirs.
	 */
	public static void setGroupSize(String key, int maxWidth, int maxHeight) {
		SheetGroup sheetGroup = groups.get(key);
		if (sheetGroup == null) {
			sheetGroup = new SheetGroup();
			sheetGroup.key = key;
			groups.put(key, sheetGroup);
		}
		sheetGroup.sheetWidth = maxWidth;
		sheetGroup.sheetHeight = maxHeight;
	}

	public static void removeGlyphs(String group, String key) {
		SheetGroup sheetGroup = groups.get(group);
		if (sheetGroup != null) {
			sheetGroup.removeGlyph(key);
		}
	}

	public static void reloadTextures(GL10 gl) {
		FontCache.gl = gl;
		// A null gl is stored, but nothing is rebound.
		if (gl != null) {
			for (SheetGroup sheetGroup : groups.values()) {
				sheetGroup.reloadSheets(gl);
			}
		}
	}
}
