/*
 * Static helpers for the fixed 128 by 128 display: clearing, image loading, a loading bar, a
 * bordered frame, and a volume slider panel. The shared soundVolume is read by the slider drawing,
 * loaded from and saved to the "avgSound" record store, and also drives the soft key bar's muted
 * flag on load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GraphicsUtil {
    /**
     * Volume level kept within 0 to 9 by MenuScreen's key handling; the default 5 stays in place
     * when no saved setting exists.
     */
    public static int soundVolume = 5;

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    public static Image loadImage(String filename, boolean useCache) {
        try {
            Image img;
            if (useCache) {
                img = ImageCache.getImage(filename);
            } else {
                // Uncached loads need an absolute resource path, so a leading slash is added to
                // the filename.
                img = Image.createImage("/" + filename);
            }
            return img;
        } catch (Exception e) {
            System.out.println("create image " + filename + " error.");
            e.printStackTrace();
            // Any load failure is logged and yields null, so callers must tolerate a missing
            // image.
            return null;
        }
    }

    public static void drawLoadingBar(Graphics g, int loaded, int total) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(255, 255, 255);
        g.drawRect(19, 68, 88, 11);
        g.setColor(255, 0, 0);
        // The fill grows to 85 pixels at loaded equal to total, e.g. 1 of 2 gives 85 * 1 / 2 = 42;
        // total must be nonzero or the integer division throws.
        g.fillRect(21, 70, 85 * loaded / total, 8);
        g.setColor(255, 255, 255);
        g.setFont(GameCanvas.smallFont);
        g.drawString("\u6e38\u620f\u8f7d\u5165\u4e2d", 64, 62, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(16760209);
        g.fillRect(x, y, width, height);
        g.setColor(14980466);
        // The outer and inner (inset 2) borders use the darker color, and the ring at inset 1 is
        // redrawn in the fill color, giving a double outline.
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setColor(16760209);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    public static void drawSoundPanel(Graphics g, int centerX, int centerY) {
        int width = 86;
        int height = 38;
        int x = centerX - width / 2;
        int y = centerY - height / 2;
        drawFrame(g, x, y, width, height);
        g.setColor(255, 255, 255);
        g.drawString("\u58f0\u97f3\u8bbe\u7f6e", 64, y + 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u5c0f", x + 5, y + 13 + 7, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u5927", x + width - 5, y + 13 + 7, Graphics.TOP | Graphics.RIGHT);
        int sliderX = x + 12 + 8;
        int sliderY = y + 19 + 7;
        g.fillRect(sliderX, sliderY - 1, 46, 2);
        g.setColor(255, 0, 0);
        // The 4-pixel handle is centered on a point scaled over the 46-pixel track, e.g. volume 5
        // gives 5 * 46 / 9 = 25, and volume 9 reaches the track's end at 46.
        g.fillRect(sliderX + soundVolume * 46 / 9 - 2, sliderY - 2, 4, 4);
    }

    public static void loadSoundSettings(GameCanvas context) {
        try {
            // Opening with create set to false means a first run ends in the silently caught
            // not-found exception, leaving volume and mute state unchanged.
            RecordStore rs = RecordStore.openRecordStore("avgSound", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(in);
            soundVolume = dis.readInt();
            System.out.println("soundvol=" + soundVolume);
            // A stored volume of zero or below mutes the soft key bar.
            if (soundVolume <= 0) {
                context.softKeyBar.muted = true;
            } else {
                context.softKeyBar.muted = false;
            }
            dis.close();
            in.close();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            // ignored
        }
    }

    public static void saveSoundSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(soundVolume);
            byte[] data = bos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("avgSound", true);
            try {
                // A new store gets its first record added, which takes record id 1; later saves
                // overwrite that same record 1, which loadSoundSettings reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Closing in finally releases the store even if the add or set throws.
                rs.closeRecordStore();
            }
            System.gc();
        } catch (Exception e) {
            System.out.println("CScriptExecutor::saveGame() error.");
            e.printStackTrace();
        }
    }
}
