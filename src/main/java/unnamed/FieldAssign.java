/*
 * Script expression that sets a named entry on a ScriptMap. It evaluates the target, then the
 * value, stores the value under the name and returns it. A target that is not a map raises
 * IllegalArgumentException.
 */
package unnamed;

public final class FieldAssign extends ScriptExpr {
    private ScriptExpr target;
    private String name;
    private ScriptExpr value;

    public FieldAssign(ScriptExpr target, String name, ScriptExpr value) {
        super(2);
        this.target = target;
        this.name = name;
        this.value = value;
    }

    public final Object evaluate(ScriptContext ctx) {
        Object obj = target.evaluate(ctx);
        // The value is evaluated only after the target proved to be a map, so its side effects do
        // not happen when the assignment fails.
        if (obj instanceof ScriptMap) {
            Object val = value.evaluate(ctx);
            ScriptMap map = (ScriptMap) obj;
            map.put(name, val);
            return val;
        }
        throw new IllegalArgumentException();
    }
}
