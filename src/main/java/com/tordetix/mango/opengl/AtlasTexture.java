package com.tordetix.mango.opengl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class AtlasTexture extends Texture {
	/**
	 * Each entry is {x, y, width, height}, kept sorted by x, then y; entries are edited in place.
	 */
	protected ArrayList<int[]> freeRects = new ArrayList<int[]>();
	protected boolean linear;
	
	/**
	 * The three lists are index-aligned and only change under the pendingItems lock.
	 */
	protected List<GlyphBitmap> pendingItems = new ArrayList<GlyphBitmap>();
	protected List<Integer> pendingX = new ArrayList<Integer>();
	protected List<Integer> pendingY = new ArrayList<Integer>();

	public AtlasTexture(int width, int height) {
		this.width = width;
		this.height = height;

		this.uploaded = false;
		freeRects.add(new int[] { 0, 0, width, height });
		linear = true;
	}

	// Finds where to insert a rectangle in the list
	// Rectangle is inserted so that the list stays sorted
	private int insertFree(int[] rect, int start) {
		// start is only a lower bound and must not lie past the sorted position. A new rect goes
		// before entries that compare equal.
		int pos = start;
		while (pos < freeRects.size() && compareRects(rect, freeRects.get(pos)) > 0)
			pos++;

		freeRects.add(pos, rect);

		return pos;
	}

	private int compareRects(int[] a, int[] b) {
		if (a[0] < b[0])
			return -1;
		else if (a[0] == b[0]) {
			if (a[1] < b[1])
				return -1;
			else if (a[1] == b[1])
				return 0;
			else
				return 1;
		} else
			return 1;
	}

	/**
	 * Looks for rects that continue base to the right until width is covered, each starting
	 * exactly at the previous right edge and sharing a band of at least height with all before it.
	 * Returns {bandTop, pos, i1, ...} or null. Base {0,0,10,20}, width 25, height 8 and next
	 * {10,5,20,10} share band 5..15, giving {5, pos, i}.
	 */
	private int[] findSpanningRects(int[] base, int pos, int width, int height) {
		List<Integer> indices = new ArrayList<Integer>();
		indices.add(pos);
		int startY = base[1];
		int maxY = startY + base[3];
		int reqWidth = width - base[2];
		int x = base[0] + base[2];
		for (int i = pos + 1; i < freeRects.size(); i++) {
			int[] r = freeRects.get(i);
			// The list is sorted by x, so once a rect starts past x no later one can start at x.
			if (r[0] > x) {
				// no more candidates
				return null;
			} else if (r[0] == x) {
				// check if adjacent
				int startY2 = Math.max(startY, r[1]);
				int maxY2 = Math.min(maxY, r[1] + r[3]);
				if (maxY2 - startY2 >= height) {
					// border of proposed rect matches
					indices.add(i);
					reqWidth -= r[2];
					if (reqWidth <= 0) {
						// Done! Create indices
						int[] ret = new int[indices.size() + 1];
						ret[0] = startY2;
						// add rest
						for (int j = 0, k = 1; j < indices.size(); j++, k++)
							ret[k] = indices.get(j).intValue();
						return ret;
					} else {
						startY = startY2;
						maxY = maxY2;
						x += r[2];
					}
				}
			} // else: doesn't match exactly, keep on searching
		}
		
		return null;
	}

	/**
	 * r1 and r2 touch vertically and r1 sorts first, so it starts at or left of r2. Writes up to
	 * three rects: r1's part left of r2, the shared x span with both heights joined, and what
	 * sticks out right; returns the count. r1 {0,0,10,5} and r2 {4,5,10,3} give {0,0,4,5},
	 * {4,0,6,8}, {10,5,4,3}.
	 */
	private int splitOverlap(int[] r1, int[] r2, int[][] result) {
		int split = 0;
		int x = r1[0] + r1[2];
		int maxX2 = r2[0] + r2[2];
		if (r1[1] < r2[1]) {
			if (r1[0] < r2[0]) {
				if (x < maxX2) {
					// r1 is first, split into three parts
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r1[1], x - r2[0], r1[3] + r2[3] };
					result[split++] = new int[] { x, r2[1], maxX2 - x, r2[3] };	
				} else if (x == maxX2) {
					// r1 is larger, split into two parts
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r1[1], x - r2[0], r1[3] + r2[3] };
				} else {
					// r1 contains r2, split into three parts
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r1[1], maxX2 - r2[0], r1[3] + r2[3] };
					result[split++] = new int[] { maxX2, r1[1], x - maxX2, r1[3] };
				}
			} else {
				if (x < maxX2) {
					// full overlap at start
					result[split++] = new int[] { r1[0], r1[1], r1[2], r1[3] + r2[3] };
					result[split++] = new int[] { x, r2[1], maxX2 - x, r2[3] };
				} else if (x == maxX2) {
					// completely equal
					result[split++] = new int[] { r1[0], r1[1], r1[2], r1[3] + r2[3] };
				} else {
					// r1 is larger
					result[split++] = new int[] { r1[0], r1[1], r2[2], r1[3] + r2[3] };
					result[split++] = new int[] { maxX2, r1[1], x - maxX2, r1[3] };
				}
			}
		} else {
			if (r1[0] < r2[0]) {
				if (x < maxX2) {
					// r1 is first, split into three parts
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r2[1], x - r2[0], r1[3] + r2[3] };
					result[split++] = new int[] { x, r2[1], maxX2 - x, r2[3] };
				} else if (x == maxX2) {
					// r1 is larger, split into two parts
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r2[1], x - r2[0], r1[3] + r2[3] };
				} else {
					// full overlap at the end
					result[split++] = new int[] { r1[0], r1[1], r2[0] - r1[0], r1[3] };
					result[split++] = new int[] { r2[0], r2[1], maxX2 - r2[0], r1[3] + r2[3] };
					result[split++] = new int[] { maxX2, r1[1], x - maxX2, r1[3] };
				}
			} else {
				if (x < maxX2) {
					// full overlap at start
					result[split++] = new int[] { r1[0], r2[1], r1[2], r1[3] + r2[3] };
					result[split++] = new int[] { x, r2[1], maxX2 - x, r2[3] };
				} else if (x == maxX2) { 
					// completely equal
					result[split++] = new int[] { r1[0], r2[1], r1[2], r1[3] + r2[3] };
				} else {
					// r1 is larger
					result[split++] = new int[] { r1[0], r2[1], r2[2], r1[3] + r2[3] };
					result[split++] = new int[] { maxX2, r1[1], x - maxX2, r1[3] };
				}
			}
		}
		return split;
	}

	// Merges a rectangle with adjacent free rectangles (that are directly to the
	// right)
	private void mergeAt(int pos) {
		int[] rect = freeRects.get(pos);
		int x = rect[0] + rect[2];
		for (int i = pos + 1; i < freeRects.size(); i++) {
			int[] r = freeRects.get(i);
			if (r[0] == x) {
				if (r[1] == rect[1] && r[3] == rect[3]) {
					// adjacent, merge
					rect[2] += r[2];
					freeRects.remove(i);
					break;
				} else {
					// shouldn't merge in this case:
					// XXXXXXXX...
					//     XXXXXXXX
					// = wasted space
					continue;
				}
			} else if (r[0] > x) {
				// no candidates, quit
				break;
			} // else: keep searching
		}

		// Look if we need to merge with items to the left
		for (int i = pos - 1; i >= 0; i--) {
			int[] r = freeRects.get(i);
			if (r[0] + r[2] == rect[0] && r[1] == rect[1] && r[3] == rect[3]) {
				// shares left border, merge
				r[2] += rect[2];
				freeRects.remove(pos);
				break;
			}
		}
	}

	// Merges rectangles in the given interval that overlap or are adjacent
	private void mergeFreeRects(int minX, int maxX) {
		boolean needSort = false;

		int i = 0;
		while (i < freeRects.size()-1) {
			int[] rx1 = freeRects.get(i);
			int mx1 = rx1[0] + rx1[2];
			if (mx1 <= minX) {
				// no overlap, skip to next item
				i++;
				continue;
			}

			if (rx1[0] >= maxX)
				// out of range, skip to end
				break;

			// search for item that intersects
			int j = i + 1;
			while (j < freeRects.size()) {
				int[] ry1 = freeRects.get(j);

				if (ry1[0] >= mx1) {
					// out of range, continue with the next item
					break;
				}
				
				// The x spans already overlap, since ry1 starts inside rx1; this only tests that
				// one sits directly on the other.
				if (ry1[1] != rx1[1] + rx1[3] && rx1[1] != ry1[1] + ry1[3]) {
					// not bordering, keep on searching
					j++;
					continue;
				}

				minX = Math.min(rx1[0], minX);
				maxX = Math.max(ry1[0] + ry1[2], maxX);

				// re-arrange the intersecting rects
				int[][] rs = new int[3][];
				int split = splitOverlap(rx1, ry1, rs);

				// recycle:
				freeRects.remove(j);
				// rx1 keeps its slot and takes the first piece, which starts at the same x.
				System.arraycopy(rs[0], 0, rx1, 0, 4);

				// add rest:
				for (int k = 1; k < split; k++) {
					insertFree(rs[k], j);
				}

				needSort = true;

				// Re-examine the reshaped rx1 at the same index against its new neighbours.
				i--; // index will be incremented when going back to the outer loop

				break;
			}

			i++;
		}

		if (needSort) {
			// Side-by-side rects may now be mergeable
			i = 0;
			while (i < freeRects.size()-1) {
				int[] r1 = freeRects.get(i);
				int mx1 = r1[0] + r1[2];

				i++;
				for (int j = i; j < freeRects.size(); j++) {
					int[] r2 = freeRects.get(j);

					if (r2[0] > mx1)
						// Doesn't overlap anymore, quit
						break;
					else if (r2[0] == mx1) {
						if (r2[1] == r1[1] && r2[3] == r1[3]) {
							// Merged rect: replace r1, remove r2

							r1[2] += r2[2];
							mx1 += r2[2];
							freeRects.remove(j);
							j--;
						} else {
							// Does not perfectly match. continue looking
							continue;
						}
					} else {
						// May still overlap
						continue;
					}
				}
			}
		}
	}

	/**
	 * Returns {x, y, waste} for putting a width by height item at the top-left of free rect rc, or
	 * null if it cannot go there. With commit false the free list is untouched; with commit true
	 * the placed area is cut out of it.
	 */
	private int[] tryPlace(int rc, int width, int height, boolean commit) {
		int[] rect = freeRects.get(rc);
		if (rect[3] < height)
			return null; // Height too low

		int[] result = new int[3];

		if (rect[2] >= width) {
			// Rectangle fits in a single rect
			result[0] = rect[0];
			result[1] = rect[1];

			// A leftover narrower than 40 counts as its area, while a wider one counts 0 as still
			// usable. A 50-wide rect holding a 45-wide, 10-high item scores 50; with a 10-wide
			// item the leftover is 40 and scores 0.
			if (rect[2] - width < 40)
				result[2] = (rect[2] - width) * height;
			else
				result[2] = 0;

			if (commit) {
				if (rect[2] == width) {
					// Same width, update Y and height
					rect[1] += height;
					rect[3] -= height;
				} else {
					// Create a new rect at right
					int[] nr = new int[] { rect[0] + width, rect[1], rect[2] - width, rect[3] };
					rect[1] += height;
					rect[3] -= height;
					rect[2] = width;
					
					// The new rect starts further right, so it sorts after rc and rc still points
					// at the shrunk rect.
					insertFree(nr, rc+1);
				}

				if (rect[3] == 0) {
					// Same height, remove rect
					freeRects.remove(rc);
				} else {
					mergeAt(rc);
				}
			}

			return result;
		} else {
			// Spanning rect
			// Search for free areas next to this one
			int[] indices = findSpanningRects(rect, rc, width, height);
			if (indices == null)
				return null;
			
			// check how much space we're wasting
			result[0] = rect[0];
			// Every spanned rect is cut at the common band top found by findSpanningRects, not at
			// the base rect's own top.
			result[1] = indices[0];
			result[2] = 0;

			int start = result[0];
			for (int i = 1; i < indices.length; i++) {
				int[] r = freeRects.get(indices[i]);
				// w is how much of this rect the item covers; only the last rect can be covered
				// partly.
				int w = Math.min(start + width - r[0], r[2]);

				// size of waste at top
				if (indices[0] - r[1] < 40 || (r[2] >= 40 && w < 40))
					// count only small waste, or waste beside a narrow use of a wide rect
					result[2] += (indices[0] - r[1]) * w;

				// size of waste at bottom
				if ((r[1] + r[3] - indices[0] - height < 40) || (r[2] >= 40 && w < 40))
					// count only small waste, or waste beside a narrow use of a wide rect
					result[2] += (r[1] + r[3] - indices[0] - height) * w;

				if (i == indices.length - 1) {
					// add waste at right side
					if (r[2] - w < 40)
						result[2] += r[3] * (r[2] - w);
				}
			}

			if (commit) {
				// split rects
				int[] affected = new int[indices.length * 2]; // max number of
																// items
				int affectedCount = 0;

				// Walk the spanned rects from last to first so inserting or removing at one index
				// never shifts the indices still to be handled; the indices ascend because
				// findSpanningRects scans forward.
				for (int i = indices.length - 1; i >= 1; i--) {
					int[] r = freeRects.get(indices[i]);
					int w = Math.min(start + width - r[0], r[2]);

					if (i == indices.length - 1 && r[2] - w > 0) {
						// Add a new rect right
						insertFree(new int[] { r[0] + w, r[1], r[2] - w, r[3] }, indices[i] + 1);
					}

					if (indices[0] > r[1] && r[1] + r[3] > indices[0] + height) {
						// split in two
						// One item above, one below.
						// Add a rect below
						int[] upper = new int[4];
						upper[0] = r[0];
						upper[1] = indices[0] + height;
						upper[2] = w;
						upper[3] = r[1] + r[3] - indices[0] - height;

						r[2] = w;
						r[3] = indices[0] - r[1];

						freeRects.add(indices[i] + 1, upper);

						// Every position recorded so far lies above indices[i], so the insertion
						// at indices[i] + 1 moves each of them up by one.
						for (int j = 0; j < affectedCount; j++)
							affected[j]++; // because of insertion of new
											// element

						affected[affectedCount++] = indices[i] + 1;
						affected[affectedCount++] = indices[i]; // original item
					} else if (indices[0] > r[1]) {
						// Above
						r[2] = w;
						r[3] = indices[0] - r[1];

						affected[affectedCount++] = indices[i]; // original item
					} else if (r[1] + r[3] > indices[0] + height) {
						// Below
						r[2] = w;
						r[3] = r[1] + r[3] - indices[0] - height;
						r[1] = indices[0] + height;

						affected[affectedCount++] = indices[i]; // original item
					} else {
						// Remove
						freeRects.remove(indices[i]);

						// shift the indices of items after the removed one
						for (int j = 0; j < affectedCount; j++)
							affected[j]--;
					}
				}

				// Merge adjacent rects
				for (int i = 0; i < affectedCount; i++)
					mergeAt(affected[i]);
			}

			return result;
		}
	}

	@Override
	public void bind(GL10 gl) {
		if (!uploaded) {
			int[] temp = new int[1];
			gl.glGenTextures(1, temp, 0);
			textureId = temp[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, linear ? GL10.GL_LINEAR : GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, linear ? GL10.GL_LINEAR : GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			
			// Storage is allocated with no pixel data; contents come only from the pending uploads
			// below.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			
			uploaded = true;
			
			// release decrements only when uploaded is set, keeping this count balanced.
			FontCache.textureCount++;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		
		synchronized (pendingItems) {
			if (pendingItems.size() > 0) {
				for (int i = 0; i < pendingItems.size(); i++)
					pendingItems.get(i).upload(gl, pendingX.get(i), pendingY.get(i));

				pendingItems.clear();
				pendingX.clear();
				pendingY.clear();
			}
		}
	}
	
	@Override
	public void release(GL10 gl) {
		if (uploaded && gl != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[] { textureId }, 0);

			uploaded = false;
			
			FontCache.textureCount--;
		}
	}

	/**
	 * Places every bitmap or none, widest first; rects is filled at each bitmap's own index.
	 * Returns false after undoing this call's placements.
	 */
	public boolean placeAll(GlyphBitmap[] bitmaps, int[][] rects) {
		// Sort by width, widest first
		final int count = bitmaps.length;
		int[] order = new int[count];
		for (int i = 0; i < count; i++)
			order[i] = i;

		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				if (bitmaps[order[i]].getWidth() < bitmaps[order[j]].getWidth()) {
					final int temp = order[i];
					order[i] = order[j];
					order[j] = temp;
				}
			}
		}
		
		synchronized(pendingItems) {
			for (int i = 0; i < count; i++) {
				int index = order[i];
				rects[index] = placeItem(bitmaps[index]);
				
				// Each earlier placeItem appended exactly one pending entry, so popping from the
				// end undoes them in reverse. The lock is held for the whole loop, so no other
				// entries can sit in between.
				if (rects[order[i]] == null) {
					// failed to place, remove previous operations
					int item = pendingItems.size()-1;
					for (int j = i-1; j >= 0; j--) {
						// freeRect stores this array itself in the free list, so the caller's
						// rects entry is then owned by the atlas and may change.
						freeRect(rects[order[j]]);
						pendingItems.remove(item);
						pendingX.remove(item);
						pendingY.remove(item);
						item--;
					}
					
					return false;
				}
			}
		}
		
		return true;
	}

	public int[] placeItem(GlyphBitmap bmp) {
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();

		// Find the free rect with the least waste; a perfect fit ends the search
		int minWaste = Integer.MAX_VALUE;
		int minRc = -1;
		for (int rc = 0; rc < freeRects.size(); rc++) {
			int[] tp = tryPlace(rc, w, h, false);
			if (tp != null) {
				// A score of 0 ends the search, so an exact fit and any leftover of 40 or more are
				// treated alike.
				if (tp[2] == 0) {
					minRc = rc;
					break;
				} else if (tp[2] < minWaste) {
					minWaste = tp[2];
					minRc = rc;
				}
			}
		}
		
		if (minRc == -1)
			return null; // couldn't place
		
		int[] sp = tryPlace(minRc, w, h, true);

		// queue the bitmap for upload
		synchronized(pendingItems) {
			pendingItems.add(bmp);
			pendingX.add(sp[0]);
			pendingY.add(sp[1]);
		}

		return new int[] { sp[0], sp[1], w, h };
	}
	
	/**
	 * True only once merging has rebuilt the single full-size rect the atlas starts with.
	 */
	public boolean isEmpty() {
		if (freeRects.size() == 1) {
			int[] rect = freeRects.get(0);
			if (rect[0] == 0 && rect[1] == 0 && rect[2] == width && rect[3] == height)
				return true;
		}
		
		return false;
	}

	public void reset() {
		// Only the free list is reset; pending uploads and the GL texture stay.
		freeRects.clear();
		freeRects.add(new int[] { 0, 0, width, height });
	}

	public void freeRect(int[] rect) {
		// The array is stored as is and later merges edit it in place.
		insertFree(rect, 0);
		mergeFreeRects(rect[0], rect[0] + rect[2]);
	}
	
	public void addFreeRects(int[][] rects) {
		// An inverted starting range; with an empty array it stays inverted and nothing merges.
		int minX = width;
		int maxX = 0;
		
		for (int i = 0; i < rects.length; i++) {
			insertFree(rects[i], 0);
			if (rects[i][0] < minX)
				minX = rects[i][0];
			if (rects[i][0] + rects[i][2] > maxX)
				maxX = rects[i][0] + rects[i][2];
		}
		
		mergeFreeRects(minX, maxX);
	}

	public void invalidate() {
		uploaded = false;
	}

	public void addPending(GlyphBitmap[] bitmaps, int[][] rects) {
		for (int i = 0; i < bitmaps.length; i++) {
			synchronized(pendingItems) {
				pendingItems.add(bitmaps[i]);
				pendingX.add(rects[i][0]);
				pendingY.add(rects[i][1]);
			}
		}
	}

	public void setLinear(boolean linear) {
		// Read only when bind creates the texture, so a change applies from the next creation.
		this.linear = linear;
	}
}
