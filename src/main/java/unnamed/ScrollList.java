/*
 * A bottom-line menu that shows one shortened text while collapsed. When opened with several
 * items, it paints a popup box of ScrollPane items above that line, with a highlighted selection
 * and a scrollbar when they exceed viewHeight. Keys and pointer events move the selection, scroll
 * and activate. Activating passes the actionHandler and the selected item's id and args to
 * Widget.screen.onScreenCommand. Every index must be filled through addItem before painting or
 * input, because the height and width loops read every slot.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ScrollList {
    private final int type;
    private final Theme owner;
    /**
     * Shortened header text shown while collapsed when there is more than one item.
     */
    private final String wrappedText;
    private final ScrollPane[] items;
    /**
     * itemIds and itemArgs run parallel to items, with one entry per index.
     */
    private final int[] itemIds;
    private final int[][] itemArgs;
    /**
     * Pixels of item content scrolled above the popup top; handlePointer keeps it between 0 and
     * the total height minus viewHeight.
     */
    private int scrollOffset = 0;
    private int selectedIndex = -1;
    private int textWidth = 0;
    private int itemWidth = 0;
    private int viewHeight = 0;
    private boolean expanded = false;
    public static final Font font = Widget.defaultFont;
    private String singleText = null;
    private StatusBar actionHandler;
    private int dragY = 0;
    /**
     * These fields are static, so every list shares the press point, and a release counts as a tap
     * only at this exact point.
     */
    private static int pressX = 0;
    private static int pressY = 0;

    public ScrollList(Theme owner, String text, int itemCount, int textWidth, int itemWidth, int viewHeight, int type) {
        this.textWidth = textWidth;
        this.itemWidth = itemWidth;
        this.viewHeight = viewHeight;
        this.owner = owner;
        this.type = type;
        // The text is shortened to textWidth once here, not on each paint.
        wrappedText = Widget.shortenText(text, font, textWidth, false);
        items = new ScrollPane[itemCount];
        itemIds = new int[itemCount];
        itemArgs = new int[itemCount][];
        selectedIndex = 0;
    }

    public final int getType() {
        return type;
    }

    public final Theme getOwner() {
        return owner;
    }

    public final int getHighlightColor() {
        return owner.highlightColor;
    }

    public final int getBorderColor() {
        return owner.shadowColor;
    }

    public final void setActionHandler(StatusBar actionHandler) {
        this.actionHandler = actionHandler;
    }

    public final void addItem(int index, String text, int itemId, int[] args) {
        // Each item gets a pane two pixels narrower than itemWidth; the HtmlLayout built on it is
        // not stored here.
        items[index] = new ScrollPane(owner, itemWidth - 2, 0, 0, false);
        items[index].setParent(null);
        new HtmlLayout(0, text, owner, items[index]);
        itemIds[index] = itemId;
        itemArgs[index] = args;
        // The first item's text, shortened the same way as wrappedText, is what a one-item list
        // shows.
        if (index == 0) {
            singleText = Widget.shortenText(text, font, textWidth, false);
        }
    }

    public final String getText() {
        if (items.length == 1) {
            return singleText;
        }
        return wrappedText;
    }

    public final void open() {
        // A one-item list never expands: open selects the item and runs the same dispatch as key
        // 7.
        if (items.length == 1) {
            selectedIndex = 0;
            handleKey(7);
            return;
        }
        expanded = true;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public static int lineHeight() {
        return font.getHeight() + 1;
    }

    public final int getItemCount() {
        return itemIds.length;
    }

    private void scrollToSelection() {
        // Does nothing when all items fit; otherwise it scrolls just enough to bring the selection
        // into view. With items 20 high, viewHeight 50, offset 0 and selection 3, the item's top
        // is at 60 and its bottom at 80 > 50, so scrollOffset becomes 30. An item above the view
        // is aligned to the top.
        int total;
        if ((total = getTotalHeight()) <= viewHeight) {
            return;
        }
        int offset = -scrollOffset;
        for (int k = 0; k < selectedIndex; k++) {
            offset += items[k].getHeight();
        }
        int selH = items[selectedIndex].getHeight();
        if (offset >= 0) {
            if (offset + selH > viewHeight) {
                scrollOffset += offset + selH - viewHeight;
                return;
            }
        } else {
            scrollOffset += offset;
        }
    }

    public final int handleKey(int key) {
        switch (key) {
            case 1:
                expanded = false;
                break;
            // Keys 5 and 6 step the selection with wrap-around between the first and last item,
            // then keep it visible.
            case 5:
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = items.length - 1;
                }
                scrollToSelection();
                break;
            case 6:
                if (selectedIndex < items.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                scrollToSelection();
                break;
            case 7:
                expanded = false;
                // Key 7 collapses the list and dispatches only for an index inside the arrays; the
                // key is returned unchanged in every case.
                if (selectedIndex >= 0 && selectedIndex < itemIds.length) {
                    Widget.screen.onScreenCommand(actionHandler, itemIds[selectedIndex], itemArgs[selectedIndex]);
                }
                break;
            default:
                break;
        }
        return key;
    }

    private int getTotalHeight() {
        int total = 0;
        for (int k = 0; k < items.length; k++) {
            total += items[k].getHeight();
        }
        return total;
    }

    private int getMaxItemWidth() {
        int max = 0;
        for (int k = 0; k < items.length; k++) {
            max = Math.max(max, items[k].getMaxRowWidth());
        }
        return max + 2;
    }

    public final void paint(Graphics graphics, int alignment) {
        int rightEdge = Widget.screen.width - 2;
        // The menu text sits on the screen's last line; alignment 1 puts it at the left, and any
        // other value puts it at the right edge.
        int textY = Widget.screen.height - lineHeight() + 1;
        int count = items.length;
        graphics.setFont(font);
        graphics.setColor(owner.textColor);
        if (!expanded) {
            String text = count == 1 ? singleText : wrappedText;
            if (alignment == 1) {
                graphics.drawString(text, 2, textY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(text, rightEdge, textY, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            // While expanded, a fixed language string replaces the menu text.
            graphics.drawString(UMidlet.langStrings[6], 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (expanded && count > 1) {
            int highlight = owner.highlightColor;
            int border = owner.shadowColor;
            int total = getTotalHeight();
            int boxH = this.viewHeight;
            int scrollFlag = 1;
            // Content shorter than viewHeight shrinks the box to total + 1 and drops the
            // scrollbar; with a scrollbar, a right-aligned box moves 6 more pixels left to leave
            // room for it.
            if (total < boxH) {
                boxH = total + 1;
                scrollFlag = 0;
            }
            int boxW = getMaxItemWidth() + 4;
            int boxX;
            if (alignment == 1) {
                boxX = 2;
            } else if (scrollFlag != 0) {
                boxX = rightEdge - boxW - 6;
            } else {
                boxX = rightEdge - boxW;
            }
            int boxY = textY - boxH - 3;
            graphics.setColor(highlight);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            if (scrollFlag != 0) {
                Widget.drawScrollbar(graphics, owner, boxX + boxW, boxY + 1, boxH - 1, getTotalHeight(), scrollOffset);
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(boxX, boxY, boxW, boxH);
            boxY++;
            int itemY = boxY - scrollOffset;
            for (int idx = 0; idx < count; idx++) {
                ScrollPane item;
                int itemH = (item = items[idx]).getHeight();
                // Items wholly above the box top are skipped, and the loop stops once the next
                // item starts below the box bottom.
                if (itemY > boxY || itemY + itemH > boxY) {
                    if (idx == selectedIndex) {
                        graphics.setColor(owner.panelColor);
                        graphics.fillRect(boxX, itemY, boxW, itemH);
                    }
                    item.paint(graphics, boxX + 3, itemY, (byte) 0);
                }
                if ((itemY += itemH) > boxY + boxH) {
                    break;
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.setColor(border);
            // With a scrollbar, the border widens by 6 to enclose it.
            if (scrollFlag != 0) {
                graphics.drawRect(boxX - 1, boxY - 1, boxW + 6 + 1, boxH);
                return;
            }
            graphics.drawRect(boxX - 1, boxY - 1, boxW + 1, boxH);
            return;
        }
    }

    // event: 1 press, 2 drag, 3 release
    public final void handlePointer(int event, int x, int y, int mode) {
        if (event == 1) {
            pressX = x;
            pressY = y;
            dragY = y;
        }
        // The box geometry is recomputed from the same values paint uses, so that hits follow the
        // painted items.
        int rightEdge = Widget.screen.width - 2;
        int baseY = Widget.screen.height - lineHeight() + 1;
        int total = getTotalHeight();
        int boxH = viewHeight;
        int scrollFlag = 1;
        if (total < boxH) {
            boxH = total + 1;
            scrollFlag = 0;
        }
        if (event == 2) {
            int delta;
            // Dragging scales finger movement by total / viewHeight: with total 200 and viewHeight
            // 50, a 5-pixel move scrolls 20. dragY advances only when the scaled delta is nonzero,
            // so small moves add up.
            if (scrollFlag != 0 && (delta = (y - dragY) * total / viewHeight) != 0) {
                scrollOffset -= delta;
                dragY = y;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                if (scrollOffset > total - viewHeight) {
                    scrollOffset = total - viewHeight;
                }
            }
            return;
        }
        int boxW = getMaxItemWidth() + 4;
        // The hit area starts one pixel lower, matching paint's boxY++ before it paints items.
        int boxY = baseY - boxH - 3 + 1;
        int boxX = mode == 1 ? 3 : scrollFlag != 0 ? rightEdge - boxW - 6 - 1 : rightEdge - boxW - 1;
        int hitIndex = -1;
        int hitW = boxW - 1;
        int itemY = boxY - scrollOffset;
        int count = items.length;
        for (int idx = 0; idx < count; idx++) {
            ScrollPane item;
            int itemH = (item = items[idx]).getHeight();
            // A hit needs the item to reach into the box and the point to lie within its inclusive
            // row and the box width.
            if ((itemY > boxY || itemY + itemH > boxY) && x >= boxX && x <= boxX + hitW && y >= itemY && y <= itemY + itemH) {
                hitIndex = idx;
                break;
            }
            if ((itemY += itemH) > boxY + boxH) {
                break;
            }
        }
        if (event == 1) {
            // A press on an item selects it; a press outside every item passes key 1 to the
            // screen.
            if (hitIndex >= 0) {
                selectedIndex = hitIndex;
                return;
            }
            Widget.screen.setKey(1);
            return;
        }
        if (event == 3) {
            // A release activates only when it is at the press point and on the item already
            // selected, so a still tap selects on press and activates on release.
            if (pressX != x || pressY != y) {
                return;
            }
            if (selectedIndex == hitIndex) {
                Widget.screen.setKey(7);
            }
        }
    }
}
