/*
 * MIDlet entry point. The first startApp stores the instance, initialises GCanvas, loads the
 * menu's JAD settings and starts the menu; later calls skip this. Pause and destroy hand off to
 * GCanvas and Menu.
 */
package telvavio;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tinlet extends MIDlet
{
	public static Tinlet instance;
	
	protected void startApp() throws MIDletStateChangeException
	{
		if (instance == null)
		{
			instance = this;
			GCanvas.init(this);
			startMenu();
			GCanvas.showNotify();
		}
	}
	
	protected static final void startMenu()
	{
	  Menu.loadJadParams();
    Menu.start();
	}
	
	protected void pauseApp()
	{
		GCanvas.hideNotify();
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		Menu.stop();
		instance = null;
		notifyDestroyed();
		Thread.yield();
	}
}
