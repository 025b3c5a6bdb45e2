/*
 * A positioned drawable that is either text in a given font, colour and anchor, or a clipped part
 * of a cached image, with a null font marking the image form. Callers place it with setOffset and
 * paint it at a base point, and matchesStyle lets them reuse an existing text item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class TextItem implements ImageListener {
	private String text;
	protected int offsetX;
	protected int offsetY;
	private final int anchor;
	private final int color;
	private final int clipWidth;
	private final int clipHeight;
	private boolean mirrored;
	private final Font font;

	/**
	 * Image form: anchor and color are reused as the clip origin, and clipWidth and clipHeight
	 * give its size.
	 */
	public TextItem (
			String text, 
			int offsetX, 
			int offsetY, 
			int clipX, 
			int clipY, 
			int clipWidth, 
			int clipHeight,
			boolean mirrored) {
		this.text = text;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.anchor = clipX;
		this.color = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		this.mirrored = mirrored;
		font = null;
	}

	/**
	 * Text form: hAnchor 2 is right, 3 centre, else left; vAnchor 2 is baseline, 3 bottom, else
	 * top; size 1 is small, 2 medium, else large; style 1 is bold, 2 italic, else plain.
	 */
	public TextItem (
			String text,
			int offsetX,
			int offsetY,
			int color, 
			byte size,
			byte style,
			byte hAnchor,
			byte vAnchor) {
		int anchor = 0;
		if (hAnchor == 2) {
			anchor |= Graphics.RIGHT;
		} else if (hAnchor == 3) {
			anchor |= Graphics.HCENTER;
		} else {
			anchor |= Graphics.LEFT;
		}
		
		if (vAnchor == 2) {
			anchor |= Graphics.BASELINE;
		} else if (vAnchor == 3) {
			anchor |= Graphics.BOTTOM;
		} else {
			anchor |= Graphics.TOP;
		}

		int ssize = Font.SIZE_LARGE;
		if (size == 1) {
			ssize = Font.SIZE_SMALL;
		} else if (size == 2) {
			ssize = Font.SIZE_MEDIUM;
		}
		int sstyle = Font.STYLE_PLAIN;
		if (style == 1) {
			sstyle = Font.STYLE_BOLD;
		} else if (style == 2) {
			sstyle = Font.STYLE_ITALIC;
		}
		// The face always comes from the default font, so only size and style vary.
		font = Font.getFont (Widget.defaultFont.getFace(), sstyle, ssize);

		this.text = text;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.anchor = anchor;
		this.color = color;
		this.clipWidth = 0;
		this.clipHeight = 0;
	}
	
	public final void setOffset (int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	/**
	 * Draws at the base point plus the stored offset.
	 */
	public final void paint (Graphics g, int x, int y) {
		if (font == null) {
			int clipWidth = this.clipWidth;
			int clipHeight = this.clipHeight;
			// In the image form the text field holds the image name; if the cache has no image
			// yet, nothing is drawn.
			Image img = Widget.imageCache.getImage (text, (ImageListener) null);
			if (img != null) {
				int w = img.getWidth();
				int h = img.getHeight();
				// Cuts the clip to the image: a 40 wide clip at x 30 in a 50 wide image becomes
				// 20 wide.
				if (clipWidth + anchor > w) {
					clipWidth = w - anchor;
				}
				if (clipHeight + color > h) {
					clipHeight = h - color;
				}
				// Nothing is drawn when either size is 0 or below after clamping.
				if (clipWidth > 0 && clipHeight > 0) {
					int flags = 0;
					if (mirrored) {
						flags |= Sprite.TRANS_MIRROR;
					}
					Widget.drawImagePart (g, img, anchor, color, clipWidth, clipHeight, flags, x + offsetX, y + offsetY);
				}
			}
		} else {
			g.setFont (font);
			g.setColor (color);
			g.drawString(text, x + offsetX, y + offsetY, anchor);
		}
	}

	/**
	 * Image items never match. Text, colour, style, anchor and size are compared under the same
	 * code mapping as the constructor; offsets are not, so one item can serve several positions.
	 */
	public final boolean matchesStyle (String text, int color, byte size, byte style, byte hAnchor, byte vAnchor) {
		if (font == null) {
			return false;
		}
		if (this.color != color) {
			return false;
		}
		if (!text.equals (this.text)) {
			return false;
		}
		int iterStyle = 0;
		if (style == 1) {
			iterStyle = Font.STYLE_BOLD;
		} else if (style == 2) {
		    iterStyle = Font.STYLE_ITALIC;
		}
		if (iterStyle != font.getStyle()) {
			return false;
		}
		
		int iterAnchor = 0;
		if (hAnchor == 2) {
			iterAnchor |= Graphics.RIGHT;
		} else if (hAnchor == 3) {
			iterAnchor |= Graphics.HCENTER;
		} else {
			iterAnchor |= Graphics.LEFT;
		}
		
		if (vAnchor == 2) {
			iterAnchor |= Graphics.BASELINE;
		} else if (vAnchor == 3) {
			iterAnchor |= Graphics.BOTTOM;
		} else {
			iterAnchor |= Graphics.TOP;
		}
		if (anchor != iterAnchor) {
			return false;
		}

		int sSize = Font.SIZE_LARGE;
		if (size == 1) {
			sSize = Font.SIZE_SMALL;
		} else if (size == 2) {
			sSize = Font.SIZE_MEDIUM;
		}
		if (sSize != font.getSize()) {
			return false;
		}

		return true;
	}
	
	/**
	 * No reaction to an image arriving; paint looks the image up again on each call.
	 */
	public final void onImage (Image img) {
	}
}
