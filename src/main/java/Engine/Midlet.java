/*
 * Entry point for the app. The first startApp builds the GameCanvas, shows it and starts its frame
 * timer. Later startApp and pauseApp calls forward to showNotify and hideNotify. quit stops the
 * timer and clears the static instance that HelpForm reads.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
    public static Midlet instance = null;
    public GameCanvas canvas;

    public Midlet() {
        instance = this;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        if (canvas != null) {
            canvas.stopFrameTimer();
        }
        canvas = null;
        instance = null;
        this.notifyDestroyed();
    }

    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void startApp() {
        if (Display.getDisplay(this).getCurrent() == null) { // first time
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startFrameTimer();
        } else {
            canvas.showNotify();
        }
    }
}
