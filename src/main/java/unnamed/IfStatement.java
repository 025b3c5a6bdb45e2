package unnamed;

import uclient.Main.UMidlet;

public final class IfStatement
	extends Node
{
	private Node condition;
	private Node[] body;
	
	public IfStatement(int line, Node body, Node condition)
	{
		// 33 is this node's type code.
		super(33);
		// Node type 26 holds a block of statements
		if(body.type == 26)
			this.body = ((SafeBlockNode)body).statements;
		else
		{
			this.body = new Node[1];
			this.body[0] = body;
		}
		this.condition = condition;
	}
	
	public final Object evaluate(ParseContext ctx)
	{
		// The body runs only when the condition equals UMidlet.trueValue; any other result, null
		// included, skips it.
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
