/*
 * Unit tests of ScriptExecutor that run without GameScene. Each test builds an executor on the
 * shared canvas with a 128 by 128 area, starts one of the test scripts, waits for state 1 and then
 * calls update, paint and onKeyPressed directly. Private fields such as currentLine, visibleChars,
 * sprites and spriteSlots are read through Phone.field. Most tests judge success by the script's
 * own IF checks bringing it to state 5. The others step an exact number of frames and inspect
 * fields between lines, so their frame counts follow the scripts one update per line, as the
 * inline notes show.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Drives ScriptExecutor the way GameScene does, on scripts of the tests' own. Scripts end in END
 * (state 5) when their IF checks hold and in E (state 6) when one fails.
 */
public class ScriptExecutorTest {
    /**
     * These raw key codes go to onKeyPressed unchanged through keys, and -6 is also the code
     * Phone.inGameMenu uses to open the in-game menu.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * startScript may return before the script runs, so the helper polls for state 1, for up to
     * Phone.waitFor's 30 seconds.
     */
    private static ScriptExecutor start(String path) throws Exception {
        ScriptExecutor script = new ScriptExecutor(Phone.start(), 128, 128);
        script.startScript(path);
        Phone.waitFor(path, () -> script.state == 1);
        return script;
    }

    private static void frames(ScriptExecutor script, int n) {
        for (int i = 0; i < n; i++) {
            script.update();
        }
    }

    /** Runs frames until the script leaves state 1, and returns the state it reached. */
    private static int run(ScriptExecutor script) {
        // The 500-frame cap stops a script that never leaves state 1 from hanging the test. The
        // caller then gets state 1 back and its assertion fails.
        for (int i = 0; i < 500 && script.state == 1; i++) {
            script.update();
        }
        return script.state;
    }

    /** Runs frames, painting each, until the current line starts with prefix. */
    private static void runTo(ScriptExecutor script, String prefix) throws Exception {
        // Frames are painted as well as updated. A prefix not reached within 500 frames fails the
        // assertion, with the current line as its message.
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i < 500 && !line(script).startsWith(prefix); i++) {
            script.update();
            script.paint(g);
        }
        assertTrue(line(script), line(script).startsWith(prefix));
    }

    private static void keys(ScriptExecutor script, int... codes) {
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // lastKey is set by hand before each call. Negative codes are passed through raw, and
            // positive ones are game actions that are first turned into the canvas's key codes.
            script.lastKey = code;
            script.onKeyPressed(code < 0 ? code : Phone.canvas.getKeyCode(code));
        }
    }

    private static String line(ScriptExecutor script) throws Exception {
        // A null currentLine becomes an empty string, so startsWith works before any line has been
        // read.
        Object line = Phone.field(script, "currentLine");
        return line == null ? "" : (String) line;
    }

    private static Object get(ScriptExecutor script, String name) throws Exception {
        return Phone.field(script, name);
    }

    private static int getInt(ScriptExecutor script, String name) throws Exception {
        return ((Integer) get(script, name)).intValue();
    }

    /**
     * Reads one pixel and masks off the alpha byte, so colours compare as 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loadingStatePaintsLoadingBar() throws Exception {
        ScriptExecutor script = new ScriptExecutor(Phone.start(), 128, 128);
        // With state 0 and loadProgress 50, paint must draw red at x 22 and 61 on row 74, black at
        // x 64 and white at (19, 68). The colour 16760209 must not appear anywhere in the 128 by
        // 128 image.
        script.state = 0;
        script.loadProgress = 50;
        Image image = Image.createImage(128, 128);
        script.paint(image.getGraphics());
        assertEquals(0xFF0000, pixel(image, 22, 74));
        assertEquals(0xFF0000, pixel(image, 61, 74));
        assertEquals(0x000000, pixel(image, 64, 74));
        assertEquals(0xFFFFFF, pixel(image, 19, 68));
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                assertTrue(pixel(image, x, y) != 16760209);
            }
        }
    }

    @Test
    public void headerSizesTablesAndSetsStartingValues() throws Exception {
        // header.scp's header must size every table from its counts: two palette colours, two
        // variables, two flags, two pool strings, two procedures and one sprite, whose file name
        // is b.png.
        ScriptExecutor script = start("/header.scp");
        assertEquals(5, run(script));
        assertArrayEquals(new int[] {0xFF8000, 0x010203}, (int[]) get(script, "palette"));
        assertEquals(2, ((int[]) get(script, "variables")).length);
        assertEquals(2, ((boolean[]) get(script, "flags")).length);
        assertArrayEquals(new String[] {"a", "b.png"}, (String[]) get(script, "stringPool"));
        assertEquals(2, ((Vector[]) get(script, "procedures")).length);
        Sprite[] sprites = (Sprite[]) get(script, "sprites");
        assertEquals(1, sprites.length);
        assertEquals("b.png", sprites[0].fileName);
    }

    @Test
    public void scriptReadsWholeFromAStreamThatGivesOneByteARead() throws Exception {
        // ScriptExecutor is defined again by a loader whose resource streams give one byte a read.
        ClassLoader loader = new ClassLoader(ScriptExecutorTest.class.getClassLoader()) {
            // Only ScriptExecutor and its nested classes are defined again from the parent's class
            // bytes. Every other class still comes from the parent, so GameCanvas and the other
            // types stay shared with the rest of the test.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("unnamed.ScriptExecutor") && !name.startsWith("unnamed.ScriptExecutor$")) {
                    return super.loadClass(name, resolve);
                }
                // The lock and the findLoadedClass check keep each name defined once, because a
                // second defineClass of the same name in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            byte[] b = Files.readAllBytes(Paths.get(getParent()
                                    .getResource(name.replace('.', '/') + ".class").toURI()));
                            c = defineClass(name, b, 0, b.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Every read is capped at one byte, so code that expects a single read to
                        // fill its buffer would end up with a shorter scriptLines.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        Class<?> type = loader.loadClass("unnamed.ScriptExecutor");
        Object script = type.getConstructor(GameCanvas.class, int.class, int.class)
                .newInstance(Phone.start(), 128, 128);
        // loadScript is private and is invoked by reflection on the redefined class. Its
        // scriptLines must equal those of an executor loaded the ordinary way.
        Method load = type.getDeclaredMethod("loadScript", String.class);
        load.setAccessible(true);
        load.invoke(script, "/header.scp");
        assertEquals(get(start("/header.scp"), "scriptLines"), Phone.field(script, "scriptLines"));
    }

    @Test
    public void conditionsCompareCombineAndJumpWhenFalse() throws Exception {
        assertEquals(5, run(start("/cond.scp")));
    }

    @Test
    public void valuesAddSubtractAssignAndInvert() throws Exception {
        assertEquals(5, run(start("/values.scp")));
    }

    @Test
    public void gotoCallsAndReturns() throws Exception {
        assertEquals(5, run(start("/flow.scp")));
    }

    @Test
    public void listsAppendWithDuplicatesAndRemoveEveryCopy() throws Exception {
        ScriptExecutor script = start("/lists.scp");
        // Three frames run the appends and leave 5, 5, 6. The fourth frame's removal must take out
        // both copies of 5.
        frames(script, 3);
        Vector list = ((Vector[]) get(script, "choiceLists"))[0];
        assertEquals("[5, 5, 6]", list.toString());
        frames(script, 1);
        assertEquals("[6]", list.toString());
    }

    @Test
    public void dialogueRevealsWrapsAndStaysShown() throws Exception {
        ScriptExecutor script = start("/dialog.scp");
        // textSpeed 2: one more character every second frame.
        frames(script, 3);
        // At one character every second frame, three frames show 1 character. After FIRE, four
        // more frames add two, giving 3, so FIRE here did not reveal the whole text at once.
        assertEquals(1, getInt(script, "visibleChars"));
        keys(script, Canvas.FIRE);
        frames(script, 4);
        assertEquals(3, getInt(script, "visibleChars"));
        // Three more frames still find the abc line current, so the finished text stays up until
        // the next FIRE.
        frames(script, 3);
        assertTrue(line(script).startsWith("T \"\" \"abc"));
        keys(script, Canvas.FIRE);

        // Twenty-five wide characters stop at the end of the second line, and FIRE shows the rest.
        runTo(script, "T \"\" \"一");
        // The full text is kept so it can be compared with the remainder after the page break.
        String text = (String) get(script, "dialogText");
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int i = 0; i < 80; i++) {
            script.update();
            script.paint(g);
        }
        // At textSpeed 2, 80 frames would reveal about 40 characters, so a count under 25 means
        // the reveal stopped at a page end.
        assertTrue(getInt(script, "visibleChars") < 25);
        keys(script, Canvas.FIRE);
        // Two lines hold ten wide characters each; the rest starts at the twenty-first.
        assertEquals(text.substring(20), get(script, "dialogText"));
        // The reveal starts again from 0 on the new page.
        assertEquals(0, getInt(script, "visibleChars"));
        for (int i = 0; i < 30; i++) {
            script.update();
            script.paint(g);
        }
        keys(script, Canvas.FIRE);

        // A third token moves on by itself; $$, $" and $cX0X leave six characters to show.
        runTo(script, "W");
        assertEquals(6, getInt(script, "visibleChars"));
        Image image = Image.createImage(128, 128);
        script.paint(image.getGraphics());
        boolean textShown = false;
        // A white pixel inside the band x 5 to 59, y 87 to 99 is enough to show the six characters
        // were painted.
        for (int x = 5; x < 60; x++) {
            for (int y = 87; y < 100; y++) {
                textShown |= pixel(image, x, y) == 0xFFFFFF;
            }
        }
        assertTrue(textShown);
    }

    @Test
    public void choiceKeepsAnswerInRangeAndCancelsOnlyWithC() throws Exception {
        ScriptExecutor script = start("/choice.scp");
        frames(script, 1);
        // The keys reach the choice as DOWN, DOWN, right soft key, UP and FIRE. The script checks
        // the resulting answers with its own IF lines, so state 5 at the end means each key had
        // the effect the script expects.
        keys(script, Canvas.DOWN, Canvas.DOWN, RIGHT_SOFT, Canvas.UP, Canvas.FIRE);
        frames(script, 2);
        keys(script, Canvas.UP, Canvas.DOWN, Canvas.FIRE);
        frames(script, 2);
        // The last choice gets only the right soft key, and the script's checks decide whether
        // that outcome is the expected one.
        keys(script, RIGHT_SOFT);
        assertEquals(5, run(script));
    }

    @Test
    public void selectListSkipsHiddenItemsAndGivesOriginalIndex() throws Exception {
        ScriptExecutor script = start("/select.scp");
        frames(script, 1);
        // DOWN then FIRE picks the second visible item, and the script's IF checks test which
        // index was stored.
        keys(script, Canvas.DOWN, Canvas.FIRE);
        frames(script, 2);
        keys(script, RIGHT_SOFT);
        assertEquals(5, run(script));
    }

    @Test
    public void waitAndTimer() throws Exception {
        ScriptExecutor script = start("/wait.scp");
        frames(script, 2);
        // After two frames timerStart is -1 and timerLoops is 0. The third frame sets them to 5
        // and -1, four more frames still leave the script running, and the fifth ends it.
        assertEquals(-1, getInt(script, "timerStart"));
        assertEquals(0, getInt(script, "timerLoops"));
        frames(script, 1);
        assertEquals(5, getInt(script, "timerStart"));
        assertEquals(-1, getInt(script, "timerLoops"));
        frames(script, 4);
        assertEquals(1, script.state);
        frames(script, 1);
        assertEquals(5, script.state);
    }

    @Test
    public void picturesLoadShowAndClear() throws Exception {
        ScriptExecutor script = start("/pictures.scp");
        frames(script, 2);
        Sprite[] sprites = (Sprite[]) get(script, "sprites");
        assertEquals(16, sprites[0].width);
        assertEquals(8, sprites[0].height);
        assertEquals(2, sprites[1].offsetX);
        assertEquals(3, sprites[1].offsetY);
        assertEquals(4, sprites[1].width);
        assertEquals(5, sprites[1].height);
        frames(script, 1);
        assertNull(get(script, "background"));
        frames(script, 1);
        assertSame(sprites[0], get(script, "background"));
        // The test keeps one reference to spriteSlots and checks it after later frames, so the
        // executor must change that same Vector rather than replace it.
        Vector shown = (Vector) get(script, "spriteSlots");
        frames(script, 1);
        assertEquals("[1, -1, -1]", shown.toString());
        frames(script, 1);
        assertEquals("[0, 10, 20]", shown.toString());
        frames(script, 1); // HP
        assertEquals("[]", shown.toString());
        assertSame(sprites[0], get(script, "background"));
        frames(script, 2); // P 1, R2
        assertEquals("[1, -1, -1]", shown.toString());
        frames(script, 1); // RP 0
        assertNull(get(script, "background"));
        // Removing picture 0 also clears the background that used it, while the slots shown by the
        // earlier P line are left as they were.
        assertNull(sprites[0]);
        assertEquals("[1, -1, -1]", shown.toString());
        frames(script, 3); // LP 0, B 0, RP 1
        assertEquals("[]", shown.toString());
        assertNull(sprites[1]);
        assertSame(sprites[0], get(script, "background"));
        frames(script, 3); // LP 1, P 1, R1
        assertEquals("[]", shown.toString());
        assertNull(get(script, "background"));
        assertNull(sprites[0]);
        assertNull(sprites[1]);
        frames(script, 4); // LP 0, B 0, P 0, R
        assertEquals("[]", shown.toString());
        assertNull(get(script, "background"));
        assertNull(sprites[0]);
        frames(script, 1); // LP 2 "/b.png": a leading slash finds the same image
        assertNotNull(sprites[2].image);
    }

    /** Opens the in-game menu once the line waits, and runs item. */
    private static void menu(ScriptExecutor script, int item) throws Exception {
        // The left soft key is sent after each frame because the menu opens only once the line
        // waits, and that can take several frames. Up to 50 tries are allowed before state 4 is
        // asserted.
        for (int i = 0; i < 50 && script.state != 4; i++) {
            script.update();
            keys(script, LEFT_SOFT);
        }
        assertEquals(4, script.state);
        for (int i = 0; i < item; i++) {
            keys(script, Canvas.DOWN);
        }
        keys(script, Canvas.FIRE);
    }

    @Test
    public void saveAndLoadRestoreAPointInsideAProcedure() throws Exception {
        ScriptExecutor script = start("/save.scp");
        runTo(script, "AS");
        // The choice at AS leads to the x line. Item 2 then saves there, and later item 3 loads
        // while the y line is showing.
        keys(script, Canvas.DOWN, Canvas.FIRE);
        runTo(script, "T \"\" \"x");
        menu(script, 2);
        keys(script, Canvas.FIRE);
        runTo(script, "AS");
        keys(script, Canvas.FIRE);
        runTo(script, "T \"\" \"y");
        menu(script, 3);
        // The load is awaited on state 1 rather than stepped by frames, because it passes through
        // other states first.
        Phone.waitFor("the load", () -> script.state == 1);

        // Every field checked here must be back to its value at the save, although the script had
        // run on to the y line before loading.
        Sprite[] sprites = (Sprite[]) get(script, "sprites");
        assertEquals(1, sprites[0].offsetX);
        assertEquals(4, sprites[0].height);
        assertNotNull(sprites[1]);
        assertSame(sprites[0], get(script, "background"));
        assertEquals("[1, -1, -1]", get(script, "spriteSlots").toString());
        assertEquals(0x010203, getInt(script, "bgColor"));
        assertEquals("[9]", ((Vector[]) get(script, "choiceLists"))[0].toString());
        assertEquals(3, getInt(script, "timerStart"));
        assertEquals(2, getInt(script, "timerLoops"));
        // The saved line comes back; the IF after it checks I0, B0, S3 and %5, and RE must
        // return to the END after the CA.
        frames(script, 1);
        assertTrue(line(script).startsWith("T \"\" \"x"));
        runTo(script, "T \"\" \"x");
        // Five updates pass before FIRE, as they do on the first pass, before the script moves on
        // to the AS choice again.
        for (int i = 0; i < 5; i++) {
            script.update();
        }
        keys(script, Canvas.FIRE);
        runTo(script, "AS");
        keys(script, Canvas.FIRE);
        runTo(script, "T \"\" \"y");
        frames(script, 5);
        keys(script, Canvas.FIRE);
        assertEquals(5, run(script));

        // loadGame is called on an executor running lists.scp. It must switch to /save.scp and
        // resume at the x line, so the save has to record which script it belongs to.
        ScriptExecutor other = start("/lists.scp");
        other.loadGame();
        Phone.waitFor("the other script", () -> other.state == 1 && "/save.scp".equals(other.scriptName));
        frames(other, 1);
        assertTrue(line(other).startsWith("T \"\" \"x"));
    }
}
