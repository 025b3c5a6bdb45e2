/*
 * Replays one recorded drawing call on a Graphics. The type picks the call, and args holds that
 * call's Integer arguments in the order the call takes them. The offset variant shifts only the x
 * and y position arguments, and paint(g) draws at offset zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawCommand {
    private byte type;
    private Object[] args;

    public DrawCommand(byte type, Object[] args) {
        this.type = type;
        this.args = args;
    }

    public final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        final Object[] a = args;

        // A type outside 1 to 6 draws nothing. Widths, heights and arc angles are never offset:
        // for example, a fillRect with args 2, 3, 10, 5 at offset 100, 50 fills a 10 by 5 box at
        // 102, 53.
        switch(type) {
        case  1: g.drawLine(((Integer) a[0]).intValue() + offsetX, ((Integer) a[1]).intValue() + offsetY, ((Integer) a[2]).intValue() + offsetX, ((Integer) a[3]).intValue() + offsetY); break;
        // A single argument is a packed RGB value; any other count is read as three separate red,
        // green and blue components.
        case  2: if(a.length == 1) {
                        g.setColor(((Integer) a[0]).intValue()); } else {
                        g.setColor(((Integer) a[0]).intValue(), ((Integer) a[1]).intValue(), ((Integer) a[2]).intValue()); }
                        break;
        case  3: g.drawRect(((Integer) a[0]).intValue() + offsetX, ((Integer) a[1]).intValue() + offsetY, ((Integer) a[2]).intValue(), ((Integer) a[3]).intValue()); break;
        case  4: g.fillRect(((Integer) a[0]).intValue() + offsetX, ((Integer) a[1]).intValue() + offsetY, ((Integer) a[2]).intValue(), ((Integer) a[3]).intValue()); break;
        case  5: g.drawArc(((Integer) a[0]).intValue() + offsetX, ((Integer) a[1]).intValue() + offsetY, ((Integer) a[2]).intValue(), ((Integer) a[3]).intValue(), ((Integer) a[4]).intValue(), ((Integer) a[5]).intValue()); break;
        case  6: g.fillArc(((Integer) a[0]).intValue() + offsetX, ((Integer) a[1]).intValue() + offsetY, ((Integer) a[2]).intValue(), ((Integer) a[3]).intValue(), ((Integer) a[4]).intValue(), ((Integer) a[5]).intValue()); break;
        }
    }

}
