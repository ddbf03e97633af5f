/*
 * Starts the game loop once and forwards pause and resume to the shared renderer; static fields
 * expose the instance, renderer and thread, and destroyApp ends the loop by clearing running.
 */
package com.tordetix.mango.ndk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance;
	public static volatile boolean running;
	public static Thread gameThread;
	public static GameRenderer renderer;
	
	public GameMidlet(){
		instance = this;
	}

	@Override
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		running = false;
	}

	@Override
	protected void pauseApp() 
	{
		if(renderer != null)
		{
			renderer.onPause();
		}
	}

	@Override
	protected void startApp() throws MIDletStateChangeException 
	{
		if(renderer != null)
		{
			renderer.onResume();
		}
		
		// While running is true, later startApp calls only resume the existing renderer and start
		// no further thread.
		if(running){
			return;
		}
		running = true;
		
		renderer = new GameRenderer();
		renderer.setMidlet(this);
		gameThread = new Thread(renderer);
		gameThread.start();
	}

}
