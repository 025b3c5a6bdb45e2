/*
 * Implements a script break by throwing one shared exception, which isBreak recognizes by its
 * "break" message.
 */
package unnamed;

public final
class BreakStatement extends ScriptExpr {
    private static
    RuntimeException breakSignal = new RuntimeException("break");

    public BreakStatement() {
        super(27);
    }

    public
    Object evaluate(ScriptContext context) {
        throw breakSignal;
    }

    public static
    boolean isBreak(RuntimeException e) {
        return "break".equals(e.getMessage());
    }
}
