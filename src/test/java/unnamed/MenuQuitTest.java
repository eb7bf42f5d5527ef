/*
 * LEFT from item 0 wraps to item 5. FIRE there must clear Midlet.instance and the canvas's
 * frameTask.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import Engine.Midlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuQuitTest {
    @Test
    public void quitItemDestroysMidletAndStopsFrameTimer() throws Exception {
        GameCanvas canvas = Phone.menu();
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        assertNull(Midlet.instance);
        assertNull(canvas.frameTask);
    }
}
