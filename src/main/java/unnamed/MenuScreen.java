/*
 * Title menu screen that shows one menu item at a time over a background image and, in a second
 * state, a volume slider panel. The state field picks both the key handling and the drawing: 4
 * browses items with left and right, 5 adjusts and saves the volume. Activating an item starts or
 * continues the game scene through the context, opens a help form, enters the sound state, or
 * quits the MIDlet. init loads the background and restores sound settings; release drops the image
 * and clears the shared image cache.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen extends BaseScreen {
    /**
     * Index into menuItems, from 0 to 5.
     */
    private int           selected;
    private final String[] menuItems = {
        "\u5f00\u59cb\u6e38\u620f", 
        "\u7ee7\u7eed\u6e38\u620f", 
        "\u6e38\u620f\u5e2e\u52a9", 
        "\u6e38\u620f\u5173\u4e8e", 
        "\u6e38\u620f\u8bbe\u7f6e", 
        "\u9000\u51fa\u6e38\u620f"
    };
    public Image          backImage = null;
    /**
     * 4 means browsing the menu, 5 means the volume panel is shown; other values draw only a black
     * screen and ignore keys.
     */
    public int            state     = 4;

    public MenuScreen() {
        this.selected = 0;
    }

    public final void init() {
        try {
            this.backImage = GraphicsUtil.loadImage("main.png", false);
            this.selected = 0;
            // Restores the saved volume and sets the soft key bar's mute flag to match.
            GraphicsUtil.loadSoundSettings(this.context);
        } catch (Exception e) {
            System.out.println("menu:" + e);
        }
    }

    public final void update() {
    }

    public final void release() {
        this.backImage = null;
        // Clears the entire shared ImageCache, not only this screen's background, which was loaded
        // uncached.
        ImageCache.clearCache();
    }

    private void drawBackground(Graphics g) {
        try {
            // Clip is reset to the full screen so earlier clipping cannot hide the background.
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            if (this.backImage != null) {
                g.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("drawBack:" + e);
        }
    }

    private void drawMenu(Graphics g) {
        g.setColor(0, 0, 255);
        GraphicsUtil.drawFrame(g, 33, 109, 62, 19);
        g.setColor(255, 255, 255);
        // Only the selected item is drawn, between the two arrow triangles.
        g.drawString(this.menuItems[this.selected], 40, 112, Graphics.TOP | Graphics.LEFT);
        drawTriangle(g, 28, 118, 32, 114, 32, 122, 16777215);
        drawTriangle(g, 100, 118, 96, 114, 96, 122, 16777215);
    }

    private static void drawSoundPanel(Graphics g) {
        GraphicsUtil.drawSoundPanel(g, 64, 102);
    }

    private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // DirectGraphics takes ARGB colors, so full alpha is forced to draw the triangle opaque.
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, 0xFF000000 | color);
    }

    public final void handleKey(int keycode) {
        // The stored keyCode field is used rather than the keycode argument.
        int key = this.keyCode;
        if (this.state == 4) {
            switch (key) {
                case -6:
                case Canvas.FIRE:
                    activateItem(this.selected);
                    break;
                case Canvas.LEFT:
                    // cycling through the menu skips item 4
                    this.selected = (this.selected + 5) % 6;
                    if (this.selected == 4) {
                        this.selected--;
                    }
                    break;
                case Canvas.RIGHT:
                    this.selected = (this.selected + 1) % 6;
                    // From 3 the step gives 4, which is raised to 5.
                    if (this.selected == 4) {
                        this.selected++;
                    }
                    break;
            }
        } else if (this.state == 5) {
            switch (key) {
                case Canvas.LEFT:
                    // Volume is clamped to the range 0 to 9 used by the slider scale.
                    if (GraphicsUtil.soundVolume > 0) {
                        GraphicsUtil.soundVolume--;
                    }
                    break;
                case Canvas.RIGHT:
                    if (GraphicsUtil.soundVolume < 9) {
                        GraphicsUtil.soundVolume++;
                    }
                    break;
                case Canvas.FIRE:
                    // FIRE persists the volume, returns to the menu state, and mutes the soft key
                    // bar exactly when the volume is zero.
                    GraphicsUtil.saveSoundSettings();
                    this.state = 4;
                    if (GraphicsUtil.soundVolume == 0) {
                        this.context.softKeyBar.muted = true;
                    } else {
                        this.context.softKeyBar.muted = false;
                    }
                    break;
            }
        }
    }

    private void activateItem(int index) {
        switch (index) {
            case 0:
                // hasSave false tells the game scene to start fresh.
                this.context.gameScene.hasSave = false;
                this.context.switchScene(this.context.gameScene);
                break;
            case 1:
                this.context.gameScene.hasSave = true;
                try {
                    // The "judge" store is opened only to test that it exists; a missing store or
                    // any other failure falls back to a fresh start.
                    RecordStore rs = RecordStore.openRecordStore("judge", false);
                    rs.closeRecordStore();
                } catch (RecordStoreNotFoundException e) {
                    this.context.gameScene.hasSave = false;
                } catch (Exception e) {
                    System.out.println("CMenuUI::mainMenuPressed error.");
                    e.printStackTrace();
                    this.context.gameScene.hasSave = false;
                }
                this.context.switchScene(this.context.gameScene);
                break;
            case 2:
                // Help and about both use HelpForm, differing only in the boolean flag, and
                // replace this canvas on the display.
                HelpForm helpForm = new HelpForm(this.context, true);
                Display.getDisplay(Midlet.instance).setCurrent(helpForm);
                break;
            case 3:
                HelpForm aboutForm = new HelpForm(this.context, false);
                Display.getDisplay(Midlet.instance).setCurrent(aboutForm);
                break;
            case 4:
                this.state = 5;
                break;
            case 5:
                Midlet.instance.quit();
                break;
        }
    }

    public final void paint(Graphics g) {
        try {
            // The screen is cleared first so any state other than 4 or 5 shows plain black.
            GraphicsUtil.fillScreen(g, 0);
            g.setFont(GameCanvas.smallFont);
            switch (this.state) {
                case 4:
                    drawBackground(g);
                    drawMenu(g);
                    break;
                case 5:
                    drawBackground(g);
                    drawSoundPanel(g);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
