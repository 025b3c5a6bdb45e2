/*
 * Defines a focusable button whose HTML label is laid out in an inner ScrollPane. It draws with
 * the theme's nine-patch item styles when both exist, otherwise with nested rectangles in theme
 * colours. Size includes border padding taken from the larger of the normal and focused styles, so
 * focus changes do not move the label. Activation reports to the nearest listener up the tree and
 * releases the parent's active state. setSize lays the label out again in a narrower pane.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button extends Widget implements NativeObject {
    private String text;
    private int[] values;
    private ScrollPane box;

    /**
     * With no theme the button is not selectable, paints nothing, ignores setSize and reports a
     * minimum size of 0.
     */
    public Button() { super(0, 1); }

    /**
     * Builds the label as HTML and sizes the button to fit it between minWidth and maxWidth,
     * including the border padding.
     */
    public Button(Theme owner, String text, int minWidth, int maxWidth) {
        this.theme = owner;
        HtmlLayout html = new HtmlLayout(0, text, owner);
        int contentWidth = html.getMaxLineWidth();
        // Default horizontal and vertical padding, used when the theme lacks either item style.
        int padding = 10;
        int padHeight = 9;

        // Padding from the borders of the item styles
        if (owner.normalItemStyle != null && owner.focusedItemStyle != null) {
            int hPad = owner.normalItemStyle.getLeftWidth() + owner.normalItemStyle.getRightWidth();
            int hPad2 = owner.focusedItemStyle.getLeftWidth() + owner.focusedItemStyle.getRightWidth();
            padding = Math.max(hPad, hPad2);
            int vPad = owner.normalItemStyle.getTopHeight() + owner.normalItemStyle.getBottomHeight();
            int vPad2 = owner.focusedItemStyle.getTopHeight() + owner.focusedItemStyle.getBottomHeight();
            padHeight = Math.max(vPad, vPad2);
        }

        padding += 4;

        // Clamps the label width to [minWidth - padding, maxWidth - padding]. With minWidth 60,
        // maxWidth 120, padding 14 and content 30, the width becomes 46.
        if (minWidth - padding > contentWidth) {
            this.width = minWidth - padding;
        } else if (maxWidth - padding < contentWidth) {
            this.width = maxWidth - padding;
        } else {
            this.width = contentWidth;
        }

        box = new ScrollPane(owner, width, 0, 2, false);
        box.setParent(this);
        html.layout(box);

        // If the laid-out text is narrower than the space, widens the box to fill it. With minWidth
        // 100 and padding 12, the box becomes 88 wide and the button 100.
        int innerW = box.getMaxRowWidth();
        if (innerW < minWidth - padding) {
            this.width = minWidth - padding;
            box.setSize(width);
        }
        // Up to here width is the inner label width. The two padding totals turn it into the outer
        // size.
        this.height = box.getHeight() + padHeight;
        this.width += padding;
    }

    public final void setText(String i) { text = i; }
    public final String getText() { return text; }

    public final void paint(Graphics g, int x, int y, byte focused) {
        if (theme == null) return;

        boolean isFocused = focused != 0;
        // The frame is inset one pixel at the top and left and stops short at the right and
        // bottom. containsPoint tests the same rectangle.
        x++;
        y++;
        int w = width - 2 - 1;
        int h = height - 2;

        if (theme.normalItemStyle != null && theme.focusedItemStyle != null) {
            NinePatch style = isFocused ? theme.focusedItemStyle : theme.normalItemStyle;
            style.draw(g, x, y, w, h);
            int offsetX = x + 2 + style.getLeftWidth();
            int offsetY = y + style.getTopHeight() - 1;
            box.paint(g, offsetX, offsetY, (byte) 0);
            return;
        }

        // Without nine-patch styles, focus swaps the frame, inner border and fill colours, and
        // focus adds a third inner rectangle.
        int oc = isFocused ? theme.shadowColor : theme.frameColor;
        int c2 = isFocused ? theme.lightTextColor : theme.faceColor;
        int c3 = isFocused ? theme.accentColor : theme.errorColor;

        g.setColor(isFocused ? theme.highlightColor : theme.panelColor);
        g.fillRect(x, y, w, h);

        g.setColor(oc);
        g.drawRect(x, y, w, h);

        g.setColor(isFocused ? c2 : c3);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);

        if (isFocused) {
            g.setColor(c3);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }

        // Centres the label pane horizontally inside the frame.
        int startX = x + 1 + (w - box.getWidth()) / 2;
        int startY = y + 2 + 2;
        box.paint(g, startX, startY, (byte) 0);
    }

    public final boolean isSelectable() { return theme != null; }
    public final int handleKey(int i) { return i; }

    public final void activate() {
        notifyListener(this);
        if (parent != null) parent.releaseActive();
    }

    public final void setValues(int[] i) { values = i; }
    public final int[] getValues() { return values; }

    /**
     * Recomputes the outer height when the label pane reports a change. When both item styles
     * exist it uses the larger vertical border of the two.
     */
    public final void reflowFrom(Widget child) {
        if (child == box) {
            int padH = 10;
            if (theme.normalItemStyle != null && theme.focusedItemStyle != null) {
                int p1 = theme.normalItemStyle.getTopHeight() + theme.normalItemStyle.getBottomHeight();
                int p2 = theme.focusedItemStyle.getTopHeight() + theme.focusedItemStyle.getBottomHeight();
                padH = Math.max(p1, p2);
            }
            height = box.getHeight() + padH;
        }
    }

    /**
     * Only shrinks: used is the part of the width outside the pane. Width 100, pane 88 and w 70
     * give used 12 and a new pane width of 58.
     */
    public final void setSize(int w) {
        if (theme == null) return;
        if (width <= w) return;
        
        int used = width - box.getWidth();
        int diff = w - used;
        if (diff <= 0) return;

        int oldInnerH = height - box.getHeight();
        ScrollPane newBox = new ScrollPane(theme, diff, 0, 2, false);
        newBox.setParent(this);
        Widget child = box.getFirstChild();
        if (child != null) {
            // The cast requires the pane's first child to be a ContentHolder. Its HtmlLayout is
            // cleared so the lines can be laid out again into the new pane.
            ContentHolder holder = (ContentHolder) child;
            HtmlLayout html = holder.content;
            html.clearLines();
            html.layout(newBox);
        }
        box = newBox;
        width = diff + used;
        // The vertical space outside the pane is kept from before the resize.
        height = newBox.getHeight() + oldInnerH;
    }

    public final int getMinSize() {
        if (theme == null) return 0;
        // The smallest width is the padding plus the widest unbreakable item of the label.
        int used = width - box.getWidth();
        Widget child = box.getFirstChild();
        if (child != null) {
            ContentHolder holder = (ContentHolder) child;
            HtmlLayout html = holder.content;
            return used + html.getMaxItemWidth();
        }
        return getWidth();
    }

    public final int getFocusBottom() { return 0; }
    public final int getFocusTop() { return height; }
    public final int getType() { return 2; }

    protected final boolean containsPoint(int x, int y) {
        x--;
        y--;
        int w = width - 2 - 1;
        int h = height - 2;
        return x >= 0 && x <= w && y >= 0 && y <= h;
    }

    public final Object invoke(ScriptContext ctx, String methodName, ScriptExpr[] args) {
        return NullValue.INSTANCE;
    }
}
