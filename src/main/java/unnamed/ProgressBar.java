/*
 * Paints a filled and outlined bar centered horizontally in its area. The four-argument
 * constructor fixes the height at 5 and stores the bar width minus 3. The two-argument constructor
 * stores -1, so paint draws nothing. setSize only ever narrows the widget and scales the bar in
 * proportion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontal bar drawn centered in its area. Not focusable.
 */
public final class ProgressBar extends Widget {
	private int barWidth;

	public ProgressBar(final Theme style, final int width, final int height, final int barWidth) {
		super(width, 5);
		theme = style;
		// For example, a barWidth of 50 is stored as 47.
		this.barWidth = barWidth - 2 - 1;
	}

	public ProgressBar(final int width, final int height) {
		super(width, height);
		theme = null;
		barWidth = -1;
	}

	public final void setHeight(final int h) {
		height = h;
	}

	public final void paint(final Graphics graphics, final int x, final int y, final byte flags) {
		if (barWidth < 0) {
			return;
		}
		final int x2 = x + (width - barWidth) / 2;
		final int y2 = y + 1;
		graphics.setColor(theme.highlightColor);
		// The fill and the outline start one pixel below y and are height minus 2 tall.
		graphics.fillRect(x2, y2, barWidth, height - 2);
		graphics.setColor(theme.accentColor);
		graphics.drawRect(x2, y2, barWidth, height - 2);
	}

	public final boolean isSelectable() {
		return false;
	}

	public final int handleKey(final int action) {
		return action;
	}

	public final int getType() {
		return 15;
	}

	public final void setSize(final int width) {
		// Widths equal to or larger than the current one are ignored.
		if (this.width <= width) {
			return;
		}
		// A bar without a theme keeps its -1 marker and is never painted.
		if (barWidth >= 0) {
			// Integer scaling: a 47-pixel bar in width 100 narrowed to 60 becomes 47 * 60 / 100 =
			// 28.
			barWidth = barWidth * width / this.width;
		}
		this.width = width;
	}

	public final int getMinSize() {
		return 4;
	}
}
