package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

/**
 * Script function definition. Evaluating it registers the function; call runs it.
 */
public final class FunctionExpression extends ScriptExpr {
	private String name;
	private int paramCount = 0;
	private ScriptExpr[] body;

	private Hashtable slots = new Hashtable();
	private int slotCount = 0;
	public Object[] frame;
	
	public FunctionExpression() {
		super(32);
	}

	public final ScriptExpr init(ScriptExpr code, ScriptExpr[] args, ScriptExpr funcName) {
		name = funcName.toString();
		
		paramCount = args.length;
		body = ((SafeBlockNode) code).statements;
		return this;
	}
	
	/**
	 * Gives each distinct name the next free index in insertion order, e.g. a, b, a gives 0, 1, 0.
	 */
	public final int slotIndex(String slotName) {
		Object o = slots.get(slotName);
		if(o == null) {
			int c = slots.size();
			slots.put(slotName, UMidlet.boxInt(c));
			return c;
		} else {
			return ((Integer) o).intValue();
		}
	}

    public final Object evaluate(ScriptContext c) {
		c.putService(name, this);

		// The slot count freezes at the first evaluate and the table is dropped, so slotIndex must
		// not run after it; a later evaluate (the script run again) keeps the count.
		if (slots != null) {
			slotCount = slots.size();
			slots = null;
		}
		return null;
	}

	public final Object call(ScriptContext context, ScriptExpr[] parameters) {
            // The previous frame is saved and restored in finally, so recursive calls get their
            // own frame.
            Object[] oldFrame = frame;
            try {
                Object[] newFrame = new Object[slotCount];
                if(paramCount != parameters.length) {
                    throw new IllegalArgumentException();
                }

                for(int i = 0; i < paramCount; i++) {
                    // Parameters fill slots 0 to paramCount-1, so parameter names must have been
                    // indexed first. They are read in the caller's frame.
                    newFrame[i] = parameters[i].evaluate(context);
                }
                frame = newFrame;

                for (int i = 0; i < body.length; i++) {
                    body[i].evaluate(context);
                }
            } catch (ScriptError e) {
                return e.value;
            } finally {
                frame = oldFrame;
            }

		return NullValue.INSTANCE;
	}

	public final String getName() {
		return name;
	}
}
