/*
 * An image-backed item exposed to scripts by method name, holding a visibility flag, a layer byte
 * and an optional owning DrawableNode. The constructors pass the source and clip on to TextItem.
 * The sync form blocks in awaitImage when the cache does not yet hold the image.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class Sprite extends TextItem implements NativeObject {
    protected boolean visible = true;
    protected byte layer = 0;

    protected DrawableNode owner;
	
	public Sprite(String src, int sX, int sY, int w, int h) {
		super(src, 0, 0, sX, sY, w, h, false);
	}
	
	public Sprite(String src, int sX, int sY, int w, int h, boolean sync) {
		super(src, 0, 0, sX, sY, w, h, false);

        // The wait happens only when getImage returns null for this source.
        if(sync && ResourceCache.getInstance().getImage(src, (ImageListener) null) == null) {
            ResourceCache.getInstance().awaitImage(src);
        }
	}
	
	public Sprite(String src, int offX1, int offY1, int sX, int sY, int w, int h) {
		super(src, offX1, offY1, sX, sY, w, h, false);
	}
	
	public Sprite(String src, int offX1, int offY1, int sX, int sY, int w, int h, boolean rotate) {
		super(src, offX1, offY1, sX, sY, w, h, rotate);
	}

	public final Object invoke(ScriptContext c, String methodName, ScriptExpr[] args) {
		byte layer;

		final Sprite me = this;

        if("getlayer".equals(methodName)) {
            return UMidlet.boxInt(me.layer);
        } else if("setLayer".equals(methodName)) {
            // byteValue keeps only the low 8 bits, so 300 becomes 44 and 200 becomes -56.
            layer = ((Integer) args[0].evaluate(c)).byteValue();
            // With an owner, the sprite is removed before the layer changes and added back after,
            // so the owner only receives it carrying the new value.
            if (me.owner == null) {
                me.layer = layer;
            } else {
                me.owner.removeItem(me);
                me.layer = layer;
                me.owner.addItem(me);
            }
            return null;
        } else if("getX".equals(methodName)) {
            return UMidlet.boxInt(me.offsetX);
        } else if("setX".equals(methodName)) {
            me.offsetX = ((Integer) args[0].evaluate(c)).intValue();
            return null;
        } else if("getY".equals(methodName)) {
            return UMidlet.boxInt(me.offsetY);
        } else if("setY".equals(methodName)) {
            me.offsetY = ((Integer) args[0].evaluate(c)).intValue();
            return null;
        } else if("setShow".equals(methodName)) {
            me.visible = ((Boolean) args[0].evaluate(c)).booleanValue();
            return null;
        } else if("isShow".equals(methodName)) {
            return me.visible ? UMidlet.trueValue : UMidlet.falseValue;
        }

        throw new IllegalArgumentException();
    }

}
