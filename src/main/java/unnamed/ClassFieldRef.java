/*
 * Reads a fixed slot in the owning function's frame; toString gives owner.field, the name CallExpr
 * and MemberCall use for lookups.
 */
package unnamed;

public final class ClassFieldRef extends ScriptExpr {
	public FunctionExpression owner;
	public int slot;
	private String fieldName;

	public ClassFieldRef(FunctionExpression functionExpression, int slot, String fieldName) {
		super(24);
		owner = functionExpression;
		this.slot = slot;
		this.fieldName = fieldName;
	}

	public final Object evaluate(ScriptContext ctx) {
		return owner.frame[slot];
	}

	public final String toString() {
		return new StringBuffer()
				.append((owner).getName())
				.append('.')
				.append(fieldName)
				.toString();
	}
}
