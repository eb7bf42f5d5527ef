/*
 * Checks, through reflection on the canvas's lastFrameTime field, that pauseApp freezes frame
 * updates and that startApp lets them advance again.
 */
package Engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Phone;

public class MidletLifecycleTest {
    private static long lastFrameTime(GameCanvas canvas) throws Exception {
        return (Long) Phone.field(canvas, "lastFrameTime");
    }

    @Test
    public void pauseStopsFrameUpdatesAndStartResumesThem() throws Exception {
        GameCanvas canvas = Phone.menu();
        Midlet.instance.pauseApp();
        long last = lastFrameTime(canvas);
        // 300 ms with lastFrameTime unchanged is taken to mean that no frame ran while the midlet
        // was paused.
        Thread.sleep(300);
        assertEquals(last, lastFrameTime(canvas));
        Midlet.instance.startApp();
        Phone.waitFor("a frame update", () -> lastFrameTime(canvas) != last);
    }
}
