/*
 * Evaluates the operand and throws it inside one ScriptError that this node reuses, overwriting
 * its value each time.
 */
package unnamed;

public final class ThrowNode
  extends ScriptExpr {
  private ScriptExpr operand;
  private ScriptError thrownValue;

  public ThrowNode(ScriptExpr operand) {
    super(36);
    this.operand = operand;
    this.thrownValue = new ScriptError();
  }

  public final Object evaluate(ScriptContext sc) {
    this.thrownValue.value = this.operand.evaluate(sc);
    throw this.thrownValue;
  }
}
