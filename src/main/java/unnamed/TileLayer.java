/*
 * An animated layer whose frames, called slices here, are lists of cells drawn at offsets, each
 * cell being an image entry or a shared text item. Image entries are described by parallel arrays
 * indexed by entry number, each pointing through imageIndices to a cached image name. setImages
 * must come first, then initCells for each slice before its setCell or setTextCell calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer extends AnimatedImageWidget {
	private String[] imageNames;
	private int[] imageIndices;
	private int[] clipX;
	private int[] clipY;
	private int[] clipWidth;
	private int[] clipHeight;
	private boolean[] flips;
	private short[][] cells = null;
	private Vector textCells = new Vector();
	
	public TileLayer (int width, int height, int backgroundColor, int borderColor) {
		super (width, height, backgroundColor, borderColor);
	}

	public final void setImages (int n, String[] names, int[] indices, int[] clipX, int[] clipY,
			int[] clipWidth, int[] clipHeight, boolean[] flips) {
		this.imageNames = names;
		this.imageIndices = indices;
		this.flips = flips;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
		cells = new short [n] [];
		super.allocateSlices (n);
	}

	public final void initCells (int slice, int duration, int next, int cellCount) {
		super.setSlice (slice, duration, next);
		// Three shorts per cell: the image entry or text reference, then x and y.
		this.cells [slice] = new short [3 * cellCount];
	}
	
	public final void setCell (int slice, int cell, int img, int offsetX, int offsetY) {
		this.cells [slice] [cell * 3] = (short) img;
		this.cells [slice] [3 * cell + 1] = (short) offsetX;
		this.cells [slice] [3 * cell + 2] = (short) offsetY;
	}

	public final void setTextCell (
			int slice, 
			int cell, 
			String text, 
			int offsetX, 
			int offsetY, 
			int color, 
			byte size,
			byte style,
			byte hAnchor,
			byte vAnchor) {
		// Looks for an existing text item with the same text and style, with the vertical anchor
		// fixed to 1 (top).
		int num = -1;
		for (int i = 0, sz = textCells.size(); i < sz; ++i) {
			TextItem t = (TextItem) textCells.elementAt (i);
			if (t.matchesStyle (text, color, size, style, hAnchor, (byte) 1)) {
			    num = i;
				break;
			}
		}
		// When none matches, a new item is appended; item i is stored as -(i+1), e.g. item 2 as
		// -3, leaving 0 and up for image entries.
		if (num < 0) {
			TextItem t = new TextItem (text, offsetX, offsetY, color, size, style, hAnchor, (byte) 1);
			textCells.addElement (t);
			num = textCells.size() - 1;
		}
		// negative cell values refer to text items
		this.cells [slice] [3 * cell] = (short) -(num + 1);
		this.cells [slice] [3 * cell + 1] = (short) offsetX;
		this.cells [slice] [3 * cell + 2] = (short) offsetY;
	}

	public final void drawFrame (Graphics g, int slice, int offsetX, int offsetY) {
		int n = cells [slice].length / 3;
		for (int i = 0; i < n; ++i) {
			short img = cells [slice] [3 * i];
			short x = cells [slice] [3 * i + 1];
			short y = cells [slice] [3 * i + 2];
			if (img >= 0) {
				String name = this.imageNames [this.imageIndices [img]];
				boolean flip = this.flips [img];
				int srcX = this.clipX [img];
				int srcY = this.clipY [img];
				int w = this.clipWidth [img];
				int h = this.clipHeight [img];
				int width = w;
				int height = h;
				// An image not yet in the cache is skipped for this frame.
				Image src = Widget.imageCache.getImage (name, (ImageListener) null);
				if (src != null) {
					w = src.getWidth();
					h = src.getHeight();
					// The clip is cut to the image: srcX 30 with width 40 on a 50 wide image draws
					// 20 columns.
					if (width + srcX > w) {
						width = w - srcX;
					}
					if (height + srcY > h) {
						height = h - srcY;
					}
					if (width > 0 && height > 0) {
						int mirror = (flip ?
							Sprite.TRANS_MIRROR :
								0);
						Widget.drawImagePart (g, src, srcX, srcY, width, height, mirror, offsetX + x, offsetY + y);						
					}
				}
			} else {
				// Decodes -(i+1) back to text item i.
				TextItem ti = (TextItem) textCells.elementAt (-img - 1);
				// A shared item takes the cell's offsets just before painting, since one item may
				// sit in several cells.
				ti.setOffset (x, y);
				ti.paint (g, offsetX, offsetY);
			}
		}
	}
}
