/*
 * Script node, type 23, that evaluates to the context's variable under its stored name.
 */
package unnamed;

public final class VariableRef
	extends ScriptExpr
{
	public String name;
	
	public VariableRef(String name)
	{
		super(23);
		this.name = name;
	}

	public final Object evaluate(ScriptContext ctx)
	{
		return ctx.getVariable(name);
	}

	public final String toString()
	{
		return name;
	}
}
