// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that puts itself in full-screen mode, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
