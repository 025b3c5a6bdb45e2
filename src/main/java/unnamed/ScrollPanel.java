/*
 * A scrollable canvas that script code fills with drawable nodes. The nodes sit in ten layers,
 * each a Vector, and an optional name index serves lookups by name. paint draws layers from 0 to
 * 9, and within a layer in insertion order, so later nodes cover earlier ones. dispatchEvent walks
 * the same order in reverse, so the node seen on top is the one hit. Nodes whose getScrollable
 * returns 0 move with scrollX and scrollY, and the others stay fixed to the panel. Script calls
 * through invoke drive adding, replacing, lookup, scrolling and focus.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ScrollPanel extends Widget implements NativeObject {
    /**
     * Maps a node name to the node most recently added under that name.
     */
    private Hashtable byName;
    /**
     * Ten slots, one per layer. A slot stays null until a node is placed on that layer, and a
     * node's layer must be between 0 and 9.
     */
    private Object[] layers;
    /**
     * Offsets added to scrolling nodes when drawn and subtracted when hit-testing. Example: with
     * scrollX -20, a node at x 30 is drawn at panel x 10.
     */
    private short scrollX;
    private short scrollY;
    private boolean focusable;

    public ScrollPanel(final int n, final int n2) {
        super(n, n2);
        this.byName = new Hashtable();
        this.layers = new Object[10];
        this.scrollX = 0;
        this.scrollY = 0;
        this.focusable = true;
    }

    public final void paint(final Graphics g, final int x, final int y, final byte b) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int max = Math.max(clipY, y);
        // Clip is limited to the panel and to the part below the caller's clip top, like the other
        // widgets, and the caller's clip is restored afterwards.
        g.setClip(x, max, super.width + 1, super.height - (max - y) + 1);
        for (int i = 0; i < this.layers.length; ++i) {
            if (this.layers[i] != null) {
                final Vector vector = (Vector)this.layers[i];
                for (int j = 0; j < vector.size(); ++j) {
                    final DrawableNode drawableNode = (DrawableNode)vector.elementAt(j);
                    if (drawableNode.visible) {
                        if (drawableNode.getScrollable() == 0) {
                            drawableNode.draw(g, this.scrollX + x, this.scrollY + y);
                        }
                        else {
                            drawableNode.draw(g, x, y);
                        }
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void add(final DrawableNode drawableNode) {
        if (this.layers[drawableNode.layer] == null) {
            this.layers[drawableNode.layer] = new Vector();
        }
        ((Vector)this.layers[drawableNode.layer]).addElement(drawableNode);
        if (drawableNode.name != null) {
            // Registering a name that is already in use moves the lookup to this node.
            this.byName.put(drawableNode.name, drawableNode);
        }
        // The node keeps this panel as its parent.
        drawableNode.parent = this;
    }

    public final void remove(final DrawableNode drawableNode) {
        // A layer without a list (never used, or after removeAll) holds nothing to remove, and the
        // name is dropped only while it still finds this node.
        if (this.layers[drawableNode.layer] != null) {
            ((Vector)this.layers[drawableNode.layer]).removeElement(drawableNode);
        }
        if (drawableNode.name != null && this.byName.get(drawableNode.name) == drawableNode) {
            this.byName.remove(drawableNode.name);
        }
    }

    // hit-tests the topmost visible node; only event type 1 is passed on to it
    private void dispatchEvent(final int n, final int x, final int y) {
        for (int i = this.layers.length - 1; i >= 0; --i) {
            if (this.layers[i] != null) {
                final Vector vector = (Vector)this.layers[i];
                for (int j = vector.size() - 1; j >= 0; --j) {
                    final DrawableNode drawableNode = (DrawableNode)vector.elementAt(j);
                    if (drawableNode.visible) {
                        int n2;
                        int n3;
                        if (drawableNode.getScrollable() == 0) {
                            // Puts the touch point into content coordinates, the inverse of the
                            // offset paint adds.
                            n2 = x - this.scrollX;
                            n3 = y - this.scrollY;
                        }
                        else {
                            n2 = x;
                            n3 = y;
                        }
                        if (drawableNode.getPosX() <= n2 && n2 <= drawableNode.getPosX() + drawableNode.getWidth() && drawableNode.getPosY() <= n3 && n3 <= drawableNode.getPosY() + drawableNode.getHeight()) {
                            if (n == 1) {
                                // Arguments are the hit point relative to the node's top-left
                                // corner. Example: a node at x 10 touched at content x 14 receives
                                // 4.
                                final Object[] args = { UMidlet.boxInt(n2 - drawableNode.getPosX()), UMidlet.boxInt(n3 - drawableNode.getPosY()) };
                                drawableNode.fireEvent(ScrollPanel.screen.getActiveScreen().getOverlay(), args);
                            }
                            // The first node that contains the point ends the search, even for
                            // event types that fire nothing, so nodes underneath never see the
                            // event.
                            return;
                        }
                    }
                }
            }
        }
    }

    public final int handleKey(final int n) {
        // Keys 1 and 2 pass focus back to the parent and let it handle the same key. The parent
        // must be a ScrollPane for the cast.
        if (n == 1 || n == 2) {
            ((ScrollPane)super.parent).releaseActive();
            super.parent.handleKey(n);
        }
        return n;
    }

    public final int getType() {
        return 60;
    }

    public final Object invoke(final ScriptContext scriptContext, final String s, final ScriptExpr[] array) {
        if ("add".equals(s)) {
            this.add((DrawableNode)array[0].evaluate(scriptContext));
            return null;
        }
        if ("set".equals(s)) {
            final DrawableNode drawableNode = (DrawableNode)array[0].evaluate(scriptContext);
            final int intValue = (int)array[1].evaluate(scriptContext);
            if (this.layers[drawableNode.layer] == null) {
                this.layers[drawableNode.layer] = new Vector();
            }
            ((Vector)this.layers[drawableNode.layer]).setElementAt(drawableNode, intValue);
            drawableNode.parent = this;
            return null;
        }
        if ("remove".equals(s)) {
            this.remove((DrawableNode)array[0].evaluate(scriptContext));
            return null;
        }
        if ("get".equals(s)) {
            final Object key = array[0].evaluate(scriptContext);
            final DrawableNode drawableNode2;
            if ((drawableNode2 = (DrawableNode)this.byName.get(key)) != null) {
                return drawableNode2;
            }
            // A missing name gives NullValue.INSTANCE rather than Java null.
            return NullValue.INSTANCE;
        }
        else {
            if ("getScrollX".equals(s)) {
                return UMidlet.boxInt(this.scrollX);
            }
            if ("setScrollX".equals(s)) {
                // The value is cut to 16 bits, so 40000 becomes -25536.
                this.scrollX = ((Integer)array[0].evaluate(scriptContext)).shortValue();
                return null;
            }
            if ("getScrollY".equals(s)) {
                return UMidlet.boxInt(this.scrollY);
            }
            if ("setScrollY".equals(s)) {
                this.scrollY = ((Integer)array[0].evaluate(scriptContext)).shortValue();
                return null;
            }
            if ("prcsFrmEvent".equals(s)) {
                this.dispatchEvent((int)array[0].evaluate(scriptContext), (int)array[1].evaluate(scriptContext), (int)array[2].evaluate(scriptContext));
                return null;
            }
            if ("setFocusable".equals(s)) {
                this.focusable = (boolean)array[0].evaluate(scriptContext);
                return null;
            }
            if ("removeAll".equals(s)) {
                // Fresh tables drop all nodes and names at once.
                this.byName = new Hashtable();
                this.layers = new Object[10];
                return null;
            }
            throw new IllegalArgumentException();
        }
    }

    public final boolean isSelectable() {
        return this.focusable;
    }

    /**
     * After the base activation, focus goes back to the parent at once.
     */
    public final void activate() {
        super.activate();
        if (super.parent != null) {
            super.parent.releaseActive();
        }
    }

    public final boolean handleEvent(final int n, final int n2, final int n3) {
        // Type 1 is dispatched to the top node. Type 3 also gives up focus when the point falls
        // outside the panel, and any other type is reported as not handled.
        if (n == 1) {
            this.dispatchEvent(n, n2, n3);
        }
        else {
            if (n != 3) {
                return false;
            }
            this.dispatchEvent(n, n2, n3);
            if (!this.containsPoint(n2, n3) && super.parent != null) {
                super.parent.releaseActive();
            }
        }
        return true;
    }

    protected final boolean containsPoint(final int n, final int n2) {
        // Local coordinates, with edges counted as inside.
        return n >= 0 && n <= super.width && n2 >= 0 && n2 <= super.height;
    }
}
