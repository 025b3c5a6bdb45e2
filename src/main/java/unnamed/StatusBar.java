/*
 * A scrolling pane that also draws a bar one line tall along the bottom of the screen. The bar
 * shows the focused widget's hint and label, or else an optional clock and the two soft-key lists.
 * Key presses go first to a focused widget whose type is not 13. Next come key bindings that move
 * focus to a widget by id, then an expanded soft-key list, then the base pane. Pointer presses on
 * the bar's strip are tracked in the static dragMode, and a soft key fires on release. The clock
 * state is static, so every status bar shares it; updateLayout shrinks the pane by one line
 * whenever the bar has soft keys or a visible running clock.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final
class StatusBar extends ScrollPane implements ImageListener, Animator
{
    /**
     * Left and right soft-key lists, chosen by the list's type in setSoftKey (type 1 is left).
     * They are null when unset or when the last list given had no items.
     */
    private
    ScrollList leftKey = null, rightKey = null;
    /**
     * Height given at construction; the pane shrinks from it by one line of ScrollList text while
     * the bottom bar needs room.
     */
    private
    int fullHeight = 0;
    private
    String backgroundImageName = null;
    private
    boolean backgroundScrolled = false;
    /**
     * Values returned by getInnerX and getInnerWidth; setWidths recomputes them from percentages
     * of the width.
     */
    private
    int leftWidth, innerWidth;
    public
    boolean enabled = false;
    /**
     * Maps a boxed key code to a boxed widget id; created on the first bindKey call.
     */
    private
    Hashtable keyBindings = null;
    private
    boolean showClock;
    /**
     * Clock mode 1 counts from a base time, and mode 2 reads the device calendar; these static
     * fields are shared by all instances.
     */
    private static
    boolean clockRunning = false;
    private static
    int clockMode = 0;
    private static
    long clockStartTime = 0;
    private static
    long clockBaseTime = 0;
    /**
     * Reused by every formatClock call that rebuilds the text.
     */
    private static final
    StringBuffer clockBuffer = new StringBuffer(10);
    /**
     * Cached clock text; setting it to null forces the next formatClock to rebuild it.
     */
    private static
    String clockText = null;
    private static
    long clockLastUpdate = 0;
    private 
    ScriptContext overlay;
    /**
     * Maps a hidden group number to the widget that had focus when that group was hidden, so
     * showing the group can restore it.
     */
    private
    Hashtable savedItems = null;
    /**
     * dragMode is 3 for a press on the left soft-key area, 5 for the right one, 4 for a press in
     * the bar outside a key, and 0 otherwise. lastDragY is the pointer Y at the last drag scroll.
     */
    private static
    int dragMode = 0, lastDragY = 0;
    /**
     * Press position; a later release at exactly this point counts as a tap.
     */
    private static
    int pressX = 0, pressY = 0;

    /**
     * The clock shows clockBaseTime seconds plus the seconds elapsed since clockStartTime, a
     * millisecond timestamp compared with currentTimeMillis. The bar's height only changes on a
     * later updateLayout call.
     */
    public static
    void startClock(long clockBaseTime, long clockStartTime) {
        clockRunning = true;
        StatusBar.clockBaseTime = clockBaseTime;
        StatusBar.clockStartTime = clockStartTime;
        clockMode = 1;
        clockText = null;
    }

    /**
     * Base and start times are left unchanged, because mode 2 ignores them.
     */
    public static
    void startRealClock() {
        clockRunning = true;
        clockMode = 2;
        clockText = null;
    }

    public static
    void stopClock() {
        clockRunning = false;
        clockText = null;
    }

    /**
     * Returns "HH:MM". Example in mode 1: base 3600 with 125000 ms elapsed gives 3725 s, which is
     * 62 minutes, so 1 hour and 2 minutes, or "01:02".
     */
    private static
    String formatClock() {
        long now = System.currentTimeMillis();
        // Cached text is reused while it is less than 10 seconds old.
        if (clockText != null && now - clockLastUpdate < 10000) {
            return clockText;
        }
        clockLastUpdate = now;
        clockBuffer.setLength(0);
        long timeSeconds;
        long timeMinutes;
        long timeHours;
        if (clockMode == 1) {
            // Integer division drops the leftover milliseconds.
            timeSeconds = clockBaseTime + (System.currentTimeMillis() - clockStartTime) / 1000;
            timeMinutes = (timeSeconds / 60);
            timeHours = timeMinutes / 60;
            timeMinutes = timeMinutes % 60;
            // Hours wrap at 24, so a base of 90000 s reads as 01:00.
            timeHours = timeHours % 24;
        } else {
            Calendar cal = Calendar.getInstance();
            timeHours = cal.get(Calendar.HOUR_OF_DAY);
            timeMinutes = cal.get(Calendar.MINUTE);
        }
        // Each field is padded to two digits with a leading zero.
        if (timeHours < 10) clockBuffer.append("0");
        clockBuffer.append(timeHours);
        clockBuffer.append(":");
        if (timeMinutes < 10) clockBuffer.append("0");
        clockBuffer.append(timeMinutes);
        clockText = clockBuffer.toString();
        return clockText;
    }

    /**
     * Returns the left x that centres a text six "0" characters wide. Example: an outer width of
     * 240 and a digit width of 6 give (240 - 36) / 2 = 102.
     */
    public static
    int centerX(int outerWidth) {
        return (outerWidth - ScrollList.font.stringWidth("0") * 6) / 2;
    }

    /**
     * There is nothing to step here; the clock text is refreshed from getDelay instead.
     */
    public
    void advance() {}

    /**
     * Returns 1 and rebuilds the clock text only when the clock is running, is shown on this bar,
     * and was last updated more than 30 s ago; otherwise it returns 0.
     */
    public
    int getDelay() {
        if (clockRunning && showClock) {
            long now = System.currentTimeMillis();
            if (now - clockLastUpdate > 30000) {
                formatClock();
                return 1;
            }
        }
        return 0;
    }

    /**
     * The leftWidth of 1 and the inner width from the base class hold until setWidths is called.
     * updateLayout may shrink the pane at once, because a static clock may already be running.
     */
    public
    StatusBar(Theme theme, int width, int height, int align, boolean showClock) {
        super(theme, width, height, align, true);
        fullHeight = height;
        leftWidth = 1;
        innerWidth = super.getInnerWidth();
        this.showClock = showClock;
        updateLayout();
    }

    /**
     * Several rows may share one group index, so every row with that index is checked, but only
     * for direct children.
     */
    private
    boolean containsInGroup(Widget widget, int group) {
        for (int i = 0, n = rows.size(); i < n; i++) {
            Container row = (Container)rows.elementAt(i);
            if (row.getIndex() == group) {
                if (row.children.indexOf(widget) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hiding a group that holds the focus stores that focus under the group number and clears it
     * before the base hides the rows. Showing the group restores the focus only if the widget is
     * still a direct child of that group.
     */
    public
    void setRowVisible(int group, boolean visible) {
        if (visible) {
            if (savedItems != null) {
                Widget widget = ((Widget)savedItems.remove(UMidlet.boxInt(group)));
                if (widget != null) {
                    if (containsInGroup(widget, group)) {
                        setFocusedChild(widget, (byte)0);
                    }
                }
            }
        } else if (focusedChild != null && containsInGroup(focusedChild, group)) {
            if (savedItems == null) {
                savedItems = new Hashtable(5);
            }
            savedItems.put(UMidlet.boxInt(group), focusedChild);
            setFocusedChild((Widget)null, (byte)0);
        }
        super.setRowVisible(group, visible);
    }

    /**
     * A widget id of 0 removes the binding; binding the same key again replaces the old id.
     */
    public
    void bindKey(int keyCode, int widgetId) {
        if (keyBindings == null) {
            keyBindings = new Hashtable();
        }
        if (widgetId != 0) {
            keyBindings.put(UMidlet.boxInt(keyCode), UMidlet.boxInt(widgetId));
        } else {
            keyBindings.remove(UMidlet.boxInt(keyCode));
        }
    }

    /**
     * Example: width 240, left 10% and right 20% give leftWidth 24 and innerWidth 240 - 48 - 24 =
     * 168. The layout is not recomputed here.
     */
    public
    void setWidths(int leftPercent, int rightPercent) {
        leftWidth = width * leftPercent / 100;
        innerWidth = width - width * rightPercent / 100 - leftWidth;
    }

    /**
     * Index 1 gives the left list; any other index gives the right one.
     */
    public
    ScrollList getSoftKey(int index) {
        return (index == 1) ? leftKey : rightKey;
    }

    /**
     * An empty list clears its slot, and the pane registers as action handler only for a non-empty
     * list. The height is then recomputed because the bar may have appeared or vanished.
     */
    public
    void setSoftKey(ScrollList keymap) {
        int itemCount = keymap.getItemCount();
        if (keymap.getType() == 1) {
            leftKey = (itemCount > 0) ? keymap : null;
        } else {
            rightKey = (itemCount > 0) ? keymap : null;
        }
        if (itemCount > 0) {
            keymap.setActionHandler(this);
        }
        updateLayout();
    }

    /**
     * Only soft keys and a shown, running clock count here; a hint or label on the focused widget
     * is handled in onFocusChanged.
     */
    public
    void updateLayout() {
        if (leftKey == null && rightKey == null && (!clockRunning || !showClock)) {
            setHeight(fullHeight);
        } else {
            setHeight(fullHeight - ScrollList.lineHeight());
        }
    }

    /**
     * The height is applied again after the base reset.
     */
    public synchronized
    void reset() {
        super.reset();
        updateLayout();
    }

    /**
     * True if any enabled row holds the widget as a direct child.
     */
    private
    boolean containsActiveGroup(Widget widget) {
        if (widget == null) return false;
        for (int i = 0, n = rows.size(); i < n; i++) {
            Container row = (Container)rows.elementAt(i);
            if (row.isEnabled() && row.children.indexOf(widget) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Descends through nested panes (type 0 children, cast to ScrollPane) to the innermost active
     * child. It acts only when that child is null or of type 13, neither soft-key list is
     * expanded, and the type is 3 (scroll back) or 4 (scroll forward).
     */
    public
    void scrollPage(int type, int step, int steps) {
        Widget focused = activeChild;
        while (focused != null && focused.getType() == 0) {
            focused = ((ScrollPane)focused).activeChild;
        }
        if (focused == null || focused.getType() == 13) {
            if (leftKey == null || !leftKey.isExpanded()) {
                if (rightKey == null || !rightKey.isExpanded()) {
                    if (type == 3 || type == 4) {
                        // The scroll distance is capped at one view less one font line, and also
                        // at what content remains beyond that view.
                        int viewHeight = getViewHeight() - Widget.defaultFont.getHeight();
                        int contentHeight = getContentHeight() - viewHeight;
                        int scrollable = Math.min(viewHeight, contentHeight);
                        // Nothing scrolls when the content fits or the view is no taller than a
                        // line.
                        if (scrollable <= 0) return;
                        // The distance grows with step in 28ths; step 1 takes what is left of the
                        // full distance after steps 2 to 7: 28 - 27 = 1 twenty-eighth of it.
                        int speed = scrollable * step / 28;
                        // Example: a scrollable distance of 280 gives 20, 30, 40, 50, 60 and 70
                        // for steps 2 to 7, so step 1 gets 280 - 270 = 10.
                        if (step == 1) {
                            speed = scrollable;
                            for (int i = 2; i <= 7; i++) {
                                speed -= scrollable * i / 28;
                            }
                        }
                        if (type == 3) {
                            scrollBack(speed);
                        } else {
                            scrollForward(speed);
                        }
                        // After step 1, focus on a widget scrolled out of view is dropped
                        // and moved to a visible one.
                        if (step == 1) {
                            if (focusedChild != null && getChildVisibility(focusedChild) != 0) {
                                setFocusedChild((Widget)null, (byte)0);
                            }
                            if (focusedChild == null) {
                                // Going back tries up, then down, then up again to find any
                                // focusable widget; going forward takes the first child from the
                                // start.
                                if (type == 3) {
                                    scrollFocusUp();
                                    if (focusedChild == null) {
                                        scrollFocusDown();
                                        if (focusedChild == null) {
                                            scrollFocusUp();
                                        }
                                    }
                                } else {
                                    setFocusedChild(findNextChild((Widget)null), (byte)0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Input passes through these stages in order: a focused widget not of type 13, a bound key, an
     * expanded soft-key list, opening a list with key 1 or 2, and finally the base pane.
     */
    public
    int handleKey(int keyCode) {
        Widget focused = activeChild;
        while (focused != null && focused.getType() == 0) {
            focused = ((ScrollPane)focused).activeChild;
        }
        if (focused != null && focused.getType() != 13) {
            return focused.handleKey(keyCode);
        }
        if (keyBindings != null) {
            Integer idBoxed = (Integer)keyBindings.get(UMidlet.boxInt(keyCode));
            if (idBoxed != null) {
                int id = idBoxed.intValue();
                // A selectable target gets focus down its chain of panes. A non-selectable target
                // of type 2 only notifies the listener.
                Widget targetChild = findChildById(id, true);
                if (targetChild != null && targetChild.isSelectable()) {
                    Widget current = targetChild;
                    // Collects the target and each ancestor up to, but not including, this pane by
                    // following parent links, so the target is expected to lie beneath this pane.
                    Vector path = new Vector();
                    while (current != this) {
                        path.addElement(current);
                        current = current.parent;
                    }
                    // Walks from the outermost ancestor down to the target. It stops at once if
                    // that outermost widget is not in an enabled row.
                    for (int i = path.size() - 1; i >= 0; i--) {
                        if (i == path.size() - 1) {
                            if (!containsActiveGroup((Widget)path.elementAt(i))) {
                                break;
                            }
                        }
                        Widget element = (Widget)path.elementAt(i);
                        // After the walk above, current starts as this pane, so the first focus is
                        // set here; each later level uses the element just focused as its pane.
                        if (current instanceof ScrollPane) {
                            ((ScrollPane)current).setFocusedChild(element, (byte)0);
                            if (i == 0) {
                                // Path entries from index 1 on are the target's ancestor panes;
                                // each is asked to keep its focus visible before this pane does.
                                for (int j = 1; j < path.size(); j++) {
                                    ((ScrollPane)path.elementAt(j)).ensureFocusVisible();
                                }
                                ensureFocusVisible();
                                // The return value comes from the base handling key code 7, not
                                // from the key actually pressed.
                                return super.handleKey(7);
                            }
                            current = element;
                        }
                    }
                } else if (targetChild != null && targetChild.getType() == 2) {
                    notifyListener(targetChild);
                    // The original key code is returned to show the press was acted on.
                    return keyCode;
                }
            }
        }
        // An expanded list takes every key until it closes.
        if (leftKey != null && leftKey.isExpanded()) {
            return leftKey.handleKey(keyCode);
        }
        if (rightKey != null && rightKey.isExpanded()) {
            return rightKey.handleKey(keyCode);
        }
        if (keyCode == 1 && leftKey != null) {
            leftKey.open();
            return 0;
        }
        if (keyCode == 2 && rightKey != null) {
            rightKey.open();
            return 0;
        }
        return super.handleKey(keyCode);
    }

    /**
     * Returns the pixel width of the bar segment for side 1 (left) or the right side: the text
     * width plus 4 pixels of padding. A focused widget's hint (left) or label (right) takes
     * precedence over the soft keys.
     */
    private
    int softKeyWidth(int side) {
        Widget focused = activeChild;
        while (focused != null && focused.getType() == 0) {
            focused = ((ScrollPane)focused).activeChild;
        }
        String title = focused != null ? focused.getLabel() : null;
        String leftText = focused != null ? focused.getHint() : null;
        if (title == null && leftText == null) {
            // On the left, while either list is expanded, the segment holds langStrings[6] instead
            // of the left key's text.
            if (side == 1) {
                boolean rightExpanded = rightKey != null ? rightKey.isExpanded() : false;
                if (rightExpanded) {
                    return ScrollList.font.stringWidth(UMidlet.langStrings[6]) + 2 + 2;
                }
                if (leftKey != null) {
                    if (leftKey.isExpanded()) {
                        return ScrollList.font.stringWidth(UMidlet.langStrings[6]) + 2 + 2;
                    }
                    return ScrollList.font.stringWidth(leftKey.getText()) + 2 + 2;
                }
            } else {
                // The right segment has no width while either list is expanded.
                boolean leftExpanded = leftKey != null ? leftKey.isExpanded() : false;
                if (leftExpanded) {
                    return 0;
                }
                if (rightKey != null) {
                    if (rightKey.isExpanded()) {
                        return 0;
                    }
                    return ScrollList.font.stringWidth(rightKey.getText()) + 2 + 2;
                }
            }
            return 0;
        }
        if (side == 1) {
            if (leftText != null) {
                return ScrollList.font.stringWidth(leftText) + 2 + 2;
            }
            return 0;
        }
        if (title != null) {
            return ScrollList.font.stringWidth(title) + 2 + 2;
        }
        return 0;
    }

    /**
     * Paints in this order: the background fill for state 0, the tiled image, the base pane's
     * contents, the bottom bar in screen coordinates, and the overlay.
     */
    public
    void paint(Graphics g, int x, int y, byte state) {
        // State 0 paints the whole area in the selected-text colour first.
        if (state == 0) {
            g.setColor(theme.selectedTextColor);
            g.fillRect(x, y, width, height);
        }
        if (backgroundImageName != null) {
            Image bgImage = imageCache.getImage(backgroundImageName, this);
            if (bgImage != null) {
                int imgWidth = bgImage.getWidth();
                int imgHeight = bgImage.getHeight();
                // Tile counts round up. Example: width 100 with 30-pixel tiles needs 3 + 1 = 4
                // columns. When the background scrolls, the tiles shift up by scrollOffset modulo
                // the tile height, and one extra row covers the gap. With height 100, tile 30 and
                // offset 40, that gives 5 rows starting 10 pixels above y.
                int tilesX = width / imgWidth + (width % imgWidth > 0 ? 1 : 0);
                int tilesY = height / imgHeight + (height % imgHeight > 0 ? 1 : 0) + (backgroundScrolled ? scrollOffset % imgHeight > 0 ? 1 : 0 : 0);
                int startY = y - (backgroundScrolled ? scrollOffset % imgHeight : 0);
                for (int tx = 0; tx < tilesX; tx++) {
                    for (int ty = 0; ty < tilesY; ty++) {
                        // Anchor 20 is TOP|LEFT in MIDP Graphics.
                        g.drawImage(bgImage, x + tx * imgWidth, startY + ty * imgHeight, 20);
                    }
                }
            }
        }
        super.paint(g, x, y, state);
        Widget focused = activeChild;
        while (focused != null && focused.getType() == 0) {
            focused = ((ScrollPane)focused).activeChild;
        }
        String leftText = focused != null ? focused.getHint() : null;
        String title = focused != null ? focused.getLabel() : null;
        // The clip is widened to the whole screen because the bar is drawn at the screen's bottom,
        // outside this pane's area.
        if (leftKey != null || rightKey != null || leftText != null || title != null || clockRunning && showClock) {
            g.setClip(0, 0, Widget.screen.width, Widget.screen.height);
            // Colours come from the left list, else the right list, else the theme.
            int bgColor = leftKey != null ? leftKey.getHighlightColor() : rightKey != null ? rightKey.getHighlightColor() : theme.highlightColor;
            int borderColor = leftKey != null ? leftKey.getBorderColor() : rightKey != null ? rightKey.getBorderColor() : theme.shadowColor;
            int barWidth = Widget.screen.width;
            int barY = Widget.screen.height - ScrollList.lineHeight();
            g.setColor(bgColor);
            g.fillRect(0, barY, barWidth + 1, ScrollList.lineHeight());
            g.setColor(borderColor);
            g.drawLine(0, barY, barWidth + 1, barY);
            // While a soft-key area is pressed, its segment is filled with the panel colour, using
            // the same width that onPointer checks.
            if (dragMode == 3 || dragMode == 5) {
                g.setColor(leftKey != null ? leftKey.getOwner().panelColor : rightKey != null ? rightKey.getOwner().panelColor : theme.panelColor);
                int keyWidth = softKeyWidth(dragMode == 3 ? 1 : 2);
                g.fillRect(dragMode == 3 ? 0 : barWidth - keyWidth, barY + 1, keyWidth, ScrollList.lineHeight());
            }
            // A hint or label replaces both the clock and the soft keys. Anchor 24 is TOP|RIGHT,
            // and 17 below is TOP|HCENTER.
            if (leftText != null || title != null) {
                g.setColor(leftKey != null ? leftKey.getOwner().textColor : rightKey != null ? rightKey.getOwner().textColor : theme.textColor);
                g.setFont(ScrollList.font);
                if (leftText != null) {
                    g.drawString(leftText, 2, barY + 1, 20);
                }
                if (title != null) {
                    g.drawString(title, barWidth - 2, barY + 1, 24);
                }
            } else {
                if (clockRunning && showClock) {
                    g.setColor(leftKey != null ? leftKey.getOwner().textColor : rightKey != null ? rightKey.getOwner().textColor : theme.textColor);
                    g.setFont(ScrollList.font);
                    String timeStr = formatClock();
                    g.drawString(timeStr, barWidth / 2, barY + 1, 17);
                }
                // The left key is painted unless the right list is expanded, and the right key is
                // painted unless the left list is expanded. With no left key, the right key is
                // always painted.
                boolean expanded = false;
                if (leftKey != null) {
                    expanded = rightKey != null ? rightKey.isExpanded() : false;
                    if (!expanded) {
                        leftKey.paint(g, 1);
                    }
                    expanded = leftKey.isExpanded();
                }
                if (rightKey != null && !expanded) {
                    rightKey.paint(g, 2);
                }
            }
        }
        if (overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * Acts only when there are no soft keys. Null focus restores the full height if the pane had
     * shrunk. A widget with a hint or label shrinks the pane to make room for the bar and keeps
     * that widget visible.
     */
    public
    void onFocusChanged(Widget widget) {
        if (leftKey == null && rightKey == null) {
            if (widget == null) {
                if (fullHeight != height) {
                    setHeight(fullHeight);
                    scrollForward(0);
                }
            } else if (widget.getHint() != null || widget.getLabel() != null) {
                setHeight(fullHeight - ScrollList.lineHeight());
                ensureFocusVisible();
            }
        }
    }

    /**
     * When scrolled is true, the tiles follow scrollOffset in paint; otherwise they stay fixed.
     */
    public
    void setBackgroundImage(String imageName, boolean scrolled) {
        backgroundImageName = imageName;
        backgroundScrolled = scrolled;
    }

    protected
    int getInnerWidth() {
        return innerWidth;
    }

    protected
    int getInnerX() {
        return leftWidth;
    }

    public
    void onImage(Image image) {}

    /**
     * Cuts the rows list at the first row with this group index. That row and the rows right after
     * it with the same index are dropped, and every later row is returned, including any later row
     * of the same group. The base row style is then restored from the first dropped row's
     * attributes. If no row matches, an empty Vector is returned and nothing changes.
     */
    public
    Vector extractGroup(int group) {
        for (int i = 0, n = rows.size(); i < n; i++) {
            Container row = (Container)rows.elementAt(i);
            if (row.getIndex() == group) {
                Object[] style = row.getAttributes();
                int end = i + 1;
                while (end < n && ((Container)rows.elementAt(end)).getIndex() == group) {
                    end++;
                }
                Vector tail = new Vector(n - end + 1);
                while (end < n) {
                    tail.addElement(rows.elementAt(end++));
                }
                rows.setSize(i);
                setRowStyle(
                        ((Integer)style[0]).intValue(),
                        ((Boolean)style[4]).booleanValue(),
                        style[3] != null ? ((Integer)style[3]).intValue() : -1,
                        (NinePatch)style[1],
                        ((Boolean)style[2]).booleanValue()
                        );
                return tail;
            }
        }
        return new Vector();
    }

    /**
     * Appends the given rows after clearing the base row style. A focused widget still present is
     * kept visible; otherwise focus moves to the first next child.
     */
    public
    void addItems(Vector items) {
        super.clearRowStyle();
        int count = items.size();
        rows.ensureCapacity(rows.size() + count);
        for (int i = 0; i < count; i++) {
            rows.addElement(items.elementAt(i));
        }
        if (focusedChild != null) {
            boolean found = containsChild(focusedChild);
            if (found) {
                scrollForward(0);
                ensureFocusVisible();
            } else {
                scrollForward(0);
                setFocusedChild(findNextChild((Widget)null), (byte)0);
            }
        }
    }

    /**
     * Returns false only when no widget has the id; an unselectable widget returns true without
     * any focus change. Unlike handleKey, the path climbs until a null parent, and every ancestor
     * is cast to ScrollPane. Each ancestor, outermost first, focuses the child below it and makes
     * that child visible.
     */
    public
    boolean focusById(int id) {
        Widget targetChild = findChildById(id, true);
        if (targetChild == null) {
            return false;
        }
        if (!targetChild.isSelectable()) {
            return true;
        }
        Vector path = new Vector();
        Widget current = targetChild;
        while (current != null) {
            path.addElement(current);
            current = current.parent;
        }
        for (int i = path.size() - 1; i > 0; i--) {
            ScrollPane group = (ScrollPane)path.elementAt(i);
            Widget element = (Widget)path.elementAt(i - 1);
            group.setFocusedChild(element, (byte)0);
            group.ensureFocusVisible();
        }
        return true;
    }

    /**
     * Event type 1 records a press, 2 scrolls by dragging, and 3 ends a press. The bar's soft keys
     * and expanded lists are served before the pane's contents.
     */
    public
    void onPointer(int eventType, int x, int y, boolean inputDisabled) {
        boolean consumed = false;
        // Check for key dragging first
        if (eventType == 1 && !inputDisabled && Widget.screen.pointerY > Widget.screen.height - ScrollList.lineHeight()) {
            dragMode = Widget.screen.pointerX > width / 2 ? 5 : 3;
            int keyWidth = softKeyWidth(dragMode == 3 ? 1 : 2);
            if ((dragMode == 3 && Widget.screen.pointerX > keyWidth) || (dragMode == 5 && Widget.screen.pointerX < Widget.screen.width - keyWidth)) {
                dragMode = 4;
            }
            consumed = true;
        } else if (dragMode == 3 || dragMode == 5 || dragMode == 4) {
            // Ongoing key drag/release
            if (eventType == 3) {
                if (dragMode != 4 && y > getHeight()) {
                    int side = x > width / 2 ? 5 : 3;
                    int keyWidth = softKeyWidth(dragMode == 3 ? 1 : 2);
                    if ((dragMode == 3 && Widget.screen.pointerX > keyWidth) || (dragMode == 5 && Widget.screen.pointerX < Widget.screen.width - keyWidth)) {
                        dragMode = 4;
                    }
                    if (side == dragMode) {
                        if (side == 3) {
                            Widget.screen.setKey(1);
                        } else {
                            Widget.screen.setKey(2);
                        }
                    }
                }
                dragMode = 0;
            }
            consumed = true;
        } else if (leftKey != null && leftKey.isExpanded()) {
            leftKey.handlePointer(eventType, x, y, 1);
            consumed = true;
        } else if (rightKey != null && rightKey.isExpanded()) {
            rightKey.handlePointer(eventType, x, y, 2);
            consumed = true;
        }
        if (consumed) {
            return;
        }
        // With no active child, events outside the full-height area are ignored.
        if (activeChild == null && (x < 0 || x > getWidth() || y < 0 || y > fullHeight)) {
            return;
        }
        if (eventType == 1) {
            if (!inputDisabled) {
                super.handleEvent(eventType, x, y);
            }
            pressY = y;
            pressX = x;
            lastDragY = y;
        } else if (eventType == 2) {
            boolean handled = false;
            if (!inputDisabled) {
                handled = super.handleEvent(eventType, x, y);
            }
            // Pointer movement is scaled by content height over pane height. Example: a 10-pixel
            // move down with content 600 and height 200 gives delta 30, so the pane scrolls back
            // 30. lastDragY only moves when delta is non-zero, so small moves add up.
            if (!handled && height > 0) {
                int contentHeight = getContentHeight();
                int delta = (y - lastDragY) * contentHeight / height;
                if (delta != 0) {
                    if (delta > 0) {
                        scrollBack(delta);
                    } else {
                        scrollForward(-delta);
                    }
                    lastDragY = y;
                }
            }
        } else if (eventType == 3) {
            // A release at the press point is forwarded as a tap; any movement cancels the drag
            // mode instead.
            if (pressX != x || pressY != y) {
                dragMode = 0;
            } else {
                super.handleEvent(eventType, x, y);
            }
        }
    }

    /**
     * Counts how many type 2 or 8 children use each normalItemStyle patch, keeping the size of the
     * first such widget less 3 pixels wide and 2 high. The most used patch gets a fresh image
     * cache at that size. On a tie, whichever the Hashtable enumerates first wins.
     */
    public
    void activateCommonCursor() {
        Hashtable counts = new Hashtable();
        for (int i = 0, n = rows.size(); i < n; i++) {
            Container row = (Container)rows.elementAt(i);
            int count = row.children.size();
            for (int j = 0; j < count; j++) {
                Widget element = (Widget)row.children.elementAt(j);
                int kind = element.getType();
                if (kind == 2 || kind == 8) {
                    NinePatch cursor = element.theme != null ? element.theme.normalItemStyle : null;
                    if (cursor != null) {
                        int[] stats = (int[])counts.get(cursor);
                        if (stats != null) {
                            stats[0]++;
                            counts.put(cursor, stats);
                        } else {
                            stats = new int[3];
                            stats[0] = 1;
                            stats[1] = element.getWidth() - 3;
                            stats[2] = element.getHeight() - 2;
                            counts.put(cursor, stats);
                        }
                    }
                }
            }
        }
        NinePatch bestCursor = null;
        int[] bestStats = null;
        for (Enumeration e = counts.keys(); e.hasMoreElements(); ) {
            if (bestCursor == null) {
                bestCursor = (NinePatch)e.nextElement();
                bestStats = (int[])counts.get(bestCursor);
            } else {
                NinePatch other = (NinePatch)e.nextElement();
                int[] otherStats = (int[])counts.get(other);
                if (otherStats[0] > bestStats[0]) {
                    bestCursor = other;
                    bestStats = otherStats;
                }
            }
        }
        if (bestCursor != null) {
            // Cached patch images are released before building the chosen one.
            NinePatch.releaseImages();
            bestCursor.buildCache(bestStats[1], bestStats[2]);
        }
    }

    public
    ScriptContext getOverlay() {
        return overlay;
    }

    public
    void setOverlay(ScriptContext overlay) {
        this.overlay = overlay;
    }

    /**
     * Starting and stopping are passed on to the overlay script, if one is set.
     */
    public
    void onOverlayShow() {
        if (overlay != null) {
            overlay.start();
        }
    }

    public
    void onOverlayHide() {
        if (overlay != null) {
            overlay.stopAll();
        }
    }
}
