package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScriptPage extends Widget {
	private String script;

	public final void setScript(final String script) {
		this.script = script;
	}

	public final void attach(Widget parent) {
		super.attach(parent);
		final StatusBar statusBar = (StatusBar) getRoot();
		final int pageIndex = statusBar.getPageIndex();
		final ScriptContext context = new ScriptContext(pageIndex);
		final ScriptParser parser = new ScriptParser(script, context);
		context.putService("out", new NoOpScriptObject());
		context.putService("window", new UiFacade(statusBar));
		context.putService("util", new UtilObject());
		context.putService("toServer", new ScriptMap());
		context.addTask(parser.parse());
		statusBar.setOverlay(context);
		script = null;
	}

	public final void paint(final Graphics graphics, final int x, final int y, final byte flags) {
	}

	public final boolean isFocusable() {
		return false;
	}

	public final int adjust(final int direction) {
		return 0;
	}

	public final int getType() {
		return 55;
	}
}
