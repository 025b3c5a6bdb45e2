/*
 * Runs its statements in order; a break exception ends the block quietly with null, while any
 * other RuntimeException propagates unchanged.
 */
package unnamed;

public final class SafeBlockNode
  extends ScriptExpr {
  public ScriptExpr[] statements;

  public SafeBlockNode(ScriptExpr[] statements) {
    super(26);
    this.statements = statements;
  }

  public final Object evaluate(ScriptContext sc) {
    try {
      for (int i = 0; i < this.statements.length; ++i) {
        this.statements[i].evaluate(sc);
      }
    } catch (RuntimeException breakEx) {
      if (!BreakStatement.isBreak(breakEx)) {
        throw breakEx;
      }
    }

    return null;
  }
}
