package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain holder of image layout fields; onImage ignores the loaded image.
 */
final class ImageInfo
	implements ImageListener
{
	public String name;
	public String path;
	public int width;
	public int height;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public String label;
	public int borderWidth;
	public int borderColor;
	public int align;
	public int valign;
	public int flags;
	public int margin;

	public ImageInfo(String path, int width, int height, int left, int top, int right, int bottom, String label,
			int borderWidth, int borderColor, int align, int valign, int flags, int margin)
	{
		this.path = path;
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.label = label;
		this.borderWidth = borderWidth;
		this.borderColor = borderColor;
		this.align = align;
		this.valign = valign;
		this.flags = flags;
		this.margin = margin;
	}

	public final void onImage(Image image)
	{
	}
}
