/*
 * Plays the game through the phone's keys, covering a new game that loads the test script, each
 * in-game menu item and the two endings that lead to the credits. Each test starts from a freshly
 * switched main menu through Phone.menu and then waits on scene and state fields that are read by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest {
    @Test
    public void newGamePlaysTestScript() throws Exception {
        GameCanvas canvas = Phone.menu();
        // FIRE on the item selected after initialisation, index 0, starts a new game whose first
        // line begins "T 0".
        Phone.action(Canvas.FIRE);
        Phone.waitForLine("T 0");
        assertSame(canvas.gameScene, Phone.scene());
        assertEquals("/test.scp", canvas.gameScene.scriptPlayer.scriptName);
    }

    @Test
    public void inGameMenuResumesSavesLoadsAndLeaves() throws Exception {
        GameCanvas canvas = Phone.menu();
        Phone.action(Canvas.FIRE);
        Phone.waitForLine("T 0");
        ScriptExecutor script = canvas.gameScene.scriptPlayer;
        // Item 0 resumes, so the script is back at state 1, running its line.
        Phone.inGameMenu(0);
        assertEquals(1, script.state);

        // Item 2 saves, the script keeps running, and the "judge" record store must exist
        // afterwards.
        Phone.inGameMenu(2);
        assertEquals(1, script.state);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("judge"));

        Phone.playTo("AS");
        // Item 3 loads only after the script has moved on to the AS line, so a return to the first
        // line shows the save was taken there.
        Phone.inGameMenu(3);
        Phone.waitForLine("T 0 \"今天天气真好。\"");

        Phone.inGameMenu(4);
        Phone.waitFor("the main menu", () -> Phone.scene() == canvas.menuScene);
    }

    @Test
    public void endOfScriptShowsGameEndThenCreditsWithHeader() throws Exception {
        GameCanvas canvas = Phone.menu();
        Phone.action(Canvas.FIRE);
        Phone.playUntil("the game end", () -> canvas.gameScene.state == 4);
        // The first FIRE at the game end leaves the game scene current, and a second FIRE after
        // 600 ms moves on to the credits.
        Phone.action(Canvas.FIRE);
        assertSame(canvas.gameScene, Phone.scene());
        Thread.sleep(600);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the credits", () -> Phone.scene() == canvas.creditsScene);
        assertTrue(canvas.creditsScene.showHeader);
    }

    @Test
    public void gameOverLeadsToCreditsWithoutHeader() throws Exception {
        GameCanvas canvas = Phone.menu();
        // This test swaps the shared script path so that a new game runs the gameover script, and
        // the finally block restores it for later tests.
        GameScene.scriptPaths[0] = "/gameover.scp";
        try {
            Phone.action(Canvas.FIRE);
            Phone.waitFor("game over", () -> canvas.gameScene.state == 5);
        } finally {
            GameScene.scriptPaths[0] = "/test.scp";
        }
        // The header is forced on beforehand, so the assertion proves that the game-over path
        // turned it off.
        canvas.creditsScene.showHeader = true;
        Thread.sleep(600);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the credits", () -> Phone.scene() == canvas.creditsScene);
        assertFalse(canvas.creditsScene.showHeader);
    }

    @Test
    public void creditsScrollToEndWhereFireReturnsToMenu() throws Exception {
        GameCanvas canvas = Phone.menu();
        canvas.switchScene(canvas.creditsScene);
        Phone.waitFor("scrolling", () -> Phone.scene() == canvas.creditsScene
                && canvas.creditsScene.phase == 2);
        Phone.action(Canvas.FIRE);
        assertSame(canvas.creditsScene, Phone.scene());
        // The end screen comes once every line has scrolled off.
        Phone.waitFor("the end screen", () -> canvas.creditsScene.phase == 3);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("the main menu", () -> Phone.scene() == canvas.menuScene);
    }
}
