/*
 * Starts the program once through Phone and checks two things: the welcome scene comes first, and
 * repeated FIRE presses reach the main menu well before the fade would end by itself.
 */
package Engine;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Phone;

public class MidletTest {
    @Test
    public void startShowsWelcomeThenKeyLeadsToMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertSame(canvas.welcomeScene, Phone.scene());
        // The fade alone takes over three seconds; a key after the first steps skips it.
        long pressedFrom = System.currentTimeMillis();
        Phone.waitFor("the main menu", () -> {
            Phone.action(Canvas.FIRE);
            Thread.sleep(50);
            return Phone.scene() == canvas.menuScene;
        });
        // 2500 ms is under the fade's own length, so taking longer means the presses did not cut
        // it short.
        if (System.currentTimeMillis() - pressedFrom > 2500) {
            throw new AssertionError("the key did not skip the welcome fade");
        }
    }
}
