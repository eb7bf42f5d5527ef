/*
 * Scrolls a credits page upward through a 128x88 band at rows 20 to 107, then shows a closing
 * message until FIRE returns to the menu. update drives the phases: phase 0 spends one update,
 * phase 1 lays out the text into line slices (with the header page first when showHeader is set),
 * and phase 2 moves scrollY. paint draws the visible lines and moves to phase 3 once none remain.
 * layoutText fills lineOffsets and lineLengths, which drawLines then reads by scroll position.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CreditsScene
        extends BaseScreen {
    /**
     * 0 and 1 are setup updates, 2 scrolls, 3 shows the closing text; handleKey acts only in 3.
     */
    public byte phase;
    /**
     * Set by GameScene before it switches here; true prepends creditsPages[0] to the laid-out
     * text.
     */
    public boolean showHeader = false;
    /**
     * Incremented in paint and read in update, so scrolling advances only on updates that see an
     * even paint count.
     */
    public short tickCount;

    public final static String[] creditsPages = {
                                                "  ",
                                                "\t制作人名单\n \n" +
                                                "\t程序设计\n" +
                                                "\t阿明\n" +
                                                "\t小峰\n \n" +
                                                "\t游戏策划\n" +
                                                "\t小雨\n \n" +
                                                "\t游戏美术\n" +
                                                "\t小云\n \n" +
                                                "\t音乐制作\n" +
                                                "\t阿星\n \n" +
                                                "\t游戏脚本\n" +
                                                "\t小可\n \n" +
                                                "\t游戏测试\n" +
                                                "\t阿杰\n" +
                                                "\t小乔\n \n" +
                                                "\t特别感谢\n" +
                                                "\t小溪\n" +
                                                "\t阿伟\n" +
                                                "\t小彤\n \n" +
                                                "\t等人的热心支持。\n" +
                                                "\tSample Studio 2006"
    };
    private String creditsText = null;
    private int lineCount;
    /**
     * Pixel offset of the band's top within the text; negative values mean the first line has not
     * yet reached the top of the band.
     */
    private int scrollY;
    private int scrollStep = 4;
    private int[] lineOffsets;
    private int[] lineLengths;

    public CreditsScene() {
        showHeader = false;
    }

    public final void init() {
        System.out.println("over view");
        phase = 0;
        try {
            tickCount = 0;
        } catch (Exception e) {
            System.out.println("over=" + e);
        }
    }

    // 按滚动位置绘制可见行，没有可见行时返回 false
    private boolean drawLines(Graphics g, boolean clear) {
        int startIndex;
        int y;
        int drawLineCount;
        int x;
        String line;

        g.setFont(GameCanvas.smallFont);
        g.setClip(0, 20, 128, 88);

        if (!clear) {
            g.setColor(0x000000);
            g.fillRect(0,20,128,88);
        }

        startIndex = 0;
        y = 0;
        drawLineCount = 0;
        // scrollY < 0，从头开始
        if (scrollY < 0) {
            startIndex = 0;
            // Example: scrollY = -87 gives y = 87 and (88 - 87 + 15) / 16 = 1 line, drawn at
            // screen row 107, the last row of the clip.
            y = -scrollY;
            drawLineCount = (88 - y + 16 - 1) / 16;
        } else {
            // Example: scrollY = 20 gives startIndex 1, y = -4 and (88 + 4 - 1 + 15) / 16 = 6
            // lines, enough to cover band rows -4 to 92.
            startIndex = scrollY / 16;
            y = -(scrollY % 16);
            drawLineCount = (88 + scrollY % 16 - 1 + 16 - 1) / 16;
        }

        // Near the end this can reach zero or below, which skips the loop and makes the method
        // return false.
        if (drawLineCount + startIndex > lineCount) {
            drawLineCount = lineCount - startIndex;
        }
        for (int i = 0; i < drawLineCount; ++i) {
            // Slices one line out of creditsText; the line must be non-empty, because charAt(0) is
            // read just below.
            line = creditsText.substring(lineOffsets[i + startIndex],
                                        lineOffsets[i + startIndex] +
                                        lineLengths[i + startIndex]);

            // 首字符为\t表示居中
            if (line.charAt(0) == '\t') {
                // Measures length - 1 chars from index 1, which is the text without its tab, and
                // centres that within the 128 px width.
                x = (128 - GameCanvas.smallFont.substringWidth(line, 1, line.length() - 1)) / 2;
                line = line.substring(1, line.length());
            } else {
                x = 4;
            }

            g.setColor(0x000000);
            g.drawString(line,x + 1,y + 20 + 1,Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(line,x,y + 20,Graphics.TOP | Graphics.LEFT);
            y += 16;
        }

        if (drawLineCount > 0) {
            return true;
        }

        return false;
    }

    // 自适应行长
    private void layoutText(String str) {
        int start, pos;
        boolean breakLine = false;
        int lineIndex;
        int advance;
        int width;
        int left;

        creditsText = str;
        lineOffsets = new int[100];
        lineLengths = new int[100];

        lineIndex = 0;
        pos = 0;
        // Lines start at x 4 and break before any character that would push past x 124, so each
        // line fits in 120 px; tabs add no width.
        left = 4;
        advance = 0;
        start = 0;
        width = 0;

        while (pos < creditsText.length()) {
            breakLine = false;

            if (str.charAt(pos) == '\t') {
                // 制表符留在行内，绘制时表示居中
                advance = 1;
            } else if (str.charAt(pos) == '\n') {
                // A newline ends the line and is skipped (advance 1); a width break keeps the
                // character for the next line (advance 0).
                breakLine = true;
                advance = 1;
            } else {
                width = GameCanvas.smallFont.charWidth(str.charAt(pos));
                if (left + width > 124) {
                    breakLine = true;
                    advance = 0;
                }
            }

            if (breakLine) {
                lineOffsets[lineIndex] = start;
                lineLengths[lineIndex] = pos - start;
                start = pos + advance;
                pos += advance;
                lineIndex++;
                left = 4;
            } else {
                pos++;
                left += width;
            }
        }

        // Text after the last newline or break still becomes a line, such as the last line of the
        // page, which has no trailing newline.
        if (start < str.length()) {
            lineOffsets[lineIndex] = start;
            lineLengths[lineIndex] = str.length() - start;
            lineIndex++;
        }

        lineCount = lineIndex;
        // Places the first line at band row 87, the bottom of the band, from where it scrolls up.
        scrollY = -87;
    }

    public final void update() {
        switch (phase) {
            case 1:
                if (!showHeader) {
                    layoutText(creditsPages[1]);
                } else {
                    layoutText(creditsPages[0] + creditsPages[1]);
                }
                phase = 2;
                break;
            case 0:
                phase = 1;
                break;
            case 2:
                if (tickCount % 2 == 0) {
                    scrollY += scrollStep;
                }
                break;
        }
    }

    public final void release() {
        clearText();
    }

    private void clearText() {
        creditsText = null;
        lineOffsets = null;
        lineLengths = null;
    }

    public final void handleKey(int key) {
        // Reads the inherited keyCode, which GameCanvas fills with the key's game action before
        // calling handleKey, so FIRE is compared as an action.
        switch (keyCode) {
            case Canvas.FIRE:
                switch (phase) {
                    case 0:
                        return;
                    case 2:
                        return;
                    case 3:
                        clearText();
                        super.context.switchScene(super.context.menuScene);
                        break;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        tickCount++;
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        switch (phase) {
            case 2:
                // drawLines returns false once the scroll has passed the last line, which ends
                // scrolling.
                if (!drawLines(g, true)) {
                    phase = 3;
                    return;
                }
                break;
            case 3:
                g.setColor(0xffffff);
                g.drawString("感谢游戏", 64, 58, Graphics.TOP |
                                       Graphics.HCENTER);
                g.drawString("按5键返回", 64, 113,
                                       Graphics.TOP |
                                       Graphics.HCENTER);
                break;
        }
    }
}
