/*
 * Bridges touch input and a fixed-rate frame loop to the native game layer. Touch callbacks append
 * Object[] records to pendingEvents: kind 0 holds single int x and y from the pointer callbacks,
 * and kind 1 holds parallel id and coordinate arrays from onTouch. The run loop waits for the logo
 * view, creates the native game and then repaints at frameDelayMs. Each onDrawFrame drains the
 * queue into NDKMain and runs one native main-loop step.
 */
package com.tordetix.mango.ndk;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.AppState;
import com.tordetix.mango.BaseActivity;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Canvas;

public class GameRenderer extends Canvas
	implements Runnable
{
	private boolean paused = false;
	/**
	 * Shared between the input threads and the render thread; Vector's own lock guards add, and
	 * onDrawFrame takes the same lock to snapshot and clear.
	 */
	protected Vector<Object[]> pendingEvents = new Vector<Object[]>();
	/**
	 * Target frame period in milliseconds used by run(); 16 gives about 62 frames per second.
	 */
	public static long frameDelayMs = 16;
	
	public GameRenderer() {
		setFullScreenMode(true);
	}

	@Override
	protected void l(int value) {}
	
	@Override
	protected void k(int value) {}
	
	public static float getScaledDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		AppState.activity.getWindowManager().
				getDefaultDisplay().getMetrics(dm);
        return dm.scaledDensity;
    }
	
	public static int getDpi() {
		DisplayMetrics dm = new DisplayMetrics();
		AppState.activity.getWindowManager().
				getDefaultDisplay().getMetrics(dm);
        return (int) dm.densityDpi;
    }

	/**
	 * Each queue method stores a kind-1 record of kind, action, pointer ids, x array and y array
	 * in that order, which onDrawFrame reads back by index.
	 */
	protected void queueTouchCancel(int[] pix, float[] x, float[] y)
	{
		pendingEvents.add(new Object[]{1, 
				MotionEvent.ACTION_CANCEL, pix, x, y});
	}
	
	protected void queueTouchPress(int[] pix, float[] x, float[] y)
	{
		pendingEvents.add(new Object[]{1, 
				MotionEvent.ACTION_DOWN, pix, x, y});
	}
	
	protected void queueTouchRelease(int[] pix, float[] x, float[] y)
	{
		pendingEvents.add(new Object[]{1, 
				MotionEvent.ACTION_UP, pix, x, y});
	}
	
	protected void queueTouchMove(int[] pix, float[] x, float[] y)
	{
		pendingEvents.add(new Object[]{1, 
				MotionEvent.ACTION_MOVE, pix, x, y});
	}
	
	@Override
	public void onDrawFrame(GL10 gl) 
	{
		frameStarted = true;
		
		// handle events
		Object[][] evs;
		// Snapshotting under the lock means events added during dispatch wait for the next frame
		// instead of being lost or handled twice.
		synchronized(pendingEvents) 
		{
			evs = 
				new Object[pendingEvents.size()][];
			pendingEvents.toArray(evs);
			pendingEvents.clear();
		}
			
		for(Object[] ev : evs)
		{
			int kind = (Integer) ev[0];
			int action = (Integer) ev[1];
			// Events drained while NDKMain.ready is false are dropped, not kept for later frames.
			if (NDKMain.ready) {
				if(action == MotionEvent.ACTION_MOVE)
				{
					if(kind == 0)
						NDKMain.WndTouchEventProc(
								(Integer) ev[2], (Integer) ev[3], action);
					else if(kind == 1)
						NDKMain.MultiWndTouchEventProc(
								(int[]) ev[2],  (float[]) ev[3],  
								(float[]) ev[4], action);
				}
				else if(action == MotionEvent.ACTION_DOWN)
				{
					if(kind == 0)
						NDKMain.WndTouchEventProc(
								(Integer) ev[2], (Integer) ev[3], action);
					else if(kind == 1)
						NDKMain.MultiWndTouchEventProc(
								(int[]) ev[2],  (float[]) ev[3],  
								(float[]) ev[4], action);
					
				}
				else if(action == MotionEvent.ACTION_UP)
				{
					if(kind == 0)
						NDKMain.WndTouchEventProc(
								(Integer) ev[2], (Integer) ev[3], action);
					else if(kind == 1)
						NDKMain.MultiWndTouchEventProc(
								(int[]) ev[2],  (float[]) ev[3],  
								(float[]) ev[4], action);
				}
				else if(action == MotionEvent.ACTION_CANCEL)
				{
					// Cancel records are only queued by onTouch as kind 1, so no kind-0 branch
					// exists here.
					if(kind == 1)
						NDKMain.MultiWndTouchEventProc(
								(int[]) ev[2],  (float[]) ev[3],  
								(float[]) ev[4], action);
				}
				else if(action == MotionEvent.ACTION_POINTER_DOWN)
				{
					// Pointer down and up records are only queued by the secondary pointer
					// callbacks as kind 0, so they are read as two Integers.
					NDKMain.WndTouchEventProc(
							(Integer) ev[2], (Integer) ev[3], action);
				}
				else if(action == MotionEvent.ACTION_POINTER_UP)
				{
					NDKMain.WndTouchEventProc(
							(Integer) ev[2], (Integer) ev[3], action);
				}
			}
		}
		
		if(NDKMain.ready)
			NDKMain.gmainloop();
		frameEnded = true;
		try{
			// Wakes any thread waiting on this renderer's monitor once the frame has finished.
			synchronized(this) {
				this.notify();
			}
		}catch(Exception x) {}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		NDKMain.gmaininitgl();
	}

	@Override
	public boolean onTouch(View view, 
			MotionEvent event)
	{
		// While AppInfo.isLoaded is true, the touch is consumed without queueing anything.
		if(AppInfo.isLoaded){
			return true;
		}
		int count = event.getPointerCount();
		
		int[] pix = new int[count];
		float[] x = new float[count];
		float[] y = new float[count];
		
		// Extracts the index of the acting pointer; e.g. a second finger going down carries index
		// 1, which after the shift selects pix[1], x[1] and y[1].
		int pi = 
				(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK);
		if(pi > 0) pi >>= MotionEvent.ACTION_POINTER_ID_SHIFT;
		if(pi >= 0 && pi < count)
		{
			for(int i = 0; i < count; i++)
			{
				pix[i] = event.getPointerId(i);
				x[i] = event.getX(i);
				y[i] = event.getY(i);
			}
			
	        switch (event.getAction() & MotionEvent.ACTION_MASK) 
	        {
		        // Down, up and cancel send only the acting pointer as one-element arrays, while
		        // move sends the arrays for every pointer.
		        case MotionEvent.ACTION_POINTER_DOWN:
		        case MotionEvent.ACTION_DOWN:
		            queueTouchPress(
		            		new int[]{pix[pi]}, new float[]{x[pi]}, new float[]{y[pi]});
			        break;
			        
		        case MotionEvent.ACTION_POINTER_UP:
		        case MotionEvent.ACTION_UP:
		            queueTouchRelease(
		            		new int[]{pix[pi]}, new float[]{x[pi]}, new float[]{y[pi]});
		            break;
		            
		        case MotionEvent.ACTION_CANCEL:
		            queueTouchCancel(
		            		new int[]{pix[pi]}, new float[]{x[pi]}, new float[]{y[pi]});
		            break;
		            
		        case MotionEvent.ACTION_MOVE:
		            queueTouchMove(pix, x, y);
		        	break;
	        }
		}
		return true;
	}
	
	@Override
	public void run() 
	{
		// Polls every 10 ms until the logo view reports a nonzero width before the native game is
		// created.
		while(LogoView.instance.viewWidth == 0){
			try{Thread.sleep(10);}catch(Exception e){}
		}
		NDKMain.gmaincreate(
				AppState.screenWidth, 
				AppState.screenHeight);
		NDKMain.ready = true;
		
		LogoView.instance.hideLogo();
		// The view is attached on the main thread, and this thread blocks until that finishes
		// before entering the loop.
		AppState.runOnMainThreadAndWait(new Runnable() {
			@Override
			public void run() 
			{
				AppInfo.frameLayout.addView(getView());
			}
		});
		
		long lastmills = 0;
		while(GameMidlet.running)
		{
			if(AppState.isForeground)
			{
				lastmills = System.currentTimeMillis();
				
				repaint();
				serviceRepaints();
				
				long spent = System.currentTimeMillis()-lastmills;
				// A negative duration means the clock moved backward; the frame is treated as free
				// and timing restarts from now.
				if(spent < 0){
					spent = 0;
					lastmills = System.currentTimeMillis();
				}
				
				// keep sleeping until the frame delay has passed
				long dt = frameDelayMs -spent;
				// Re-measures after each sleep because sleep can end early; e.g. with frameDelayMs
				// 16 and a 5 ms repaint it sleeps 11 ms, then loops again only if less than 16 ms
				// has passed.
				while(dt > 0)
				{
					try{ Thread.sleep(dt);}catch(Exception e){}
					spent = System.currentTimeMillis()-lastmills;
					dt = frameDelayMs -spent;
				}
			}
			else
			{
				// In the background no frames are drawn; the loop only rechecks running every 40
				// ms.
				try{Thread.sleep(40);}catch(Exception e){}
			}
		}
	}
	
	@Override
	protected void pointerPressed(int x, int y)
	{
		// A primary press also resumes audio before its kind-0 record is queued.
		BaseActivity.instance.resumeAudio();
		pendingEvents.add(new Object[]{0, 
				MotionEvent.ACTION_DOWN, x, y});
	}

	@Override
	protected void secondaryPointerPressed(int x, int y)
	{
		pendingEvents.add(new Object[]{0, 
				MotionEvent.ACTION_POINTER_DOWN, x, y});
	}
	
	@Override
	protected void pointerReleased(int x, int y)
	{
		pendingEvents.add(new Object[]{0, 
				MotionEvent.ACTION_UP, x, y});
	}

	@Override
	protected void secondaryPointerReleased(int x, int y)
	{
		pendingEvents.add(new Object[]{0, 
				MotionEvent.ACTION_POINTER_UP, x, y});
	}
	
	@Override
	protected void pointerDragged(int x, int y)
	{
		pendingEvents.add(new Object[]{0, 
				MotionEvent.ACTION_MOVE, x, y});
	}
	
	@Override
	protected void r(int x, int y){}
	
	@Override
	public void paint(javax.microedition.lcdui.Graphics item) {
		
	}

}
