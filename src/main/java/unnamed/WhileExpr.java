/*
 * Script loop node: runs init once, then repeats the body while the condition equals Boolean true,
 * running update after each pass.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class WhileExpr extends ScriptExpr {
	private ScriptExpr init;
	private ScriptExpr condition;
	private ScriptExpr update;
	private ScriptExpr[] body;

	public WhileExpr(ScriptExpr block, ScriptExpr init, ScriptExpr condition,
			ScriptExpr pre) {
		super(31);

		// The constructor stores its parameters crossed: pre becomes init and init becomes update.
		this.init = pre;
		this.condition = condition;
		this.update = init;

		// A type-26 block is unwrapped into its statements.
		if (block.type == 26) {
			body = ((SafeBlockNode) block).statements;
		} else {
			body = new ScriptExpr[1];
			body[0] = block;
		}
	}

	public final Object evaluate(ScriptContext ctx) {
		try {
			for (this.init.evaluate(ctx); UMidlet.trueValue.equals(condition.evaluate(ctx)); this.update
					.evaluate(ctx))
				for (int i = 0; i < body.length; i++)
					body[i].evaluate(ctx);

		} catch (RuntimeException e) {
			// A break ends the loop; any other runtime exception propagates.
			if (!BreakStatement.isBreak(e))
				throw e;
		}
		return null;
	}
}
