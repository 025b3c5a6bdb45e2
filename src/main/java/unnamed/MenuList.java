/*
 * Shows a menu of image items inside a ScrollPane parent, each with a normal and a selected
 * picture, clip and position. selectedIndex drives everything: key codes 5 and 6 step it, pointer
 * events set it by hit-testing, and paint, scrolling and getCaption read it. Besides valid indexes
 * it can be -1 or items.size() after stepping off either end, which activate pulls back into
 * range. It can also be -2 after a pointer miss, which activate leaves alone. Key 7 notifies the
 * listener, and a second hit on the selected item passes key 7 to the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList extends Widget implements ImageListener {
    private int selectedIndex = -1;
    private Vector items = new Vector();
    private int backgroundColor = 0;
    private int selectedColor = 0;
    private String backgroundImageName = null;

    public MenuList(int w, int h) {
        super(w, h);
    }

    public final void addItem(String name, String path, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y, String selectedPath, int selectedClipX, int selectedClipY, int selectedClipWidth, int selectedClipHeight, int selectedX, int selectedY) {
        ImageInfo info = new ImageInfo(path, clipX, clipY, clipWidth, clipHeight, x, y, selectedPath, selectedClipX, selectedClipY, selectedClipWidth, selectedClipHeight, selectedX, selectedY);
        info.name = name;
        items.addElement(info);
    }

    public final void setColors(int bgColor, int fgColor) {
        backgroundColor = bgColor;
        selectedColor = fgColor;
    }

    public final void setBackgroundImage(String bgSrc) {
        backgroundImageName = bgSrc;
    }

    public final void paint(Graphics g, int x, int y, byte focused) {
        // The selected look is drawn only when focused is nonzero.
        final boolean isFocused = focused != 0;

        // The caller's clip is saved so it can be put back after painting is limited to this
        // widget's box.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        g.setClip(x, y, width, height);

        // w and h are the last pixel offsets inside the box; w also centres the item name, so a
        // width of 101 puts it at x + 50.
        final int w = -1 + width;
        final int h = -1 + height;

        // A negative background colour skips the fill, while the default 0 fills the box black.
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, w+1, h+1);
        }

        final Image bgImage;
        // The background image is drawn over the fill only when the cache returns it; otherwise it
        // is skipped for this paint.
        if(backgroundImageName != null && null != (bgImage = Widget.imageCache.getImage(backgroundImageName, (ImageListener) null))) {
            g.drawImage(bgImage, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(Widget.defaultFont);

        final int size = items.size();
        for(int i = 0; i < size; i++) {
            final ImageInfo item = (ImageInfo) items.elementAt(i);
            // An item is drawn selected only while the widget has focus, but its name is still
            // drawn further down whenever its index matches.
            final boolean selected = i == selectedIndex && isFocused;
            final Image img;
            // The selected state uses the selected image and its own geometry fields.
            if(null != (img = Widget.imageCache.getImage(selected ? item.selectedPath : item.path, (ImageListener) null))) {
                final int x2 = x + (selected ? item.selectedX : item.x);
                final int y2 = y + (selected ? item.selectedY : item.y);
                final int srcX = selected ? item.selectedClipX : item.clipX;
                final int srcY = selected ? item.selectedClipY : item.clipY;
                final int srcW = selected ? item.selectedClipWidth : item.clipWidth;
                final int srcH = selected ? item.selectedClipHeight : item.clipHeight;

                // For example, with an image 100 wide, srcX 80 and srcW 40, the sum of 120 exceeds
                // 100, so only 20 columns are drawn.
                int fW = srcW + srcX;
                int fH = srcH + srcY;

                // A clip that runs past the image edge is cut to it, and a size of 0 or less
                // skips drawing.
                fW = fW > img.getWidth() ? img.getWidth() - srcX : srcW;
                fH = fH > img.getHeight() ? img.getHeight() - srcY : srcH;

                if(fW > 0 && fH > 0) {
                    Widget.drawImagePart(g, img, srcX, srcY, fW, fH, 0, x2, y2);
                }
            } else {
                // With no image available, a placeholder box crossed by both diagonals is drawn at
                // the item's place, white when selected and red otherwise.
                final int colour = selected ? 0xFFFFFF : 0xFF0000;
                final int x2 = x + (selected ? item.selectedX : item.x);
                final int y2 = y + (selected ? item.selectedY : item.y);
                final int dW = selected ? item.selectedClipWidth : item.clipWidth;
                final int dH = selected ? item.selectedClipHeight : item.clipHeight;
                g.setColor(colour);
                g.drawRect(x2, y2, dW, dH);
                g.drawLine(x2, y2, x2 + dW, y2 + dH);
                g.drawLine(x2, y2 + dH, x2 + dW, y2);
            }

            if (i == selectedIndex) {
                g.setColor(selectedColor);
                // The name is drawn at the top centre of the whole widget in selectedColor, on top
                // of the item images.
                g.drawString(item.name, x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The caller's clip is put back so that later drawing is not confined to this menu.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Does nothing unless the index names a real item. The item's top in the parent's view is the
     * child offset plus selectedY. For example, an offset of -10 with selectedY 4 gives -6, so it
     * calls scrollBack(8); an offset of 50 with clip height 30 in a view of 70 calls
     * scrollForward(12). Both keep a 2 pixel margin.
     */
    private void scrollToSelection() {
        if(selectedIndex < 0 || selectedIndex > items.size() - 1) {
            return;
        }
        // When a parent is set it must be a ScrollPane, as the cast requires.
        if(parent != null) {
            final ScrollPane p = (ScrollPane) parent;
            final int off = p.getChildOffset(this);

            final ImageInfo item = (ImageInfo) items.elementAt(selectedIndex);
            final int newOff = off + item.selectedY;

            if(newOff < 0) {
                p.scrollBack(2 - newOff);
                return;
            }

            final int parentHeight = p.getViewHeight();
            if(newOff + item.selectedClipHeight > parentHeight) {
                p.scrollForward(newOff + item.selectedClipHeight - parentHeight + 2);
            }
        }
    }

    public final int handleKey(int keyCode) {
        switch (keyCode) {
        // Key 5 steps up one item and scrolls to it. From the first item, or with no selection, it
        // clears the index to -1 and calls dismissActive(true) on the parent.
        case 5:
            if(selectedIndex > 0) {
                selectedIndex--;
                scrollToSelection();
                break;
            } else {
                selectedIndex = -1;
                if (parent != null) {
                    ((ScrollPane) parent).dismissActive(true);
                }
            }
            break;
        // Key 6 steps down one item and scrolls to it; from the last item it calls
        // dismissActive(false) on the parent instead.
        case 6:
            if(selectedIndex < items.size() - 1) {
                selectedIndex++;
                scrollToSelection();
                break;
            } else {
                // Moving past the last item sets the index to size() so activate can
                // clamp it back.
                selectedIndex = items.size();
                if (parent != null) {
                    ((ScrollPane) parent).dismissActive(false);
                }
            }
            break;
        // Key 7 notifies the listener with this widget. Every key code, handled or not, is
        // returned unchanged.
        case 7:
            notifyListener(this);
            break;
        default:
        }

        return keyCode;
    }

    public final int getType() {
        return 9;
    }

    /** The chosen item's name, sent as its action. */
    public final String getCaption() {
        // Requires selectedIndex to be a valid item index.
        return ((ImageInfo) items.elementAt(selectedIndex)).name;
    }

    public final void onTraverse(byte shift) {
        // Shift 0 selects the first item when there is one; any other shift selects the last,
        // which is -1 for an empty menu. Key 7 is then sent to the parent.
        if(shift == 0) {
            if(items.size() > 0) {
                selectedIndex = 0;
            }
        } else {
            selectedIndex = items.size() - 1;
        }

        if (parent != null) {
            parent.handleKey(7);
        }
    }

    public final void activate() {
        // Pulls the two off-end values back: -1 becomes 0 when items exist, and size() becomes the
        // last index. A value of -2 and valid indexes stay as they are.
        if(selectedIndex == -1) {
            if(items.size() > 0) {
                selectedIndex = 0;
            }
        } else if(selectedIndex == items.size()) {
            selectedIndex = items.size() - 1;
        }
    }

    public final void onImage(Image image) {
    }

    public final int getFocusTop() {
        return getHeight();
    }

    protected final boolean containsPoint(int x, int y) {
        if(items.size() > 0) {
            // The bounds test is strict, so a point on the edge (x of 0 or width) misses, and an
            // empty menu never contains any point.
            if(x > 0 && x < width && y > 0 && y < height) {
                return true;
            }
        }
        return false;
    }

    public final boolean handleEvent(int type, int x, int y) {
        // Type 2 is ignored. A point outside the widget releases the parent's active child, sets
        // the index to -2 and returns true. Inside, the first item whose box strictly holds the
        // point wins; for type 3, the selected item is tested with its selected geometry. Type 1
        // just selects the hit, or -1 on a gap. Other types send key 7 to the screen on a hit of
        // the already selected item, and otherwise release and set -2.
        if(type == 2) {
            return false;
        }
        if(!containsPoint(x, y)) {
            if(parent != null) {
                ((ScrollPane) parent).releaseActive();
            }
            selectedIndex = -2;
            return true;
        }
        int tmpSelection = -1;

        final int size = items.size();
        for (int i = 0; i < size; i++) {
            final ImageInfo item = (ImageInfo) items.elementAt(i);

            if (i == selectedIndex && type == 3) {
                if(x > item.selectedX && x < item.selectedX + item.selectedClipWidth && y > item.selectedY && y < item.selectedY + item.selectedClipHeight) {
                    tmpSelection = i;
                    break;
                }
            } else {
                if(x > item.x && x < item.x + item.clipWidth && y > item.y && y < item.y + item.clipHeight) {
                    tmpSelection = i;
                    break;
                }
            }
        }

        if(type == 1) {
            selectedIndex = tmpSelection;
        } else {
            if(selectedIndex == tmpSelection && tmpSelection >= 0) {
                Widget.screen.setKey(7);
            } else {
                if(parent != null) {
                    ((ScrollPane) parent).releaseActive();
                }
                selectedIndex = -2;
            }
        }
        return false;
    }

}
