package unnamed;

/**
 * Script object registered as "util": builds array literals (newArray), creates the script
 * objects nothing else creates, reads strings the server stores, and sends the "toServer" table
 * of its context to the server.
 */
public final class UtilObject implements NativeObject {

    /**
     * Unknown names throw IllegalArgumentException, and so do newDrawable and newSprite with an
     * argument count not handled here.
     */
    public final Object invoke(ScriptContext ctx, String methodName, ScriptExpr[] args) {
        if ("newArray".equals(methodName)) {
            // Array literals compile to util.newArray(elements...), in source order.
            ArrayObject array = new ArrayObject(args.length);
            for (int i = 0; i < args.length; i++) {
                // Elements are evaluated left to right, each once.
                array.items[i] = args[i].evaluate(ctx);
            }
            return array;
        } else if ("newVector".equals(methodName)) {
            return new VectorWrapper();
        } else if ("newMap".equals(methodName)) {
            return new ScriptMap();
        } else if ("newTime".equals(methodName)) {
            return new TimeObject();
        } else if ("newRandom".equals(methodName)) {
            return new RandomGenerator();
        } else if ("newMonitor".equals(methodName)) {
            return new WaitNotifyHandler();
        } else if ("newDrawable".equals(methodName)) {
            // (x, y), (name, x, y), (x, y, width, height) or (name, x, y, width, height).
            if (args.length == 2) {
                return new DrawableNode(shortArg(ctx, args, 0), shortArg(ctx, args, 1));
            } else if (args.length == 3) {
                // The name argument is passed as evaluated, whatever its type.
                return new DrawableNode(args[0].evaluate(ctx), shortArg(ctx, args, 1), shortArg(ctx, args, 2));
            } else if (args.length == 4) {
                return new DrawableNode(shortArg(ctx, args, 0), shortArg(ctx, args, 1), shortArg(ctx, args, 2), shortArg(ctx, args, 3));
            } else if (args.length == 5) {
                return new DrawableNode(args[0].evaluate(ctx), shortArg(ctx, args, 1), shortArg(ctx, args, 2), shortArg(ctx, args, 3), shortArg(ctx, args, 4));
            }
        } else if ("newSprite".equals(methodName)) {
            // (src, srcX, srcY, w, h[, sync]) or (src, offsetX, offsetY, srcX, srcY, w, h[, mirror]).
            String src = args[0].evaluate(ctx).toString();
            if (args.length == 5) {
                return new Sprite(src, intArg(ctx, args, 1), intArg(ctx, args, 2), intArg(ctx, args, 3), intArg(ctx, args, 4));
            } else if (args.length == 6) {
                // The flag argument must evaluate to a Boolean; anything else throws
                // ClassCastException.
                return new Sprite(src, intArg(ctx, args, 1), intArg(ctx, args, 2), intArg(ctx, args, 3), intArg(ctx, args, 4),
                        ((Boolean) args[5].evaluate(ctx)).booleanValue());
            } else if (args.length == 7) {
                return new Sprite(src, intArg(ctx, args, 1), intArg(ctx, args, 2), intArg(ctx, args, 3), intArg(ctx, args, 4),
                        intArg(ctx, args, 5), intArg(ctx, args, 6));
            } else if (args.length == 8) {
                return new Sprite(src, intArg(ctx, args, 1), intArg(ctx, args, 2), intArg(ctx, args, 3), intArg(ctx, args, 4),
                        intArg(ctx, args, 5), intArg(ctx, args, 6), ((Boolean) args[7].evaluate(ctx)).booleanValue());
            }
        } else if ("newDelayedTask".equals(methodName) || "newRepeatingTask".equals(methodName)) {
            // (delay, actions...): the actions stay unevaluated and run on the task's thread, once
            // after the delay or every delay milliseconds. The context stops the task in stopAll.
            int delay = intArg(ctx, args, 0);
            // With only a delay, actions is empty. With no arguments at all, intArg throws first.
            ScriptExpr[] actions = new ScriptExpr[args.length - 1];
            System.arraycopy(args, 1, actions, 0, actions.length);
            DelayedTask task = new DelayedTask(ctx, actions, "newRepeatingTask".equals(methodName), delay);
            ctx.addTask(task);
            task.start();
            return task;
        } else if ("getString".equals(methodName)) {
            // A string stored by the server; when missing it is asked for and awaited.
            String key = args[0].evaluate(ctx).toString();
            String value = ResourceCache.getInstance().getString(key);
            // The cache is read again after awaitText, and whatever it then holds is returned,
            // null included.
            if (value == null) {
                ResourceCache.getInstance().awaitText(key);
                value = ResourceCache.getInstance().getString(key);
            }
            return value;
        } else if ("sendToServer".equals(methodName)) {
            // Sends the context's "toServer" table with its screen id.
            Widget.screen.sendScriptState(ctx);
            return null;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Arguments must evaluate to Integer; any other type throws ClassCastException.
     */
    private static int intArg(ScriptContext ctx, ScriptExpr[] args, int i) {
        return ((Integer) args[i].evaluate(ctx)).intValue();
    }

    /**
     * Keeps the low 16 bits, so 70000 becomes 4464.
     */
    private static short shortArg(ScriptContext ctx, ScriptExpr[] args, int i) {
        return (short) intArg(ctx, args, i);
    }
}
