/*
 * Lays out child widgets in horizontal rows (Container objects kept in a Vector). A child goes
 * into the last row unless it would push that row past the inner width or it belongs to a
 * different row-style group. The rows are painted shifted up by a vertical scroll offset, with an
 * optional border strip and scrollbar. Rows that share one style array are treated as one group
 * for background, nine-patch border and visibility. Key input moves focusedChild through
 * scrollFocusUp and scrollFocusDown, which scroll by one font line when no selectable child fits,
 * while activeChild, if set, takes all keys and pointer events. addChild, replaceChild,
 * detachChild and reflowFrom change the content; the last three copy the affected row's style and
 * alignment into rowStyle and alignment so that re-added children land in matching rows, then put
 * the old values back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public class ScrollPane extends Widget {
    /** Rows is a list of Container */
    protected Vector rows = new Vector();
    /**
     * When true, the height is fixed, content scrolls, 6 pixels of width are kept for the
     * scrollbar and 2 pixels of bottom thickness are counted; when false, the height follows the
     * content.
     */
    private boolean bordered = true;
    /**
     * Pixels of content scrolled above the top edge; scrollForward and scrollBack keep it between
     * 0 and content height minus view height.
     */
    protected int scrollOffset = 0;
    /**
     * focusedChild is painted last with state 1, or 2 while activeChild is set; activeChild is set
     * from focusedChild by key 7 or by a press on a nested pane, and receives every key and
     * pointer event until released.
     */
    protected Widget focusedChild = null, activeChild = null;
    // row style: [0] id, [1] border (NinePatch), [2] full width (Boolean),
    // [3] background color (Integer), [4] visible (Boolean)
    private Object rowStyle[] = null;
    /**
     * Becomes the Container type of new rows; paint and hit testing align type 1 to the right and
     * type 2 to the centre, and any other type to the left.
     */
    private int alignment = 0;

    public final void setTheme(Theme c) {
	theme = c;
    }

    public final Theme getTheme() {
	return theme;
    }

    /**
     * A bordered pane takes 6 pixels off its width for the scrollbar strip, and getWidth adds them
     * back: width 100 gives 94 for content and getWidth 100.
     */
    public ScrollPane(Theme context, int width, int height, int alignment, boolean bordered) {
	super(bordered ? width - 6 : width, height);
	this.theme = context;
	this.bordered = bordered;
	this.alignment = alignment;
    }

    /**
     * Sets the content width only; on a bordered pane getWidth then reports i + 6.
     */
    public final void setSize(int i) {
	width = i;
    }

    /**
     * Saves the caller's clip, then walks the rows from y - scrollOffset. It skips hidden groups,
     * draws each group's background and border once, aligns each row and paints its children
     * bottom-aligned, and stops after the first row that reaches past the bottom. The focused
     * child is held back and painted after the loop so it lies above its neighbours; if it was
     * never reached, focus is cleared.
     */
    public synchronized void paint(Graphics g, int x, int y, byte state) {
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();
	int avail = getHeight();
	if (bordered) {
	    g.clipRect(x, y, width, avail);
	}
	// Sentinel meaning that the focused child did not lie on a drawn row.
	int focusX = Integer.MIN_VALUE;
	int focusY = 0;
	Object[] groupAttr = null;
	// Top of the first row in screen space: with y 20 and scrollOffset 30 the first row starts at
	// -10.
	int ty = y - scrollOffset;
	int bottom = y + avail;
	// Heights of the shown rows, completed after the loop for the scrollbar.
	int totalHeight = 0;
	int ix = getInnerX();
	int aw = getInnerWidth();
	int rSize = rows.size();
	int groupHeight = 0;
	int groupY = 0;
	boolean groupStart = false;
	int i;
	for (i = 0; i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    Object[] attr = r.getAttributes();
	    // Rows without attributes are always shown; a styled row is hidden when element 4 of its
	    // shared array is false.
	    if ((attr != null) && !((Boolean) attr[4]).booleanValue()) {
		// skip all rows of a hidden group
		for (; i < rSize && ((Container) rows.elementAt(i)).getAttributes() == attr; i++) {
		}
		// The inner loop stops on the first row of the next group, and the outer i++ would step
		// past it, so i is moved back one.
		i--;
	    } else {
		int maxHeight = r.getMaxHeight();
		totalHeight += maxHeight;
		// A new group starts whenever the attribute array differs by identity from the previous
		// shown row's array.
		if (attr != groupAttr) {
		    groupStart = true;
		    groupAttr = attr;
		    groupHeight = maxHeight;
		    // groupY is the top of the group's first row, even if that row is scrolled above the
		    // view, so the fill drawn later starts at the group's real top.
		    groupY = ty;
		} else {
		    groupHeight += maxHeight;
		}
		// Rows whose bottom is at or above the top edge are only counted, not drawn.
		if (ty + maxHeight > y) {
		    int tx = x + ix;
		    int w = aw;
		    if (attr != null) {
			NinePatch np = (NinePatch) attr[1];
			// Full-width rows ignore the inner x offset and start one pixel right of x across the
			// whole width; the group fill is drawn at tx - 1, which is x itself.
			if (((Boolean) attr[2]).booleanValue()) {
			    tx -= ix;
			    tx++;
			    w = width;
			}
			// groupStart stays true until the first drawn row of the group, so a group that begins
			// above the view still gets its background once.
			if (groupStart) {
			    groupStart = false;
			    Integer bgColor = (Integer) attr[3];
			    if ((bgColor != null) || (np != null)) {
				// background and border cover the whole group
				Container next;
				// Adds the heights of the later rows of the same group, including rows below the
				// view, so the fill and border cover the whole group.
				for (int j = i + 1; j < rSize && (next = (Container) rows.elementAt(j)).getAttributes() == attr; j++) {
				    groupHeight += next.getMaxHeight();
				}
				if (bgColor != null) {
				    g.setColor(bgColor.intValue());
				    g.fillRect(tx - 1, groupY, w, groupHeight);
				}
				if (np != null) {
				    // The border is drawn one pixel shorter than the fill.
				    np.draw(g, tx - 1, groupY, w, groupHeight - 1);
				}
			    }
			}
			// Inside a nine-patch, children are inset by the left width and narrowed by both side
			// widths.
			if (np != null) {
			    tx += np.getLeftWidth();
			    w -= np.getLeftWidth() + np.getRightWidth();
			}
		    }
		    // Leftover width positions the row: with w 100 and a total of 60, type 1 moves tx by
		    // 40 and type 2 by 20.
		    if (r.type == 1) {
			tx += w - r.getTotalWidth();
		    } else if (r.type == 2) {
			tx += (w - r.getTotalWidth()) / 2;
		    }
		    for (int j = 0, aSize = r.children.size(); j < aSize; j++) {
			Widget c = (Widget) r.children.elementAt(j);
			if (focusedChild != c) {
			    // Bottom-aligns each child: in a row 20 tall, a child 12 tall is drawn 8 pixels
			    // down.
			    c.paint(g, tx, ty + (maxHeight - c.getHeight()), (byte) 0);
			} else {
			    // the focused child is painted last
			    focusX = tx;
			    focusY = ty + (maxHeight - c.getHeight());
			}
			tx += c.getWidth();
		    }
		}
		// Ends the walk once a row's bottom passes the view's bottom; i stays at that row for the
		// scrollbar total.
		if ((ty += maxHeight) > bottom) {
		    break;
		}
	    }
	}
	if (focusedChild != null) {
	    // The focused child lies on a row that was scrolled out, hidden or past the bottom, so
	    // focus is dropped with relation 2.
	    if (focusX == Integer.MIN_VALUE) {
		setFocusedChild(null, (byte) 2);
	    } else {
		focusedChild.paint(g, focusX, focusY, (activeChild != null) ? (byte) 2 : (byte) 1);
	    }
	}
	// The scrollbar is drawn at x + width, outside the clip set for the rows, so the caller's clip
	// is restored first.
	g.setClip(clipX, clipY, clipWidth, clipHeight);
	if (bordered) {
	    // Moves past the row that ended the loop, which is already counted, and adds getMaxHeight
	    // of every later row; after a full loop i equals rSize and nothing is added.
	    i++;
	    for (; i < rSize; i++) {
		totalHeight += ((Container) rows.elementAt(i)).getMaxHeight();
	    }
	    // The extra 2 matches the bottom thickness that getContentHeight adds.
	    Widget.drawScrollbar(g, theme, x + width, y, height, totalHeight + 2, scrollOffset);
	}
    }

    /**
     * ensureFocusVisible measures against this height, so subclasses can narrow the visible area.
     */
    public int getViewHeight() {
	return getHeight();
    }

    /**
     * Type 0 marks a pane; collectChildren casts children of type 0 to ScrollPane and searches
     * inside them.
     */
    public int getType() {
	return 0;
    }

    public final Vector getRows() {
	return rows;
    }

    /**
     * Hooks for subclasses; paint, addChild, locateChild and handleEvent lay rows out from this x
     * and width.
     */
    protected int getInnerX() {
	return 0;
    }

    protected int getInnerWidth() {
	return width;
    }

    /**
     * Width a child can use in a row under the current style: inner width 94 with a 3-pixel border
     * on each side gives 88; full-width rows start from the whole width instead.
     */
    public final int getContentWidth() {
	int aw = getInnerWidth();
	if (rowStyle != null) {
	    if (((Boolean) rowStyle[2]).booleanValue()) {
		aw = width;
	    }
	    if (rowStyle[1] != null) {
		NinePatch np = (NinePatch) rowStyle[1];
		aw -= np.getLeftWidth() + np.getRightWidth();
	    }
	}
	return aw;
    }

    /**
     * Only bordered panes can be picked by a parent's focus search or hit test, since those check
     * isSelectable.
     */
    public boolean isSelectable() {
	return bordered;
    }

    public final int getAlignment() {
	return alignment;
    }

    /**
     * With no rows yet, only the alignment is recorded and the first addChild makes the row;
     * otherwise an empty row opened with a true second argument is appended.
     */
    public final void startRow(int aAlign) {
	alignment = aAlign;
	if (rows.isEmpty()) {
	    return;
	}
	if (hasRowStyle()) {
	    rows.addElement(new Container(alignment, rowStyle));
	} else {
	    rows.addElement(new Container(alignment, true));
	}
    }

    /**
     * A null child only opens a new row. Otherwise the child goes into the last row unless that
     * row belongs to another style group or the child would overflow the inner width. A row's
     * first child is always accepted, even when it is wider. The first selectable child then
     * becomes the focus, as long as a bordered pane shows it fully.
     */
    public void addChild(Widget aChild) {
	Container row = null;
	if (aChild == null) {
	    if (hasRowStyle()) {
		rows.addElement(new Container(alignment, rowStyle));
	    } else {
		rows.addElement(new Container(alignment, true));
	    }
	    return;
	}
	// The first row of an unstyled pane is made with false, the same as a row opened by wrapping.
	if (rows.isEmpty()) {
	    if (hasRowStyle()) {
		rows.addElement(new Container(alignment, rowStyle));
	    } else {
		rows.addElement(new Container(alignment, false));
	    }
	}
	int lastIndex = rows.size() - 1;
	row = (Container) rows.elementAt(lastIndex);
	int aw = getInnerWidth();
	if (hasRowStyle()) {
	    boolean newRow = false;

	    // A row from another group, or an unstyled row while a style is set, is never reused.
	    if (row.getAttributes() != rowStyle) {
		newRow = true;
	    }
	    if (!newRow) {
		// Wrap test against getInnerWidth: inner width 94, a row total of 80 and a child 20 wide
		// give 100 > 94, so a new row is opened.
		if ((row.children.size() > 0) &&
		    ((row.getTotalWidth() + aChild.getWidth()) > aw)) {
		    row = new Container(alignment, false);
		    // The wrapped row gets the same array so it stays in the group.
		    row.setAttributes(rowStyle);
		    rows.addElement(row);
		}
	    } else {
		row = new Container(alignment, rowStyle);
		rows.addElement(row);
	    }
	} else {
	    boolean newRow = false;
	    // A styled last row with no style now set means a group has just ended, so an unstyled row
	    // is started.
	    if (row.getAttributes() != null) {
		newRow = true;
	    }
	    if (!newRow) {
		if ((row.children.size() > 0) &&
		    ((row.getTotalWidth() + aChild.getWidth()) > aw)) {
		    row = new Container(alignment, false);
		    rows.addElement(row);
		}
	    } else {
		row = new Container(alignment, true);
		rows.addElement(row);
	    }
	}
	row.addChild(aChild);
	aChild.setParent(this);
	// In a bordered pane the child is focused only when getChildVisibility returns 0; a child out
	// of view waits until focus search reaches it.
	if ((focusedChild == null) && aChild.isSelectable()) {
	    if (bordered &&
		(getChildVisibility(aChild) != 0)) {
		return;
	    }
	    setFocusedChild(aChild, (byte) 0);
	}
    }

    /**
     * Builds the shared attribute array in the layout that paint reads. bgColor is stored only
     * when positive, so 0 or below means no fill. When the border has a top height, a ProgressBar
     * as wide as the pane and that tall is added as the group's first child; being full width, it
     * makes the next child wrap to a new row.
     */
    public final void setRowStyle(int id, boolean visible,
	    int bgColor, NinePatch border,
	    boolean fullWidth) {
	Object attr[] = new Object[5];
	attr[0] = UMidlet.boxInt(id);
	attr[1] = border;
	attr[2] = UMidlet.boxBoolean(fullWidth);
	attr[3] = (bgColor > 0) ? new Integer(bgColor) : null;
	attr[4] = UMidlet.boxBoolean(visible);
	rowStyle = attr;
	if (border != null) {
	    int rowHeight = border.getTopHeight();
	    if (rowHeight > 0) {
		addChild(new ProgressBar(width, rowHeight));
	    }
	}
    }

    /**
     * The bottom-height ProgressBar is added while the style is still set, so it joins the group
     * before the style is cleared.
     */
    public final void clearRowStyle() {
	if (rowStyle != null) {
	    NinePatch np = (NinePatch) rowStyle[1];
	    if (np != null) {
		int rowHeight = np.getBottomHeight();
		if (rowHeight > 0) {
		    addChild(new ProgressBar(width, rowHeight));
		}
	    }
	}
	rowStyle = null;
    }

    private final boolean hasRowStyle() {
	if (rowStyle != null) {
	    return true;
	}
	return false;
    }

    /**
     * Flips element 4 in the first row whose getIndex matches; the array is shared, so the whole
     * group changes. The method then scrolls the focus into view, focuses the first reachable
     * child if none is focused, and clamps the offset to the new content.
     */
    public void setRowVisible(int index, boolean visible) {
	int size = rows.size();
	for (int i = 0; i < size; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (r.getIndex() == index) {
		Object[] attr = r.getAttributes();
		attr[4] = UMidlet.boxBoolean(visible);
		break;
	    }
	}
	ensureFocusVisible();
	if (focusedChild == null) {
	    // findNextChild(null) searches from the top row.
	    setFocusedChild(findNextChild(focusedChild), (byte) 0);
	}
	// scrollForward(0) only clamps scrollOffset to the new content height.
	scrollForward(0);
    }

    public synchronized void reset() {
	// Called before the rows are dropped so that the old focused child gets onShow and any active
	// child is released.
	setFocusedChild(null, (byte) 0);
	rows = new Vector();
	activeChild = null;
	focusedChild = null;
	scrollOffset = 0;
	alignment = 0;
	rowStyle = null;
    }

    public final void setBorder(boolean isBordered, int aHeight) {
	this.height = aHeight;
	this.bordered = isBordered;
    }

    protected final void setHeight(int h) {
	height = h;
    }

    /**
     * Unbordered panes grow with their content, so a parent sees their full height.
     */
    public int getHeight() {
	return bordered ? height : getContentHeight();
    }

    /**
     * Adds back the scrollbar strip that the constructor took off.
     */
    public int getWidth() {
	return bordered ? width + 6 : width;
    }

    public final void setScrollOffset(int offset) {
	scrollOffset = offset;
    }

    /**
     * Returns the distance actually scrolled: offset 5 and dim 12 give -7, so 5 is returned and
     * the offset becomes 0.
     */
    public final int scrollBack(int dim) {
	int cutback = dim;
	scrollOffset -= cutback;
	if (scrollOffset < 0) {
	    cutback += scrollOffset;
	    scrollOffset = 0;
	}
	return cutback;
    }

    /**
     * With content 300 and height 200 the limit is 100; offset 90 plus dim 20 overshoots, so 10 is
     * returned and the offset is set to 100. When the content fits, the offset is reset to 0,
     * which makes scrollForward(0) a clamp.
     */
    public final int scrollForward(int dim) {
	int sh = getContentHeight() - getHeight();
	if (sh > 0) {
	    int cutback = dim;
	    scrollOffset += cutback;
	    if (scrollOffset > sh) {
		cutback -= (scrollOffset - sh);
		scrollOffset = sh;
	    }
	    return cutback;
	}
	scrollOffset = 0;
	return 0;
    }

    /**
     * Returns the next selectable child after currChild, in row order, whose focus band lies
     * inside the view; offset is the current row's top relative to the view. Within a row, once a
     * selectable child out of view has been passed, an in-view child after it yields null instead.
     * The search stops once a row starts below the view.
     */
    protected final Widget findNextChild(Widget currChild) {
	int avail = getHeight();
	int startRow = 0,
		startChild = -1,
		offset = -scrollOffset,
		rSize = rows.size();
	// Finds currChild's row, adding the heights of the enabled rows before it; disabled rows are
	// neither searched nor counted.
	if (currChild != null) {
	    for (int i = 0; i < rSize; i++) {
		Container r = (Container) rows.elementAt(i);
		if (r.isEnabled()) {
		    startChild = r.children.indexOf(currChild);
		    if (startChild >= 0) {
			startRow = i;
			break;
		    }
		    offset += r.getMaxHeight();
		}
	    }
	}
	for (int i = startRow; i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (!r.isEnabled()) {
		continue;
	    }
	    int maxHeight = r.getMaxHeight(), aSize = r.children.size();
	    int ignoreHidden = 0;
	    for (int j = startChild + 1; j < aSize; j++) {
		Widget aChild = (Widget) r.children.elementAt(j);
		if (!aChild.isSelectable()) {
		    continue;
		}
		// getFocusBottom and getFocusTop are used here as the child's lower and upper focus lines
		// measured up from the row bottom.
		int top = aChild.getFocusBottom();
		int bot = aChild.getFocusTop();
		// Both focus lines must fall inside the view: with avail 100, offset 90, row height 20 and
		// getFocusBottom 2, 108 is not below 100, so the child is out of view.
		if (((offset + maxHeight - top) < avail) &&
			((offset + maxHeight - bot) > 0)) {
		    if (ignoreHidden == 0) {
			return aChild;
		    } else {
			return null;
		    }
		}
		ignoreHidden = 1;
	    }
	    // Later rows are searched from their first child.
	    startChild = -1;
	    offset += maxHeight;
	    if (offset > avail) {
		return null;
	    }
	}
	return null;
    }

    /**
     * Works upward from the content's bottom: offset holds the current row's bottom relative to
     * the view top, less the border thickness. result 1 means a child was found; result 2 means
     * the row or a child's band reaches above the view, which scrolls back one font line and
     * retries the same row once, and a second result 2 ends the search. The new focus gets
     * relation 1; if nothing is found and the old focus is now below the view, focus is dropped.
     */
    protected void scrollFocusUp() {
	int avail = getHeight();
	int i, aSize = rows.size(),
		startRow = aSize - 1,
		startChild = -1,
		offset = getContentHeight() - scrollOffset;
	if (bordered) {
	    offset -= 2;	// bottom thickness
	}
	if (focusedChild != null) {
	    for (i = startRow; i >= 0; i--) {
		Container r = (Container) rows.elementAt(i);
		if (r.isEnabled()) {
		    startChild = r.children.indexOf(focusedChild);
		    if (startChild >= 0) {
			startRow = i;
			break;
		    }
		    // Rows below the focused one are taken off so that offset becomes the focused row's
		    // bottom.
		    offset -= r.getMaxHeight();
		}
	    }
	}
	int bottomOffset = offset;
	Widget newFocus = null;
	int result = 0;
	boolean ignoreHidden = false;
	for (i = startRow; i >= 0; i--) {
	    Container r = (Container) rows.elementAt(i);
	    if (!r.isEnabled()) {
		continue;
	    }
	    int maxHeight = r.getMaxHeight();
	    // The row's top is above the view; a child found in view can still set result to 1.
	    if (offset - maxHeight < 0) {
		result = 2;
	    }
	    // Only rows whose top is inside the view are searched.
	    if (offset - maxHeight <= avail) {
		int cSize = r.children.size();
		// Rows after the first are searched from their last child.
		if (startChild < 0) {
		    startChild = cSize;
		}
		for (int j = startChild - 1; j >= 0; j--) {
		    Widget aChild = (Widget) r.children.elementAt(j);
		    if (aChild.isSelectable()) {
			int top = aChild.getFocusBottom();
			// This child's band starts above the view, so scrolling is needed before it can take
			// focus.
			if (offset - aChild.getFocusTop() < 0) {
			    result = 2;
			    break;
			}
			if ((offset - top) <= avail) {
			    newFocus = aChild;
			    result = 1;
			    break;
			}
		    }
		}
		offset -= maxHeight;
		if (result == 1) {
		    break;
		} else if (result == 2) {
		    if (ignoreHidden == false) {
			ignoreHidden = true;
		    } else {
			break;
		    }
		    // scroll back one line and retry the same row
		    i++;
		    result = 0;
		    int H = Widget.defaultFont.getHeight();
		    int offset2 = scrollBack(H);
		    // bottomOffset follows the originally focused row's bottom as the content moves down.
		    bottomOffset += offset2;
		    offset = offset + maxHeight + offset2;
		} else {
		    startChild = -1;
		}
	    } else {
		offset -= maxHeight;
	    }
	}
	// When the search started on the first row, one more font line is scrolled back so the top of
	// the content comes into view.
	if (startRow == 0) {
	    int H = Widget.defaultFont.getHeight();
	    bottomOffset += scrollBack(H);
	}
	if (newFocus != null) {
	    setFocusedChild(newFocus, (byte) 1);
	} else if ((focusedChild != null) &&
		((bottomOffset - focusedChild.getFocusBottom()) > avail)) {
	    setFocusedChild(null, (byte) 0);
	}
    }

    /**
     * Works downward: offset is each row's bottom relative to the view top. The first selectable
     * child after the current one decides the step: in view gives result 1, out of view gives
     * result 2, and result 2 also comes from a row ending below the view. result 2 scrolls forward
     * one font line and retries the row once; a second result 2 ends the search. Focus is dropped
     * if the old focused child has moved above the view.
     */
    protected void scrollFocusDown() {
	int avail = getHeight();
	int i, aSize = rows.size(), startRow = 0, startChild = -1,
		offset = -scrollOffset;
	if (focusedChild != null) {
	    for (i = 0; i < aSize; i++) {
		Container r = (Container) rows.elementAt(i);
		if (r.isEnabled()) {
		    startChild = r.children.indexOf(focusedChild);
		    if (startChild >= 0) {
			startRow = i;
			break;
		    }
		    offset += r.getMaxHeight();
		}
	    }
	}
	int topOffset = offset;
	// initialOffset is the bottom of the focused row, or of the first row when nothing is focused.
	int initialOffset = topOffset + ((startRow >= 0) && (startRow < rows.size()) ? ((Container) rows.elementAt(startRow)).getMaxHeight() : 0);
	int result = 0;
	boolean ignoreHidden = false;
	Widget newFocus = null;
	for (i = startRow; i < aSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (!r.isEnabled()) {
		continue;
	    }
	    int maxHeight = r.getMaxHeight();
	    int children = r.children.size();
	    offset += maxHeight;
	    // The row lies entirely above the view.
	    if (offset < 0) {
		continue;
	    }
	    for (int j = startChild + 1; j < children; j++) {
		Widget aChild = (Widget) r.children.elementAt(j);
		if (aChild.isSelectable()) {
		    int top = aChild.getFocusBottom();
		    int bot = aChild.getFocusTop();
		    if (((offset - top) <= avail) && ((offset - bot) >= 0)) {
			newFocus = aChild;
			result = 1;
		    } else {
			result = 2;
		    }
		    break;
		}
	    }
	    if ((offset > avail) && (result != 1)) {
		result = 2;
	    }
	    if (result == 1) {
		break;
	    }
	    if (result == 2) {
		if (ignoreHidden == false) {
		    // scroll forward one line and retry the same row
		    result = 0;
		    ignoreHidden = true;
		    i--;
		    int H = Widget.defaultFont.getHeight();
		    int offset2 = scrollForward(H);
		    // Goes back to the previous row's bottom, less the distance scrolled, because the
		    // retry adds maxHeight again: 110 - (20 + 12) = 78, then 98.
		    offset -= (maxHeight + offset2);
		    initialOffset -= offset2;
		} else {
		    break;
		}
	    } else {
		startChild = -1;
	    }
	}
	if (newFocus != null) {
	    setFocusedChild(newFocus, (byte) 0);
	} else if ((focusedChild != null) &&
		((initialOffset - focusedChild.getFocusTop()) < 0)) {
	    setFocusedChild(null, (byte) 0);
	}
    }

    /**
     * While a child is active, every key goes to it. Otherwise 1 asks the parent to release its
     * active child, 3 and 5 move focus up, 4 and 6 move it down, and 7 activates the focused
     * child. The key is returned unchanged.
     */
    public int handleKey(int key) {
	if (activeChild != null) {
	    return activeChild.handleKey(key);
	}
	switch (key) {
	    case 1:
		if (parent != null) {
		    parent.releaseActive();
		}
		break;
	    case 3:
	    case 5:
		scrollFocusUp();
		break;
	    case 4:
	    case 6:
		scrollFocusDown();
		break;
	    case 7:
		if (focusedChild != null) {
		    activeChild = focusedChild;
		    activeChild.activate();
		}
		break;
	}
	return key;
    }

    /**
     * Returns 0 when the last row belongs to another style group, because the next child would
     * open a new row.
     */
    public final int getLastRowWidth() {
	if (rows.isEmpty()) {
	    return 0;
	}
	Container r = (Container) rows.lastElement();
	if (r.getAttributes() != rowStyle) {
	    return 0;
	}
	return r.getTotalWidth();
    }

    /**
     * Adds getMaxHeight of every row with no visibility or enabled check, plus 2 for a bordered
     * pane's bottom edge.
     */
    protected final int getContentHeight() {
	int height = 0;
	for (int i = 0, c = rows.size(); i < c; i++) {
	    Container r = (Container) rows.elementAt(i);
	    height += r.getMaxHeight();
	}
	if (bordered) {
	    height += 2;	// bottom thickness 
	}
	return height;
    }

    public final int getMaxRowWidth() {
	int max = 0;
	for (int i = 0, s = rows.size(); i < s; i++) {
	    Container r = (Container) rows.elementAt(i);
	    max = Math.max(max, r.getTotalWidth());
	}
	return max;
    }

    /**
     * Top of the child relative to the view top, after scrolling.
     */
    protected int getChildOffset(Widget aChild) {
	return locateChild(aChild, null);
    }

    /**
     * Returns the child's top relative to the view, bottom-aligned in its row as paint draws it;
     * with pX it also writes the child's x, found with paint's rules relative to the pane. A null
     * child returns height, and a child in no enabled row returns 0.
     */
    private int locateChild(Widget aChild, int[] pX) {
	if (aChild == null) {
	    return height;
	}
	int ty = 0 - scrollOffset,
		tx = 0 + 0;
	Container target = null;
	for (int i = 0, rSize = rows.size(); i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (r.isEnabled()) {
		int index = r.children.indexOf(aChild);
		if (index >= 0) {
		    target = r;
		    break;
		}
		ty += r.getMaxHeight();
	    }
	}
	if (target == null) {
	    return 0;
	}
	if (pX != null) {
	    int ix = getInnerX();
	    int aw = getInnerWidth();
	    Object attr[] = target.getAttributes();
	    if (attr == null) {
		ix += tx;
	    } else {
		NinePatch np = (NinePatch) attr[1];
		boolean fullWidth = ((Boolean) attr[2]).booleanValue();
		if (fullWidth) {
		    // Full-width rows start one pixel in from the pane's left edge: tx becomes -ix + 1,
		    // and the ix added below cancels it.
		    tx -= ix;
		    tx++;
		    aw = width;
		}
		if (np == null) {
		    ix += tx;
		} else {
		    ix += tx;
		    ix += np.getLeftWidth();
		    aw -= np.getLeftWidth() + np.getRightWidth();
		}
	    }
	    if (target.type == 1) {
		ix += aw - target.getTotalWidth();
	    } else if (target.type == 2) {
		ix += (aw - target.getTotalWidth()) / 2;
	    }
	    for (int i = 0, aSize = target.children.size(); i < aSize; i++) {
		Widget c = (Widget) target.children.elementAt(i);
		if (c == aChild) {
		    pX[0] = ix;
		    break;
		}
		ix += c.getWidth();
	    }
	}
	ty += target.getMaxHeight() - aChild.getHeight();
	return ty;
    }

    /**
     * Returns 0 when the child's focus band fits in the view, 1 when it reaches below, -1 when it
     * reaches above, and 2 when the child is in no enabled row; a null child returns 0.
     */
    protected final int getChildVisibility(Widget aChild) {
	if (aChild == null) {
	    return 0;
	}
	int offset = -scrollOffset;
	Container target = null;
	for (int i = 0, rSize = rows.size(); i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (r.isEnabled()) {
		int index = r.children.indexOf(aChild);
		if (index >= 0) {
		    target = r;
		    break;
		}
		offset += r.getMaxHeight();
	    }
	}
	if (target == null) {
	    return 2;
	}
	int avail = getHeight();
	int startChild = aChild.getFocusBottom();
	int bottomChild = aChild.getFocusTop();
	int bot = target.getMaxHeight();
	if ((offset + bot - startChild) > avail) {
	    return 1;
	}
	if ((offset + bot - bottomChild) < 0) {
	    return -1;
	}
	return 0;
    }

    /**
     * Requires an active child; it gets releaseFocus and keys go back to this pane's focus
     * handling.
     */
    public final void releaseActive() {
	activeChild.releaseFocus();
	activeChild = null;
    }

    /**
     * Releases the active child and moves the focus up or down. An input
     * field that keeps the focus is activated again.
     * @param moveUp true moves the focus up, false moves it down
     */
    public final void dismissActive(boolean moveUp) {
	Widget dismissed = activeChild;
	// deactivate the child and clear activeChild
	releaseActive();
	if (moveUp) {
	    handleKey(5);
	} else {
	    handleKey(6);
	}
	// A type 9 child that kept the focus after the move is activated again with key 7.
	if ((focusedChild == dismissed) && (dismissed.getType() == 9)) {
	    handleKey(7);
	}
    }

    /**
     * Depth first, in row order. A nested pane (type 0) is searched instead of added, except when
     * kind is 0, where the pane itself is added and not searched.
     */
    public final void collectChildren(Vector c, int kind) {
	for (int i = 0, s = rows.size(); i < s; i++) {
	    Container r = (Container) rows.elementAt(i);
	    for (int j = 0, aSize = r.children.size(); j < aSize; j++) {
		Widget w = (Widget) r.children.elementAt(j);
		int k = w.getType();
		if (k == kind) {
		    c.addElement(w);
		} else if (k == 0) {
		    ((ScrollPane) w).collectChildren(c, kind);
		}
	    }
	}
    }

    /**
     * A child is compared before its nested pane is searched, so a pane with a matching id hides
     * matches inside it.
     */
    public final Widget findChildById(int id, boolean includeNest) {
	for (int i = 0, s = rows.size(); i < s; i++) {
	    Container r = (Container) rows.elementAt(i);
	    for (int j = 0, aSize = r.children.size(); j < aSize; j++) {
		Widget w = (Widget) r.children.elementAt(j);
		if (w.getId() == id) {
		    return w;
		}
		if (includeNest && (w instanceof ScrollPane)) {
		    w = ((ScrollPane) w).findChildById(id, includeNest);
		    if (w != null) {
			return w;
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Checks direct children only.
     */
    protected final boolean containsChild(Widget aChild) {
	for (int i = 0, s = rows.size(); i < s; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (r.children.indexOf(aChild) >= 0) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Setting the current child again does nothing. The active child is released first, the old
     * focus gets onShow and the new one gets onTraverse with the relation: 0 for direct or
     * downward moves, 1 for upward moves and 2 when paint drops focus.
     */
    protected final void setFocusedChild(Widget aChild, byte relation) {
	if (aChild == focusedChild) {
	    return;
	}
	if (activeChild != null) {
	    releaseActive();
	}
	if (focusedChild != null) {
	    focusedChild.onShow();
	}
	focusedChild = aChild;
	if (focusedChild != null) {
	    focusedChild.onTraverse(relation);
	}

    }

    /**
     * Searches direct children only; a match that can't take focus still returns true, with the
     * focus unchanged.
     */
    public boolean focusById(int id) {
	Widget w = findChildById(id, false);
	if (w == null) {
	    return false;
	}
	if (!w.isSelectable()) {
	    return true;
	}
	setFocusedChild(w, (byte) 0);
	ensureFocusVisible();
	return true;
    }

    /**
     * Scrolls by the smallest amount that brings the focused child back into view, with a 2-pixel
     * margin: a top at -15 scrolls back 17, and a bottom 10 past the view scrolls forward 12.
     */
    protected final void ensureFocusVisible() {
	if (focusedChild == null) {
	    return;
	}
	if (getChildVisibility(focusedChild) != 0) {
	    int offset = getChildOffset(focusedChild);
	    if (offset < 0) {
		scrollBack(2 - offset);
		return;
	    }
	    focusedChild.getFocusBottom();
	    int h = focusedChild.getFocusTop();
	    int avail = getViewHeight();
	    if ((offset + h) > (avail)) {
		scrollForward(offset + h - avail + 2);
	    }
	}
    }

    /**
     * Re-wraps the rows from child onward after a size change. The row's style and alignment are
     * copied in, and child plus everything after it, up to the next row flagged expanded, is
     * pulled out and added again through addChild. Widgets of one HtmlLayout are given to its
     * refresh once, not added one by one. The kept rows are then appended, style and alignment put
     * back, focus restored, and an unbordered pane whose height changed reflows its parent.
     */
    public final void reflowFrom(Widget child) {
	int oldAlignment = alignment;
	int rowIndex = -1;
	int index = 0;
	boolean preserveFocus = false;
	int rSize = rows.size();
	for (int i = 0; i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    index = r.children.indexOf(child);
	    if (index >= 0) {
		rowIndex = i;
		rowStyle = r.getAttributes();
		alignment = r.type;
		break;
	    }
	    // The focused child lies in a row before child's row; that row is not touched, so the
	    // focus can stay.
	    if ((focusedChild != null) && r.children.indexOf(focusedChild) >= 0) {
		preserveFocus = true;
	    }
	}
	if (rowIndex < 0) {
	    return;
	}
	Widget currentFocus = focusedChild;
	if (!preserveFocus && (focusedChild != null)) {
	    setFocusedChild(null, (byte) 0);
	}
	int oldHeight = 0;
	// An unbordered pane's height is its content height, so it is recorded to see whether the
	// parent must reflow.
	if (!bordered) {
	    oldHeight = getHeight();
	}
	Vector remain = new Vector();
	Vector moreRows = new Vector();
	// keep everything from the next expanded row on as it is
	for (int i = rowIndex + 1; i < rSize; i++) {
	    Container r = (Container) rows.elementAt(i);
	    if (!r.expanded) {
		continue;
	    }
	    // Rows from the first expanded row on are set aside whole and appended again afterwards.
	    for (int j = i; j < rSize; j++) {
		moreRows.addElement(rows.elementAt(j));
	    }
	    rows.setSize(i);	// throw the rest
	    break;
	}
	for (int i = rowIndex; i < rows.size(); i++) {
	    Container r = (Container) rows.elementAt(i);
	    // move remain children to the new vector
	    for (int j = index; j < r.children.size(); j++) {
		remain.addElement(r.children.elementAt(j));
	    }
	    // Truncates the row at the child's position; later rows are emptied from index 0.
	    r.children.setSize(index);	// throw the rest
	    index = 0;
	}
	rows.setSize(rowIndex + 1);
	for (int i = 0, s = remain.size(); i < s; i++) {
	    Widget w = (Widget) remain.elementAt(i);
	    if (w instanceof ContentHolder) {
		ContentHolder holder = (ContentHolder) w;
		if (holder.content != null) {
		    HtmlLayout layout = holder.content;
		    layout.refresh(w);
		    // skip the other children of the same content
		    while (true) {
			if (i + 1 < remain.size()) {
			    Object m = remain.elementAt(i + 1);
			    if (m instanceof ContentHolder) {
				ContentHolder h = (ContentHolder) m;
				// Consecutive widgets of the same layout are skipped, because refresh was handed
				// the first of them.
				if (h.content == layout) {
				    i++;
				    continue;
				}
			    }
			}
			break;
		    }
		    continue;
		}
	    }
	    addChild(w);
	}
	for (int i = 0; i < moreRows.size(); i++) {
	    rows.addElement(moreRows.elementAt(i));
	}
	rowStyle = null;
	alignment = oldAlignment;
	if (currentFocus != null) {
	    Widget nw = findChildById(currentFocus.getId(), false);
	    // Ids can repeat, so when the first match by id is a different widget, the old focus is
	    // looked for by identity.
	    if (nw == currentFocus) {
		focusById(currentFocus.getId());
	    } else {
		for (int i = 0, s = rows.size(); i < s; i++) {
		    Container r = (Container) rows.elementAt(i);
		    if (r.children.indexOf(currentFocus) >= 0) {
			setFocusedChild(currentFocus, (byte) 0);
			ensureFocusVisible();
			break;
		    }
		}
	    }
	}
	if (!bordered && (oldHeight != getHeight()) && (parent != null)) {
	    parent.reflowFrom(this);
	}
    }

    public synchronized void replaceChild(Widget child, Widget replacement) {
	// Finds the child's row and uses its style and alignment. A ContentHolder backed by an
	// HtmlLayout takes with it the whole run of that layout's widgets, across rows. The
	// replacement, if any, goes where the run began and the rows are reflowed; otherwise reflow
	// starts from whatever now stands there. A single child is swapped, or removed together with
	// its row once the row is empty. Afterwards the offset is clamped, focus is passed to the
	// replacement, and style and alignment are put back.
	if (child == null) {
	    return;
	}
	if (replacement != null) {
	    replacement.parent = this;
	}
	Container targetRow = null;
	int row = 0;
	int col = 0;
	int oldAlignment = alignment;
	for (int i = row, rSize = rows.size(); i < rSize; i++) {
	    targetRow = (Container) rows.elementAt(i);
	    col = targetRow.children.indexOf(child);
	    if (col >= 0) {
		row = i;
		rowStyle = targetRow.getAttributes();
		alignment = targetRow.type;
		break;
	    }
	}
	if (col < 0) {
	    return;
	}
	if ((child instanceof ContentHolder) &&
		(((ContentHolder) child).content != null)) { // multiple children
	    HtmlLayout layout = ((ContentHolder) child).content;
	    {
		// remove all content from rows first
		boolean condition = true;
		int oldRow = row;
		int oldCol = col;
		while (condition) {
		    if (row >= rows.size()) {
			break;
		    }
		    targetRow = (Container) rows.elementAt(row);
		    Object obj = targetRow.children.elementAt(col);
		    if (obj instanceof ContentHolder) {
			ContentHolder holder = (ContentHolder) obj;
			if (holder.content == layout) {
			    targetRow.children.removeElementAt(col);
			} else {
			    condition = false;
			}
		    } else {
			condition = false;
		    }
		    // Removal shifts the next widget into col, so the scan stays put until the row runs
		    // out and then moves to the start of the next row.
		    if (condition && (col >= targetRow.children.size())) {
			col = 0;
			row++;
		    }
		}
		// remove empty rows
		for (int i = oldRow, rSize = rows.size(); i < rSize;
			i++) {
		    targetRow = (Container) rows.elementAt(i);
		    if (targetRow.children.isEmpty()) {
			rows.removeElementAt(i);
			i--;
			rSize--;
		    }
		}
		if (replacement != null) {
		    if (oldRow >= rows.size()) {
			addChild(replacement);
		    } else {
			targetRow = (Container) rows.elementAt(oldRow);
			targetRow.children.insertElementAt(replacement, oldCol);
			reflowFrom(replacement);
		    }
		} else if (oldRow < rows.size()) {
		    targetRow = (Container) rows.elementAt(oldRow);
		    if (oldCol < targetRow.children.size()) {
			reflowFrom((Widget) targetRow.children.elementAt(oldCol));
		    } else {
			// The run ended its row, so reflow starts from that row's first child.
			reflowFrom((Widget) targetRow.children.elementAt(0));
		    }
		}
	    }
	} else {	// single child
	    targetRow = (Container) rows.elementAt(row);
	    if (replacement == null) {
		targetRow.children.removeElementAt(col);
		if (targetRow.children.isEmpty()) {
		    boolean expanded = targetRow.expanded;
		    rows.removeElementAt(row);
		    if (row < rows.size()) {
			targetRow = (Container) rows.elementAt(row);
			// The removed row's flag is combined into the next row so that reflow still stops at
			// that boundary.
			targetRow.expanded = targetRow.expanded || expanded;
		    }
		} else {
		    reflowFrom((Widget) targetRow.children.elementAt(Math.min(col, targetRow.children.size() - 1)));
		}
	    } else {
		targetRow.children.setElementAt(replacement, col);
		if (child.getWidth() != replacement.getWidth()) {
		    reflowFrom(replacement);
		}
	    }
	}
	scrollForward(0);
	if (focusedChild == child) {
	    // A null replacement clears the focus.
	    setFocusedChild(replacement, (byte) 0);
	}
	ensureFocusVisible();
	rowStyle = null;
	alignment = oldAlignment;
    }

    /**
     * Removes child, or the run of widgets of its HtmlLayout, and sets aside what followed it: the
     * tail of its row goes into saver and the later rows into rowsV. hl.layout(this) then adds the
     * new content at the end. The tail is joined to the last row, the later rows are appended, and
     * reflow from the first saved widget re-wraps the join.
     */
    public synchronized void detachChild(Widget child, HtmlLayout hl) {
	if (child == null) {
	    return;
	}
	Container targetRow = null;
	int row = 0;
	int col = -1;
	int oldAlignment = alignment;
	for (int i = row, rSize = rows.size(); i < rSize; i++) {
	    targetRow = (Container) rows.elementAt(i);
	    col = targetRow.children.indexOf(child);
	    if (col >= 0) {
		row = i;
		rowStyle = targetRow.getAttributes();
		alignment = targetRow.type;
		break;
	    }
	}
	if (col < 0) {
	    return;
	}
	Vector saver = new Vector();
	Vector rowsV = new Vector();
    // The loop runs once; each branch ends with break.
    while (true) {
        if ((child instanceof ContentHolder) &&
                ((ContentHolder) child).content != null) { // multiple children
            boolean reuseRow = false;
            HtmlLayout hl2 = ((ContentHolder) child).content;
            // Focus on a widget of the removed layout is cleared before its widgets go.
            if (focusedChild instanceof ContentHolder) {
                ContentHolder holder = (ContentHolder) focusedChild;
                if (holder.content == hl2) {
                    setFocusedChild(null, (byte) 0);
                }
            }
            boolean condition = true;
            int firstRow = row;
            int firstCol = col;
            while (condition) {
                if (row >= rows.size()) {
                    break;
                }
                targetRow = (Container) rows.elementAt(row);
                // An empty row ends the scan at the row before it.
                if (targetRow.children.isEmpty()) {
                    row--;
                    break;
                }
                Object obj = targetRow.children.elementAt(col);
                if ((obj instanceof ContentHolder) &&
                        ((ContentHolder) obj).content == hl2) {
                    targetRow.children.removeElementAt(col);
                } else {
                    condition = false;
                }
                if (condition) {
                    if (col >= targetRow.children.size()) {
                        col = 0;
                        row++;
                        // reuseRow records that the scan used up a row and moved into the next.
                        reuseRow = true;
                    } else {
                        reuseRow = false;
                    }
                } else {
                    if (reuseRow) {
                        row--;
                    }
                }
            }
            int lastRow = row;
            if (row == rows.size()) {
                lastRow--;
            }
            // When the new content begins with a break, the row where the removed run began is not
            // reused for it.
            boolean needNew = hl2.startsWithBreak();
    
            // remove empty rows
            for (int i = firstRow; i <= lastRow; i++) {
                targetRow = (Container) rows.elementAt(i);
                if (targetRow.children.isEmpty()) {
                    // The first row is kept even when empty, as the place where new content
                    // continues, unless the new content starts with a break.
                    if ((i != firstRow) || needNew) {
                        rows.removeElementAt(i);
                        i--;
                        lastRow--;
                    }
                }
            }
            // The rest of the first row after the run is saved and the row is cut at firstCol, so
            // the new content continues on the same line.
            if (!needNew) {
                int offset = 0;
                targetRow = (Container) rows.elementAt(firstRow);
                offset = targetRow.children.size();
                for (int i = firstCol; i < offset; i++) {
                    saver.addElement(targetRow.children.elementAt(i));
                }
                targetRow.children.setSize(firstCol);
    
                // take over the next row if the tail is empty
                if (saver.isEmpty() &&
                        (firstRow + 1 < rows.size())) {
                    Container nextRow = (Container) rows.elementAt(firstRow + 1);
    
                    // With nothing left in the first row, the next row is taken over unless it is
                    // expanded and the scan ran into it.
                    if (!nextRow.expanded ||
                            (nextRow.expanded && !reuseRow)) {
                        offset = nextRow.children.size();
                        for (int i = 0; i < offset; i++) {
                            saver.addElement(nextRow.children.elementAt(i));
                        }
                        rows.removeElement(nextRow);
                    }
                }
            } else {
                // All rows from the run's first row on go into rowsV, so the layout starts after
                // the row before it.
                firstRow--;	// cause start demarkation
            }
            int offset = rows.size();
            for (int i = firstRow + 1; i < offset; i++) {
                rowsV.addElement(rows.elementAt(i));
            }
            rows.setSize(firstRow + 1);
            break;
        } else {	// single
            // The child itself is dropped; only widgets after it are saved.
            targetRow = (Container) rows.elementAt(row);
            int rSize = targetRow.children.size();
            for (int i = col + 1; i < rSize; i++) {
                saver.addElement(targetRow.children.elementAt(i));
            }
            targetRow.children.setSize(col);
            if (saver.isEmpty() &&
                    ((row + 1) < rows.size())) {
                Container nextRow = (Container) rows.elementAt(row + 1);
                if (!nextRow.expanded) {
                    rSize = nextRow.children.size();
                    for (int i = 0; i < rSize; i++) {
                        saver.addElement(nextRow.children.elementAt(i));
                    }
                    rows.removeElement(nextRow);
                }
            }
            rSize = rows.size();
            for (int i = row + 1; i < rSize; i++) {
                rowsV.addElement(rows.elementAt(i));
            }
            targetRow = (Container) rows.elementAt(row);
            // A child that opened a non-expanded row leaves that row empty, so the row is dropped
            // and the layout continues on the row before.
            if ((col == 0) &&
                    !targetRow.expanded && (row > 0)) {
                row--;
            }
            rows.setSize(row + 1);
            break;
        }
    }

        // the saved tail and rows are kept aside; lay out the new content,
        // then attach them again and re-flow
        hl.layout(this);
        // Saved widgets are appended to the last row that the layout left.
        targetRow = (Container) rows.elementAt(rows.size() - 1);
        for (int i = 0, rSize = saver.size(); i < rSize; i++) {
            targetRow.children.addElement(saver.elementAt(i));
        }
        // Reflow from the first saved widget re-wraps it together with the content before it.
        Widget s = (saver.size() > 0) ? (Widget) saver.elementAt(0) : null;
        for (int i = 0; i < rowsV.size(); i++) {
            rows.addElement(rowsV.elementAt(i));
        }
        saver.removeAllElements();
        rowsV.removeAllElements();
        if (s != null) {
            reflowFrom(s);
        }

        scrollForward(0);	// clamp the scroll offset
        ensureFocusVisible();
        rowStyle = null;
        alignment = oldAlignment;
    }

    public final Widget getFirstChild() {
        for (int i = 0, s = rows.size(); i < s; i++) {
            Container r = (Container) rows.elementAt(i);
            Vector children = r.children;
            if (!children.isEmpty()) {
                return (Widget) children.firstElement();
            }
        }
        return null;
    }

    /**
     * Coordinates are relative to the pane's top-left corner; unbordered panes are never hit.
     */
    protected boolean containsPoint(int x, int y) {
        return isSelectable() &&
                (x >= 0) &&
                (x <= getWidth()) &&
                (y >= 0) &&
                (y <= getHeight());
    }

    /**
     * While a child is active, the event goes to it in its own coordinates, found through
     * locateChild. Otherwise type 2 is ignored, and types 1 and 3 hit-test the rows with paint's
     * layout. A type 1 press focuses the hit child, or clears focus on a miss, and a nested pane
     * hit this way becomes active and is sent the same press. A type 3 on the focused child posts
     * key 7.
     */
    public boolean handleEvent(int eventType, int x, int y) {
        if (activeChild != null) {
            int[] pX = {0};
            int childY = locateChild(activeChild, pX);
            return activeChild.handleEvent(eventType, x - pX[0], y - childY);
        }
        Widget target = null;
        int avail = getHeight();
        // A point outside this pane's bounds asks a parent pane to release its active child.
        if (((y < 0) || (y > avail) ||
                (x < 0) || (x > getWidth())) &&
                (parent instanceof ScrollPane)) {
            ((ScrollPane) parent).releaseActive();
        }
        if (eventType == 2) {
            return false;
        }
        int offset = -scrollOffset,
                fini = avail,
                ix = getInnerX();
        int innerWidth = getInnerWidth(),
                rowCount = rows.size();
        for (int i = 0; i < rowCount; i++) {
            Container r = (Container) rows.elementAt(i);
            int tx = 0;
            Object attr[] = r.getAttributes();
            if ((attr != null) && !((Boolean) attr[4]).booleanValue()) {
                // skip all rows of a hidden group
                for (; i < rowCount; i++) {
                    r = (Container) rows.elementAt(i);
                    if (r.getAttributes() != attr) {
                        break;
                    }
                }
                i--;
                continue;
            }
            int max = r.getMaxHeight();
            // Rows above the view are not tested, but offset still moves past them.
            if (offset + max > 0) {
                int aw = innerWidth;
                if (attr == null) {
                    tx += ix + 0;
                } else {
                    NinePatch np = (NinePatch) attr[1];
                    boolean fullWidth = ((Boolean) attr[2]).booleanValue();
                    if (fullWidth) {
                        tx -= ix;
                        tx++;
                        aw = width;
                    }
                    if (np == null) {
                        tx += ix + 0;
                    } else {
                        int border = np.getLeftWidth();
                        tx += ix + border;
                        aw -= border + np.getRightWidth();
                    }
                }
                if (r.type == 1) {
                    tx += aw - r.getTotalWidth();
                } else if (r.type == 2) {
                    tx += (aw - r.getTotalWidth()) / 2;
                }
                for (int j = 0, aSize = r.children.size(); j < aSize; j++) {
                    Widget c = (Widget) r.children.elementAt(j);
                    int ty = offset + (max - c.getHeight());
                    // The point is tested in child coordinates, using paint's bottom alignment.
                    if (c.containsPoint(x - tx, y - ty)) {
                        target = c;
                        break;
                    }
                    tx += c.getWidth();
                }
                if (target != null) {
                    break;
                }
            }
            offset += max;
            if (offset > fini) {
                break;
            }
        }
        if (eventType == 1) {
            setFocusedChild(target, (byte) 0);
            // A nested pane or ScrollPanel that was hit becomes the active child, so later keys
            // and events go to it.
            if ((target instanceof ScrollPane) || (target instanceof ScrollPanel)) {
                activeChild = target;
            }
            if ((activeChild != null) &&
                    ((activeChild instanceof ScrollPane) ||
                    (activeChild.getType() == 9) ||
                    (activeChild instanceof ScrollPanel))) {
                if (activeChild != null) {
                    int[] pX = {0};
                    int childY = locateChild(activeChild, pX);
                    return activeChild.handleEvent(eventType, x - pX[0], y - childY);
                }
            }
        } else if ((eventType == 3) &&
                (focusedChild == target) && (target != null)) {
            // Release on the child that is already focused activates it through the key path, as
            // key 7 does in handleKey.
            Widget.screen.setKey(7);
            return true;
        }
        return false;
    }
}
