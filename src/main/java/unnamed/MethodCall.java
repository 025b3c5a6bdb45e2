/*
 * A script expression that evaluates a target and calls a named method on it when the result is a
 * NativeObject, and yields null otherwise.
 */
package unnamed;

public final class MethodCall extends ScriptExpr {
    private ScriptExpr[] args;
    private String methodName;
    private ScriptExpr target;

    public MethodCall(ScriptExpr call, ScriptExpr target) {
        super(20);
        args = ((CallExpr) call).argExprs;
        methodName = ((CallExpr) call).functionName;
        this.target = target;
    }

    public final Object evaluate(ScriptContext context) {
        Object o = target.evaluate(context);
        // Exceptions from invoke become null; those from evaluating the target propagate.
        try {
            if (!(o instanceof NativeObject)) {
                return null;
            }
            return ((NativeObject) o).invoke(context, methodName, args);
        } catch (Exception e) {
            return null;
        }
    }
}
