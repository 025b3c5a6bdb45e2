/*
 * An invisible widget that holds script source. When it is attached to a parent, it parses the
 * script into a ScriptContext with out, window, util and toServer bound. It then installs that
 * context as the overlay of the enclosing StatusBar and drops the source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptPage extends Widget {
	private String script;

	public final void setScript(final String script) {
		this.script = script;
	}

	public final void setParent(Widget parent) {
		super.setParent(parent);
		// The ancestor form must be a StatusBar or the cast fails. setScript must come before
		// setParent because the source is read here.
		final StatusBar statusBar = (StatusBar) findAncestorForm();
		final int pageIndex = statusBar.getId();
		final ScriptContext context = new ScriptContext(pageIndex);
		final ScriptParser parser = new ScriptParser(script, context);
		context.setVariable("out", new NoOpScriptObject());
		context.setVariable("window", new UiFacade(statusBar));
		context.setVariable("util", new UtilObject());
		context.setVariable("toServer", new ScriptMap());
		context.setSteps(parser.parse());
		statusBar.setOverlay(context);
		// Clears the source once it has been parsed into steps.
		script = null;
	}

	public final void paint(final Graphics graphics, final int x, final int y, final byte flags) {
	}

	public final boolean isSelectable() {
		return false;
	}

	public final int handleKey(final int direction) {
		return 0;
	}

	public final int getType() {
		return 55;
	}
}
