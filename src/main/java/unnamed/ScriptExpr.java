package unnamed;

public abstract class ScriptExpr {
    public int value;

    public abstract Object evaluate(ScriptContext p0);

    protected ScriptExpr(final int value) {
        this.value = value;
    }
}
