/*
 * Script if node, type 33: a block body is unwrapped to its statement array, a single statement is
 * wrapped in a one-element array, and evaluate runs them in order.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class IfStatement
	extends ScriptExpr
{
	private ScriptExpr condition;
	private ScriptExpr[] body;
	
	public IfStatement(ScriptExpr body, ScriptExpr condition)
	{
		super(33);
		// Node type 26 holds a block of statements
		if(body.type == 26)
			this.body = ((SafeBlockNode)body).statements;
		else
		{
			this.body = new ScriptExpr[1];
			this.body[0] = body;
		}
		this.condition = condition;
	}
	
	public final Object evaluate(ScriptContext ctx)
	{
		// Any result not equal to trueValue skips the body.
		if(UMidlet.trueValue.equals(condition.evaluate(ctx)))
		{
			for(int i = 0; i < body.length; i++)
			{
				body[i].evaluate(ctx);
			}
		}
		return null;
	}

	public final String toString()
	{
		return "If(" + condition + ")";
	}
}
