/*
 * Runs the game's MIDlet lifecycle around a single shared GameCanvas. The first startApp creates
 * that canvas, shows it full screen, calls onLoaded and starts it; later startApp calls only show
 * it again. pauseApp forwards to hideNotify. destroyApp calls the canvas's onExit once, then opens
 * launchUrl if one is set, and notifies the platform.
 */
package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet. It creates the game canvas once and hands the MIDlet lifecycle to it.
 */
public class MonkeyApp extends MIDlet {
    /** A URL to open when the game exits, or null. */
    public static String launchUrl = null;

    /**
     * Set on the first destroyApp so later calls, such as the one GameThread makes, return at
     * once.
     */
    private boolean destroyed = false;

    public void startApp() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas == null) {
            GameCanvas.start(this);
            canvas = GameCanvas.getInstance();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.onLoaded();
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }
        destroyed = true;
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas != null) {
            canvas.onExit();
        }
        if (launchUrl != null) {
            try {
                // A failure to open the URL is ignored, so notifyDestroyed is still reached.
                platformRequest(launchUrl);
            } catch (Exception e) {}
        }
        notifyDestroyed();
    }
}
