package telvavio.midp20;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import telvavio.Tinlet;

/**
 * MIDP 2.0 platform dependant methods.
 * 
 */
public final class MIDP20Proxy {
    
	public static final void vibrate(int duration) {
		Display.getDisplay(Tinlet.instance).vibrate(duration);
	}
	
    /**
     * Any Throwable gives false. A true result follows MIDP: the MIDlet must exit before the
     * request is served.
     */
    public static final boolean platformRequest(MIDlet m, String url) {
    	boolean ok = false;
    	try {
    		ok = m.platformRequest(url);
        } catch (Throwable t) {
            // A failed request is reported as false.
        }
    	
    	return ok;
	}

}
