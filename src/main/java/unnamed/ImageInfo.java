/*
 * Plain holder for two image placements, a normal one and a selected one, each with a path, a clip
 * rectangle and an x, y position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageInfo
	implements ImageListener
{
	/**
	 * Not set by the constructor, so it stays null until assigned directly.
	 */
	public String name;
	public String path;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int x;
	public int y;
	public String selectedPath;
	public int selectedClipX;
	public int selectedClipY;
	public int selectedClipWidth;
	public int selectedClipHeight;
	public int selectedX;
	public int selectedY;

	public ImageInfo(String path, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, String selectedPath,
			int selectedClipX, int selectedClipY, int selectedClipWidth, int selectedClipHeight, int selectedX, int selectedY)
	{
		this.path = path;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		this.x = x;
		this.y = y;
		this.selectedPath = selectedPath;
		this.selectedClipX = selectedClipX;
		this.selectedClipY = selectedClipY;
		this.selectedClipWidth = selectedClipWidth;
		this.selectedClipHeight = selectedClipHeight;
		this.selectedX = selectedX;
		this.selectedY = selectedY;
	}

	/**
	 * Empty: an image delivered through this listener is neither stored nor used.
	 */
	public final void onImage(Image image)
	{
	}
}
