package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static Hashtable imageCache = new Hashtable();

    private static void cacheImage(String filename, String key) {
        try {
            // Existing entries are never reloaded. A failed load leaves no entry.
            if (!imageCache.containsKey(key)) {
                Image img = Image.createImage(filename);
                imageCache.put(key, img);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static void cacheByPath(String filename) {
        // The key is the path with one leading slash removed.
        StringBuffer key = new StringBuffer(filename);
        if (key.charAt(0) == '/') {
            key.delete(0, 1);
        }
        cacheImage(filename, key.toString());
    }

    public static void clearCache() {
        imageCache.clear();
    }

    public static Image getImage(String key) {
        // The key must be non-empty. Images are stored without a leading slash, so a key with one
        // is looked up without it.
        if (key.charAt(0) == '/') {
            key = key.substring(1);
        }
        Image img = (Image) imageCache.get(key);
        if (img == null) {
            // A key without a slash is loaded from "/" plus the key and stored under that key. The
            // result is null if loading failed.
            if (key.charAt(0) != '/') {
                cacheByPath("/" + key);
            } else {
                cacheByPath(key);
            }
            System.out.println("getImageEx:" + key);
        }
        return (Image) imageCache.get(key);
    }

    public static void removeImage(String key) {
        imageCache.remove(key.startsWith("/") ? key.substring(1) : key);
    }
}
