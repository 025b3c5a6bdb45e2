/*
 * Plays an animation in which each frame is a row of drawable items, built as TextItem objects
 * from either an image region or a text string. allocateSlices sizes both the timing table and the
 * rows. initRow then sets each row's timing and cell count, and setFrame fills single cells.
 * drawFrame paints the non-null cells of the current row in index order, so later cells cover
 * earlier ones. Scripts reach the same cells through invoke.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameGridWidget extends AnimatedImageWidget implements NativeObject {
    private TextItem[][] cells;

    public FrameGridWidget(final int width, final int height, final int backgroundColor, final int borderColor) {
        super(width, height, backgroundColor, borderColor);
        this.cells = null;
    }

    /**
     * Each row starts null, so initRow must run for a row before setFrame or drawFrame touches it.
     */
    public final void allocateSlices(final int n) {
        super.allocateSlices(n);
        this.cells = new TextItem[n][];
    }

    /**
     * Sets the row's timing in the base table and gives it cellCount empty cells.
     */
    public final void initRow(final int row, final int duration, final int next, final int cellCount) {
        super.setSlice(row, duration, next);
        this.cells[row] = new TextItem[cellCount];
    }

    /**
     * Builds an image-region cell from the image path, its offset and the source clip.
     */
    public final void setFrame(final int row, final int cell, final String path, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final boolean mirrored) {
        this.cells[row][cell] = new TextItem(path, x, y, clipX, clipY, clipWidth, clipHeight, mirrored);
    }

    public final void setFrame(final int row, final int cell, final String text, final int x, final int y, final int color, final byte size, final byte style, final byte hAnchor, final byte vAnchor) {
        this.cells[row][cell] = new TextItem(text, x, y, color, size, style, hAnchor, (byte)1);
    }

    public final void drawFrame(final Graphics g, final int frame, final int x, final int y) {
        for (int i = 0; i < this.cells[frame].length; ++i) {
            if (this.cells[frame][i] != null) {
                this.cells[frame][i].paint(g, x, y);
            }
        }
    }

    public final Object invoke(final ScriptContext scriptContext, final String s, final ScriptExpr[] array) {
        if ("setFrameSlice".equals(s)) {
            // Script form of the image setFrame: it takes nine arguments in order (row, cell,
            // path, x, y, clip x, clip y, clip width, clip height) and never mirrors.
            this.setFrame((int)array[0].evaluate(scriptContext), (int)array[1].evaluate(scriptContext), array[2].evaluate(scriptContext).toString(), (int)array[3].evaluate(scriptContext), (int)array[4].evaluate(scriptContext), (int)array[5].evaluate(scriptContext), (int)array[6].evaluate(scriptContext), (int)array[7].evaluate(scriptContext), (int)array[8].evaluate(scriptContext), false);
            return null;
        }
        // Empties every cell but keeps the rows and timing. Each row must already have been
        // created by initRow, since the loop reads every row's length.
        if ("clean".equals(s)) {
            for (int i = 0; i < this.cells.length; ++i) {
                for (int j = 0; j < this.cells[i].length; ++j) {
                    this.cells[i][j] = null;
                }
            }
            return null;
        }
        if ("cleanSlice".equals(s)) {
            this.cells[(int)array[0].evaluate(scriptContext)][(int)array[1].evaluate(scriptContext)] = null;
            return null;
        }
        // Any other method name is rejected.
        throw new IllegalArgumentException();
    }
}
