/*
 * Accepts any script call and answers each with null.
 */
package unnamed;

public final class NoOpScriptObject implements NativeObject {
    public final Object invoke(final ScriptContext scriptContext, final String s, final ScriptExpr[] array) {
        return null;
    }
}
