/*
 * A scrollable container that wraps its rows of children in an inset. In mode 0 (first
 * constructor) the inset is the theme's pressed-item style, drawn around the content. In mode 1
 * (the table-cell constructor used by TableLayout) it is a fixed 2-pixel margin with an optional
 * background fill and outline. Width, height, painting, hit testing and event coordinates all
 * apply the same inset, so these methods must stay in step. Focus moves between selectable
 * children row by row in scrollFocusUp and scrollFocusDown, which scroll one font line when the
 * next candidate is not visible and hand the key to an enclosing ScrollPane when nothing is left
 * to focus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Frame extends ScrollPane {
	/**
	 * 0 when built by the first constructor (style inset), 1 when built by the second (fixed
	 * 2-pixel inset); every size, paint and hit-test method branches on it.
	 */
	private final byte mode;
	private final byte borderWidth;
	
	/**
	 * -1 until a selectable child is added, then 1; isSelectable reports true only while it is
	 * positive, and reset returns it to -1.
	 */
	private byte focusState = -1;
	/**
	 * A negative value means no fill is painted in mode 1.
	 */
	private int backgroundColor = -1;
	/**
	 * Set by TableLayout.layout; when present, refresh asks it to re-fit this frame's table row.
	 */
	private TableLayout layout;
	/**
	 * Width given to the spacer bars in addSpacers; only updateMaxRowWidth changes it, so that
	 * call must come before spacers are added.
	 */
	private int maxRowWidth;
	
	public Frame(Theme theme, int width, int height, int align) {
		// The style's left and right widths are taken off the content width here and added back in
		// getWidth, so with width 100 and 3-pixel sides the super constructor receives 94.
		super(theme, 
				width - (theme.pressedItemStyle == null ? 0 : (theme.pressedItemStyle.getLeftWidth() + theme.pressedItemStyle.getRightWidth())), 
				height, align, false);
		
		borderWidth = 0;
		mode = 0;
	}

	public Frame(Theme theme, int border, int width, int spacing, int align) {
		// The content is 4 pixels narrower than the cell, matching the 2-pixel margin on each side
		// that getWidth, getHeight and paint add back; the height starts at 0.
		super(theme, width - 2*2, 0, align, false);
		
		borderWidth = (byte)border;
		mode = 1;
	}
	
	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}
	
	public final void setLayout(TableLayout layout) {
		this.layout = layout;
	}
	
	/**
	 * Called after the child list changes: the table row is re-measured first, so the parent's
	 * scroll position and focus visibility are corrected against the new heights.
	 */
	private void refresh() {
		if (layout != null)
			layout.relayoutRow(this);
		
		this.getParentContainer().scrollForward(0);
		this.getParentContainer().ensureFocusVisible();
	}
	
	public final synchronized void detachChild(Widget w, HtmlLayout layout) {
		super.detachChild(w, layout);
		
		refresh();
	}
	
	public final synchronized void replaceChild(Widget oldChild, Widget newChild) {
		super.replaceChild(oldChild, newChild);
		
		refresh();
	}
	
	public final int getWidth() {
		if (mode == 0) {
			// Without a pressed-item style, mode 0 has no inset.
			if (theme.pressedItemStyle == null) return super.getWidth();
			
			return super.getWidth() +
				theme.pressedItemStyle.getLeftWidth() + theme.pressedItemStyle.getRightWidth();
		}
		
		// Mode 1: 2 pixels on each side.
		return super.getWidth() + 2*2;
	}
	
	public final int getHeight() {
		if (mode == 0) {
			if (theme.pressedItemStyle == null) return super.getHeight();
			
			// One extra pixel is added below the style's borders; paint passes getHeight() - 1 to
			// the style, so that pixel is left out of the drawn frame.
			return super.getHeight() + 
				theme.pressedItemStyle.getTopHeight() + theme.pressedItemStyle.getBottomHeight() + 1;
		}
		
		return super.getHeight() + 2*2;
	}
	
	public final void updateMaxRowWidth() {
		maxRowWidth = getMaxRowWidth();
	}
	
	public final void paint(Graphics g, int offsetX, int offsetY, byte state) {
		if (mode == 0) {
			// The style frame is drawn at the outer size, then the origin moves past its left and
			// top borders so the content lands inside it.
			if (theme.pressedItemStyle != null) {
				theme.pressedItemStyle.draw(g, offsetX, offsetY,
						getWidth(), getHeight() - 1);
				
				offsetX += theme.pressedItemStyle.getLeftWidth();
				offsetY += theme.pressedItemStyle.getTopHeight();
			}
		}
		else {
			final int w = getWidth();
			final int h = getHeight();
			
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(offsetX, offsetY, w, h);
			}
			
			if (borderWidth > 0) {
				g.setColor(this.theme.shadowColor);
				// The outline uses w - 1 and h - 1 because drawRect covers one pixel more than its
				// width and height, so this keeps it inside the w by h area.
				g.drawRect(offsetX, offsetY, w - 1, h - 1);
			}
			
			offsetX += 2;
			offsetY += 2;
		}
		
		Widget oldFocused = this.focusedChild;
		
		// With state 0 the children are painted with nothing focused; focus is put back
		// afterwards so the focus is unchanged.
		if (state == 0) {
			setFocusedChild(null, (byte)0);
		}
		
		super.paint(g, offsetX, offsetY, state);
		
		if (state == 0) {
			setFocusedChild(oldFocused, (byte)0);
		}
	}
	
	/**
	 * Finds the first row from the top that holds a selectable item and returns the summed heights
	 * of all rows below it plus the style's bottom height, or 0 when nothing is selectable. Focus
	 * extents are measured upward from the widget's bottom edge, as the scroll methods do with
	 * offset - getFocusBottom(); e.g. rows of 10, 20 and 30 with the first selectable item in row
	 * 0 give 50 plus the bottom height.
	 */
	public final int getFocusBottom() {
		int rowCount = rows.size();
		
		for (int k = 0; k < rowCount; k++) {
			Container row = (Container)rows.elementAt(k);
			Vector items = row.children;
			
			int itemCount = items.size();
			
			for (int i = 0; i < itemCount; i++) {
				Widget item = (Widget)items.elementAt(i);

				if (item.isSelectable()) {
					int h = 0;
					
					for (int j = k + 1; j < rowCount; j++) {
						h += ((Container)rows.elementAt(j)).getMaxHeight();
					}
					
					return h + (this.theme.pressedItemStyle != null ? 
							this.theme.pressedItemStyle.getBottomHeight() : 0);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Walks rows from the bottom and, for the last selectable item, returns the heights of the
	 * rows below its row plus that item's own getFocusTop and the style's bottom height; h grows
	 * only by rows passed without a match.
	 */
	public final int getFocusTop() {
		int h = 0;
		
		for (int k = rows.size() - 1; k >= 0; k--) {
			Container row = (Container)rows.elementAt(k);
			Vector items = row.children;
			
			for (int i = items.size() - 1; i >= 0; i--) {
				Widget item = (Widget)items.elementAt(i);
				
				if (item.isSelectable())
					return h + item.getFocusTop() + 
						(this.theme.pressedItemStyle != null ? this.theme.pressedItemStyle.getBottomHeight() : 0);
			}
			
			h += row.getMaxHeight();
		}
		
		return 0;
	}
	
	/**
	 * Moves focus to the previous visible selectable child, searching leftward in the current row
	 * and then upward through enabled rows; offset tracks the bottom edge of the row being
	 * checked, in view coordinates.
	 */
	protected final void scrollFocusUp() {
		// Only a parent of type 0 is treated as a ScrollPane, and only then do scrolling and key
		// hand-off go to the parent.
		final boolean inPane = this.parent != null && this.parent.getType() == 0;
		int maxHeight = this.getHeight();
		
		// visible near the top edge
		int topLimit = 0;
		
		// When this frame is partly scrolled above the parent's view, e.g. at offset -30, its top
		// 30 pixels count as hidden and items there are not chosen.
		if (inPane) {
			int offset = ((ScrollPane)parent).getChildOffset(this);
			
			if (offset < 0) {
				topLimit = -offset;
			}
		}
		
		int rowCount = rows.size();
		
		int r = rowCount - 1;
		int c = -1;
		// Bottom of the content relative to the visible top; each enabled row below the focused
		// one lowers it, so it ends at the bottom of row r.
		int offset = this.getContentHeight() - scrollOffset;
		
		if (focusedChild != null) {
			// find the row holding the focused child
			for (int k = rowCount - 1; k >= 0; k--) {
				Container row = (Container)rows.elementAt(k);
				
				if (row.isEnabled()) {
					c = row.children.indexOf(focusedChild);
					
					if (c >= 0) {
						r = k;
						
						break;
					}
					
					offset -= row.getMaxHeight();
				}
			}
		}
		
		Widget w = null;
		int dir = 0;
		boolean rowsIgnored = false;
		
		for (int k = r; k >= 0; k--) {
			Container row = (Container)rows.elementAt(k);
			
			if (!row.isEnabled()) continue;
			
			int rowHeight = row.getMaxHeight();
			
			// The row reaches above the visible top, so a scroll is requested unless a visible
			// item is found in it.
			if (offset - rowHeight < topLimit)
				dir = 2;
			
			// Only rows whose top lies within the visible height are searched; c < 0 means search
			// the whole row from its right end.
			if (offset - rowHeight <= maxHeight) {
				int xc = row.children.size();
				
				if (c < 0) c = xc;
				
				for (int i = c - 1; i >= 0; i--) {
					Widget item = (Widget)row.children.elementAt(i);
					
					if (item.isSelectable()) {
						// Subtracting the upward-measured focus extents from the row's bottom
						// gives the item's bottom and top edges in view coordinates.
						int bottom = offset - item.getFocusTop();
						int top = offset - item.getFocusBottom();
						
						// An item not fully inside topLimit..maxHeight is not focused; the view is
						// scrolled and the row retried instead.
						if ((bottom < topLimit) || (top > maxHeight)) {
							dir = 2;
						}
						else {
							w = item;
							dir = 1;
						}
						
						break;
					}
				}

				offset -= rowHeight;
				c = -1;
				
				if (dir == 1) break;
				
				// cell not fully visible: scroll once and retry the same row
				if (dir == 2) {
					if (!rowsIgnored) {
						rowsIgnored = true;
						dir = 0;
						// k++ cancels the loop's decrement; offset gets back the row height just
						// subtracted and is shifted by the amount scrollBack returns.
						k++;
						
						if (inPane)
							offset += (rowHeight + ((ScrollPane)parent).scrollBack(defaultFont.getHeight()));
						else
							offset += (rowHeight + this.scrollBack(defaultFont.getHeight()));
					}
					else {
						break;
					}
				}
			}
			else {
				offset -= rowHeight;
			}
		}

		if (w != null) {
			setFocusedChild(w, (byte)1);
		}
		else {
			// No candidate and no pending scroll: the key goes to the parent pane, and if the
			// parent still focuses this frame with no active child, onTraverse(2) passes key 7 on
			// without changing focus here.
			if ((w == null) && (dir != 2)) {
				if (inPane) {
					this.parent.releaseActive();
					this.parent.handleKey(5);
					
					if (((ScrollPane)this.parent).focusedChild == this &&
						((ScrollPane)this.parent).activeChild == null
							) {

						this.onTraverse((byte)2);
					}
				}
			}
		}
	}
	
	/**
	 * Mirror of scrollFocusUp, going rightward and downward; offset starts at the content top
	 * relative to the view and is raised by each row's height before that row's items are checked,
	 * so it holds the row's bottom edge.
	 */
	protected final void scrollFocusDown() {
		final boolean inPane = this.parent != null && this.parent.getType() == 0;
		int maxHeight = this.getHeight();
		
		// The usable height is cut to what remains of the parent's view below this frame; e.g. a
		// 200-pixel parent with this frame at offset 150 leaves 50.
		if (inPane)
			maxHeight = Math.min(maxHeight, ((ScrollPane)parent).getHeight() - 
					((ScrollPane)parent).getChildOffset(this));

		int rowCount = rows.size();
		
		int r = 0;
		int c = -1;
		int offset = 0 - scrollOffset;
		
		if (focusedChild != null) {
			// find the row holding the focused child
			for (int k = 0; k < rowCount; k++) {
				Container row = (Container)rows.elementAt(k);
				
				if (row.isEnabled()) {
					c = row.children.indexOf(focusedChild);
					
					if (c >= 0) {
						r = k;
						
						break;
					}
					
					offset += row.getMaxHeight();
				}
			}
		}
		
		Widget w = null;
		int dir = 0;
		boolean rowsIgnored = false;
		
		for (int k = r; k < rowCount; k++) {
			Container row = (Container)rows.elementAt(k);
			
			if (!row.isEnabled()) continue;
			
			int rowHeight = row.getMaxHeight();
			
			int childCount = row.children.size();
			
			offset += rowHeight;
			
			for (int i = c + 1; i < childCount; i++) {
				Widget item = (Widget)row.children.elementAt(i);
				
				if (item.isSelectable()) {
					int top = offset - item.getFocusBottom();
					int bottom = offset - item.getFocusTop();
					
					if ((top > maxHeight) || (bottom < 0)) {
						dir = 2;
					}
					else {
						w = item;
						dir = 1;
					}

					break;
				}
			}
			
			c = -1;
			
			// A row whose bottom passes the visible height requests a scroll even when an item was
			// chosen; w is not cleared by it.
			if (offset > maxHeight) {
				dir = 2;
			}
			
			if (dir == 1)
				break;
				
			// cell not fully visible: scroll once and retry the same row
			if (dir == 2) {
				if (!rowsIgnored) {
					dir = 0;
					rowsIgnored = true;
					// k-- cancels the loop's increment; offset loses the row height that the retry
					// adds again, and moves by the amount scrollForward returns.
					k--;
					
					if (inPane)
						offset -= (rowHeight + ((ScrollPane)parent).scrollForward(defaultFont.getHeight()));
					else
						offset -= (rowHeight + this.scrollForward(defaultFont.getHeight()));
				}
				else {
					break;
				}
			}
		}

		if (w != null) {
			setFocusedChild(w, (byte)0);
		}
		else {
			if ((w == null) && (dir != 2)) {
				if (inPane) {
					this.parent.releaseActive();
					this.parent.handleKey(6);
					
					if (((ScrollPane)this.parent).focusedChild == this &&
						((ScrollPane)this.parent).activeChild == null
							) {

						this.onTraverse((byte)2);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first selectable child in reading order when top is true, otherwise the last, or
	 * null if there is none; unlike the scroll methods, it does not skip disabled rows.
	 */
	protected final Widget findFocusable(boolean top) {
		int rowCount = rows.size();
		
		if (top) {
			for (int k = 0; k < rowCount; k++) {
				Container row = (Container)rows.elementAt(k);
				Vector items = row.children;
				int itemCount = items.size();
				
				for (int i = 0; i < itemCount; i++) {
					Widget w = (Widget)items.elementAt(i);

					if (w.isSelectable())
						return w;
				}
			}
		}
		else {
			for (int k = rowCount - 1; k >= 0; k--) {
				Container row = (Container)rows.elementAt(k);
				Vector items = row.children;
				
				for (int i = items.size() - 1; i >= 0; i--) {
					Widget w = (Widget)items.elementAt(i);
					
					if (w.isSelectable())
						return w;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Edge 0 focuses the first selectable child and edge 1 the last; any other edge leaves focus
	 * unchanged. Key 7 is passed to the parent in every case, so the parent must be a ScrollPane.
	 */
	public final void onTraverse(byte edge) {
		if (edge == 0) {
			Widget cell = findFocusable(true);
			
			setFocusedChild(cell, edge);
		}
		else if (edge == 1) {
			Widget cell = findFocusable(false);
			
			setFocusedChild(cell, edge);
		}
		
		((ScrollPane)parent).handleKey(7);
	}
	
	public final void onShow() {
		setFocusedChild(null, (byte)2);
	}
	
	public final boolean isSelectable() {
		if (focusState > 0) return true;
		
		return false;
	}
	
	/**
	 * Once any selectable child is added, the frame becomes selectable; removing children does not
	 * clear focusState, only reset does.
	 */
	public final void addChild(Widget w) {
		super.addChild(w);
		
		if (w != null && w.isSelectable()) {
			focusState = 1;
		}
	}
	
	public final void reset() {
		focusState = -1;
		super.reset();
	}
	
	/**
	 * When nested in a ScrollPane, this frame's own offset there is added, so the child's offset
	 * is in the parent's coordinates and lookups chain through nested frames.
	 */
	protected final int getChildOffset(Widget w) {
		if (parent != null && parent.getType() == 0) {
			return ((ScrollPane)parent).getChildOffset(this) + super.getChildOffset(w);
		}
		
		return super.getChildOffset(w);
	}
	
	/**
	 * A nested frame reports the enclosing pane's view height; otherwise the height without the
	 * inset that getHeight adds.
	 */
	public final int getViewHeight() {
		if (parent != null && parent.getType() == 0)
			return ((ScrollPane)parent).getViewHeight();
		
		return super.getHeight();
	}
	
	/**
	 * Inserts a spacer row above all rows (a ProgressBar maxRowWidth wide and vert high) and
	 * appends one below it that is height high; setSpacers finds them again at the first and last
	 * positions.
	 */
	public final void addSpacers(int vert, int height) {
		Container row = new Container(0, true);
		
		row.addChild(new ProgressBar(maxRowWidth, vert));
		
		rows.insertElementAt(row, 0);
		
		row = new Container(0, true);
		row.addChild(new ProgressBar(maxRowWidth, height));
		
		rows.addElement(row);
	}
	
	/**
	 * Resizes the spacer bars that addSpacers made, found as type 15 at the start of the first and
	 * last rows; with a single row only the top one changes, and rows without such a child are
	 * left alone.
	 */
	public final void setSpacers(int vert, int height) {
		if (rows.size() > 0) {
			Container row = (Container)rows.elementAt(0);
			
			if (row.children.size() > 0) {
				Widget w = (Widget)row.children.elementAt(0);
				
				if (w.getType() == 15) {
					((ProgressBar)w).setHeight(vert);
				}
			}
		}
		
		if (rows.size() > 1) {
			Container row = (Container)rows.elementAt(rows.size() - 1);
			
			if (row.children.size() > 0) {
				Widget w = (Widget)row.children.elementAt(0);
				
				if (w.getType() == 15) {
					((ProgressBar)w).setHeight(height);
				}
			}
		}
	}
	
	/**
	 * Only a selectable frame claims points; x runs from the left inset to the width minus both
	 * insets, e.g. a mode 1 frame 50 wide accepts x from 2 to 46.
	 */
	protected final boolean containsPoint(int x, int y) {
		if (this.isSelectable()) {
			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;
			
			if (mode == 0) {
				if (theme.pressedItemStyle != null) {
					left = theme.pressedItemStyle.getLeftWidth();
					right = theme.pressedItemStyle.getRightWidth();
					top = theme.pressedItemStyle.getTopHeight();
					bottom = theme.pressedItemStyle.getBottomHeight();
				}
			}
			else {
				left = 2;
				right = 2;
				top = 2;
				bottom = 2;
			}
			
			if (x >= left && x <= (getWidth() - left - right) && y >= top && y <= (getHeight() - top - bottom)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean handleEvent(int eventType, int x, int y) {
		int left = 0;
		int top = 0;

		if (mode == 0) {
			if (theme.pressedItemStyle != null) {
				left = theme.pressedItemStyle.getLeftWidth();
				top = theme.pressedItemStyle.getTopHeight();
			}
		}
		else {
			left = 2;
			top = 2;
		}

		// Coordinates are shifted by the left and top inset, matching the origin shift in paint,
		// so children receive content-relative positions.
		return super.handleEvent(eventType, x - left, y - top);
	}
}
