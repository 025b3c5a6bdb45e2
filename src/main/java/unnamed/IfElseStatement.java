/*
 * Script if/else node, type 34: the constructor flattens each branch into a statement array, and
 * evaluate runs one array in order and yields null.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class IfElseStatement
	extends ScriptExpr
{
	private ScriptExpr condition;
	private ScriptExpr[] thenBody;
	private ScriptExpr[] elseBody;

	/**
	 * Arguments come in reverse order: else branch first, condition last.
	 */
	public IfElseStatement(ScriptExpr elseBody, ScriptExpr thenBody, ScriptExpr condition)
	{
		super(34);
		// Node type 26 holds a block of statements
		if(thenBody.type == 26)
			this.thenBody = ((SafeBlockNode)thenBody).statements;
		else
		{
			this.thenBody = new ScriptExpr[1];
			this.thenBody[0] = thenBody;
		}
		if(elseBody.type == 26)
			this.elseBody = ((SafeBlockNode)elseBody).statements;
		else
		{
			this.elseBody = new ScriptExpr[1];
			this.elseBody[0] = elseBody;
		}
		this.condition = condition;
	}

	public final Object evaluate(ScriptContext ctx)
	{
		// Only a result equal to UMidlet.trueValue picks the then branch; any other value, null
		// included, runs the else branch.
		if(UMidlet.trueValue.equals(condition.evaluate(ctx)))
		{
			for(int i = 0; i < thenBody.length; i++)
			{
				thenBody[i].evaluate(ctx);
			}
		}
		else
		{
			for(int i = 0; i < elseBody.length; i++)
			{
				elseBody[i].evaluate(ctx);
			}
		}
		
		return null;
	}

	public final String toString()
	{
		return "If_Else(" + condition + ")";
	}
}
