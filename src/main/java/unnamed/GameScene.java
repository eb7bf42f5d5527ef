/*
 * Plays the scripts listed in scriptPaths in order through a ScriptExecutor, then shows a
 * game-over screen. update steps a small state machine: 1 starts a script, or loads a save when
 * hasSave is set; 2 runs the executor and watches its state; 3 moves on to the next script, or to
 * state 4 after the last. State 5 is entered when the executor's state becomes 6. From 4 or 5 a
 * key press opens the credits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene
        extends BaseScreen {
    public static final String[] scriptPaths = new String[] {
                                               "/test.scp",
    };

    public ScriptExecutor scriptPlayer = null;
    public int state;
    /**
     * When true, the next start loads a saved game instead of starting a script, and the flag is
     * then cleared.
     */
    public boolean hasSave;
    /**
     * Time at which state 4 or 5 was entered; presses in the first 500 ms after it are ignored.
     */
    public long stateEnteredAt = 0;
    public int scriptIndex;

    public GameScene() {
        state = 0;
        stateEnteredAt = 0;
        scriptIndex = 0;
        hasSave = false;
    }

    public final void init() {
        state = 1;
        stateEnteredAt = 0;
        scriptIndex = 0;

        scriptPlayer = new ScriptExecutor(super.context, 128, 128);
    }

    public final void update() {
        switch (state) {
            case 1:
                /* start */
                if (!hasSave) {
                    scriptPlayer.reset();
                    scriptPlayer.startScript(scriptPaths[scriptIndex]);
                    state = 2;
                } else {
                    scriptPlayer.loadGame();
                    state = 2;
                    hasSave = false;
                }
                break;
            case 2:
                /* play */
                scriptPlayer.update();
                if (scriptPlayer.state == 5) {
                    state = 3;
                }
                if (scriptPlayer.state == 6) {
                    state = 5;
                    stateEnteredAt = System.currentTimeMillis();
                }
                break;
            case 3:
                /* next */
                syncScriptIndex();

                // With the single entry in scriptPaths, index 0 becomes 1, which is not below the
                // length, so the scene moves to state 4.
                scriptIndex++;
                if (scriptIndex < scriptPaths.length) {
                    state = 1;
                } else {
                    state = 4;
                    stateEnteredAt = System.currentTimeMillis();
                }
                break;
        }
    }

    public final void release() {
        scriptPlayer = null;

        ImageCache.clearCache();
    }

    private void syncScriptIndex() {
        if (scriptPlayer == null) {
            return;
        }

        // The executor may be running a different script than the one scriptIndex names; its
        // position in scriptPaths is adopted so the increment continues from there. An unknown
        // name leaves the index as it is.
        if (scriptPlayer.scriptName.compareTo(scriptPaths[scriptIndex]) != 0) {
            for (int i = 0; i < scriptPaths.length; i++) {
                if (scriptPlayer.scriptName.compareTo(scriptPaths[i]) == 0) {
                    scriptIndex = i;
                    return;
                }
            }
            System.out.println("CMainUI::getScpIndex error.");
        }
    }

    public final void handleKey(int keyCode) {
        if ((state == 4) || (state == 5)) {
            if (System.currentTimeMillis() - stateEnteredAt > 500) {

                // Ending after all scripts (state 4) shows the credits with the header page;
                // ending through state 5 shows them without it.
                if (state == 5) {
                    super.context.creditsScene.showHeader = false;
                } else {
                    super.context.creditsScene.showHeader = true;
                }

                super.context.switchScene(super.context.creditsScene);
            }
            return;
        }

        // The stored keyCode, a game action or a raw soft-key code, goes to lastKey, while the raw
        // code is passed to onKeyPressed.
        scriptPlayer.lastKey = this.keyCode;
        scriptPlayer.onKeyPressed(keyCode);
    }

    public final void handleKeyReleased(int keyCode) {
        if (state == 4) {
            return;
        }

        scriptPlayer.lastKey = this.keyCode;
        scriptPlayer.onKeyReleased();
    }


    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);

        switch (state) {
            case 2:
                scriptPlayer.paint(g);
                break;
            case 3:
                break;
            case 4:
            case 5:
                /* over */
                GraphicsUtil.fillScreen(g, 0x000000);
                g.setColor(0xffffff);
                g.drawString("游戏结束", 64, 64, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }
}
