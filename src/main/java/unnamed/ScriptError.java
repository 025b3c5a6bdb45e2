/*
 * Unchecked exception that carries an arbitrary script value.
 */
package unnamed;

public final class ScriptError extends RuntimeException {
	public Object value;
}
