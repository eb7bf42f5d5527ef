/*
 * Shows each logo in logoNames on a white screen under a black layer whose alpha drops by 10 per
 * step, then switches to the menu. update paces the fade. handleKey lets a press skip to the next
 * logo once the layer is partly faded. paint draws the logo and then the layer.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeScene
        extends BaseScreen {
    private static final String[] logoNames = {
                                              "logo1.png",
                                              };
    private byte logoIndex;
    private Image[] logoImages;
    private short fadeStep;
    private int fadeAlpha = 255;
    public boolean finished = false;
    public long lastTickTime;

    public WelcomeScene() {
        fadeStep = 10;
    }

    public final void init() {
        try {
            lastTickTime = 0;
            logoIndex = 0;
            logoImages = new Image[logoNames.length];
            for (int i = 0; i < logoNames.length; i++) {
                logoImages[i] = GraphicsUtil.loadImage(logoNames[i], false);
            }
            finished = false;
        } catch (Exception e) {
            System.out.println(e.toString() + "in create of CWelcome");
        }
    }

    public final void update() {
        if (finished) {
            // This runs inside the frame update, so GameCanvas defers the switch to the next tick.
            super.context.switchScene(super.context.menuScene);
        }

        // A step runs after 10 ms while alpha is above 50, at once between 11 and 50, and only
        // after 2 s at 10 or below: 255 falls to 5 in 25 steps, holds 2 s, then reaches -5 and
        // ends the logo.
        if ((System.currentTimeMillis() - lastTickTime < 10) && (fadeAlpha > 50)) {
            return;
        } else if ((System.currentTimeMillis() - lastTickTime < 2000) && (fadeAlpha <= 10)) {
            return;
        }

        lastTickTime = System.currentTimeMillis();

        fadeAlpha -= fadeStep;
        if (fadeAlpha <= 0) {
            logoIndex++;
            if (logoIndex >= logoNames.length) {
                finished = true;
                return;
            }
            fadeAlpha = 255;
        }
    }


    public final void release() {
        logoImages = null;
        System.gc();
    }

    public final void handleKey(int keyCode) {
        // Presses are ignored until alpha drops to 195, which takes six steps.
        if (fadeAlpha > 200) {
            return;
        }

        logoIndex++;
        fadeAlpha = 255;
        if (logoIndex >= logoNames.length) {
            finished = true;
            return;
        }
    }


    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 128);
        if (logoIndex < logoNames.length) {
            g.drawImage(logoImages[logoIndex], 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        // ALPHA
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        if (fadeAlpha > 0) {
            // fadeAlpha << 24 is an ARGB black whose alpha is fadeAlpha, covering the whole
            // 128x128 screen.
            dg.fillPolygon(polygonX, 0, polygonY, 0, 4, fadeAlpha << 24);
        }
    }

    public final static int[] polygonX = {0, 128, 128, 0};
    public final static int[] polygonY = {0, 0, 128, 128};
}
