/*
 * A run of text in one font and color that can act as a link inside an HTML-style layout. A run
 * with no link can still stand for a group through children. Traversal and activation walk down
 * first children until they reach a run that has a link. Highlighting is kept as a flag bit inside
 * the color. onTraverse sets it, onShow flips it, and paint turns it into a background fill. Width
 * and height are measured from the font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HyperLinkText extends ContentHolder implements NativeObject {
    private Font font;
    private String text;
    // bit 24 of the color marks the highlighted state
    private int color;
    private String link;
    private HyperLinkText[] children;

    public HyperLinkText(final HtmlLayout htmlLayout, final Theme theme, final String s, int color, final Font font) {
        super(htmlLayout);
        this.text = s;
        // Masking drops any high byte so the highlight bit starts clear.
        this.color = (color &= 0xFFFFFF);
        this.font = font;
        super.theme = theme;
        super.width = font.stringWidth(s);
        super.height = font.getHeight();
    }

    public final void setChildren(final HyperLinkText[] children) {
        this.children = children;
    }

    public final void paint(final Graphics graphics, final int x, final int y, final byte b) {
        graphics.setFont(this.font);
        // A highlighted run gets a filled background; Graphics.setColor ignores the high byte, so
        // the flag does not change the text color.
        if ((this.color & 0x1000000) != 0x0) {
            graphics.setColor(super.theme.disabledColor);
            graphics.fillRect(x, y, super.width, super.height);
        }
        graphics.setColor(this.color);
        // y + height puts the bottom of the text at the bottom edge.
        graphics.drawString(this.text, x, y + super.height, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final boolean isSelectable() {
        // Only runs with a link take focus, even though containsPoint also accepts runs that only
        // have children.
        return this.link != null;
    }

    public final int handleKey(final int n) {
        return n;
    }

    public final void setLink(final String link) {
        this.link = link;
    }

    public final String getLink() {
        return this.link;
    }

    /**
     * Descends through first children to the first run with a link and sets the highlight on it
     * and on its children from index 1 on. If it reaches a run with neither link nor children,
     * nothing changes.
     */
    public final void onTraverse(final byte b) {
        HyperLinkText hyperLinkText = this;
        while (hyperLinkText.link == null) {
            if (hyperLinkText.children == null) {
                return;
            }
            hyperLinkText = hyperLinkText.children[0];
        }
        hyperLinkText.color |= 0x1000000;
        if (hyperLinkText.children != null) {
            for (int i = 1; i < hyperLinkText.children.length; ++i) {
                hyperLinkText.children[i].color |= 0x1000000;
            }
        }
    }

    public final void onShow() {
        HyperLinkText hyperLinkText = this;
        while (hyperLinkText.link == null) {
            if (hyperLinkText.children == null) {
                return;
            }
            hyperLinkText = hyperLinkText.children[0];
        }
        // XOR flips the highlight, so repeated calls alternate it on and off for the same runs
        // that onTraverse marks.
        hyperLinkText.color ^= 0x1000000;
        if (hyperLinkText.children != null) {
            for (int i = 1; i < hyperLinkText.children.length; ++i) {
                hyperLinkText.children[i].color ^= 0x1000000;
            }
        }
    }

    public final void activate() {
        if (this.link != null) {
            // After notifying, the parent is told to let go of focus.
            this.notifyListener(this);
        }
        else if (this.children != null) {
            // Only the first child is checked, and notifyListener is called on it even if it has no link
            // of its own.
            this.notifyListener(this.children[0]);
        }
        if (super.parent != null) {
            super.parent.releaseActive();
        }
    }

    public final int getType() {
        return 3;
    }

    public final int getFocusBottom() {
        return 0;
    }

    public final int getFocusTop() {
        return super.height;
    }

    public final String toString() {
        return super.toString();
    }

    protected final boolean containsPoint(final int n, final int n2) {
        // Coordinates are local to the run. Edges count as inside, so a run 50 wide accepts x from
        // 0 to 50.
        return (this.link != null || this.children != null) && n >= 0 && n <= super.width && n2 >= 0 && n2 <= super.height;
    }

    public final Object invoke(final ScriptContext scriptContext, final String s, final ScriptExpr[] array) {
        if ("setCaption".equals(s)) {
            // The width follows the new caption; the runs after it keep their places.
            this.text = array[0].evaluate(scriptContext).toString();
            super.width = this.font.stringWidth(this.text);
            return null;
        }
        if ("getCaption".equals(s)) {
            return this.text;
        }
        if ("setLink".equals(s)) {
            // Only the link changes; the text and its size stay as they are.
            this.link = array[0].evaluate(scriptContext).toString();
            return null;
        }
        // Unknown method names throw.
        throw new IllegalArgumentException();
    }
}
