/*
 * A mutable holder of an index, a count, a label that the two-argument constructor leaves null,
 * and an offset starting at zero.
 */
package unnamed;

public final class Slot {
    public int index;
    public String label;
    public int count;
    public int offset = 0;

    public Slot(String label, int index, int count) {
        this.label = label;
        this.index = index;
        this.count = count;
    }

    public Slot(int index, int count) {
        this.index = index;
        this.count = count;
    }

}
