/*
 * Runs each statement of the block in order while holding the monitor of the object stored in the
 * script variable named by the lock expression's text, then returns NullValue.INSTANCE.
 */
package unnamed;

public final
class SynchronizedBlock extends ScriptExpr {
    private String lockName;
    private ScriptExpr[] body;

    public SynchronizedBlock(ScriptExpr body, ScriptExpr lockExpr) {
        super(38);
        this.body = ((SafeBlockNode)body).statements;
        this.lockName = lockExpr.toString();
    }

    public
    Object evaluate(ScriptContext context) {
        Object lock = context.getVariable(lockName);
        synchronized (lock) {
            for (int i = 0; i < body.length; i++) {
                body[i].evaluate(context);
            }
        }
        return NullValue.INSTANCE;
    }
}
