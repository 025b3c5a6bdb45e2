/*
 * Exposes a fixed-length Object array to scripts through invoke, which picks get, set or length by
 * method name. Indexes come from arguments that must evaluate to Integer, and any other method
 * name raises IllegalArgumentException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class ArrayObject implements NativeObject {
    public Object[] items;

    public ArrayObject(int length) {
        // Every slot starts as NullValue.INSTANCE, so reading a slot that was never set yields the
        // script null value.
        items = new Object[length];
        for (int i = 0; i < items.length; i++) {
            items[i] = NullValue.INSTANCE;
        }
    }

    public final Object invoke(ScriptContext ctx, String methodName, ScriptExpr[] args) {
        if ("get".equals(methodName)) {
            int index = ((Integer) args[0].evaluate(ctx)).intValue();
            Object val = items[index];
            // set stores whatever its argument evaluates to, including a Java null, and get turns
            // that back into NullValue.INSTANCE.
            return val != null ? val : NullValue.INSTANCE;
        } else if ("set".equals(methodName)) {
            int index = ((Integer) args[0].evaluate(ctx)).intValue();
            Object val = args[1].evaluate(ctx);
            items[index] = val;
            return null;
        } else if ("length".equals(methodName)) {
            return UMidlet.boxInt(items.length);
        }
        throw new IllegalArgumentException();
    }
}
