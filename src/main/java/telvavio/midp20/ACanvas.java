/*
 * Makes a full-screen MIDP 2.0 Canvas that hands painting, key presses, visibility changes and
 * size updates to GCanvas's static methods, so GCanvas holds the screen state.
 */
package telvavio.midp20;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;

/**
 * MIDP 2.0 full screen Canvas that forwards painting, keys and visibility to GCanvas.
 * 
 */
public final class ACanvas extends javax.microedition.lcdui.Canvas {

    public ACanvas() {
        super.setFullScreenMode(true);
        
        // Reports the size once full-screen mode is set, so GCanvas starts with the full-screen
        // dimensions.
        GCanvas.setSize(this.getWidth(), this.getHeight());
    }

    
    //-------------------------------------------------------------------------lifecycle
    
    protected final void paint(Graphics g) {
        GCanvas.drawScene(g);
    }
    
    protected final void keyPressed(int keycode) {
        GCanvas.keyPressed(keycode);
    }
    
    protected final void keyReleased(int keycode) { 
        GCanvas.keyReleased(keycode);
    }
    
    public final void hideNotify() {
    	GCanvas.hideNotify();
    }
    
    public final void showNotify() {
    	GCanvas.showNotify();
    }
    
    protected final void sizeChanged(int width, int height){
        // Resizes use the three-argument setSize, unlike the constructor.
        GCanvas.setSize(width, height, true);
    }
    
}
