/*
 * Draws a resizable frame from nine slices of one image, fetched by name from Widget.imageCache,
 * and keeps each instance in a static table keyed by integer id. setSlice fills the slice
 * rectangles. drawFrame tiles the centre and edges and places the corners, and buildCache can
 * pre-render one size that draw reuses only for that exact size. drawFrame saves the caller's clip
 * first, each slice draw resets to it before narrowing, and it is restored at the end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class NinePatch {
    private final String name;
    // Nine slices as {srcX, srcY, width, height}: corners 0, 2, 4, 6 clockwise from top-left,
    // edges 1 (top), 3 (right), 5 (bottom), 7 (left), and 8 the center.
    private final int[][] margins = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * The caller's clip, saved at the start of drawFrame; drawSlice and drawTiledSlice need it set
     * before they run.
     */
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private Image cachedImage;
    /**
     * Registry by boxed id; calling create with an existing id replaces the entry.
     */
    private static final Hashtable instances = new Hashtable(10);

    private NinePatch(String name) {
        this.name = name;
    }

    public static NinePatch create(int id, String name) {
        NinePatch patch = new NinePatch(name);
        instances.put(UMidlet.boxInt(id), patch);
        return patch;
    }

    /**
     * Drops every cached pre-render, so later draws go through drawFrame until buildCache runs
     * again.
     */
    public static void releaseImages() {
        Enumeration enumeration = instances.elements();
        while (enumeration.hasMoreElements()) {
            NinePatch patch = (NinePatch) enumeration.nextElement();
            patch.cachedImage = null;
        }
    }

    public static NinePatch lookup(int id) {
        return (NinePatch) instances.get(UMidlet.boxInt(id));
    }

    public final void draw(Graphics graphics, int x, int y, int w, int h) {
        // The cache is (w + 1) x (h + 1), so it matches only when w and h equal its last pixel
        // indexes: buildCache(100, 40) makes 101 x 41, which draw(..., 100, 40) reuses.
        if (cachedImage != null) {
            int lastX = cachedImage.getWidth() - 1;
            int lastY = cachedImage.getHeight() - 1;
            if (w == lastX && h == lastY) {
                graphics.drawImage(cachedImage, x, y, 20);
                return;
            }
        }
        drawFrame(graphics, x, y, w, h);
    }

    public final void buildCache(int w, int h) {
        cachedImage = Image.createImage(w + 1, h + 1);
        drawFrame(cachedImage.getGraphics(), 0, 0, w, h);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        if (name == null) {
            return;
        }
        Image image;
        if ((image = Widget.imageCache.getImage(name, (ImageListener) null)) == null) {
            return;
        }
        // w and h arrive as last-pixel offsets, and adding one gives the pixel size the slices
        // must cover.
        w++;
        h++;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // The centre is tiled only when its slice has positive width and height, which also keeps
        // the divisions below away from zero.
        if (margins[8][3] > 0 && margins[8][2] > 0) {
            int innerW = w - (margins[7][2] + margins[3][2]);
            int innerH = h - (margins[1][3] + margins[5][3]);
            int innerX = x + margins[7][2];
            int innerY = y + margins[1][3];
            int cols = innerW / margins[8][2];
            int firstRow = 0;
            int rowEnd = innerH / margins[8][3];
            // Rows wholly outside the clip are skipped: with tileH 10, innerY 20 and clipY 45,
            // firstRow is 2, so the row at 40 that overlaps the clip is the first one drawn; rows
            // past the clip bottom are cut from rowEnd the same way.
            if (innerY < clipY) {
                firstRow = (clipY - innerY) / margins[8][3];
            }
            if (innerY + innerH > clipY + clipHeight) {
                rowEnd -= (innerY + innerH - (clipY + clipHeight)) / margins[8][3];
            }
            if (rowEnd < 0) {
                rowEnd = 0;
            }
            int tileW = margins[8][2];
            int tileH = margins[8][3];
            int rowY = innerY + firstRow * tileH;
            for (int row = firstRow; row < rowEnd; row++) {
                int colX = innerX;
                for (int col = 0; col < cols; col++) {
                    drawSlice(graphics, image, 8, colX, rowY);
                    colX += tileW;
                }
                rowY += tileH;
            }
            // Leftover strips narrower than a whole tile are filled with part of the centre slice,
            // capped at one tile: innerW 55 with tileW 20 gives 2 columns and rightRem 15.
            int rightRem = Math.min(innerW - cols * margins[8][2], margins[8][2]);
            int bottomRem = Math.min(innerH - rowEnd * margins[8][3], margins[8][3]);
            int rightX = innerX + cols * margins[8][2];
            int bottomY = innerY + rowEnd * margins[8][3];
            if (bottomRem > 0) {
                int tileX = innerX;
                for (int k = 0; k < cols; k++) {
                    drawTiledSlice(graphics, image, 8, tileX, bottomY, tileW, bottomRem);
                    tileX += tileW;
                }
            }
            if (rightRem > 0) {
                int tileY = innerY + firstRow * tileH;
                for (int r = firstRow; r < rowEnd; r++) {
                    drawTiledSlice(graphics, image, 8, rightX, tileY, rightRem, tileH);
                    tileY += tileH;
                }
            }
            if (rightRem > 0 && bottomRem > 0) {
                drawTiledSlice(graphics, image, 8, rightX, bottomY, rightRem, bottomRem);
            }
            w = innerW + (margins[7][2] + margins[3][2]);
            h = innerH + (margins[1][3] + margins[5][3]);
        }
        // Corners are always drawn, and the right and bottom ones are placed by their own size
        // against the far edges; a zero-size slice draws nothing because its clip is empty.
        drawSlice(graphics, image, 0, x, y);
        drawSlice(graphics, image, 2, x + w - margins[2][2], y);
        drawSlice(graphics, image, 6, x, y + h - margins[6][3]);
        drawSlice(graphics, image, 4, x + w - margins[4][2], y + h - margins[4][3]);
        // The left edge tiles between the heights of the top-left and bottom-left corners,
        // skipping rows by the clip as the centre does, then adds a final partial tile of at most
        // one tile height.
        if (margins[7][3] > 0 && margins[7][2] > 0) {
            int startY = y + margins[0][3];
            int tileH = margins[7][3];
            int firstRow = 0;
            int rowEnd = (h - margins[0][3] - margins[6][3]) / tileH;
            if (startY < clipY) {
                firstRow = (clipY - startY) / tileH;
            }
            if (y + h - margins[6][3] > clipY + clipHeight) {
                rowEnd -= (y + h - margins[6][3] - (clipY + clipHeight)) / tileH;
            }
            if (rowEnd < 0) {
                rowEnd = 0;
            }
            for (int row = firstRow; row < rowEnd; row++) {
                drawSlice(graphics, image, 7, x, startY + row * tileH);
            }
            int rem = Math.min(h - margins[0][3] - margins[6][3] - rowEnd * tileH, tileH);
            drawTiledSlice(graphics, image, 7, x, startY + rowEnd * tileH, margins[7][2], rem);
        }
        // The right edge does the same between the top-right and bottom-right corners, in the far
        // column.
        if (margins[3][3] > 0 && margins[3][2] > 0) {
            int startY = y + margins[2][3];
            int colX = x + w - margins[3][2];
            int tileH = margins[3][3];
            int firstRow = 0;
            int rowEnd = (h - margins[2][3] - margins[4][3]) / tileH;
            if (startY < clipY) {
                firstRow = (clipY - startY) / tileH;
            }
            if (y + h - margins[4][3] > clipY + clipHeight) {
                rowEnd -= (y + h - margins[4][3] - (clipY + clipHeight)) / tileH;
            }
            if (rowEnd < 0) {
                rowEnd = 0;
            }
            for (int row = firstRow; row < rowEnd; row++) {
                drawSlice(graphics, image, 3, colX, startY + row * tileH);
            }
            int rem = Math.min(h - margins[2][3] - margins[4][3] - rowEnd * tileH, tileH);
            drawTiledSlice(graphics, image, 3, colX, startY + rowEnd * tileH, margins[3][2], rem);
        }
        // The top edge is drawn only when its lower boundary lies below the clip top, and the
        // bottom edge only when it starts above the clip bottom; both tile horizontally without
        // clip limits and then partially fill the gap before the opposite corner.
        if (y + margins[1][3] > clipY && margins[1][3] > 0 && margins[1][2] > 0) {
            int cols = (w - margins[0][2] - margins[2][2]) / margins[1][2];
            int startX = x + margins[0][2];
            int tileW = margins[1][2];
            for (int col = 0; col < cols; col++) {
                drawSlice(graphics, image, 1, startX + col * tileW, y);
            }
            drawTiledSlice(graphics, image, 1, startX + tileW * cols, y, w - margins[2][2] - margins[0][2] - cols * tileW, margins[1][3]);
        }
        if (y + h - margins[5][3] < clipY + clipHeight && margins[5][2] > 0 && margins[5][3] > 0) {
            int cols = (w - margins[6][2] - margins[4][2]) / margins[5][2];
            int startX = x + margins[6][2];
            int tileW = margins[5][2];
            int rowY = y + h - margins[5][3];
            for (int col = 0; col < cols; col++) {
                drawSlice(graphics, image, 5, startX + col * tileW, rowY);
            }
            drawTiledSlice(graphics, image, 5, startX + tileW * cols, rowY, w - margins[6][2] - margins[4][2] - cols * tileW, margins[5][3]);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * index picks a slice per the layout above, and the values are stored as given.
     */
    public final void setSlice(int index, int x, int y, int w, int h) {
        margins[index][0] = x;
        margins[index][1] = y;
        margins[index][2] = w;
        margins[index][3] = h;
    }

    /**
     * The whole image is drawn shifted by the slice's source origin, and the clip limits output to
     * the slice's size at dstX, dstY; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private final void drawSlice(Graphics graphics, Image image, int slice, int dstX, int dstY) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(dstX, dstY, margins[slice][2], margins[slice][3]);
        graphics.drawImage(image, dstX - margins[slice][0], dstY - margins[slice][1], 20);
    }

    /**
     * Works like drawSlice but takes a clip size from the caller, so only part of the slice shows
     * for a partial tile.
     */
    private final void drawTiledSlice(Graphics graphics, Image image, int slice, int dstX, int dstY, int tileW, int tileH) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(dstX, dstY, tileW, tileH);
        graphics.drawImage(image, dstX - margins[slice][0], dstY - margins[slice][1], 20);
    }

    /**
     * Insets come from the edge slices, not the corners: 7 left, 3 right, 1 top, 5 bottom.
     */
    public final int getLeftWidth() {
        return margins[7][2];
    }

    public final int getRightWidth() {
        return margins[3][2];
    }

    public final int getTopHeight() {
        return margins[1][3] - 1;
    }

    public final int getBottomHeight() {
        return margins[5][3];
    }
}
