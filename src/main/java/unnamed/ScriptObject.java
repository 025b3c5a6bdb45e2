package unnamed;

public interface ScriptObject
{
	/**
	 * Arguments arrive as unevaluated nodes, so each method decides which to evaluate.
	 */
	Object invoke(ParseContext ctx, String name, Node[] args);
}
