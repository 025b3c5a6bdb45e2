package unnamed;

// ==========================================
// AssignExpr2
// ==========================================
public final class AssignExpr2 extends ScriptExpr {
    private ScriptExpr target;
    private String name;
    private ScriptExpr value4;

    /**
     * type is ignored; the node kind is always 2.
     */
    public AssignExpr2(int type, ScriptExpr target, String name, ScriptExpr value4) {
        super(2);
        this.target = target;
        this.name = name;
        this.value4 = value4;
    }

    public final Object evaluate(ScriptContext ctx) {
        // The target is evaluated first; the value is evaluated only if the target is a ScriptMap.
        Object obj = target.evaluate(ctx);
        if (obj instanceof ScriptMap) {
            Object val = value4.evaluate(ctx);
            ScriptMap map = (ScriptMap) obj;
            map.put(name, val);
            // Returns the stored value, so assignments can nest.
            return val;
        }
        throw new IllegalArgumentException();
    }
}
