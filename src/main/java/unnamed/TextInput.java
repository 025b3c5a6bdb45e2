/*
 * Holds up to capacity HTML entries, newest first, and rebuilds all its child widgets whenever one
 * is added. addEntry records the focused child and its offset first. After rebuilding it restores
 * focus and scrolls the parent pane by how far that child moved.
 */
package unnamed;

import java.util.Vector;

public final class TextInput extends Frame {
    private final Vector entries;
    private final int capacity;
    private int nextId = 0;

    public TextInput(Theme owner, int w, int alignX, int capacity) {
        super(owner, w, 0, 0);
        this.capacity = capacity;
        this.entries = new Vector(capacity);
    }

    public final void addEntry(String html) {
        Widget focusedChild = this.focusedChild;
        // The parent must be a ScrollPane, since parentPane is dereferenced below without a null
        // check.
        ScrollPane parentPane = getParentContainer();
        int oldOffset = focusedChild != null ? getChildOffset(focusedChild) : 0;
        boolean wasFocused = parentPane.focusedChild == this;

        HtmlLayout newEntry = new HtmlLayout(++nextId, html, theme);
        // When full, each entry shifts one place toward the end, dropping the oldest, and the new
        // entry takes slot 0.
        if (entries.size() >= capacity) {
            // Shift down
            for (int i = capacity - 1; i > 0; i--) {
                entries.setElementAt(entries.elementAt(i-1), i);
            }
            entries.setElementAt(newEntry, 0);
        } else {
            entries.insertElementAt(newEntry, 0);
        }

        // All children are cleared and every entry laid out again. A null child is added between
        // each pair of consecutive entries.
        reset();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            HtmlLayout layout = (HtmlLayout) entries.elementAt(i);
            layout.layout(this);
            if (i < size - 1) {
                addChild(null);
            }
        }

        if (focusedChild != null) {
            boolean hasChild = super.containsChild(focusedChild);
            // If the old focused child no longer exists, for example because its entry was
            // dropped, another focusable child is chosen.
            Widget newFocus = hasChild ? focusedChild : findFocusable(false);
            if (wasFocused) {
                setFocusedChild(newFocus, (byte) 0);
                parentPane.scrollForward(getChildOffset(this.focusedChild) - oldOffset);
            } else if (this.parent != null) {
                parentPane.ensureFocusVisible();
            }
        }
        // Scrolls by zero, which lets the pane recheck its position after the relayout.
        parentPane.scrollForward(0);
    }

    public final int getType() { return 13; }
}
