/*
 * Records texture sub-rectangles as quads. Each quad's source rectangle is stored as shorts, and
 * its texture coordinates are stored as raw float bits that callers can copy into int vertex
 * arrays. addQuad appends a quad and returns its index, which the getters and copyQuadVertices
 * take. clear only resets count, so the arrays are reused.
 */
package com.tordetix.mango.opengl;

public class QuadBatch {
	protected Texture texture;
	protected int count = 0;
	/**
	 * Texture coordinates as float bits, 12 per quad: two triangles
	 * (u1,v1)(u2,v1)(u1,v2) and (u2,v1)(u1,v2)(u2,v2).
	 */
	protected int[] vertices;
	/**
	 * {@code
	 *    0     1     2     3
	 *   srcX srcY width height
	 * }
	 */
	protected short[] indices;

	public QuadBatch(Texture texture, int initialRoom) {
		this.texture = texture;
		this.vertices = new int[initialRoom * 12];
		this.indices = new short[initialRoom * 4];
	}
	
	public void clear() {
		count = 0;
	}

	public int addQuad(int srcX, int srcY, int width, int height) {
		grow();
		int srcIndex = count * 4;
		// Values are narrowed to short, so a coordinate above 32767 wraps.
		indices[srcIndex] = (short) srcX;
		indices[srcIndex + 1] = (short) srcY;
		indices[srcIndex + 2] = (short) width;
		indices[srcIndex + 3] = (short) height;

		// v1 is the bottom edge and v2 the top. On a 256x256 texture, srcX 64, srcY 0, width 32,
		// height 32 give u1 0.25, u2 0.375, v1 0.125 and v2 0.0.
		float u1 = srcX / (float) texture.width;
		float v1 = (srcY + height) / (float) texture.height;
		float u2 = width / (float) texture.width + u1;
		float v2 = v1 - height / (float) texture.height;
		int ui1 = Float.floatToRawIntBits(u1);
		int vi1 = Float.floatToRawIntBits(v1);
		int ui2 = Float.floatToRawIntBits(u2);
		int vi2 = Float.floatToRawIntBits(v2);

		int vIndex = count * 12;
		vertices[vIndex++] = ui1;
		vertices[vIndex++] = vi1;
		vertices[vIndex++] = ui2;
		vertices[vIndex++] = vi1;
		
		vertices[vIndex++] = ui1;
		vertices[vIndex++] = vi2;
		vertices[vIndex++] = ui2;
		vertices[vIndex++] = vi1;
		
		vertices[vIndex++] = ui1;
		vertices[vIndex++] = vi2;
		vertices[vIndex++] = ui2;
		vertices[vIndex++] = vi2;
		return count++;
	}
	
	protected void grow() {
		// Grows by half the current room, with a minimum of one quad. A batch with room for 10
		// quads (120 ints) gains 5, and one created with room 0 gains 1.
		if (count >= vertices.length / 12) {
			// grow by half, at least by one quad
			int growSize = Math.max(1, vertices.length / 24);
			int[] oldVertices = vertices;
			vertices = new int[oldVertices.length + growSize * 12];
			System.arraycopy(oldVertices, 0, vertices, 0, oldVertices.length);
			short[] oldIndices = indices;
			indices = new short[oldIndices.length + growSize * 4];
			System.arraycopy(oldIndices, 0, indices, 0, oldIndices.length);
		}
	}

	public void copyQuadVertices(int index, int flipRotate, int[] dst, int dstIndex) {
		int srcIndex = index * 12;
		int u1;
		int v1;
		int u2;
		int v2;
		// flipRotate values pair up: 0/5 copy unchanged, 1/4 swap v, 2/7 swap u, and 3/6 swap
		// both. Any other value leaves dst untouched.
		switch (flipRotate) {
			case 0:
			case 5:
				System.arraycopy(vertices, srcIndex, dst, dstIndex, 12);
				return;
			case 1:
			case 4:
				// v swapped
				u1 = vertices[srcIndex];
				// Offsets 0, 1, 2 and 5 hold u1, v1, u2 and v2 in the layout addQuad writes.
				v1 = vertices[srcIndex + 5];
				u2 = vertices[srcIndex + 2];
				v2 = vertices[srcIndex + 1];
				break;
			case 2:
			case 7:
				// u swapped
				u1 = vertices[srcIndex + 2];
				v1 = vertices[srcIndex + 1];
				u2 = vertices[srcIndex];
				v2 = vertices[srcIndex + 5];
				break;
			case 3:
			case 6:
				// u and v swapped
				u1 = vertices[srcIndex + 2];
				v1 = vertices[srcIndex + 5];
				u2 = vertices[srcIndex];
				v2 = vertices[srcIndex + 1];
				break;
			default:
				return;
		}
		dst[dstIndex++] = u1;
		dst[dstIndex++] = v1;
		dst[dstIndex++] = u2;
		dst[dstIndex++] = v1;

		dst[dstIndex++] = u1;
		dst[dstIndex++] = v2;
		dst[dstIndex++] = u2;
		dst[dstIndex++] = v1;

		dst[dstIndex++] = u1;
		dst[dstIndex++] = v2;
		dst[dstIndex++] = u2;
		dst[dstIndex] = v2;
	}

	public int size() {
		return count;
	}

	public int getHeight(int index) {
		return indices[index * 4 + 3];
	}

	public int getWidth(int index) {
		return indices[index * 4 + 2];
	}

	public int getX(int index) {
		return indices[index * 4];
	}
	
	public int getY(int index) {
		return indices[index * 4 + 1];
	}

	public Texture getTexture() {
		return texture;
	}

}
