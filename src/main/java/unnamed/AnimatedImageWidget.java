/*
 * Draws a fixed-size box that shows a background fill, an optional region cut from a cached image,
 * the current animation frame and a border, in that order. Frame timing comes from a table of
 * slices, where each frame has a duration and the index of the frame that follows it.
 * allocateSlices and setSlice build the table. advance starts the clock, callers poll getDelay to
 * move between frames and learn the status, and stop resets everything. Subclasses supply
 * drawFrame, which paints one frame. A negative background or border color turns that layer off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedImageWidget extends Widget implements Animator {
    /**
     * Milliseconds each frame stays current before getDelay moves on, indexed by frame.
     */
    private int[] frameDurations;
    /**
     * Frame that follows each frame; a negative value, or the frame's own index, ends the
     * animation on that frame.
     */
    private int[] nextFrames;
    /**
     * Index of the frame being shown, or -1 when none; paint draws a frame only while this is at
     * least 0.
     */
    private int currentFrame;
    private long frameStartTime;
    private boolean animating;
    /**
     * Zero-based frame at which getDelay reports 3 once, or -1 when unset.
     */
    private int stopFrame;
    private String imagePath;
    private int imageX;
    private int imageY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean flipped;
    private final int backgroundColor;
    private final int borderColor;

    public AnimatedImageWidget(final int width, final int height, final int backgroundColor, final int borderColor) {
        this.frameDurations = null;
        this.nextFrames = null;
        this.currentFrame = -1;
        this.frameStartTime = 0L;
        this.animating = false;
        this.stopFrame = -1;
        this.imagePath = null;
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
    }

    /**
     * Replaces the slice table with n empty slots and clears the current frame, so setSlice must
     * fill each index from 0 to n-1 before advance runs.
     */
    protected void allocateSlices(final int n) {
        this.currentFrame = -1;
        this.frameDurations = new int[n];
        this.nextFrames = new int[n];
    }

    /**
     * Frame must be below the count given to allocateSlices, or the array store throws.
     */
    protected final void setSlice(final int frame, final int duration, final int next) {
        this.frameDurations[frame] = duration;
        this.nextFrames[frame] = next;
    }

    /**
     * Takes a one-based frame number: setStopFrame(3) stores 2, so getDelay reports 3 while frame
     * index 2 is current.
     */
    public final void setStopFrame(final int n) {
        this.stopFrame = n - 1;
    }

    public final int handleKey(final int n) {
        return n;
    }

    public final void stop() {
        this.animating = false;
        this.currentFrame = -1;
        this.stopFrame = -1;
    }

    /**
     * Starts or resumes timing and restarts the current frame's clock. A frame already chosen is
     * kept, and otherwise playback starts at frame 0. With no slices allocated, playback is turned
     * off.
     */
    public final void advance() {
        if (this.frameDurations == null || this.frameDurations.length == 0) {
            this.animating = false;
            this.currentFrame = -1;
        }
        else {
            this.animating = true;
            if (this.currentFrame < 0) {
                this.currentFrame = 0;
            }
            this.frameStartTime = System.currentTimeMillis();
        }
    }

    // 0: unchanged, 1: moved to the next frame, 2: animation ended, 3: stop frame reached
    public final int getDelay() {
        // Only checked once advance has set animating; otherwise the result is 0.
        if (this.animating) {
            if (this.currentFrame < 0) {
                this.animating = false;
                return 2;
            }
            final long currentTimeMillis;
            // Example: a frame lasting 200 ms started at time 1000 is left only when the clock
            // passes 1200. Its next frame becomes current and 1 is returned.
            if ((currentTimeMillis = System.currentTimeMillis()) - this.frameStartTime > this.frameDurations[this.currentFrame]) {
                this.frameStartTime = currentTimeMillis;
                final int currentFrame = this.currentFrame;
                this.currentFrame = this.nextFrames[this.currentFrame];
                if (this.currentFrame < 0 || this.currentFrame == currentFrame) {
                    this.currentFrame = currentFrame;
                    this.animating = false;
                    return 2;
                }
                return 1;
            }
            else if (this.currentFrame == this.stopFrame) {
                this.stopFrame = -1;
                return 3;
            }
        }
        return 0;
    }

    public final boolean isSelectable() {
        return false;
    }

    public final int getType() {
        return 7;
    }

    public final int getHeight() {
        // Two extra rows cover the one-pixel offset paint adds above the box and the border's
        // bottom line.
        return this.height + 2;
    }

    public final void setImage(final String imagePath, final int imageX, final int imageY, final boolean flipped, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        this.imagePath = imagePath;
        this.flipped = flipped;
        this.imageX = imageX;
        this.imageY = imageY;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    public final int getMinSize() {
        return this.width;
    }

    /**
     * Everything is drawn one pixel below y0. The caller's clip is saved first and restored at the
     * end.
     */
    public final void paint(final Graphics g, final int x, final int y0, final byte b) {
        final int y2 = y0 + 1;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int max = Math.max(clipY, y2);
        // Clip top is the lower of the current clip top and the box top, and the height shrinks by
        // the difference. Example: y2 10 and clip top 15 give top 15 and height height-4. The
        // extra pixel in width and height keeps drawRect's right and bottom edges inside the clip.
        g.setClip(x, max, this.width + 1, this.height - (max - y2) + 1);
        if (this.backgroundColor >= 0) {
            g.setColor(this.backgroundColor);
            g.fillRect(x, y2, this.width, this.height);
        }
        if (this.imagePath != null) {
            int w = this.clipWidth;
            int h = this.clipHeight;
            final Image image;
            // No listener is passed, so a missing image just falls through to the placeholder on
            // this paint.
            if ((image = imageCache.getImage(this.imagePath, (ImageListener) null)) != null) {
                // Cuts the clip's size to the image. For example, size 90 from origin 20 on an
                // image 100 wide becomes 80.
                if (w + this.clipX > image.getWidth()) {
                    w = image.getWidth() - this.clipX;
                }
                if (h + this.clipY > image.getHeight()) {
                    h = image.getHeight() - this.clipY;
                }
                // An empty clip is skipped.
                if (w > 0 && h > 0) {
                    // The transform argument is 2 when flipped and 0 otherwise. The region is
                    // placed at the stored image offset inside the box.
                    Widget.drawImagePart(g, image, this.clipX, this.clipY, w, h, this.flipped ? 2 : 0, x + this.imageX, y2 + this.imageY);
                }
            }
            else {
                // image not available yet: draw the placeholder centered
                final Image placeholder = imageCache.getSizedImage();
                int x3 = 0;
                int y3 = 0;
                int n2 = placeholder.getWidth();
                int n3 = placeholder.getHeight();
                // A placeholder wider than the box is cropped from its middle. Example: width 40
                // in a 30-wide box gives source x 5 and width 30.
                if (n2 > this.width) {
                    x3 = (n2 - this.width) / 2;
                    n2 = this.width;
                }
                if (this.height < 0) {
                    y3 = (n3 - this.height) / 2;
                    n3 = this.height;
                }
                Widget.drawImagePart(g, placeholder, x3, y3, n2, n3, 0, x + (this.width - n2) / 2, y2 + (this.height - n3) / 2);
            }
        }
        // The frame goes over the image but under the border.
        if (this.currentFrame >= 0) {
            this.drawFrame(g, this.currentFrame, x, y2);
        }
        if (this.borderColor >= 0) {
            g.setColor(this.borderColor);
            g.drawRect(x, y2, this.width, this.height);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public abstract void drawFrame(final Graphics g, final int frame, final int x, final int y);
}
