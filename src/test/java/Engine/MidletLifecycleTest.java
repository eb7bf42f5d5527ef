package Engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Phone;

public class MidletLifecycleTest {
    @Test
    public void pauseStopsFrameUpdatesAndStartResumesThem() throws Exception {
        GameCanvas canvas = Phone.menu();
        Midlet.instance.pauseApp();
        long last = GameCanvas.getLastFrameTime(canvas);
        Thread.sleep(300);
        assertEquals(last, GameCanvas.getLastFrameTime(canvas));
        Midlet.instance.startApp();
        Phone.waitFor("a frame update", () -> GameCanvas.getLastFrameTime(canvas) != last);
    }
}
