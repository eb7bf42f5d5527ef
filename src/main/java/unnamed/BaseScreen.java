/*
 * Defines the screen contract that subclasses fill in: init and release, per-frame update and
 * paint, and optional key hooks, plus shared context, keyCode and sceneId fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public GameCanvas context;
    public int        keyCode;
    public byte       sceneId = -1;

    public abstract void init();

    public void update() {
    }

    public abstract void release();

    public void handleKey(int keycode) {
    }

    public void handleKeyReleased(int keycode) {
    }

    public abstract void paint(Graphics g);
}
