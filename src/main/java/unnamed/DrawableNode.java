/*
 * Scriptable drawing node placed at posX, posY inside its caller's offset. draw paints either an
 * off-screen canvas image or a background fill, then sprites by layer from 0 to 9, then recorded
 * draw commands. invoke dispatches script method names: with no canvas, sprites and draw commands
 * are stored and repainted on every draw; after newCanvas they are painted once onto the image and
 * nothing is stored. Layer lists are created lazily and removeAll nulls them all at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;


public final class DrawableNode implements NativeObject {
  private Image image;
  private Graphics graphics;
  /**
   * Ten slots indexed by a sprite's layer, each null or a Vector of sprites, so a layer outside 0
   * to 9 throws ArrayIndexOutOfBoundsException.
   */
  private Object[] layers;
  protected boolean visible;
  /**
   * Read by getlayer and changed by setLayer; draw does not use it.
   */
  protected byte layer;
  protected ScrollPanel parent;
  protected Object name;
  private short posX;
  private short posY;
  private short width;
  private short height;
  /**
   * A negative value means no fill; newCanvas sets it to white, 0xFFFFFF.
   */
  private int backColor;
  /**
   * Created on the first recorded command and set back to null by cleanGraphic when there is no
   * canvas.
   */
  private Vector drawCommands;
  /**
   * Holds 0 or 1, set from the script's boolean by setScrollable.
   */
  private int scrollable;
  /**
   * Script code run by fireEvent and processEvent; null until onEvent sets it.
   */
  private String eventCode;


  /**
   * Width and height start at 0, so the background fill covers no area until sizes are set.
   */
  public DrawableNode(short x, short y) {
    this.image = null;
    this.width = 0;
    this.height = 0;
    this.layers = new Object[10];
    this.backColor = -1;
    this.drawCommands = null;
    this.visible = true;
    this.layer = 0;
    this.scrollable = 0;

    this.posX = x;
    this.posY = y;
  }

  public DrawableNode(Object name, short x, short y) {
    this.image = null;
    this.width = 0;
    this.height = 0;
    this.layers = new Object[10];
    this.backColor = -1;
    this.drawCommands = null;
    this.visible = true;
    this.layer = 0;
    this.scrollable = 0;

    this.name = name;
    this.posX = x;
    this.posY = y;
  }


  public DrawableNode(short x, short y, short width, short height) {
    this.image = null;
    this.width = 0;
    this.height = 0;
    this.layers = new Object[10];
    this.backColor = -1;
    this.drawCommands = null;
    this.visible = true;
    this.layer = 0;
    this.scrollable = 0;

    this.posX = x;
    this.posY = y;
    this.width = width;
    this.height = height;
  }

  public DrawableNode(Object name, short x, short y, short width, short height) {
    this.image = null;
    this.width = 0;
    this.height = 0;
    this.layers = new Object[10];
    this.backColor = -1;
    this.drawCommands = null;
    this.visible = true;
    this.layer = 0;
    this.scrollable = 0;

    this.name     = name;
    this.posX   = x;
    this.posY   = y;
    this.width  = width;
    this.height = height;
  }

  public final int getScrollable() {
    return this.scrollable;
  }



  /**
   * x and y are the caller's offset; sprites and commands are painted relative to this node's own
   * corner. An image takes precedence over the background colour, and anchor 0 places it by its
   * top-left corner.
   */
  public final void draw(Graphics g, int x, int y) {
    int drawX = x + this.posX;
    int drawY = y + this.posY;

    if (this.image != null) {
      g.drawImage(this.image, drawX, drawY, 0);
    } else if (this.backColor >= 0) {
      g.setColor(this.backColor);
      g.fillRect(drawX, drawY, this.width, this.height);
    }
  

    // Layers are painted from 0 upward, so higher layers cover lower ones; within a layer, sprites
    // paint in insertion order.
    for (int layerIdx = 0; layerIdx < this.layers.length; ++layerIdx) {
      if (this.layers[layerIdx] != null) {
        Vector layerItems = (Vector) this.layers[layerIdx];
        
                  for (int itemIdx = 0; itemIdx < layerItems.size(); itemIdx++)  {
                    Sprite layerItem = (Sprite) layerItems.elementAt(itemIdx);

                    if (layerItem.visible) {
                      layerItem.paint(g, drawX, drawY);
                    }
                  }
      }
    }


    if (this.drawCommands != null) {
	for (int cmdIdx = 0; cmdIdx < drawCommands.size(); cmdIdx++)
          {
  
            DrawCommand drawCommand = (DrawCommand) drawCommands.elementAt(cmdIdx);
            drawCommand.paint(g, drawX, drawY);
          }
    }
  }


  /**
   * The sprite's layer must be 0 to 9. Vector allows duplicates, so adding the same sprite twice
   * paints it twice.
   */
  public final void addItem(Sprite item) {
         
    if (this.layers[item.layer] == null) {
      this.layers[item.layer] = new Vector();
    }

    ((Vector)this.layers[item.layer]).addElement(item);

    item.owner = this;
  }


  /**
   * A layer without a list (never used, or after removeAll) holds nothing to remove.
   */
  public final void removeItem(Sprite item) {
    if (this.layers[item.layer] != null) {
      ((Vector)this.layers[item.layer]).removeElement(item);
    }
  }

  private void clearLayers() {
    for (int layerIdx = 0; layerIdx < this.layers.length; ++layerIdx) {
      this.layers[layerIdx] = null;
    }
  }


  
  
    /**
     * Any exception from the handler is dropped, so this call never fails.
     */
    public final void fireEvent(ScriptContext sc, Object[] args)
    {


	try
	{
	    sc.invokeWithArgs(this, eventCode, args);
	}
	catch(Exception e)
	{
	}

    }

  

  public final short getPosX() {
    return this.posX;
  }

  public final short getPosY() {
    return this.posY;
  }

  public final short getWidth() {
    return this.width;
  }

  public final short getHeight() {
    return this.height;
  }






  private void addCommand(DrawCommand cmd)
    {

      if (drawCommands == null)
	  {
	      drawCommands = new Vector();
	  }

      this.drawCommands.addElement(cmd);
    }


  /**
   * Each branch reads its own arguments, so too few throws ArrayIndexOutOfBoundsException and a
   * value of the wrong type a ClassCastException; an unknown name throws IllegalArgumentException.
   */
  public final Object invoke(ScriptContext sc, String methodName, ScriptExpr[] args) {
    DrawCommand command;

    if ("add".equals(methodName)) {
      Sprite sprite = (Sprite) args[0].evaluate(sc);

      // With a canvas the sprite is painted once at the image origin and is not kept as a child.
      if (this.image == null) {
        this.addItem(sprite);
      } else {
        sprite.paint(this.graphics, 0, 0);
      }

      return null;
    } else if ("set".equals(methodName)) {
      Sprite item = (Sprite) args[0].evaluate(sc);
      // setElementAt needs index below the layer's current size; a layer list created just here is
      // empty, so every index throws ArrayIndexOutOfBoundsException on it.
      int index = ((Integer) args[1].evaluate(sc)).intValue();

    if (layers[item.layer] == null) {
      layers[item.layer] = new Vector();
    }

    ((Vector)layers[item.layer]).setElementAt(item, index);
    item.owner = this;



      return null;
    } else if ("remove".equals(methodName)) {
      this.removeItem((Sprite) args[0].evaluate(sc));
      return null;
    } else if ("removeAll".equals(methodName)) {
      this.clearLayers();

      return null;
    } else if ("onEvent".equals(methodName)) {
      this.eventCode = args[0].evaluate(sc).toString();

      return null;

    } else if ("processEvent".equals(methodName)) {
      try
	  {
	      sc.invoke(this, eventCode);
	  }
      catch(Exception e)
	  {
	  }

      return null;


    } else if ("getlayer".equals(methodName)) {
      return UMidlet.boxInt(this.layer);

    } else if ("setLayer".equals(methodName)) {
      // Only the low 8 bits are kept, e.g. 300 becomes 44.
      byte byteValue = ((Integer) args[0].evaluate(sc)).byteValue();

      // The node leaves its parent before the layer changes and rejoins after, so the parent
      // removes it under the old layer and adds it under the new one.
      if (this.parent != null) {
        this.parent.remove(this);
        this.layer = byteValue;
        this.parent.add(this);
      } else {
        this.layer = byteValue;
      }
     return null;
    } else if ("getX".equals(methodName)) {
      return UMidlet.boxInt((int) this.posX);
    } else if ("setX".equals(methodName)) {
      // Narrowed to 16 bits, e.g. 70000 becomes 4464; setY, setWidth and setHeight narrow the same
      // way.
      short x = (short) ((Integer) args[0].evaluate(sc)).intValue();
      this.posX = x;

      return null;
    } else if ("getY".equals(methodName)) {
      return UMidlet.boxInt((int) this.posY);
    } else if ("setY".equals(methodName)) {
      short y = (short) ((Integer) args[0].evaluate(sc)).intValue();
      this.posY = y;

      return null;
    } else if ("getWidth".equals(methodName)) {
      return UMidlet.boxInt((int) this.width);
    } else if ("setWidth".equals(methodName)) {
      short width = (short) ((Integer) args[0].evaluate(sc)).intValue();
      this.width = width;
      return null;
    } else if ("getHeight".equals(methodName)) {
      return UMidlet.boxInt((int) this.height);
    } else if ("setHeight".equals(methodName)) {
      short height = (short) ((Integer) args[0].evaluate(sc)).intValue();
      this.height = height;
      return null;
    } else if ("setShow".equals(methodName)) {
      boolean visible = ((Boolean) args[0].evaluate(sc)).booleanValue();
      this.visible = visible;

      return null;
    } else if ("isShow".equals(methodName)) {
      // Returns the shared boolean instances, which setScrollable compares by identity.
      return this.visible ? UMidlet.trueValue : UMidlet.falseValue;
    } else if ("getColorBack".equals(methodName)) {
      return UMidlet.boxInt(this.backColor);
    } else if ("setColorBack".equals(methodName)) {
      int color = ((Integer) args[0].evaluate(sc)).intValue();
      this.backColor = color;

      return null;
    } else if ("cleanGraphic".equals(methodName)) {
      // Without a canvas this drops all recorded commands. With a canvas it fills the image
      // with the background colour and keeps the drawing colour.
      if (this.image == null) {
        this.drawCommands = null;
      } else {
        int color = this.graphics.getColor();
        this.graphics.setColor(this.backColor);
        this.graphics.fillRect(0, 0, this.width, this.height);
        this.graphics.setColor(color);
      }

      return null;
    } else if ("drawLine".equals(methodName)) {
      // Arguments are evaluated at this call, so a recorded command keeps the values it had then;
      // UiFacade uses the same type codes.
      command = new DrawCommand((byte) 1, evaluateArgs(sc, args));

      if (image == null) {
	  this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("setColor".equals(methodName)) {
      command = new DrawCommand((byte) 2, evaluateArgs(sc, args));

      if (this.image == null) {
        this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("drawRect".equals(methodName)) {
      command = new DrawCommand((byte) 3, evaluateArgs(sc, args));

      if (image == null) {
	  this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("fillRect".equals(methodName)) {
      command = new DrawCommand((byte) 4, evaluateArgs(sc, args));

      if (this.image == null) {
	  this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("drawArc".equals(methodName)) {
      command = new DrawCommand((byte) 5, evaluateArgs(sc, args));

      if (this.image == null) {
	  this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("fillArc".equals(methodName)) {
      command = new DrawCommand((byte) 6, evaluateArgs(sc, args));

      if (this.image == null) {
	  this.addCommand(command);
      } else {
        command.paint(this.graphics);
      }

      return null;
    } else if ("newCanvas".equals(methodName)) {
      // The image takes the current width and height, so they must be set first; the background
      // changes from none to white.
      this.image = Image.createImage(this.width, this.height);
      this.graphics = image.getGraphics();
      this.backColor = 16777215;

      return null;
    } else if ("removeCanvas".equals(methodName)) {
      // Only the image is dropped; graphics and the white background stay, so later draws fill a
      // rectangle instead.
      this.image = null;

      return null;
    } else if ("setScrollable".equals(methodName)) {
      // Compared by identity with the shared true instance: true gives 0, anything else gives 1.
      if (args[0].evaluate(sc) == UMidlet.trueValue) {
        this.scrollable = 0;
      } else {
        this.scrollable = 1;
      }

      return null;
    } else {
      throw new IllegalArgumentException();
    }
  }


  /**
   * Evaluates each expression in order, placing each result at the same index.
   */
  private static Object[] evaluateArgs(ScriptContext sc, ScriptExpr[] exprs) {
    Object[] evaluatedArgs = new Object[exprs.length];

    for (int argIdx = 0; argIdx < exprs.length; ++argIdx) {
      evaluatedArgs[argIdx] = exprs[argIdx].evaluate(sc);
    }

    return evaluatedArgs;
  }

}
