/*
 * Runs the game loop and scene switching on a full-screen canvas. A timer task fires every 50 ms
 * and, under the canvas lock, either applies a deferred scene switch or updates the current scene
 * and requests a repaint. switchScene releases the old scene and runs the new scene's init on a
 * separate thread. busy stays true until that init ends, and while it is true frames are skipped,
 * keys are ignored and paint shows a loading message. Keys go first to the overlay when one is set
 * and then to the current scene, one key at a time.
 */
package unnamed;

import Engine.Midlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds up to 10 scenes; a scene's slot index is its id, stored in sceneId. A 50 ms timer
 * drives update and repaint.
 */
public final class GameCanvas
        extends FullCanvas {
    /**
     * Cleared by hideNotify and set by showNotify; while false the timer task does nothing.
     */
    public boolean visible = true;

    public TimerTask frameTask = new TimerTask() {

        public void run() {
            try {
                if (!visible) {
                    return;
                }

                // The checks, a deferred switch and the update hold the canvas lock, which
                // switchScene takes too, so a key's switch cannot release the scene mid-update.
                synchronized (GameCanvas.this) {
                    // busy means a scene's init is still running on its worker thread, so no
                    // update may run yet.
                    if ((currentScene == null) || (busy)) {
                        return;
                    }

                    // Skips the tick while paint is in progress on the display thread.
                    if (painting) {
                        return;
                    }

                    if (pendingSceneId != -1) {
                        // 切换场景
                        switchScene(pendingSceneId);
                        // updating is false here, so the call above switches at once instead of
                        // deferring again; the worker thread also clears this id when init ends.
                        pendingSceneId = -1;
                        return;
                    }

                    // updating stays true through the update, so a switchScene call from inside
                    // update is deferred rather than releasing the scene it is running in.
                    updating = true;
                    lastFrameTime = System.currentTimeMillis();
                    updateCurrentScene();
                    repaint();

                    updating = false;
                }

                // Frames are counted outside the lock; the count restarts once more than 1000 ms
                // has passed since fpsWindowStart.
                framesInWindow++;
                if (lastFrameTime - fpsWindowStart > 1000) {
                    framesInWindow = 0;
                    fpsWindowStart = lastFrameTime;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Scene id waiting to be switched to, or -1 for none; set when switchScene is called during an
     * update.
     */
    private byte pendingSceneId;
    private BaseScreen currentScene;
    /**
     * Handled ahead of the current scene for update and keys, and after it in paint, so it is
     * drawn on top.
     */
    private BaseScreen overlay;
    private boolean painting;
    private boolean updating;
    private boolean busy;
    private BaseScreen[] scenes;
    private Timer frameTimer;
    private long lastFrameTime;
    /**
     * Key currently held, or 0; keyPressed ignores new presses until keyReleased, a scene switch
     * or showNotify clears it.
     */
    private int lastKey = 0;

    public long framesInWindow = 0;
    public long fpsWindowStart = 0;

    public GameCanvas(Midlet midlet) {
        overlay = null;
        scenes = new BaseScreen[10];
        currentScene = null;
        pendingSceneId = -1;
        lastFrameTime = 0;
        updating = false;
        busy = false;
        painting = false;

        initScenes();
    }

    private synchronized void switchScene(byte sceneId) {
        try {
            // A switch is dropped outright while an earlier scene's init is still running.
            if (busy) {
                return;
            }

            if (updating) {
                pendingSceneId = sceneId;
                return;
            }

            busy = true;
            if (currentScene != null) {
                currentScene.release();
                currentScene.keyCode = 0;
                currentScene = null;
            }

            // Finds the slot whose scene carries the requested id; ids equal slot indices, as set
            // by registerScene.
            byte i = 0;
            for (; i < scenes.length; i++) {
                if ((scenes[i] != null) && (scenes[i].sceneId == sceneId)) {
                    break;
                }
            }

            if (scenes[i] == null) {
                throw new NullPointerException("UI's ID is Null");
            }

            currentScene = scenes[i];
            currentScene.keyCode = 0;
            // create a thread to init the scene
            Thread worker = new Thread() {
                public void run() {
                    currentScene.init();
                    // busy is cleared only after init returns, so the timer, keys and paint wait
                    // for a fully set-up scene.
                    busy = false;
                    pendingSceneId = -1;
                }

            };
            worker.start();
            // Clears the held key so the first press in the new scene is accepted.
            lastKey = 0;
        } catch (Exception e) {
        }

        System.gc();
    }

    public final void switchScene(BaseScreen scene) {
        switchScene(scene.sceneId);
    }

    private void updateCurrentScene() {
        try {
            if (currentScene == null) {
                return;
            }

            if (overlay != null) {
                overlay.update();
            }

            currentScene.update();
        } catch (Exception e) {
            System.out.println("Process:" + e.toString() + " at " + currentScene.getClass().getName());
        }
    }

    public SoftKeyBar softKeyBar = null;
    public WelcomeScene welcomeScene = null;
    public MenuScreen menuScene = null;
    public GameScene gameScene = null;
    public CreditsScene creditsScene = null;

    private void registerScene(BaseScreen scene) {
        int i = 0;

        try {
            for (i = 0; i < scenes.length; ++i) {
                if (scenes[i] == null) {
                    // Takes the first empty slot; the four registrations below give ids 0 to 3 in
                    // order: welcome, menu, game, credits.
                    scenes[i] = scene;
                    scenes[i].sceneId = (byte) i;
                    scenes[i].context = this;
                    break;
                }
            }

            // Reached only when every slot was full; the exception is caught just below, so the
            // scene stays unregistered without notice.
            if (i >= scenes.length) {
                throw new IndexOutOfBoundsException("Index Error " + i);
            }
        } catch (Exception e) {
            return;
        }
    }

    private void initScenes() {
        try {
            welcomeScene = new WelcomeScene();
            menuScene = new MenuScreen();
            gameScene = new GameScene();
            creditsScene = new CreditsScene();
            softKeyBar = new SoftKeyBar();

            registerScene(welcomeScene);
            registerScene(menuScene);
            registerScene(gameScene);
            registerScene(creditsScene);

            // Runs from the constructor with updating false, so init starts at once on its own
            // thread.
            switchScene(welcomeScene);
        } catch (Exception e) {
            System.out.println("Init:" + e);
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        // Guards against nested paints; the flag also makes the timer skip ticks while drawing.
        if (painting) {
            return;
        }
        painting = true;
        try {
            g.setFont(smallFont);
            // A pending switch, a running init or no scene shows the loading text in place of the
            // scene.
            if ((pendingSceneId != -1) || (busy) || (currentScene == null)) {
                g.setClip(0, 0,128, 128);
                g.setColor(0x000000);
                g.fillRect(0, 0,128, 128);
                g.setColor(0xffffff);
                g.drawString("读取中...", 64, 58, Graphics.TOP | Graphics.HCENTER);
                return;
            }

// render a scene
            currentScene.paint(g);

// render the overlay
            if (overlay != null) {
                overlay.paint(g);
            }
        } catch (Exception e) {
            System.out.println("paint:" + e + " at " + currentScene.sceneId);
        } finally {
            painting = false;
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            if (this.lastKey != 0) {
                return;
            }

            if ((currentScene == null) || (busy)) {
                return;
            }

            this.lastKey = keyCode;

            // Codes -6 and -7 are stored as they are; any other code is stored as its game action,
            // which scenes compare with Canvas constants.
            if ((keyCode != -6) && (keyCode != -7)) {
                currentScene.keyCode = getGameAction(keyCode);

                if (overlay != null) {
                    overlay.keyCode = currentScene.keyCode;
                }
            } else {
                if (overlay != null) {
                    overlay.keyCode = keyCode;
                }

                currentScene.keyCode = keyCode;
            }

            if (overlay != null) {
                overlay.handleKey(keyCode);
            }

            currentScene.handleKey(keyCode);
        } catch (Exception e) {
            System.out.println("keyPressed: " + e.toString() + " at " + currentScene.sceneId);
        }
    }

    public final void keyReleased(int keyCode) {
        try {
            if ((currentScene == null) || (busy)) {
                return;
            }

            // Releasing any key re-enables keyPressed, even if it is not the key that was
            // recorded.
            lastKey = 0;
            if ((keyCode != -6) && (keyCode != -7)) {
                currentScene.keyCode = getGameAction(keyCode);

                if (overlay != null) {
                    overlay.keyCode = currentScene.keyCode;
                }
            } else {
                currentScene.keyCode = keyCode;

                if (overlay != null) {
                    overlay.keyCode = keyCode;
                }
            }

            if (overlay != null) {
                overlay.handleKey(keyCode);
            }

            currentScene.handleKeyReleased(keyCode);
        } catch (Exception e) {
            System.out.println("keyReleased:" + e.toString() + " at " + currentScene.sceneId);
        }
    }

    public final void hideNotify() {
        if (!visible) {
            return;
        }
        visible = false;
        // Sends a release for the held key, so lastKey is cleared and the scene gets its release
        // before frames stop.
        if (lastKey != 0) {
            keyReleased(lastKey);
        }

        if (currentScene == null) {
            return;
        }
    }

    public final void showNotify() {
        if (visible) {
            return;
        }
        visible = true;
        if (currentScene == null) {
            return;
        }

        lastKey = 0;
    }

    public final void startFrameTimer() {
        frameTimer = new Timer();
        // First run after 1 ms, then every 50 ms on the timer's own thread.
        frameTimer.schedule(frameTask, 1,50);

    }

    public final void stopFrameTimer() {
        frameTimer.cancel();
        frameTimer = null;

        frameTask.cancel();
        // The task is discarded, so startFrameTimer cannot be called again after this.
        frameTask = null;
    }

    public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
