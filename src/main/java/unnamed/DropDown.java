/*
 * A combo box widget: a header shows the selected item next to an arrow button, and once activated
 * a popup list of all items is painted below or above the header. Each item's text is laid out by
 * HtmlLayout into its own ScrollPane, and the values vector keeps each item's int value at the
 * same index. activate saves the selection and expands the list. Keys or pointer events then move
 * the selection, cancel restores the saved index, and releaseFocus collapses the list. paint and
 * handleEvent each work out the same list geometry, and the static pointer fields are shared by
 * every DropDown instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class DropDown extends Widget {
    /**
     * Item panes in display order; values holds the boxed int for each one at the same index.
     */
    private Vector items = new Vector();
    private Vector values = new Vector();
    /**
     * Pixels by which the list content is scrolled up; 0 shows the first item at the list top.
     */
    private int scrollOffset = 0;
    private int selectedIndex = -1;
    private int maxHeight = 0;
    private int boxWidth = 0;
    private boolean expanded = false;
    private boolean notifyOnSelect = false;
    /**
     * Selection at the moment the list opened; the cancel key puts it back.
     */
    private int savedIndex = -1;
    /**
     * Static, so one press position and one drag origin are shared by all dropdowns.
     */
    private static int pressX = 0;
    private static int pressY = 0;
    private static int dragOriginY = 0;

    public DropDown(Theme theme, boolean notifyOnSelect, int boundsWidth, int boundsHeight) {
        this.notifyOnSelect = notifyOnSelect;
        this.theme = theme;
        this.width = boundsWidth;
        this.height = 0;
        // The popup list's maximum height is the given bound plus 2.
        this.maxHeight = boundsHeight + 2;
        // boxWidth is width minus 30, which leaves room for the borders and the 19 px arrow
        // button; for example, width 100 gives boxWidth 70.
        this.boxWidth = this.width - 6 + 1 - 19 - 2 - 1;
    }

    public final void addItem(String text, int value) {
        // Each item gets a pane 4 px narrower than boxWidth, and the first item added becomes the
        // selection.
        ScrollPane pane = new ScrollPane(theme, boxWidth - 2 - 2, 0, 0, false);
        new HtmlLayout(0, text, theme, pane);
        pane.setParent(this);
        items.addElement(pane);
        values.addElement(UMidlet.boxInt(value));
        if (selectedIndex < 0) selectedIndex = 0;
    }

    public final void paint(Graphics g, int x, int y, byte state) {
        // Any non-zero state paints selected colours; state 2 keeps those colours but keeps the
        // normal panel background.
        boolean selected = state != 0;
        boolean active = state == 2;
        x += 1;
        y += 1;

        int bezel = selected ? theme.shadowColor : theme.frameColor;
        int bg = selected ? theme.highlightColor : theme.panelColor;
        int light = selected ? theme.lightTextColor : theme.faceColor;
        int text = selected ? theme.accentColor : theme.errorColor;

        if (active) {
            bg = theme.panelColor;
        }

        int headerH;
        // With no items the header falls back to a fixed 19 px height, the same as the arrow
        // button. height is updated here so layout sees the height that was actually painted.
        if (selectedIndex < 0) {
            headerH = 19;
            height = headerH;
        } else {
            ScrollPane item = (ScrollPane) items.elementAt(selectedIndex);
            headerH = item.getHeight() + 4;
            height = headerH;
        }

        g.setColor(bg);
        g.fillRect(x, y, boxWidth + 3, headerH);
        if (selectedIndex >= 0) {
            // current item inside the header box
            ScrollPane item = (ScrollPane) items.elementAt(selectedIndex);
            item.paint(g, x + 1 + 1 + 2, y + 1 + 2, (byte) 0);
        }

        g.setColor(bg);
        g.fillRect(x + boxWidth + 6, y, 19, headerH);

        g.setColor(bezel);
        g.drawRect(x, y, boxWidth + 3, headerH);
        g.setColor(text);
        g.drawRect(x + 2, y + 2, boxWidth + 3 - 4, headerH - 4);
        g.setColor(bezel);
        g.drawRect(x + boxWidth + 6, y, 18, headerH);
        g.setColor(text);
        g.drawRect(x + boxWidth + 6 + 2, y + 2, 14, headerH - 4);
        g.setColor(light);
        g.drawRect(x + 1, y + 1, boxWidth + 3 - 2, headerH - 2);
        g.drawRect(x + boxWidth + 6 + 1, y + 1, 16, headerH - 2);

        // dropdown arrow
        int ix = x + boxWidth + 6;
        int iy = y + (headerH - 19) / 2;
        ix += 1;
        iy += 1;
        g.setColor(theme.shadowColor);
        g.drawLine(ix + 4, iy + 4, ix + 19 - 4 - 3, iy + 4);
        g.drawLine(ix + 19 - 4 - 3, iy + 4, ix + 9 - 1, iy + 19 - 4 - 3);
        g.drawLine(ix + 4, iy + 4, ix + 9 - 1, iy + 19 - 4 - 3);
        ix += 1;
        iy += 1;
        g.setColor(light);
        g.drawLine(ix + 4 + 1, iy + 4, ix + 19 - 4 - 3 - 3, iy + 4);
        g.drawLine(ix + 19 - 4 - 3 - 3, iy + 4, ix + 9 - 1 - 1, iy + 19 - 4 - 3 - 3);
        g.drawLine(ix + 4 + 1, iy + 4, ix + 9 - 1 - 1, iy + 19 - 4 - 3 - 3);

        // dropdown list popup
        if (expanded) {
            // When all items fit within maxHeight + 2, the list shrinks to their total height + 1
            // and has no scrollbar. For example, with maxHeight 62, items totalling 50 give listH
            // 51; items totalling 100 keep 62 and show a scrollbar.
            int totalH = getTotalHeight();
            int listH = maxHeight;
            boolean hasScrollbar = true;
            if (totalH <= listH + 2) {
                listH = totalH + 1;
                hasScrollbar = false;
            }

            // decide whether to draw list below or above the combo header
            int listY;
            ScrollPane scrollParent = (ScrollPane) parent;
            // The list opens below the header if it fits in the parent's visible area, and above
            // it otherwise. handleEvent repeats this exact choice so that hit-testing lines up
            // with what was painted.
            int availBelow = scrollParent.getViewHeight() - scrollParent.getChildOffset(this);
            int headerBottom = headerH + 2;
            if (availBelow - headerBottom >= listH) {
                listY = y + headerBottom;
            } else {
                // Opening above puts the list's top listH + 6 px above the header, which covers
                // its frame.
                listY = y - (listH + 2 + 4);
            }
            int listX = x + 1;

            int listW;
            g.setColor(bg);
            // With a scrollbar the rows use boxWidth; without one they also take the 6 px the
            // scrollbar would have used.
            if (hasScrollbar) {
                listW = boxWidth;
                g.fillRect(listX + 2, listY + 2, listW, listH);
                Widget.drawScrollbar(g, theme, listX + listW + 2 - 2, listY + 3, maxHeight - 1, getTotalHeight(), scrollOffset);
            } else {
                listW = boxWidth + 6;
                g.fillRect(listX + 2, listY + 2, listW, listH);
            }

            g.setColor(bezel);
            g.drawRect(listX - 1, listY, boxWidth + 6 + 2 + 1, listH + 2 + 2);
            g.setColor(light);
            g.drawRect(listX - 1 + 1, listY + 1, boxWidth + 6 + 1, listH + 2);
            g.setColor(text);
            g.drawRect(listX - 1 + 2, listY + 2, boxWidth + 6 + 2 - 3, listH - 2 + 2);

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Rows are clipped to the list interior so partly scrolled rows are cut off; the
            // caller's clip is saved first and restored after the loop.
            g.clipRect(listX, listY + 3, this.width, listH - 1);
            listY += 3;
            listX += 2;

            int count = items.size();
            int rowY = listY - scrollOffset;
            for (int i = 0; i < count; i++) {
                ScrollPane item = (ScrollPane) items.elementAt(i);
                int itemH = item.getHeight();
                // A row is drawn only if its bottom reaches below the list top; rows scrolled
                // fully above are skipped but still advance rowY.
                if (rowY > listY || rowY + itemH > listY) {
                    if (i == selectedIndex) {
                        g.setColor(theme.highlightColor);
                        if (hasScrollbar) {
                            g.fillRect(listX, rowY, boxWidth - 2, itemH);
                        } else {
                            g.fillRect(listX, rowY, boxWidth + 6 - 2, itemH);
                        }
                    }
                    item.paint(g, listX + 1, rowY, (byte) 0);
                }
                rowY += itemH;
                // Rows past the list bottom are never visited.
                if (rowY > listY + listH) break;
            }

            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    private void scrollToSelected() {
        // targetY becomes the selected row's top relative to the visible list top, found by
        // summing the heights of the earlier rows.
        int targetY = -scrollOffset;
        for (int i = 0; i < selectedIndex; i++) {
            ScrollPane s = (ScrollPane) items.elementAt(i);
            targetY += s.getHeight();
        }
        ScrollPane selected = (ScrollPane) items.elementAt(selectedIndex);
        int itemH = selected.getHeight();

        // A row below the window is scrolled until its bottom meets maxHeight, and a row above is
        // scrolled until its top is at 0. For example, with 20 px rows, offset 0 and maxHeight 62,
        // selecting index 3 gives targetY 60, and 80 > 62 moves the offset to 18.
        if (targetY >= 0) {
            if (targetY + itemH > maxHeight) {
                scrollOffset += targetY + itemH - maxHeight;
            }
        } else {
            scrollOffset += targetY;
        }
    }

    public final int handleKey(int key) {
        switch (key) {
            case 2: // cancel
                selectedIndex = savedIndex;
                scrollToSelected();
                if (parent != null) {
                    parent.releaseActive();
                }
                break;
            // Up and down wrap around: up from the first item goes to the last, and down from the
            // last goes to the first.
            case 5: // up
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = items.size() - 1;
                }
                scrollToSelected();
                break;
            case 6: // down
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                scrollToSelected();
                break;
            case 7: // select
                if (parent != null) {
                    parent.releaseActive();
                }
                // When notifyOnSelect is false, confirming only closes the list and sends no
                // notification.
                if (notifyOnSelect && selectedIndex >= 0) {
                    notifyListener(this);
                }
                break;
        }
        // The key is returned unchanged whichever branch ran.
        return key;
    }

    public final int getType() {
        return 5;
    }

    public final int getSelectedValue() {
        // Returns -1 when nothing is selected.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            Integer ival = (Integer) values.elementAt(selectedIndex);
            return ival.intValue();
        }
        return -1;
    }

    private int getTotalHeight() {
        int total = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ScrollPane s = (ScrollPane) items.elementAt(i);
            total += s.getHeight();
        }
        return total;
    }

    public final int getHeight() {
        // The height is the header height + 2 for the 1 px offset on each side, so with no items
        // it is the 19 px header + 2 = 21.
        if (selectedIndex < 0) {
            return 21;
        }
        ScrollPane item = (ScrollPane) items.elementAt(selectedIndex);
        int inner = item.getHeight();
        return inner + 2 + 4;
    }

    public final void activate() {
        super.activate();
        // With no items, the list never opens and the active state is handed straight back to the
        // parent.
        if (items.size() == 0) {
            if (parent != null) {
                parent.releaseActive();
            }
        } else {
            savedIndex = selectedIndex;
            expanded = true;
        }
    }

    public final void releaseFocus() {
        super.releaseFocus();
        expanded = false;
    }

    public final void setSelectedIndex(int idx) {
        if (idx >= 0 && idx < items.size()) {
            selectedIndex = idx;
            scrollToSelected();
        }
    }

    public final String getLabel() {
        return UMidlet.langStrings[2];
    }

    public final void setSize(int newWidth) {
        // Only narrower sizes take effect. The border width around the box is kept, so width ends
        // as the new box width plus the old border.
        if (width <= newWidth) return;
        int oldWidth = width;
        int border = oldWidth - boxWidth;
        int newBoxWidth = newWidth - (getWidth() - boxWidth);
        if (newBoxWidth <= 0) return;
        boxWidth = newBoxWidth;
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            // Each item is re-laid out into a new pane 4 px narrower than the new boxWidth, as in
            // addItem. Items with no child keep their old pane.
            ScrollPane pane = new ScrollPane(theme, boxWidth - 2 - 2, 0, 0, false);
            pane.setParent(this);
            Widget child = ((ScrollPane) this.items.elementAt(i)).getFirstChild();
            if (child == null) continue;
            // The item's existing HtmlLayout is cleared and laid out again into the new pane; this
            // assumes the pane's first child is a ContentHolder.
            HtmlLayout layout = ((ContentHolder) child).content;
            layout.clearLines();
            layout.layout(pane);
            this.items.setElementAt(pane, i);
        }
        width = boxWidth + border;
    }

    public final int getMinSize() {
        int outer = width;
        int inner = boxWidth;
        // borderPad is everything in width outside an item pane (4 px narrower than boxWidth). For
        // example, width 100 and boxWidth 70 give 34, so a widest item of 40 yields a minimum of
        // 74.
        int borderPad = outer - (inner - 2 - 2);
        int maxW = 0;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Widget child = ((ScrollPane) items.elementAt(i)).getFirstChild();
            if (child == null) continue;
            int itemW = ((ContentHolder) child).content.getMaxItemWidth();
            if (maxW >= itemW) continue;
            maxW = itemW;
        }
        return maxW + borderPad;
    }

    protected final boolean containsPoint(int localX, int localY) {
        // The coordinates are shifted by 1 to match the offset used in paint; a dropdown with no
        // items never reports a hit.
        int tx = localX - 1;
        int ty = localY - 1;
        int w = width - 2 - 1;
        int h = getHeight() - 2;
        if (items.size() == 0) return false;
        if (tx < 0 || tx > w || ty < 0 || ty > h) return false;
        return true;
    }

    public final boolean handleEvent(int action, int x, int y) {
        if (action == 1) {
            pressX = x;
            pressY = y;
            dragOriginY = y;
        }

        int totalH = getTotalHeight();
        int listH = maxHeight;
        boolean hasScrollbar = true;
        if (totalH <= listH + 2) {
            listH = totalH + 1;
            hasScrollbar = false;
        }

        if (action == 2) {
            if (hasScrollbar) {
                int diff = y - dragOriginY;
                // A drag scrolls by its distance scaled by totalH / maxHeight. For example, moving
                // 10 px with totalH 124 and maxHeight 62 changes the offset by 20, clamped to
                // 0..totalH - maxHeight. dragOriginY moves only when delta is non-zero, so small
                // moves add up.
                int delta = diff * totalH / maxHeight;
                if (delta != 0) {
                    scrollOffset -= delta;
                    dragOriginY = y;
                    if (scrollOffset < 0) scrollOffset = 0;
                    if (scrollOffset > totalH - maxHeight) scrollOffset = totalH - maxHeight;
                }
            }
            return true;
        }

        // compute local header height
        int hHeight;
        if (selectedIndex < 0) {
            hHeight = 19;
            height = hHeight;
        } else {
            ScrollPane item = (ScrollPane) items.elementAt(selectedIndex);
            hHeight = item.getHeight() + 4;
            height = hHeight;
        }
        // The list position is rebuilt in widget-local coordinates with the same below-or-above
        // rule as paint, so hits match the painted rows.
        int localX = 1;
        int localY;
        int st;
        ScrollPane scrollParent = (ScrollPane) parent;
        st = scrollParent.getViewHeight() - scrollParent.getChildOffset(this) - (hHeight + 2);
        if (st >= listH) {
            localY = 1 + (hHeight + 2);
        } else {
            localY = 1 - (listH + 2 + 4);
        }
        int listX = localX;
        int listY = localY;
        int hitIndex = -1;
        int w = hasScrollbar ? boxWidth - 2 : boxWidth + 6 - 2;
        listY += 3;
        int count = items.size();
        int rowY = listY - scrollOffset;
        // A pointer above the first row or below the list bottom cannot hit any row, so the search
        // is skipped.
        if (y >= rowY && y < listY + listH) {
            for (int i = 0; i < count; i++) {
                ScrollPane item = (ScrollPane) items.elementAt(i);
                int itemH = item.getHeight();
                // A hit needs a visible row whose row rectangle, starting 3 px in from listX,
                // contains the pointer.
                if ((rowY > listY || rowY + itemH > listY) && x >= listX + 3 && x <= listX + 3 + w && y >= rowY && y <= rowY + itemH) {
                    hitIndex = i;
                    break;
                }
                rowY += itemH;
                if (rowY > listY + listH) break;
            }
        }

        // A press on a row selects it at once. Because of that, a release on a visible row at the
        // press point usually matches selectedIndex and sends the select key 7. A tap outside
        // every row sends the cancel key 2. A release after movement is ignored.
        if (action == 1) {
            if (hitIndex >= 0) {
                selectedIndex = hitIndex;
                scrollToSelected();
            }
        } else if (action == 3) {
            if (pressX != x || pressY != y) return true;
            if (hitIndex == selectedIndex) {
                screen.setKey(7);
            } else if (hitIndex < 0) {
                screen.setKey(2);
            }
        }
        return true;
    }
}
