package com.tordetix.mango.opengl;

import android.content.Context;

/**
 * The GL view of the engine's screens.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	public GLSurfaceView(Context context) {
		super(context);
	}
}
