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

	/**
	 * Offset and size come from the script; loadGame always rebuilds saved sprites with this form.
	 */
	public Sprite(ScriptExecutor script, String fileText, int aX, int aY, int aW, int aH)
	{
		fileName = null;
		offsetX = 0;
		offsetY = 0;
		width = 0;
		height = 0;
		fileName = fileText;
		image = GraphicsUtil.loadImage(fileText, true);
		offsetX = aX;
		offsetY = aY;
		width = aW;
		height = aH;
	}

	/**
	 * Size is taken from the image.
	 */
	public Sprite(ScriptExecutor script, String fileText)
	{
		fileName = null;
		offsetX = 0;
		offsetY = 0;
		width = 0;
		height = 0;
		fileName = fileText;
		image = GraphicsUtil.loadImage(fileText, true);
		offsetX = 0;
		offsetY = 0;
		width = image.getWidth();
		height = image.getHeight();
	}

	public final void draw(Graphics g, int ai, int aj)
	{
		if (image != null)
		{
			// Image pixel (offsetX, offsetY) lands on (ai, aj).
			g.drawImage(image, ai - offsetX, aj - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

}
