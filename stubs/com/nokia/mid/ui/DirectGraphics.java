// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves here.
package com.nokia.mid.ui;

/**
 * Filled shapes in an ARGB colour, alpha included.
 */
public interface DirectGraphics {
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
