// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /**
     * The shape is rasterised into an ARGB image over its bounds, pixels whose centres lie inside
     * taking the colour and the rest staying transparent, and that image is drawn onto g.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                                    int argbColor) {
                int[] xs = new int[nPoints];
                int[] ys = new int[nPoints];
                for (int i = 0; i < nPoints; i++) {
                    xs[i] = xPoints[xOffset + i];
                    ys[i] = yPoints[yOffset + i];
                }
                fill(xs, ys, argbColor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                fill(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, argbColor);
            }

            private void fill(int[] xs, int[] ys, int argbColor) {
                int minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
                for (int i = 1; i < xs.length; i++) {
                    minX = Math.min(minX, xs[i]);
                    maxX = Math.max(maxX, xs[i]);
                    minY = Math.min(minY, ys[i]);
                    maxY = Math.max(maxY, ys[i]);
                }
                int w = maxX - minX + 1;
                int h = maxY - minY + 1;
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    double cy = minY + y + 0.5;
                    for (int x = 0; x < w; x++) {
                        double cx = minX + x + 0.5;
                        // Even-odd rule: count the edges crossed by a ray from the pixel centre.
                        boolean inside = false;
                        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                            if ((ys[i] > cy) != (ys[j] > cy)
                                    && cx < xs[i] + (double) (xs[j] - xs[i]) * (cy - ys[i]) / (ys[j] - ys[i])) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[y * w + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
