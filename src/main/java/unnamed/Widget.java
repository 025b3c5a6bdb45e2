/*
 * Base class of the UI tree. Each widget has a size and an optional parent, theme and listener,
 * while subclasses supply painting, selectability, key handling and a type code. Focus changes on
 * widgets with a label or hint go to the nearest ancestor StatusBar. notifyListener climbs the
 * parent chain to the first listener. Static helpers draw a gradient scrollbar, draw part of an
 * image through a clip with optional horizontal flip, and shorten text with an ellipsis.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.ClientCanvas;

public abstract class Widget {
    /**
     * Shared by every widget, not held per instance.
     */
    public static ClientCanvas screen = null;
    public static ResourceCache imageCache = null;
    public static final Font defaultFont = HtmlLayout.baseFont;

    protected int id = 0;
    protected int width;
    protected int height;
    protected Widget parent = null;
    private ComponentListener listener = null;
    protected Theme theme = null;

    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Widget() {
        this(0, 0);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * By default both focus points sit at mid-height.
     */
    public int getFocusBottom() { return height / 2; }
    public int getFocusTop() { return height / 2; }

    public final ScrollPane getParentContainer() {
        // Null when the parent is missing or is not a ScrollPane.
        return parent instanceof ScrollPane ? (ScrollPane) parent : null;
    }

    public final StatusBar findAncestorForm() {
        Widget curr = this;
        while (curr != null) {
            if (curr instanceof StatusBar) {
                return (StatusBar) curr;
            }
            curr = curr.parent;
        }
        return null;
    }

    public void setParent(Widget parent) { this.parent = parent; }
    public final void setListener(ComponentListener listener) { this.listener = listener; }
    public final void setId(int id) { this.id = id; }
    public final int getId() { return id; }

    public void onTraverse(byte dir) {}
    public void onShow() {}

    public void activate() {
        String label = getLabel();
        String hint = getHint();
        if (label != null || hint != null) {
            StatusBar form = findAncestorForm();
            if (form != null) {
                form.onFocusChanged(this);
            }
        }
    }

    public void releaseFocus() {
        String label = getLabel();
        String hint = getHint();
        if (label != null || hint != null) {
            StatusBar form = findAncestorForm();
            if (form != null) {
                form.onFocusChanged(null);
            }
        }
    }

    public void releaseActive() {}

    public abstract void paint(Graphics g, int x, int y, byte focused);
    public abstract boolean isSelectable();
    public abstract int handleKey(int key);
    public abstract int getType();

    public synchronized void reflowFrom(Widget child) {}

    public final void notifyListener(Widget widget) {
        Widget curr = this;
        // Only the nearest listener is told. If none exists up the chain, nothing happens.
        while (curr != null) {
            if (curr.listener != null) {
                curr.listener.attach(widget);
                return;
            }
            curr = curr.parent;
        }
    }

    public void setSize(int w) {}
    /**
     * Default minimum is one third of the current width.
     */
    public int getMinSize() { return getWidth() / 3; }
    public String getLabel() { return null; }
    public String getHint() { return null; }
    public boolean handleEvent(int type, int x, int y) { return false; }
    protected boolean containsPoint(int x, int y) { return false; }

    public static void drawScrollbar(Graphics g, Theme th, int x, int y, int h, int total, int pos) {
        int bR = th.menuColor >> 16 & 0xFF;
        int bG = th.menuColor >> 8 & 0xFF;
        int bB = th.menuColor & 0xFF;
        int tR = th.headerColor >> 16 & 0xFF;
        int tG = th.headerColor >> 8 & 0xFF;
        int tB = th.headerColor & 0xFF;
        // Each channel steps a fifth of the way from menuColor to headerColor. Red 0 to 100 gives
        // columns 0, 20, 40, 60 and 80.
        int dR = (tR - bR) / 5;
        int dG = (tG - bG) / 5;
        int dB = (tB - bB) / 5;

        g.setColor(th.buttonColor);
        g.drawLine(x, y, x, y + h);
        g.setColor(bR + dR * 0, bG + dG * 0, bB + dB * 0);
        g.drawLine(x + 1, y, x + 1, y + h);
        g.setColor(bR + dR * 1, bG + dG * 1, bB + dB * 1);
        g.drawLine(x + 2, y, x + 2, y + h);
        g.setColor(bR + dR * 2, bG + dG * 2, bB + dB * 2);
        g.drawLine(x + 3, y, x + 3, y + h);
        g.setColor(bR + dR * 3, bG + dG * 3, bB + dB * 3);
        g.drawLine(x + 4, y, x + 4, y + h);
        g.setColor(bR + dR * 4, bG + dG * 4, bB + dB * 4);
        g.drawLine(x + 5, y, x + 5, y + h);

        // A thumb is drawn only when content is taller than the view, which also keeps total - h
        // above zero. h 100, total 400 and pos 150 give size 25 at y + 37.
        if (total > h) {
            x++;
            int barSize = h * h / total;
            if (barSize < 6) barSize = 6;
            int barPos = y + (h - barSize) * pos / (total - h);
            // Pulls the thumb back so it ends one pixel above the track bottom.
            if (barPos + barSize + 1 > y + h) {
                barPos = y + h - barSize - 1;
            }
            g.setColor(th.footerColor);
            g.drawLine(x, barPos + 1, x, barPos + barSize - 1);
            g.drawLine(x + 4, barPos + 1, x + 4, barPos + barSize - 1);
            g.drawLine(x + 1, barPos, x + 3, barPos);
            g.drawLine(x + 1, barPos + barSize, x + 3, barPos + barSize);
            g.drawLine(x + 1, barPos + 1, x + 4, barPos + 1);
            g.drawLine(x + 1, barPos + barSize - 1, x + 4, barPos + barSize - 1);

            g.setColor(th.scrollColor);
            g.drawLine(x + 1, barPos + 2, x + 1, barPos + barSize - 2);
            g.setColor(th.iconColor);
            g.drawLine(x + 2, barPos + 1, x + 2, barPos + barSize - 1);
            g.setColor(th.borderColor);
            g.drawLine(x + 3, barPos + 2, x + 3, barPos + barSize - 2);
        }
    }

    public static final void drawImagePart(Graphics g, Image img, int srcX, int srcY, int w, int h, int mirror, int dstX, int dstY) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // clipRect intersects with the existing clip, and the old clip is restored afterwards.
        g.clipRect(dstX, dstY, w, h);
        // When flipped, srcX counts from the right edge: imgW 50, srcX 10 and w 20 draw at
        // dstX-20.
        if (mirror == 2) {
            int imgW = img.getWidth();
            dg.drawImage(img, dstX - (imgW - srcX - w), dstY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            // Offsetting by the source position places the wanted region exactly at the
            // destination.
            dg.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT, 0);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Only strings wider than limit and longer than 3 characters are cut. With keepEnd the end is
     * kept with a leading "..."; otherwise the start is kept.
     */
    public static String shortenText(String text, Font font, int limit, boolean keepEnd) {
        int textWidth = font.stringWidth(text);
        if (textWidth > limit && text.length() > 3) {
            int dotsWidth = font.stringWidth("...");
            if (keepEnd) {
                // Three characters are dropped first to make room for the dots, then one more at a
                // time until it fits. If nothing fits, only "..." remains.
                String suffix = text.substring(3);
                while (suffix.length() > 0 && dotsWidth + font.stringWidth(suffix) > limit) {
                    suffix = suffix.substring(1);
                }
                text = "..." + suffix;
            } else {
                String prefix = text.substring(0, text.length() - 3);
                while (prefix.length() > 0 && dotsWidth + font.stringWidth(prefix) > limit) {
                    prefix = prefix.substring(0, prefix.length() - 1);
                }
                text = prefix + "...";
            }
        }
        return text;
    }
}
