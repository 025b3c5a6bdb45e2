/*
 * Script expression that evaluates its value expression, writes the result into one slot of a
 * function's frame array, and returns that same value.
 */
package unnamed;

public final class ArrayStoreAction extends ScriptExpr {

	private FunctionExpression function;
	private int index;
	private ScriptExpr valueExpr;
	
	public ArrayStoreAction (FunctionExpression function, int index, ScriptExpr valueExpr) {
		super (3);
		this.function = function;
		this.index = index;
		this.valueExpr = valueExpr;
	}

	public final Object evaluate (ScriptContext context) {
		Object value = valueExpr.evaluate (context);
		function.frame [index] = value;
		return value;
	}
}
