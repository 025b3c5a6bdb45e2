/*
 * Script bridge to a StatusBar screen: invoke dispatches on the method name, resolves arguments
 * through the ScriptContext and acts on the screen or the context. Rows are added by wrapping a
 * widget in a new Container, appending it to the screen's rows and calling getDelay; lookups go
 * through findChildById. Drawing names record DrawCommand objects in the context's drawable list
 * instead of drawing at once, and cleanGraphic empties that list. Unknown names throw
 * IllegalArgumentException.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class UiFacade
  implements NativeObject {
  /**
   * Used for rows, child lookup, focus and theme; alerts and repaint requests go through the
   * static Widget.screen instead.
   */
  private StatusBar screen;

  public UiFacade(StatusBar screen) {
    this.screen = screen;
  }

  public final Object invoke(ScriptContext sc, String methodName, ScriptExpr[] args) {
    if ("doTact".equals(methodName)) {
      Widget.screen.requestRepaint();

      screen.getDelay();

      return null;
    } else if ("getChild".equals(methodName)) {
      Integer childId = (Integer) sc.resolve(args[0]);
      Widget child = screen.findChildById(childId.intValue(), true);

      // A missing child is returned as NullValue.INSTANCE, not Java null.
      return child != null ? child : NullValue.INSTANCE;
    } else if ("addString".equals(methodName)) {
      String text = sc.resolve(args[0]).toString();
      Container container = new Container(0, true);
      container.addChild(new HyperLinkText(null, theme(), text, 0, Widget.defaultFont));

      screen.getRows().addElement(container);
      screen.getDelay();

      return null;
    } else if ("createImage".equals(methodName)) {
      Integer transform = (Integer) sc.resolve(args[0]);
      String imageId = sc.resolve(args[1]).toString();
      String altText = sc.resolve(args[2]).toString();

      ImageView image = new ImageView(null, theme(), imageId, altText, 0, 0, 23, 23, 23, 23);
      image.setTransform(transform.intValue());

      return image;
    } else if ("addComponent".equals(methodName)) {
      Widget widget = (Widget) sc.resolve(args[0]);
      Container container = new Container(0, true);
      container.addChild(widget);

      // The widget's parent is set to the screen itself, not to the wrapping container.
      widget.setParent(screen);
      screen.getRows().addElement(container);
      screen.getDelay();

      return null;
    } else if ("changeImage".equals(methodName)) {
      Integer childId = (Integer) sc.resolve(args[0]);
      String imageId = sc.resolve(args[1]).toString();
      Widget imageWidget = screen.findChildById(childId.intValue(), true);

      // An id that finds no widget, or finds a widget that is not an ImageView, changes nothing.
      if (imageWidget instanceof ImageView) {
        ((ImageView) imageWidget).setImageId(imageId);

      }

      return null;
    } else if ("setFocus".equals(methodName)) {
      Integer childId = (Integer) sc.resolve(args[0]);

      screen.focusById(childId);

      return null;
    } else if ("setGroupVisible".equals(methodName)) {
      Integer groupIndex = (Integer) sc.resolve(args[0]);
      // Only a value equal to the shared true instance shows the row; anything else hides it.
      boolean visible = UMidlet.trueValue.equals(sc.resolve(args[1]));

      screen.setRowVisible(groupIndex, visible);
      return null;
    } else if ("alert".equals(methodName)) {
      // The optional second argument is an int passed to showAlert; without it 0 is used.
      if (args.length == 1) {
        Widget.screen.showAlert(sc.resolve(args[0]).toString(), 0, null, null);
      } else {
        Widget.screen.showAlert(sc.resolve(args[0]).toString(), ((Integer) sc.resolve(args[1])).intValue(), null, null);
      }
      return null;
    } else if ("confirm".equals(methodName)) {
      Vector buttons = new Vector();

      Button yesButton = new Button(screen.getTheme(), "\ufffd\ufffd", 0, 100);
          // Each button's text becomes confirm: followed by the second or third script argument;
          // the first argument is the alert message.
          yesButton.setText(new StringBuffer().append("confirm:").append(sc.resolve(args[1]).toString()).toString());

      Button noButton = new Button(screen.getTheme(), "\ufffd\ufffd\ufffd", 0, 100);
          noButton.setText(new StringBuffer().append("confirm:").append(sc.resolve(args[2]).toString()).toString());

      buttons.addElement(yesButton);
      buttons.addElement(noButton);

      Widget.screen.showAlert(sc.resolve(args[0]).toString(), 0, buttons, null);
      return null;
    } else if ("playSound".equals(methodName)) {
      ResourceCache.getInstance().showMedia(sc.resolve(args[0]).toString());
      return null;
    } else if ("vibrate".equals(methodName)) {
      UMidlet.display.vibrate((Integer) sc.resolve(args[0]));
      return null;
    } else if ("cleanGraphic".equals(methodName)) {
      sc.clearDrawables();

      return null;
    } else if ("drawLine".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 1, evaluateArgs(sc, args)));
      return null;
    } else if ("setColor".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 2, evaluateArgs(sc, args)));
      return null;
    } else if ("drawRect".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 3, evaluateArgs(sc, args)));
      return null;
    } else if ("fillRect".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 4, evaluateArgs(sc, args)));
      return null;
    } else if ("drawArc".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 5, evaluateArgs(sc, args)));
      return null;
    } else if ("fillArc".equals(methodName)) {
      sc.addDrawable(new DrawCommand((byte) 6, evaluateArgs(sc, args)));
      return null;
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Unlike the helper in DrawableNode, each argument goes through sc.resolve rather than a direct
   * evaluate.
   */
  private static Object[] evaluateArgs(ScriptContext sc, ScriptExpr[] exprs) {
    Object[] evaluatedArgs = new Object[exprs.length];

    for (int argIdx = 0; argIdx < exprs.length; ++argIdx) {
      evaluatedArgs[argIdx] = sc.resolve(exprs[argIdx]);
    }

    return evaluatedArgs;
  }

  /**
   * Falls back to Theme.defaultTheme when the screen has no theme.
   */
  private Theme theme() {
    if (this.screen.getTheme() != null) {
      return this.screen.getTheme();
    } else {
      return Theme.defaultTheme;
    }
  }
}
