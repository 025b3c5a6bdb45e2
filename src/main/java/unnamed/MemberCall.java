/*
 * Evaluates the target and returns the ScriptMap entry named by the method reference without
 * calling it; other targets throw IllegalArgumentException.
 */
package unnamed;

public final class MemberCall extends ScriptExpr {
	public ScriptExpr target;
	public String methodName;

	public MemberCall(ScriptExpr methodRef, ScriptExpr target) {
		super(22);
		this.target = target;
		this.methodName = methodRef.toString();
	}

	public final Object evaluate(ScriptContext ctx) {
		Object o = target.evaluate(ctx);
		if (o instanceof ScriptMap) {
			ScriptMap scriptMap = (ScriptMap) o;
			return scriptMap.get(methodName);
		}
		else {
			throw new IllegalArgumentException();
		}
	}
}
