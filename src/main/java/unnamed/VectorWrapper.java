/*
 * Backs a script list with a Vector: invoke matches the method name, evaluates only the argument
 * expressions it needs and forwards them to the Vector.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

// Script object that exposes a Vector's methods by name
public final class VectorWrapper
	implements NativeObject
{
	private Vector elements;
	
	public VectorWrapper()
	{
		elements = new Vector();
	}

	/**
	 * Index arguments must evaluate to Integer, or the cast throws; mutating calls return null,
	 * indexOf and size return boxed ints, and an unknown name throws IllegalArgumentException.
	 */
	public final Object invoke(ScriptContext ctx, String name, ScriptExpr[] args)
	{
		if("addElement".equals(name))
		{
			elements.addElement(args[0].evaluate(ctx));
		}
		else if("setElementAt".equals(name))
		{
			elements.setElementAt(args[0].evaluate(ctx),
					((Integer)args[1].evaluate(ctx)).intValue());
		}
		else if("insertElementAt".equals(name))
		{
			elements.insertElementAt(args[0].evaluate(ctx),
					((Integer)args[1].evaluate(ctx)).intValue());
		}
		else if("indexOf".equals(name))
		{
			// A missing element gives -1, boxed like any other index.
			return UMidlet.boxInt(elements.indexOf(args[0].evaluate(ctx)));
		}
		else if("elementAt".equals(name))
		{
			return elements.elementAt(((Integer)args[0].evaluate(ctx)).intValue());
		}
		else if("size".equals(name))
		{
			return UMidlet.boxInt(elements.size());
		}
		else if("removeElement".equals(name))
		{
			elements.removeElement(args[0].evaluate(ctx));
		}
		else if("removeElementAt".equals(name))
		{
			elements.removeElementAt(((Integer)args[0].evaluate(ctx)).intValue());
		}
		else if("removeAllElements".equals(name))
		{
			elements.removeAllElements();
		}
		else if("toArray".equals(name))
		{
			ArrayObject array = new ArrayObject(elements.size());
			elements.copyInto(array.items);
			return array;
		}
		else
		{
			throw new IllegalArgumentException();
		}
		
		return null;
	}
	
	/**
	 * Returns the live Vector itself, so changes made here and through script calls are shared.
	 */
	public final Vector getElements()
	{
		return elements;
	}
}
