/*
 * An inline image element that takes its box size from a crop rectangle, an explicit size or the
 * loaded image, and paints the chosen image region centred in that box. The image comes from
 * imageCache with this object as listener. Until it is ready, a placeholder supplies the size, and
 * onImage later resizes the box and asks the parent to reflow. With a caption it is selectable and
 * hit-testable, and scripts can swap its image through invoke.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageView extends ContentHolder implements ImageListener, NativeObject {
    private String imageId;
    private String caption;
    private int srcX = 0;
    private int srcY = 0;
    private int cropWidth = -1;
    private int cropHeight = -1;
    private boolean sizeFixed = false;
    private boolean bordered = false;
    private boolean hasCrop = false;
    private int transform = 0;
    private static int baselineOffset;

    static {
        if (Widget.defaultFont.getBaselinePosition() > 0) {
            baselineOffset = Widget.defaultFont.getHeight() - Widget.defaultFont.getBaselinePosition() - 1;
        } else {
            baselineOffset = 1;
        }
    }

    public ImageView(HtmlLayout layout, Theme theme, String imageId, String caption, int srcX, int srcY, int cropWidth, int cropHeight, int width, int height) {
        super(layout);
        this.caption = caption;
        this.theme = theme;
        this.imageId = imageId;
        // When the screen always loads image sizes, the image size is read first so that a crop or
        // explicit size given here still overrides it; otherwise the image is queried only when
        // neither gives a size.
        if (screen.isAlwaysLoadImageSize()) {
            loadImageSize();
            setCrop(srcX, srcY, cropWidth, cropHeight);
            setExplicitSize(width, height);
            return;
        }
        setCrop(srcX, srcY, cropWidth, cropHeight);
        setExplicitSize(width, height);
        if (!hasCrop && !sizeFixed) {
            loadImageSize();
        }
    }

    private void loadImageSize() {
        Image image;
        // A null result means the image is not ready yet, so the placeholder's size is used until
        // onImage arrives.
        if ((image = imageCache.getImage(imageId, this)) == null) {
            image = imageCache.getSizedImage();
        }
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Negative offsets clamp to 0, and each positive crop dimension replaces width or height on
     * its own, but hasCrop needs both: crop (-5, 3, 40, 0) gives srcX 0, width 40, height
     * unchanged and hasCrop false.
     */
    private void setCrop(int srcX, int srcY, int cropWidth, int cropHeight) {
        this.srcX = srcX < 0 ? 0 : srcX;
        this.srcY = srcY < 0 ? 0 : srcY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        hasCrop = this.cropWidth > 0 && this.cropHeight > 0;
        if (!sizeFixed) {
            height = cropHeight > 0 ? cropHeight : height;
            width = cropWidth > 0 ? cropWidth : width;
        }
    }

    /**
     * Both values must be positive; otherwise the current size stays and sizeFixed remains false.
     */
    private void setExplicitSize(int explicitWidth, int explicitHeight) {
        if (explicitWidth > 0 && explicitHeight > 0) {
            width = explicitWidth;
            height = explicitHeight;
            sizeFixed = true;
        }
    }

    public final void setMirrored(boolean mirrored) {
        transform = mirrored ? 2 : 0;
    }

    public final void setTransform(int transform) {
        this.transform = transform;
    }

    public final void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    @Override
    public final void paint(Graphics graphics, int x, int y, byte flags) {
        Image image;
        if ((image = imageCache.getImage(imageId, this)) != null) {
            // The source region starts at srcX/srcY, is cut to the image bounds, centred in the
            // box and centre-cropped if still larger: an image 100 wide with srcX 30, no crop and
            // box width 50 gives drawW 70, then sx 40, drawW 50 and dx = x.
            int drawW = cropWidth <= 0 ? image.getWidth() : cropWidth;
            int drawH = cropHeight <= 0 ? image.getHeight() : cropHeight;
            if (drawW + this.srcX > image.getWidth()) {
                drawW = image.getWidth() - this.srcX;
            }
            if (drawH + this.srcY > image.getHeight()) {
                drawH = image.getHeight() - this.srcY;
            }
            int sx = this.srcX;
            int sy = this.srcY;
            int dx = x + (width - drawW) / 2;
            int dy = y + (height - drawH) / 2;
            if (drawW > width) {
                dx = x;
                sx += (drawW - width) / 2;
                drawW = width;
            }
            if (drawH > height) {
                dy = y;
                sy += (drawH - height) / 2;
                drawH = height;
            }
            // A source offset past the image edge leaves drawW or drawH zero or negative, so
            // nothing is drawn.
            if (drawW > 0 && drawH > 0) {
                Widget.drawImagePart(graphics, image, sx, sy, drawW, drawH, transform, dx, dy);
            }
            if (bordered) {
                graphics.setColor(theme.cursorColor);
                graphics.drawRect(x, y, width - 1, height - 1);
            }
        } else {
            // While the image is not loaded, the placeholder is centred in the box and cropped to
            // it from its middle, without the transform.
            Image fallback = imageCache.getSizedImage();
            int offX = 0;
            int offY = 0;
            int fw = fallback.getWidth();
            int fh = fallback.getHeight();
            if (fw > width) {
                offX = (fw - width) / 2;
                fw = width;
            }
            if (fh > height) {
                offY = (fh - height) / 2;
                fh = height;
            }
            Widget.drawImagePart(graphics, fallback, offX, offY, fw, fh, 0, x + (width - fw) / 2, y + (height - fh) / 2);
        }
        if (flags != 0) {
            graphics.setColor(theme.disabledColor);
            graphics.drawRect(x, y, width - 1, height);
            graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2);
        }
    }

    public final String getCaption() {
        return caption;
    }

    public final void onImage(Image image) {
        // Only a size not set by a crop or explicit values follows the loaded image; the parent
        // reflows only when the width changed, not for a height change alone.
        if (!hasCrop && !sizeFixed) {
            int oldWidth = width;
            height = cropHeight <= 0 ? image.getHeight() : cropHeight;
            width = cropWidth <= 0 ? image.getWidth() : cropWidth;
            if (oldWidth != width && parent != null) {
                parent.reflowFrom(this);
            }
        }
    }

    public final boolean isSelectable() {
        if (caption != null) {
            return true;
        }
        return false;
    }

    @Override
    public final int handleKey(int value) {
        return value;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final void activate() {
        notifyListener(this);
        if (parent != null) {
            parent.releaseActive();
        }
    }

    public final int getHeight() {
        return height + baselineOffset;
    }

    public final int getMinSize() {
        return getWidth();
    }

    @Override
    protected final boolean containsPoint(int x, int y) {
        // Bounds are inclusive, so x == width still hits; without a caption no point hits.
        if (caption != null && x >= 0 && x <= width && y >= 0 && y <= height) {
            return true;
        }
        return false;
    }

    public final void setImageId(String imageId) {
        this.imageId = imageId;
    }

    /**
     * Only setImageID is handled: its first argument is resolved and stored via toString without
     * reloading the size, and any other name throws, which MethodCall turns into null.
     */
    public final Object invoke(ScriptContext context, String name, ScriptExpr[] args) {
        if ("setImageID".equals(name)) {
            String imageIdValue = context.resolve(args[0]).toString();
            imageId = imageIdValue;
            return NullValue.INSTANCE;
        }
        throw new IllegalArgumentException();
    }
}
