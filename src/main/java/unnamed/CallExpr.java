/*
 * Script call node that finds its function by name in the context at evaluation time and passes it
 * the unevaluated argument expressions.
 */
package unnamed;

public final class CallExpr extends ScriptExpr {
	public String functionName;
	public ScriptExpr[] argExprs;

	public CallExpr(ScriptExpr[] argExprs, ScriptExpr methodRef) {
		super(19);
		this.functionName = methodRef.toString();
		this.argExprs = argExprs;
	}

	public final Object evaluate(ScriptContext ctx) {
		Object result = null;
		FunctionExpression functionToRun = ctx.getService(functionName);
		// An unknown name throws; an exception from the call itself is printed and gives null.
		if (functionToRun == null)
			throw new IllegalStateException();

		try { result = functionToRun.call(ctx, argExprs); }
		catch (Exception e) { e.printStackTrace(); }

		if (result == null) return null;

		return result;
	}
}
