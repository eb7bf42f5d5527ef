package unnamed;

import Engine.Midlet;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts Engine.Midlet under MicroEmulator's Headless, once per JVM, and sends keys the way the
 * runtime does.
 */
public final class Phone {
    public static GameCanvas canvas;

    public static GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Engine.Midlet"});
            waitFor("the canvas", () -> Midlet.instance != null && Midlet.instance.canvas != null);
            canvas = Midlet.instance.canvas;
        }
        return canvas;
    }

    /** Starts the program if needed and makes the main menu current, freshly initialised. */
    public static GameCanvas menu() throws Exception {
        start();
        waitFor("no scene switch", () -> !busy());
        canvas.switchScene(canvas.menuScene);
        waitFor("the main menu", () -> scene() == canvas.menuScene && !busy());
        return canvas;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Presses and releases a raw key code, as the runtime does. */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Presses the key that the canvas maps to a game action. */
    public static void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    /** The line the game's script runs now, or null before it has one. */
    public static String line() throws Exception {
        ScriptExecutor script = canvas.gameScene.scriptPlayer;
        return script == null ? null : (String) field(script, "currentLine");
    }

    public static void waitForLine(String prefix) throws Exception {
        waitFor("line " + prefix, () -> line() != null && line().startsWith(prefix)
                && canvas.gameScene.scriptPlayer.state == 1);
    }

    /** Presses FIRE until the game's script runs a line that starts with prefix. */
    public static void playTo(String prefix) throws Exception {
        playUntil("line " + prefix, () -> line() != null && line().startsWith(prefix));
    }

    /** Presses FIRE until the condition holds. */
    public static void playUntil(String what, Callable<Boolean> condition) throws Exception {
        pressUntil(what, canvas.getKeyCode(Canvas.FIRE), condition);
    }

    /** Presses the raw key code until the condition holds. */
    public static void pressUntil(String what, int keyCode, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            if (condition.call()) {
                return true;
            }
            press(keyCode);
            Thread.sleep(20);
            return false;
        });
    }

    /** Opens the in-game menu with the left soft key once the line waits, and runs item. */
    public static void inGameMenu(int item) throws Exception {
        ScriptExecutor script = canvas.gameScene.scriptPlayer;
        pressUntil("the in-game menu", -6, () -> script.state == 4);
        for (int i = 0; i < item; i++) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    public static Object scene() throws Exception {
        return field(canvas, "currentScene");
    }

    public static boolean busy() throws Exception {
        return (Boolean) field(canvas, "busy");
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
