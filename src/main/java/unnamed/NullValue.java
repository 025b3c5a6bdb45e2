/*
 * A singleton script value for null: evaluating it returns itself, it prints as "null", and it
 * equals itself or Java null.
 */
package unnamed;

public final class NullValue extends ScriptExpr {
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {
        super(35);
    }

    public final Object evaluate(ScriptContext context) {
        return INSTANCE;
    }

    public final boolean equals(Object o) {
        if (INSTANCE != o && o != null) {
            return false;
        }
        return true;
    }

    public final String toString() {
        return "null";
    }
}
