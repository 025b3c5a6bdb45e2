/*
 * Evaluates one operator node of the script, with the operator code kept as type through the
 * superclass. Operands are evaluated on demand. Results are the shared boxed true and false values
 * or boxed ints. Any exception raised while evaluating, casting or computing comes out as an
 * IllegalArgumentException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class OperatorExpression extends ScriptExpr {
	private ScriptExpr left;
	private ScriptExpr right;
	
	/**
	 * Operands arrive right first, then left. A null left marks a comparison
	 * against the script null value.
	 */
	public OperatorExpression(int op, ScriptExpr right, ScriptExpr left) {
		super(op);
		this.left = left;
		this.right = right;
	}

    public final Object evaluate(ScriptContext context) {
    	try {
			switch(type) {
			// Equality uses equals, so boxed ints and strings compare by value. Here the right
			// side is evaluated before the left, while the ordering cases evaluate left first.
			case 4: // ==
				Object data = right.evaluate(context);
				if(left == null) {
					return (data == NullValue.INSTANCE) ? UMidlet.trueValue : UMidlet.falseValue;
				} else {
					final Object leftData = left.evaluate(context);
					return leftData.equals(data) ? UMidlet.trueValue : UMidlet.falseValue;
				}
			case 9: // !=
				data = right.evaluate(context);
				if(left == null) {
					if(data == NullValue.INSTANCE) {
						return UMidlet.falseValue;
					} else {
						return UMidlet.trueValue;
					}
				} else {
					final Object leftData = left.evaluate(context);
					return leftData.equals(data) ? UMidlet.falseValue : UMidlet.trueValue;
				}
			// Ordering needs both sides to be Integer; any other value fails the cast.
			case 5: // <
				return ((Integer) left.evaluate(context)).intValue() < ((Integer) right.evaluate(context)).intValue() ? UMidlet.trueValue : UMidlet.falseValue;
			case 6: // <=
				return ((Integer) left.evaluate(context)).intValue() <= ((Integer) right.evaluate(context)).intValue() ? UMidlet.trueValue : UMidlet.falseValue;
			case 7: // >
				return ((Integer) left.evaluate(context)).intValue() > ((Integer) right.evaluate(context)).intValue() ? UMidlet.trueValue : UMidlet.falseValue;
			case 8: // >=
				return ((Integer) left.evaluate(context)).intValue() >= ((Integer) right.evaluate(context)).intValue() ? UMidlet.trueValue : UMidlet.falseValue;
			// && and || short-circuit, so the right side is not evaluated when the left one
			// already decides the result.
			case 10: // &&
				return ((Boolean) left.evaluate(context)).booleanValue() && ((Boolean) right.evaluate(context)).booleanValue() ? UMidlet.trueValue : UMidlet.falseValue;
			case 11: // ||
				return ((Boolean) left.evaluate(context)).booleanValue() || ((Boolean) right.evaluate(context)).booleanValue() ? UMidlet.trueValue : UMidlet.falseValue;
			// ! and unary minus read only the right operand.
			case 12: // !
				return ((Boolean) right.evaluate(context)).booleanValue() ? UMidlet.falseValue : UMidlet.trueValue;
			case 13: // + (numeric sum or string concatenation)
				Object leftField = left.evaluate(context);
				Object rightField = right.evaluate(context);
				// For example, 2 + 3 gives 5, while 2 + "a" or "a" + 2 concatenates to "2a" or
				// "a2".
				if(leftField instanceof Integer && rightField instanceof Integer) {
					return UMidlet.boxInt(((Integer) leftField).intValue() + ((Integer) rightField).intValue());
				} else {
					return leftField + "" + rightField;
				}
			case 14: // -
				// Int arithmetic wraps on overflow. Division truncates toward zero, so -7 / 2 is
				// -3 and -7 % 2 is -1. A zero divisor throws ArithmeticException, which surfaces
				// as IllegalArgumentException.
				return UMidlet.boxInt(((Integer) left.evaluate(context)).intValue() - ((Integer) right.evaluate(context)).intValue());
			case 15: // *
				return UMidlet.boxInt(((Integer) left.evaluate(context)).intValue() * ((Integer) right.evaluate(context)).intValue());
			case 16: // /
				return UMidlet.boxInt(((Integer) left.evaluate(context)).intValue() / ((Integer) right.evaluate(context)).intValue());
			case 17: // %
				return UMidlet.boxInt(((Integer) left.evaluate(context)).intValue() % ((Integer) right.evaluate(context)).intValue());
			case 18: // unary minus
				return UMidlet.boxInt(-((Integer) right.evaluate(context)).intValue());
			default: throw new IllegalArgumentException();
    	
			}
    	} catch (Exception e) {
    		// The original exception is not kept, so the cause of a failed operation is lost here.
    		throw new IllegalArgumentException();
    	}
    }
}
