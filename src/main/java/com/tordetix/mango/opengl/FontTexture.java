/*
 * Renders text through a glyph atlas texture. Each character is drawn once with an Android Canvas
 * into its own bitmap, queued, and copied into the GL texture on the next bind, while a QuadBatch
 * records its region. Strings are turned into sprite meshes once and kept in textCache, which is
 * also a circular LRU list headed by lruHead. drawText and drawTextScaled translate and scale the
 * cached mesh to the requested position and size. When the atlas fills, every glyph, pending
 * upload and cached mesh is discarded together, so a cached string never refers to a glyph slot
 * that has been reused.
 */
package com.tordetix.mango.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class FontTexture extends Texture {
	protected Typeface typeface;
	
	protected Paint paint;
	protected transient Canvas scratchCanvas;
	
	protected QuadBatch packer;
	protected short[] charIndex;
	/**
	 * cursorX and cursorY are the top-left corner of the next free slot; glyphs fill rows of
	 * lineHeight from left to right.
	 */
	protected int cursorX, cursorY, lineHeight, baseline;
	
	/**
	 * Three parallel lists of glyph bitmaps and their atlas positions, filled by cacheGlyph and
	 * drained by bind; every access holds the pendingBitmaps lock.
	 */
	protected List<Bitmap> pendingBitmaps = new ArrayList<Bitmap>();
	protected List<Integer> pendingX = new ArrayList<Integer>(), pendingY = new ArrayList<Integer>();

	protected float scale;
	protected int textSize;
	
	protected CachedText lruHead = null;
	protected HashMap<String, CachedText> textCache = new HashMap<String, CachedText>();
	
	public FontTexture(Typeface font, int textSize, int textureWidth, int textureHeight, float scale) {
		this.scratchCanvas = new Canvas();
		this.width = textureWidth;
		this.height = textureHeight;
		uploaded = false;
		this.typeface = font;
		this.textSize = textSize;
		this.scale = scale;
		
		paint = new Paint();
		paint.setTypeface(font);
		paint.setAntiAlias(true);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(textSize);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// metrics.top is negative, lying above the baseline, so baseline is the distance from a
		// slot's top edge down to the baseline, and lineHeight spans top to bottom.
		lineHeight = metrics.bottom - metrics.top;
		baseline = -metrics.top;
		cursorX = 0;
		cursorY = 0;
		// One entry per UTF-16 char value, holding the glyph's quad index in packer, or -1 while
		// the glyph is not in the atlas.
		charIndex = new short[0x10000];
		Arrays.fill(charIndex, (short)-1);
		packer = new QuadBatch(this, 100);
	}
	
	@Override @SuppressWarnings("deprecation")
	public void bind(GL10 gl) {
		// The first bind creates the texture and allocates empty width x height RGBA storage;
		// glyph pixels arrive only through the pending uploads below.
		if(!uploaded) {
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			textureId = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			if(scale >= 1) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);				
			} else {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);				
			}
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, 
					GL10.GL_UNSIGNED_BYTE, null);
			uploaded = true;
			FontCache.textureCount++;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		
		// Copies each queued glyph bitmap into its slot, then empties all three lists together so
		// their indexes stay aligned.
		synchronized(pendingBitmaps) {
			if(pendingBitmaps.size() > 0) {
				for(int i = 0; i < pendingBitmaps.size(); i++) {
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, pendingX.get(i), pendingY.get(i), pendingBitmaps.get(i));
				}
				
				pendingBitmaps.clear();
				pendingX.clear();
				pendingY.clear();
			}
		}
	}
	
	@Override
	public void release(GL10 gl) {
		if(uploaded && gl != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int[] textures = { textureId };
			gl.glDeleteTextures(1, textures, 0);
			uploaded = false;
			FontCache.textureCount--;
		}
		// Runs even when no texture was uploaded, so the buffers of cached meshes always go back
		// to the pool.
		clearCache();
	}
	
	/**
	 * Reserves the next slot for one character, renders it and queues it for upload. It returns
	 * false when the atlas has no room, after resetting it; in that case the character is not
	 * cached and the caller must start over. Example: with width 256 and cursorX 250, a 10-pixel
	 * glyph wraps to x 0 on the next row, and if that row's bottom passes height, everything is
	 * reset.
	 */
	protected boolean cacheGlyph(char character) {
		String text = "" + character;
		int charWidth = (int)paint.measureText(text);
		
		if(cursorX + charWidth > width) {
			cursorX = 0;
			cursorY += lineHeight;
		}
		
		if(cursorY + lineHeight > height) {
			// Texture is full: drop every cached glyph and start over
			cursorY = cursorX = 0;
			Arrays.fill(charIndex, (short)-1);
			synchronized(pendingBitmaps) {
				pendingBitmaps.clear();
				pendingX.clear();
				pendingY.clear();
			}
			packer.clear();
			// Cached meshes point at quads that packer.clear() dropped, so they are discarded too.
			clearCache();
			
			return false;
		}

		// Each glyph bitmap is a full line tall with text drawn at baseline, so glyphs placed at
		// the same y share one baseline.
		Bitmap bmp = Bitmap.createBitmap(charWidth, lineHeight, Bitmap.Config.ARGB_8888);
		scratchCanvas.setBitmap(bmp);
		scratchCanvas.drawText(text, 0, baseline, paint);
		
		synchronized(pendingBitmaps) {
			pendingBitmaps.add(bmp);
			pendingX.add(cursorX);
			pendingY.add(cursorY);
		}
		
		// The quad index is stored as a short and read back elsewhere with & 0xFFFF.
		charIndex[character & 0xFFFF] = (short)packer.addQuad(cursorX, cursorY, charWidth, lineHeight);
		
		cursorX += charWidth;
		return true;
	}

	/**
	 * Walks the circular list once from lruHead, returning each mesh's texture-coordinate and
	 * vertex buffers to BufferPool, then empties both the list and the map.
	 */
	protected void clearCache() {
		if(lruHead == null) return;
		
		CachedText text = lruHead;
		do {
			BufferPool.recycle(text.fillMesh.texCoords);
			BufferPool.recycleShortBuffer(text.fillMesh.vertices);
			if(text.outlineMesh != null) {
				BufferPool.recycle(text.outlineMesh.texCoords);
				BufferPool.recycleShortBuffer(text.outlineMesh.vertices);
			}
			text = text.next;
		} while(text != lruHead);
		
		lruHead = null;
		textCache.clear();
	}

	/**
	 * Builds the outline mesh by stamping each glyph eight times, offset one pixel in every
	 * direction around the centre, giving a one-pixel halo that the fill mesh is drawn over. The
	 * geometry pool is sized at 16 per character, eight times the 2 that lookupText uses for one
	 * sprite per character. Glyph indexes are read straight from charIndex, which holds because
	 * any atlas reset clears the whole text cache.
	 */
	protected void buildMesh(CachedText text) {
		int charCount = text.text.length();
		SpriteBatch batch = new SpriteBatch(0, 0, 1.0f, null, new GeometryPool(charCount * 16));

		int x = text.x, y = text.y;
		for(int i = 0; i < charCount; i++) {
			char ch = text.text.charAt(i);
			int glyph = charIndex[ch & 0xFFFF] & 0xFFFF;
			batch.drawSprite(packer, glyph, 0, x - 1, y - 1, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x, y - 1, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x + 1, y - 1, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x - 1, y, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x + 1, y, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x - 1, y + 1, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x, y + 1, 0xFFFFFFFF);
			batch.drawSprite(packer, glyph, 0, x + 1, y + 1, 0xFFFFFFFF);
			x += packer.getWidth(glyph);
		}
		
		batch.flushPending();
		
		text.outlineMesh = batch.batches.get(0);	}

	/**
	 * The text is looked up at (x + 1, y + 1) so that the halo, which reaches one pixel left and
	 * up, starts at x and y. Meshes are built at the position where the string was first cached,
	 * so the origin is shifted by the difference and shifted back afterwards; cached at x 11 and
	 * drawn at x 50, the shift is 40. When textSize differs, the mesh is scaled by textSize /
	 * this.textSize, so the shift uses the scaled cached position: 24 over 12 gives scale 2 and a
	 * shift of 51 - 22 = 29.
	 */
	public void drawTextScaled(GlGraphics graphics, String text, int x, int y, int color, int outlineColor, int textSize) {
		if(text == null || text.length() == 0) return;
		CachedText ctext = lookupText(text, x + 1, y + 1, true);
		
		if(textSize == this.textSize) {
			graphics.translate(x + 1 - ctext.x, y + 1 - ctext.y);
			// The outline goes first so the fill is drawn on top of it.
			graphics.addQuads(ctext.outlineMesh, outlineColor);
			graphics.addQuads(ctext.fillMesh, color);
			graphics.translate(ctext.x - x - 1, ctext.y - y - 1);			
		} else {
			float curScale = graphics.getScale();
			float scale = (float)textSize / this.textSize;
			graphics.translate(x + 1 - ctext.x*scale, y + 1 - ctext.y*scale);
			graphics.setScale(scale * curScale);
			graphics.addQuads(ctext.outlineMesh, outlineColor);
			graphics.addQuads(ctext.fillMesh, color);
			graphics.setScale(curScale);
			graphics.translate(-x - 1 + ctext.x*scale, -y - 1 + ctext.y*scale);
		}
	}
	
	/**
	 * Draws the fill only, with a ratio that also folds in this.scale. A ratio within 1% of 1 is
	 * treated as exact, so the mesh is only translated; for example, size 16 on a 32-size font
	 * with scale 2 gives 1.0.
	 */
	public void drawText(GlGraphics graphics, String text, int x, int y, int color, int textSize) {
		if(text == null || text.length() == 0) return;
		CachedText ctext = lookupText(text, x, y, false);
		
		float ratio = (float)textSize / this.textSize * this.scale;
		
		if(ratio <= 1.01f && ratio >= .99f) {
			graphics.translate(x - ctext.x, y - ctext.y);
			graphics.addQuads(ctext.fillMesh, color);
			graphics.translate(ctext.x - x, ctext.y - y);
		} else {
			float curScale = graphics.getScale();
			graphics.translate(x - ctext.x*ratio, y - ctext.y*ratio);
			graphics.setScale(ratio * curScale);
			graphics.addQuads(ctext.fillMesh, color);
			graphics.setScale(curScale);
			graphics.translate(-x + ctext.x*ratio, -y + ctext.y*ratio);
		}
	}

	/**
	 * Returns the cache entry for text, keyed by the string alone, so the position of the first
	 * call is baked into the mesh. On a hit it refreshes lastUsed, moves the entry to the head,
	 * and builds the outline lazily if asked. On a miss it lays out one sprite per character,
	 * caching glyphs as needed, then inserts the entry at the head and may evict the tail.
	 */
	protected CachedText lookupText(String text, int x, int y, boolean buildMesh) {
		CachedText ctext = textCache.get(text);
		if(ctext != null) {
			ctext.lastUsed = GlGraphics.frameCounter;
			
			// Move to the front of the LRU
			if(ctext != lruHead) {
				// Remove from current spot
				ctext.next.prev = ctext.prev;
				ctext.prev.next = ctext.next;
				
				// Add to the front
				ctext.prev = lruHead.prev;
				ctext.next = lruHead;
				ctext.prev.next = ctext;
				lruHead.prev = ctext;
				lruHead = ctext;
			}
			
			if(buildMesh && ctext.outlineMesh == null) {
				buildMesh(ctext);
			}
			
			return ctext;
		}
		
		int charCount = text.length();
		SpriteBatch batch = new SpriteBatch(0, 0, 1.0f, null, new GeometryPool(text.length() * 2));

		int textX = x;
		for(int i = 0; i < charCount; i++) {
			char ch = text.charAt(i);
			if(charIndex[ch & 0xFFFF] == -1) {
				if(!cacheGlyph(ch)) {
					// The atlas was reset, so glyphs cached earlier in this string are gone and the
					// sprites drawn from them are dropped. i = -1 becomes 0 after the increment,
					// restarting from the first char at x.
					batch.pool.reset();
					textX = x;
					i = -1;
					continue;
				}
			}
			
			int glyph = charIndex[ch & 0xFFFF] & 0xFFFF;
			batch.drawSprite(packer, glyph, 0, textX, y, 0xFFFFFFFF);
			textX += packer.getWidth(glyph);
		}

		batch.flushPending();

		ctext = new CachedText();
		ctext.text = text;
		ctext.x = x;
		ctext.y = y;
		ctext.fillMesh = batch.batches.get(0);
		ctext.lastUsed = GlGraphics.frameCounter;
		textCache.put(ctext.text, ctext);
		
		// Add to the LRU
		if(lruHead == null) {
			ctext.next = ctext;
			ctext.prev = ctext;
			lruHead = ctext;			
		} else {
			ctext.prev = lruHead.prev;
			ctext.next = lruHead;
			ctext.prev.next = ctext;
			lruHead.prev = ctext;
			lruHead = ctext;
			
			// Evict the least recently used entry if it has gone stale
			CachedText tail = ctext.prev;
			if(tail.lastUsed < GlGraphics.frameCounter - 5) {
				textCache.remove(tail.text);
				tail.prev.next = lruHead;
				lruHead.prev = tail.prev;
				
				BufferPool.recycle(tail.fillMesh.texCoords);
				BufferPool.recycleShortBuffer(tail.fillMesh.vertices);

				if(tail.outlineMesh != null) {
					BufferPool.recycle(tail.outlineMesh.texCoords);
					BufferPool.recycleShortBuffer(tail.outlineMesh.vertices);
				}
			}
		}
		
		if(buildMesh) {
			buildMesh(ctext);
		}
		
		return ctext;
	}

	/**
	 * Integer division happens before scale is applied: lineHeight 14, size 20 and textSize 12
	 * give 280 / 12 = 23, and times scale 1.5 that is 34.5, rounded up to 35.
	 */
	public int scaleSize(int size) {
		return (int)Math.ceil(lineHeight * size / textSize * scale);
	}
	
	public boolean matches(Typeface typeface, int textSize) {
		// The typeface is compared by reference, not by equals.
		return this.typeface == typeface && this.textSize == textSize;
	}

	public int measureWidth(String text, int size) {
		// The measured width is truncated to int, then scaled in the same integer order as
		// scaleSize.
		return (int)Math.ceil((int)paint.measureText(text) * size / 
				this.textSize * scale);
	}
	
	/**
	 * One cached string: its meshes, the position they were built at, the frame counter when it
	 * was last used, and its links in the circular LRU list.
	 */
	static protected class CachedText {
		public String text;
		public int x, y;
		public SpriteBatch.BatchEntry fillMesh;
		public SpriteBatch.BatchEntry outlineMesh;
		public int lastUsed;
		
		public CachedText next, prev;
	}
}
