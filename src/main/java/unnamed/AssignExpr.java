/*
 * Script assignment node: evaluates the value first, then stores it through the IndexExpr target,
 * returning its result.
 */
package unnamed;

public final class AssignExpr extends ScriptExpr {
	private IndexExpr target;
	private ScriptExpr value;

	public AssignExpr(ScriptExpr target, ScriptExpr value) {
		super(0);
		this.target = (IndexExpr) target;
		this.value = value;
	}

	public final Object evaluate(ScriptContext ctx) {
		return target.assign(ctx, value.evaluate(ctx));
	}
}
