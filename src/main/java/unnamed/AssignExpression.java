package unnamed;

/**
 * Evaluates the value, stores it under the name, and returns it so assignments can be chained. The
 * op argument is ignored.
 */
public final class AssignExpression extends ScriptExpr {
    private String name;
    private ScriptExpr value3;

    public AssignExpression(int op, String name, ScriptExpr value) {
        super(1);
        this.name = name;
        value3 = value;
    }

    public final Object evaluate(ScriptContext context) {
        Object newValue = value3.evaluate(context);
        context.setVariable(name, newValue);
        return newValue;
    }

}
