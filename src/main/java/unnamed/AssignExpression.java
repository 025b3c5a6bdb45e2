package unnamed;

/**
 * Evaluates the value, stores it under the name, and returns it so assignments can be chained.
 */
public final class AssignExpression extends ScriptExpr {
    private String name;
    private ScriptExpr value;

    public AssignExpression(String name, ScriptExpr value) {
        super(1);
        this.name = name;
        this.value = value;
    }

    public final Object evaluate(ScriptContext context) {
        Object newValue = value.evaluate(context);
        context.setVariable(name, newValue);
        return newValue;
    }

}
