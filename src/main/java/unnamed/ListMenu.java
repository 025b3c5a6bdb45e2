/*
 * A scrollable, selectable list widget: each added string is laid out by HtmlLayout into its own
 * ScrollPane, which sits in items at the same index as its id in itemIds. paint draws a
 * three-layer frame, clips to the inner area and draws only the panes visible at scrollOffset,
 * filling the selected one and adding a scrollbar when the content is taller than the viewport.
 * Key and pointer handlers both change selectedIndex and then call adjustScroll to bring it into
 * view. Cancel restores the selection saved by the last activate. A touch that is pressed and
 * released on the same spot becomes the select key, which releases the parent's active widget and
 * may notify the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ListMenu extends Widget {
    /**
     * Kept parallel to itemIds: addItem appends to both, clear empties both, and setSize replaces
     * panes in place, so an index always names the same entry in each.
     */
    private Vector items;
    private Vector itemIds;
    /**
     * Pixels scrolled from the top of the content; paint and handleEvent subtract it from each
     * item's y position.
     */
    private int scrollOffset;
    /**
     * Is -1 while the list is empty; the first addItem sets it to 0.
     */
    private int selectedIndex;
    /**
     * Snapshot taken in activate and restored when cancel is pressed.
     */
    private int savedIndex;
    private boolean notifyOnSelect;
    
    /**
     * These are static, so all ListMenu instances share one press and drag position. lastDragY
     * moves only when a drag actually scrolls, which lets small moves add up.
     */
    private static int lastDragY;
    private static int pressX;
    private static int pressY;

    public ListMenu(Theme t, boolean notifyOnSelect, int width, int height) {
        // The extra 4 pixels leave room for the frame
        super(width, height + 4);
        this.items = new Vector();
        this.itemIds = new Vector();
        this.scrollOffset = 0;
        this.selectedIndex = -1;
        this.savedIndex = -1;
        this.notifyOnSelect = notifyOnSelect;
        this.theme = t;
    }

    public final void addItem(String text, int id) {
        // Each pane is 14 pixels narrower than the menu; a 120-pixel menu gives 106-pixel items.
        ScrollPane item = new ScrollPane(this.theme, this.width - 6 - 2 - 2 - 4, 0, 0, false);
        // The layout object is not kept here. getMinSize and setSize reach it later through the
        // pane's first child, cast to ContentHolder.
        new HtmlLayout(0, text, this.theme, item);
        item.setParent(this);
        this.items.addElement(item);
        // The boxed id is cast back to Integer in getSelectedId.
        this.itemIds.addElement(UMidlet.boxInt(id));
        
        // Only the first item added changes the selection; later additions leave it alone.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    public final void paint(Graphics g, int x, int y, byte state) {
        // A state of 0 means unfocused and 2 means pressed; any other nonzero value means
        // focused.
        boolean isFocused = (state != 0);
        boolean isPressed = (state == 2);

        int borderColor = isFocused ? this.theme.shadowColor : this.theme.frameColor;
        int innerShadow = isFocused ? this.theme.lightTextColor : this.theme.faceColor;
        int highlightTopLeft = isFocused ? this.theme.accentColor : this.theme.errorColor;
        // The background takes the highlight colour only while focused and not pressed, so a
        // pressed menu is drawn like an unfocused one.
        int bgColor = (!isPressed && isFocused) ? this.theme.highlightColor : this.theme.panelColor;
        int selectedColor = this.theme.highlightColor;

        int drawWidth = this.width - 2 - 1;
        // The frame is drawn one pixel in from the given origin, matching the offset in containsPoint.
        x++;
        y++;

        g.setColor(bgColor);
        // The three rectangles below are each inset one pixel further, giving a frame three pixels
        // thick.
        g.fillRect(x, y, drawWidth, this.height);

        g.setColor(borderColor);
        g.drawRect(x, y, drawWidth, this.height);
        g.setColor(innerShadow);
        g.drawRect(x + 1, y + 1, drawWidth - 2, this.height - 2);
        g.setColor(highlightTopLeft);
        g.drawRect(x + 2, y + 2, drawWidth - 4, this.height - 4);

        // The caller's clip is saved so it can be restored after clipping to the item area.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // Calculate internal layout and scrollbars
        int innerHeight = (this.height - 4) - 1;
        int innerWidth = drawWidth - 4;
        
        // Setup internal clipping for scrolling items
        g.clipRect(x + 2, y + 2 + 1, innerWidth, innerHeight);

        int totalItemsHeight = this.totalItemHeight();
        boolean needsScroll = innerHeight < totalItemsHeight;

        // Items start above the viewport by the scroll amount. With an offset of 30, a first item
        // 20 pixels tall spans top-30 to top-10 and is skipped by the test below.
        int currentY = (y + 2 + 1) - this.scrollOffset;
        int size = this.items.size();
        int viewportTop = y + 2 + 1;
        int viewportBottom = viewportTop + innerHeight;

        for (int i = 0; i < size; ++i) {
            ScrollPane item = (ScrollPane) this.items.elementAt(i);
            int ih = item.getHeight();

            // Only draw items that reach below the top of the viewport
            if (!(currentY <= viewportTop && currentY + ih <= viewportTop)) {
                if (i == this.selectedIndex) {
                    g.setColor(selectedColor);
                    g.fillRect(x + 2 + 1, currentY, innerWidth - 1, ih);

                    if (!isPressed && isFocused) {
                        g.setColor(this.theme.panelColor);
                        // With a scrollbar the outline is 6 pixels narrower, so its right edge
                        // stops one pixel left of the scrollbar column at x+2+innerWidth-6.
                        int rectWidth = innerWidth - 2 - (needsScroll ? 6 : 0);
                        g.drawRect(x + 2 + 1, currentY, rectWidth, ih);
                    }
                }
                
                // Items are always painted unfocused
                item.paint(g, x + 2 + 2, currentY, (byte) 0);
            }

            // Drawing stops at the first item whose bottom passes the viewport; the clip hides its
            // overflow.
            currentY += ih;
            if (currentY > viewportBottom) {
                break;
            }
        }

        // Restore clip and draw scrollbar
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        if (needsScroll) {
            int scrollBarX = x + 2 + innerWidth - 6;
            int sy = viewportTop;
            // The scrollbar gets the viewport height minus one, the full content height and the
            // current offset.
            Widget.drawScrollbar(g, this.theme, scrollBarX, sy, innerHeight - 1, totalItemsHeight, this.scrollOffset);
        }
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    protected final boolean containsPoint(int px, int py) {
        int drawWidth = this.width - 2 - 1;
        // The one-pixel shift matches the origin offset used in paint; points are then accepted
        // from 0 to width-3 across and from 0 to height-2 down.
        px--;
        py--;
        return px >= 0 && px <= drawWidth && py >= 0 && py <= this.height - 2;
    }

    private void adjustScroll() {
        // This viewport is one pixel shorter than the one paint uses.
        int innerHeight = (this.height - 4) - 2;
        // An empty list has no selection to scroll to.
        if (this.selectedIndex < 0) return;
        // pos becomes the selected item's top relative to the viewport top. Example: items 20
        // tall, viewport 58, offset 0, index 3 selected: pos is 60 and its bottom is 80, so the
        // offset grows by 22 and the item's bottom lands exactly at 58.
        int pos = -this.scrollOffset;
        
        for (int i = 0; i < this.selectedIndex; i++) {
            pos += ((ScrollPane) this.items.elementAt(i)).getHeight();
        }
        int h = ((ScrollPane) this.items.elementAt(this.selectedIndex)).getHeight();
        
        if (pos < 0) {
            this.scrollOffset += pos;
        } else if (pos + h > innerHeight) {
            this.scrollOffset += (pos + h) - innerHeight;
        }
    }

    private void moveSelection(int direction) {
        // Only the sign of direction matters; the font-height step from handleKey moves one
        // item at a time.
        if (direction < 0 && this.selectedIndex > 0) {
            this.selectedIndex--;
        } else if (direction > 0 && this.selectedIndex < this.items.size() - 1) {
            this.selectedIndex++;
        }
        // This runs even when the index does not change, so setSelectedIndex can pass 0 just to
        // scroll the item into view.
        this.adjustScroll();
    }

    @Override
    public final int handleKey(int action) {
        switch (action) {
            case 2: // Cancel
                // The saved index goes through clamping, so a saved -1 becomes 0 when the list has
                // items.
                this.setSelectedIndex(this.savedIndex);
                if (this.parent != null) {
                    this.parent.releaseActive();
                }
                break;
            case 5: // Up
                int step = -Widget.defaultFont.getHeight();
                this.moveSelection(step);
                break;
            case 6: // Down
                int stepD = Widget.defaultFont.getHeight();
                this.moveSelection(stepD);
                break;
            case 7: // Select
                if (this.parent != null) {
                    this.parent.releaseActive();
                }
                // Listeners are told only when the menu was built to notify on select and
                // something is selected.
                if (this.notifyOnSelect && this.selectedIndex >= 0) {
                    this.notifyListener(this);
                }
                break;
        }
        // The action is returned unchanged whether or not it was handled.
        return action;
    }

    @Override
    public final int getType() {
        return 4;
    }

    public final int getSelectedId() {
        // Returns -1 when nothing is selected.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return ((Integer) this.itemIds.elementAt(this.selectedIndex)).intValue();
        }
        return -1;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        // On an empty list maxIdx is -1, so the index clamps to -1 and adjustScroll does nothing.
        int maxIdx = this.items.size() - 1;
        // Out-of-range values are clamped rather than rejected: 9 on a three-item list becomes 2.
        if (index < 0) index = 0;
        if (index > maxIdx) index = maxIdx;
        this.selectedIndex = index;
        this.moveSelection(0);
    }

    private int totalItemHeight() {
        int total = 0;
        int size = this.items.size();
        for (int i = 0; i < size; ++i) {
            total += ((ScrollPane) this.items.elementAt(i)).getHeight();
        }
        return total;
    }

    @Override
    public final int getHeight() {
        return this.height + 2;
    }

    /**
     * Resetting the selection to -1 lets the next addItem select index 0 again; savedIndex is left
     * as it was.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.itemIds.removeAllElements();
        this.scrollOffset = 0;
        this.selectedIndex = -1;
    }

    @Override
    public final void activate() {
        super.activate();
        this.savedIndex = this.selectedIndex;
    }

    @Override
    public final String getLabel() {
        return UMidlet.langStrings[2];
    }

    @Override
    public final void setSize(int newWidth) {
        // Only shrinking is handled; an equal or wider size leaves the menu unchanged.
        if (this.width <= newWidth) return;
        
        int innerCalculatedWidth = newWidth - 10;
        // If the new width leaves no room, nothing changes, not even the width.
        if (innerCalculatedWidth <= 0) return;

        int size = this.items.size();
        for (int i = 0; i < size; ++i) {
            // Each item's existing text is re-laid into a new, narrower pane. Items without
            // content keep their old pane, and ids are untouched, so indices stay aligned.
            ScrollPane item = new ScrollPane(this.theme, innerCalculatedWidth, 0, 0, false);
            item.setParent(this);

            Widget content = ((ScrollPane) this.items.elementAt(i)).getFirstChild();
            if (content != null) {
                ContentHolder holder = (ContentHolder) content;
                HtmlLayout text = holder.content;
                
                // Re-wrap the text into the narrower pane
                text.clearLines();
                text.layout(item);
                
                this.items.setElementAt(item, i);
            }
        }
        this.width = newWidth;
    }

    public final int getMinSize() {
        int maxWidth = 0;
        int size = this.items.size();
        for (int i = 0; i < size; ++i) {
            Widget content = ((ScrollPane) this.items.elementAt(i)).getFirstChild();
            if (content != null) {
                ContentHolder holder = (ContentHolder) content;
                int w = holder.content.getMaxItemWidth();
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }
        // Adds 14 pixels to the widest text line, the same margin addItem takes off the menu
        // width.
        return maxWidth + 14;
    }

    @Override
    public final boolean handleEvent(int action, int x, int y) {
        if (action == 1) { // Press
            ListMenu.pressX = x;
            ListMenu.pressY = y;
            ListMenu.lastDragY = y;
        }

        // The hit test below measures x and y against these fixed offsets from the widget's
        // origin.
        int innerTop = 4; // Offset where items start
        int innerBottom = (this.height - 4) - 1; // Inner height
        int drawWidth = (this.width - 2 - 1) - 4; // Inner width

        if (action == 2) { // Dragged
            int totalHeight = this.totalItemHeight();
            int deltaY = y - ListMenu.lastDragY;
            // The drag is scaled by content height over viewport height, so dragging the full
            // viewport scrolls the full content. Example: content 200, viewport 59, a 10-pixel
            // drag gives 2000/59 = 33. Moving down reduces the offset.
            int scrollStep = deltaY * totalHeight / innerBottom;
            
            // Small drags that scale to 0 leave lastDragY alone, so they add up until a step is
            // large enough.
            if (scrollStep != 0) {
                this.scrollOffset -= scrollStep;
                ListMenu.lastDragY = y;
                
                // Bound scrolling
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                // Items shorter than the viewport keep the offset at 0.
                if (this.scrollOffset > totalHeight - innerBottom) {
                    this.scrollOffset = Math.max(0, totalHeight - innerBottom);
                }
            }

            // A drag never changes the selection or reaches the hit test.
            return true;
        }

        int currentY = innerTop - this.scrollOffset;
        int bottomBound = innerTop + innerBottom;
        int hitIndex = -1;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            ScrollPane item = (ScrollPane) this.items.elementAt(i);
            int itemHeight = item.getHeight();

            // The item must not lie wholly above the viewport. x must fall between 4 and
            // 3+drawWidth, and y within the item inclusive at both ends, so a pixel on a boundary
            // hits the earlier item.
            if ((!(currentY <= innerTop) || !(currentY + itemHeight <= innerTop)) 
                    && x >= innerTop && x <= innerTop + drawWidth - 1 
                    && y >= currentY && y <= currentY + itemHeight) {
                hitIndex = i;
                break;
            }

            // The search stops once items pass the bottom of the viewport, so hidden items below
            // cannot be hit.
            if ((currentY += itemHeight) > bottomBound) {
                break;
            }
        }

        if (action == 1) { // Pressed
            // A press that misses every item leaves the selection as it was.
            if (hitIndex >= 0) {
                this.selectedIndex = hitIndex;
                this.adjustScroll();
            }
        } else if (action == 3) { // Released
            // Only a release at the press position on the selected item selects it
            if (ListMenu.pressX == x && ListMenu.pressY == y && hitIndex == this.selectedIndex) {
                // Selection goes through the host as action 7 instead of calling handleKey
                // directly.
                Widget.screen.setKey(7);
            }
        }

        // Every pointer action is reported as consumed.
        return true;
    }
}
