/*
 * Shows a splash animation on an OpenGL ES 1 surface. A background thread asks for a redraw about
 * every 10 ms while the app is in the foreground and the view is shown, and each draw advances a
 * frame counter and paints sequence 0 of a SpriteAnimation centred on the screen, holding on its
 * last frame. hideLogo blocks until the requested number of frames has been drawn, then stops the
 * thread and removes the view on the main thread. The static instance refers to the most recently
 * built view.
 */
package com.tordetix.mango.ndk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.animate.SpriteAnimation;
import com.tordetix.mango.opengl.FontCache;
import com.tordetix.mango.opengl.GlGraphics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LogoView extends GLSurfaceView implements GLSurfaceView.Renderer, Runnable
{
	public static LogoView instance;
	protected volatile boolean running;
	protected int displayFrames;
	/**
	 * Starts at -5 and is raised before each draw, so the first four draws only clear the screen
	 * and the fifth paints frame 0. hideLogo waits for displayFrames, so 60 means 65 draws in all.
	 */
	protected int frameCount = -5;
	protected SpriteAnimation animation;
	public int viewWidth=0, viewHeight=0;
	
	public LogoView(Context context, String assetName, int durationFrames)
	{
		super(context);
		
		instance = this;
		displayFrames = durationFrames;
		
		setEGLContextClientVersion(1);
		setRenderer(this);
		// render only on request
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		running = true;
		// If the asset can't be loaded, animation stays null and the view draws black until it is
		// hidden.
		try
		{
			animation = new SpriteAnimation(assetName);
		}
		catch(Exception e)
		{
		}
		new Thread(this).start();
	}
	
	public void onDrawFrame(GL10 gl)
	{
		try
		{
			FontCache.reloadTextures(gl);
			
			gl.glClearColor(0,0,0,1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			
			GlGraphics g = new GlGraphics();
			
			// The counter advances even when there is no animation, so hideLogo still returns.
			frameCount++;
			if(animation!=null && frameCount>=0)
			{
				int frame = frameCount;
				// Clamps to the last frame; with a 40-frame sequence, counter 55 paints frame 39.
				if(frame>=animation.getSequenceDuration(0))
					frame = animation.getSequenceDuration(0)-1;
				animation.paintAnimation(g, 0, frame, AppState.screenWidth/2, AppState.screenHeight/2);
			}
			g.render(gl);
			g.releaseBatches();
			
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		// The size is passed to AppState after drawing, so the centre used for a draw comes from
		// the previous one.
		viewWidth = getWidth();
		viewHeight = getHeight();
		AppState.updateScreenSize(viewWidth, viewHeight);
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GlGraphics.screenWidth = width;
		GlGraphics.screenHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Maps x to 0..width and y to -height..0, putting (0,0) at the top-left corner with points
		// lower on the screen at negative y.
		gl.glOrthof(0.0f, width, -height, 0.0f, 1024, -1024);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GlGraphics.screenWidth = getWidth();
		GlGraphics.screenHeight = getHeight();
		gl.glViewport(0, 0, GlGraphics.screenWidth, GlGraphics.screenHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, GlGraphics.screenWidth, -GlGraphics.screenHeight, 0.0f, 1024, -1024);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
	}
	
	/**
	 * Polls every 20 ms on the calling thread; while the app is in the background or the view is
	 * hidden, no frames are drawn and the wait lasts until drawing resumes.
	 */
	public void hideLogo()
	{
		while(frameCount<displayFrames)
		{
			try{Thread.sleep(20);}catch(Exception e){}
		}
		
		running = false;
		AppState.runOnMainThreadAndWait(new Runnable()
		{
			public void run()
			{
				FontCache.releaseAll();
				AppInfo.frameLayout.removeView(LogoView.this);
			}
		});
	}
	
	/**
	 * Aims at one request every 10 ms; requestRender only marks the view dirty, so the real frame
	 * rate also depends on the GL thread.
	 */
	public void run()
	{
		while(running)
		{
			long time = System.currentTimeMillis();
			if(AppState.isForeground && isShown())
				requestRender();
			
			time = System.currentTimeMillis()-time;
			if(time<10)
			{
				try
				{
					Thread.sleep(10-time);
				}
				catch(Exception e)
				{
				}
			}
		}
	}
}
