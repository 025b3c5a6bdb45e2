/*
 * Script objects dispatch a named call, getting argument expressions still unevaluated.
 */
package unnamed;

public interface NativeObject
{
	Object invoke(ScriptContext ctx, String name, ScriptExpr[] args);
}
