package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a list of script steps on its own thread and keeps the variables, actions, services,
 * variable nodes, delayed tasks and draw commands that those steps share.
 */
public final class ScriptContext implements Runnable {

	private Hashtable services = new Hashtable();
	private Hashtable variables = new Hashtable();
	private Hashtable actions = new Hashtable();
	private CharKeyMap cache = new CharKeyMap();
	private Hashtable variableRefs = new Hashtable();
	private ScriptExpr[] steps;
	private Vector tasks = new Vector();
	private Vector drawables = null;
	private volatile boolean running;
	private int screenId;

	public ScriptContext (int screenId) {
		this.screenId = screenId;
	}

	public final int getScreenId() {
		return screenId;
	}
	
	public final CharKeyMap getCache() {
		return cache;
	}

	public final Hashtable getVariableRefs() {
		return variableRefs;
	}

	public final ScriptExpr getAction (String action) {
		return (ScriptExpr) actions.get (action);
	}

	public final void putAction (String name, ScriptExpr action) {
		actions.put (name, action);
	}

	public final void setVariable (String name, Object value) {
		if (value instanceof ScriptExpr) {
			// An expression value is evaluated once here, so the variable holds the result and not
			// the expression.
			variables.put (name, ((ScriptExpr) value).evaluate (this));
		} else {
			variables.put (name, value);
		}
	}

	public final Object getVariable (String name) {
		return variables.get (name);
	}

	public final Object resolve (Object expr) {
		if (expr instanceof ScriptExpr) {
			return ((ScriptExpr) expr).evaluate (this);
		} else if (expr == null) {
			return null;
		} else {
			return expr;
		}
	}
	
	public final void setSteps (ScriptExpr[] actions) {
		steps = actions;
	}
	
	public final void run() {
		try {
			// The running flag is read before every step, so stopAll ends the loop at the next
			// step boundary rather than mid-step; steps must be set before start.
			for (int i = 0; i < steps.length && running; ++i) {
				steps [i].evaluate (this);
			}
		} catch (Exception e) {
			// A failing step ends the run; it is reported like a failing call.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets running before the thread starts, otherwise the first check in run would end it at
	 * once.
	 */
	public final void start() {
		running = true;
		new Thread (this).start();
	}

	public final Object invokeWithArgs (NativeObject thisObj, String code, Object [] args) {
		// Arguments reach the callee as the variables "this" and "funcPr0", "funcPr1" and so on;
		// entries from an earlier call with more arguments stay in the table.
		variables.put ("this", thisObj);
		for (int i = 0; i < args.length; ++i) {
			variables.put ("funcPr" + i, args [i]);
		}
		return execute (code);
	}

	public final Object invoke (NativeObject thisObj, String code) {
		variables.put ("this", thisObj);
		return execute (code);
	}
	
	/**
	 * Parses the code against this context and returns the value of its last statement, or null
	 * when there is none.
	 */
	public final Object execute (String code) {
		try {
		ScriptParser p = new ScriptParser (code, this);
		ScriptExpr[] funcBody = p.parse();
		Object res = null;
		for (int i = 0; i < funcBody.length; ++i) {
			res = funcBody [i].evaluate (this);
		}
		return res;
		} catch (Exception e) {
			throw e;
		}
	}

	public final FunctionExpression getService (String service) {
		return (FunctionExpression) services.get (service);
	}

	public final void putService (String service, FunctionExpression function) {
		services.put (service, function);
	}


	/**
	 * Clears running first so the step loop stops too, then stops each task and forgets them all.
	 */
	public final void stopAll() {
		running = false;
		for (int i = 0; i < tasks.size(); ++i) {
			DelayedTask t = (DelayedTask) tasks.elementAt (i);
			t.stop();
		}
		tasks.removeAllElements();
	}

	public final void addTask (DelayedTask task) {
		tasks.addElement (task);
	}
	
	public final void paint (Graphics g) {
		// Read once, since the script thread may clear the field while this paints.
		Vector shown = drawables;
		if (shown != null) {
			for (int i = 0, sz = shown.size(); i < sz; ++i) {
				DrawCommand dc = (DrawCommand) shown.elementAt (i);
				dc.paint (g);
			}
		}
	}
	
	public final void addDrawable (DrawCommand dc) {
		if (drawables == null) {
			drawables = new Vector();
		}
		drawables.addElement (dc);
	}
	
	/**
	 * Dropping the vector makes paint draw nothing until addDrawable creates a new one.
	 */
	public final void clearDrawables() {
		drawables = null;
	}

	public final Hashtable getServerParams() {
		// Expects "toServer" to hold a ScriptMap; any other value throws ClassCastException.
		return ((ScriptMap) variables.get ("toServer")).getMap();
	}
}
