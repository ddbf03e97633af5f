package com.tordetix.mango.ndk;

import javax.microedition.midlet.a_2;
import javax.microedition.midlet.b_2;

public class GameMidlet extends a_2
{
	public static GameMidlet instance;
	public static volatile boolean running;
	public static Thread gameThread;
	public static GameRenderer renderer;
	
	public GameMidlet(){
		instance = this;
	}

	@Override
	protected void a(boolean unconditional) throws b_2 {
		// GameRenderer.run leaves its loop once it sees this cleared.
		running = false;
	}

	@Override
	protected void o() 
	{
		if(renderer != null)
		{
			renderer.n();
		}
	}

	@Override
	protected void u() throws b_2 
	{
		if(renderer != null)
		{
			renderer.o();
		}
		
		// Only one render thread is ever started; later calls only reach the existing renderer
		// above.
		if(running){
			return;
		}
		running = true;
		
		renderer = new GameRenderer();
		renderer.j(this);
		gameThread = new Thread(renderer);
		gameThread.start();
	}

}
