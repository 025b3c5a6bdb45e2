/*
 * Declares a two-method contract: an int delay and an advance step.
 */
package unnamed;

public interface Animator
{
	int getDelay();
	void advance();
}
