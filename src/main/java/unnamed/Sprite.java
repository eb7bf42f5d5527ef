/*
 * Holds one picture slot for ScriptExecutor: an image loaded by file name through
 * GraphicsUtil.loadImage plus an offset and size, which ScriptExecutor saves to rebuild the slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public String fileName;
	public Image image = null;
	int offsetX;
	int offsetY;
	int width;
	int height;

	public Sprite(ScriptExecutor script, String fileText, int aX, int aY, int aW, int aH)
	{
		fileName = fileText;
		image = GraphicsUtil.loadImage(fileText, true);
		offsetX = aX;
		offsetY = aY;
		width = aW;
		height = aH;
	}

	/**
	 * Size comes from the image itself, so the image must load here.
	 */
	public Sprite(ScriptExecutor script, String fileText)
	{
		fileName = fileText;
		image = GraphicsUtil.loadImage(fileText, true);
		offsetX = 0;
		offsetY = 0;
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void draw(Graphics g, int x, int y)
	{
		if (image != null)
		{
			// Image pixel (offsetX, offsetY) lands on (x, y).
			g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

}
