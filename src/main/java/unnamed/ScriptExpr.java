/*
 * Base for script expression nodes. Each node keeps an integer type tag given at construction and
 * produces its value from a ScriptContext.
 */
package unnamed;

public abstract class ScriptExpr {
    public int type;

    public abstract Object evaluate(ScriptContext context);

    protected ScriptExpr(final int type) {
        this.type = type;
    }
}
