/*
 * Script node, type 21, whose evaluation ignores the context and returns its fixed value.
 */
package unnamed;

public final class ConstantExpr
	extends ScriptExpr
{
	private Object value;
	
	public ConstantExpr(Object value)
	{
		super(21);
		this.value = value;
	}
	
	public final Object evaluate(ScriptContext ctx)
	{
		return value;
	}
	
	public final String toString()
	{
		return value.toString();
	}
}
