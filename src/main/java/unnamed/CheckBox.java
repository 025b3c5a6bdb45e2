/*
 * Selectable widget that draws a square box, crossed when checked, with a wrapped text label to
 * its right. The constructor lays the text out in a ScrollPane whose width is kept between the
 * given minimum and maximum, less the box margin. activate toggles the state and can notify a
 * listener. setSize re-wraps the same layout into a narrower pane, and getMinSize reports the
 * narrowest width that layout allows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckBox extends Widget {

	/**
	 * Box side is at least 13 px, otherwise one less than the font height.
	 */
	protected static int boxSize = Math.max(13, defaultFont.getHeight() - 1);
	private static int textOffset = boxSize + defaultFont.getHeight() / 3;

	private ScrollPane label = null;
	protected boolean checked = false;
	private boolean notifyOnChange = false;

	public CheckBox(Theme theme, String text, boolean checked,
			boolean notifyOnChange, int minWidth, int maxWidth) {
		this.theme = theme;
		this.checked = checked;
		this.notifyOnChange = notifyOnChange;

		HtmlLayout layout = new HtmlLayout(0, text, theme);
		int maxContentWidth = layout.getMaxLineWidth();

		// Text offset plus 2 px on each side. With a 15 px font, boxSize is 14, textOffset 19 and
		// margin 23; minWidth 100 and content 50 then give a label 77 wide.
		int margin = textOffset + 2 + 2;
		if (minWidth - margin > maxContentWidth)
			width = minWidth - margin;
		else if (maxWidth - margin < maxContentWidth)
			width = maxWidth - margin;
		else
			width = maxContentWidth;

		label = new ScrollPane(theme, width, 0, 0, false);
		label.setParent(this);
		layout.layout(label);

		// Height is the taller of label and box plus one, plus 2 px border; width then adds the
		// margin back.
		height = Math.max(label.getHeight(), boxSize + 1) + 2;
		width += margin;
	}

	/**
	 * Three nested outlines and an inner fill; when checked, a cross is drawn in the border
	 * colour, then redrawn offset in the fill colour, with one diagonal thickened.
	 */
	protected void drawBox(Graphics g, int x, int y, byte active) {

		int isActive;
		// active selects the shadow/light/accent colours; otherwise frame/face/error.
		int borderColor = (isActive = active != 0 ? 1 : 0) != 0 ? theme.shadowColor
				: theme.frameColor;
		int fillColor = isActive != 0 ? theme.lightTextColor : theme.faceColor;
		int checkColor = isActive != 0 ? theme.accentColor : theme.errorColor;

		g.setColor(borderColor);
		g.drawRect(x, y, boxSize - 1, boxSize - 1);

		g.setColor(fillColor);
		g.drawRect(x + 1, y + 1, boxSize - 2 - 1, boxSize - 2 - 1);

		g.setColor(checkColor);
		g.drawRect(x + 2, y + 2, boxSize - 4 - 1, boxSize - 4 - 1);

		g.setColor(theme.panelColor);
		g.fillRect(x + 3, y + 3, boxSize - 6, boxSize - 6);

		if (checked) {
			// With boxSize 14 this is min(7, 8) = 7.
			int size = Math.min(boxSize - 4 - 3, boxSize * 6 / 10);
			x += 1;
			y += 1;
			size--;
			x += 2;
			y++;
			g.setColor(borderColor);
			g.drawLine(x + 4, y + 4, x + size, y + size);
			g.drawLine(x + 4, y + size, x + size, y + 4);
			size++;
			y = y - 1 ;
			x -= 3;
			g.setColor(fillColor);
			g.drawLine(x + 4, y + 4, x + size, y + size);
			g.drawLine(x + 4, y + size, x + size, y + 4);
			x++;
			g.drawLine(x + 4, y + 4, x + size, y + size);
			g.drawLine(x + 4, y + size, x + size, y + 4);
			x++;
			g.drawLine(x + 4, y + size, x + size, y + 4);
		}
	}

	public final void paint(Graphics g, int x, int y, byte active) {
		int hover = active != 0 ? 1 : 0;
		int hoverWidth = width - 2 - 1;
		int hoverHeight = height - 2;

		x += 1;
		y += 1;

		// The highlight rectangle is painted only while the box is active; label and box are
		// centred vertically in it.
		if (hover != 0) {
			g.setColor(theme.highlightColor);
			g.fillRect(x, y, hoverWidth, hoverHeight);
			g.drawRect(x, y, hoverWidth, hoverHeight);
		}

		x += 1;
		label.paint(g, x + textOffset, y + 1
				+ (hoverHeight - label.getHeight()) / 2, (byte) 0);
		drawBox(g, x, y + (hoverHeight - boxSize) / 2 + 1,
				active);
	}

	public final boolean isSelectable() { return true; }
	public final int handleKey(int key) { return key; }
	public int getType() { return 6; }
	public final boolean isChecked() { return checked; }

	/**
	 * State toggles only when attached to a parent; the listener is still notified without one if
	 * notifyOnChange is set.
	 */
	public void activate() {
		if (parent != null) {
			checked = !checked;
			this.parent.releaseActive();
		}

		if (notifyOnChange)
			notifyListener(this);
	}

	/**
	 * Only a label change updates height; width stays as it is.
	 */
	public final void reflowFrom(Widget widget) {
		if (widget == label)
			height = label.getHeight() + 2;
	}

	/**
	 * Only shrinks: returns unchanged if already narrow enough or if the target is smaller than
	 * the box inset. The first label child must be a ContentHolder whose layout is cleared and
	 * re-laid into the new pane.
	 */
	public final void setSize(int targetWidth) {
		if(width <= targetWidth) return;
		
		int inset = width - label.getWidth();
		if(targetWidth - inset < 0) return; 
		
		int extraHeight = height - label.getHeight();
		
		targetWidth -= inset;
		ScrollPane scrollPane = new ScrollPane(theme, targetWidth, 0, 0, false);
		scrollPane.setParent(this);
		Widget child = label.getFirstChild();
		if(child != null) {
			ContentHolder holder = (ContentHolder) child;
			
			HtmlLayout layout = holder.content;
			layout.clearLines();
			layout.layout(scrollPane);
		}
		
		label = scrollPane;
		width = targetWidth + inset;
		height = extraHeight + label.getHeight();
	}

	/**
	 * Widest single layout item plus the inset, or the current width when the label has no child.
	 */
	public final int getMinSize() {
		int labelOffset = width - label.getWidth();
		Widget child  = label.getFirstChild();
		if(child != null) {
			ContentHolder holder = (ContentHolder) child;
			HtmlLayout content = holder.content;
			return content.getMaxItemWidth() + labelOffset;
		}
		else return getWidth();
	}

	/**
	 * Same 1 px-offset rectangle as the paint highlight, edges inclusive.
	 */
	protected final boolean containsPoint(int x, int y) {
		x -= 1;
		y -= 1;
		int boxWidth = width - 2 - 1;
		int boxHeight = height - 2;
		if (x >= 0 && x <= boxWidth && y >= 0 && y <= boxHeight)
			return true;
		else
			return false;
	}
}
