/*
 * Script array index node that reads or writes one ArrayObject element.
 */
package unnamed;

public final class IndexExpr extends ScriptExpr {
	private ScriptExpr source;
	private ScriptExpr index;

	public IndexExpr(ScriptExpr source, ScriptExpr index) {
		super(30);
		// Parameters are stored crossed: the second argument becomes the evaluated container, the
		// first the index.
		this.source = index;
		this.index = source;
	}

	public final Object evaluate(ScriptContext ctx) {
		Object result = source.evaluate(ctx);
		try {
			// A non-array container, a non-Integer index or an out-of-range index all give null
			// instead of an exception.
			if (!(result instanceof ArrayObject))
				return null;
			return ((ArrayObject) result).items[((Integer) index
					.evaluate(ctx)).intValue()];
		} catch (Exception e) {
			return null;
		}
	}

	public final Object assign(ScriptContext ctx, Object value) {
		Object result = source.evaluate(ctx);
		try {
			if (!(result instanceof ArrayObject))
				return null;
			((ArrayObject) result).items[((Integer) index.evaluate(ctx))
					.intValue()] = value;
			return value;
		} catch (Exception e) {
			return null;
		}
	}
}
