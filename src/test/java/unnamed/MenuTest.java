/*
 * Drives the main menu through Phone, testing arrow selection, the help and about forms, the sound
 * volume stored in the "avgSound" record store, and the continue item. The selection is read from
 * the menu scene's private selected field. Each test begins with Phone.menu, which re-initialises
 * the menu, so records written before that call are read afresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads the menu scene's private selected index by reflection.
     */
    private static int selected(GameCanvas canvas) throws Exception {
        return ((Integer) Phone.field(canvas.menuScene, "selected")).intValue();
    }

    @Test
    public void arrowsStepThroughItemsSkippingSettingsAndWrap() throws Exception {
        GameCanvas canvas = Phone.menu();
        // From item 0, RIGHT goes 1, 2, 3, jumps over 4 to 5 and wraps to 0. LEFT from 0 then
        // retraces 5, 3, 2, again passing over 4.
        int[] right = {1, 2, 3, 5, 0};
        for (int i = 0; i < right.length; i++) {
            Phone.action(Canvas.RIGHT);
            assertEquals(right[i], selected(canvas));
        }
        int[] left = {5, 3, 2};
        for (int i = 0; i < left.length; i++) {
            Phone.action(Canvas.LEFT);
            assertEquals(left[i], selected(canvas));
        }
    }

    @Test
    public void helpAndAboutShowHelpBinAndBackReturnsToCanvas() throws Exception {
        GameCanvas canvas = Phone.menu();
        Display display = Display.getDisplay(Midlet.instance);
        // Two RIGHT presses select item 2, whose FIRE opens the help form. After Back the
        // selection stays there, so one more RIGHT reaches item 3, which opens the about form.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        HelpForm help = showForm(display);
        String text = ((StringItem) help.get(0)).getText();
        assertTrue(text, text.startsWith(help.title + "\n操作说明"));
        assertEquals("文字冒险", help.title);

        // The test presses Back by calling commandAction with the form's own backCommand, and the
        // canvas must become current again.
        help.commandAction(help.backCommand, help);
        Phone.waitFor("the canvas", () -> display.getCurrent() == canvas);
        Phone.action(Canvas.RIGHT);
        HelpForm about = showForm(display);
        assertEquals(about.helpText, ((StringItem) about.get(0)).getText());
        assertTrue(about.helpText.endsWith("Sample Studio 2006"));
        about.commandAction(about.backCommand, about);
        Phone.waitFor("the canvas", () -> display.getCurrent() == canvas);
    }

    private static HelpForm showForm(Display display) throws Exception {
        Phone.action(Canvas.FIRE);
        Phone.waitFor("a help form", () -> display.getCurrent() instanceof HelpForm);
        return (HelpForm) display.getCurrent();
    }

    @Test
    public void initReadsVolumeIntoMute() throws Exception {
        GameCanvas canvas = Phone.start();
        // The volume is stored before Phone.menu because the menu reads it when it initialises. A
        // value of 0 must mute the soft key bar, and 3 must unmute it and also set
        // GraphicsUtil.soundVolume.
        storeVolume(0);
        Phone.menu();
        assertTrue(canvas.softKeyBar.muted);
        storeVolume(3);
        Phone.menu();
        assertFalse(canvas.softKeyBar.muted);
        assertEquals(3, GraphicsUtil.soundVolume);
    }

    /**
     * Writes the volume as a four-byte big-endian int. It adds record 1 when the store is empty
     * and overwrites record 1 otherwise, so repeated calls keep a single record.
     */
    private static void storeVolume(int volume) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(volume);
        RecordStore rs = RecordStore.openRecordStore("avgSound", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(bytes.toByteArray(), 0, 4);
        } else {
            rs.setRecord(1, bytes.toByteArray(), 0, 4);
        }
        rs.closeRecordStore();
    }

    @Test
    public void continueResumesSavedLineOrStartsScriptWithoutSave() throws Exception {
        GameCanvas canvas = Phone.menu();
        // Play to the choice, save there and leave to the main menu.
        Phone.action(Canvas.FIRE);
        Phone.playTo("AS");
        Phone.inGameMenu(2);
        Phone.inGameMenu(4);
        Phone.waitFor("the main menu", () -> Phone.scene() == canvas.menuScene && !Phone.busy());

        // Item 1 continues from that save and must resume at the AS line, after which
        // gameScene.hasSave is expected to be false.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.waitForLine("AS");
        assertFalse(canvas.gameScene.hasSave);

        // Deleting "judge" removes the save, so continue must instead start /test.scp from its
        // first line.
        RecordStore.deleteRecordStore("judge");
        Phone.menu();
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.waitForLine("T 0 \"今天天气真好。\"");
        assertEquals("/test.scp", canvas.gameScene.scriptPlayer.scriptName);
    }
}
