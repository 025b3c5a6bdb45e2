/*
 * Exposes a Hashtable to scripts through invoke: put, get, remove, size and clear by name, and any
 * other name returns the value stored under it. Absent results come back as NullValue, and clear
 * returns Java null.
 */
package unnamed;

import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class ScriptMap implements NativeObject {
	private Hashtable map = new Hashtable();
	
	public final Object invoke(ScriptContext c, String methodName, ScriptExpr[] args) {
		Object key, ret; 
		// Built-in names are checked first, so an entry keyed "get" can't be read by name.
		// Hashtable throws NullPointerException for a null key or value.
		if("put".equals(methodName)) {
			key = args[0].evaluate(c);
			Object retVal = map.put(key, args[1].evaluate(c));
			return retVal != null ? retVal : NullValue.INSTANCE;
		} else if("get".equals(methodName)) {
			key = args[0].evaluate(c);
			Object retVal = map.get(key);
			return retVal != null ? retVal : NullValue.INSTANCE;
		} else if("remove".equals(methodName)) {
			key = args[0].evaluate(c);
			Object retVal = map.remove(key);
			return retVal != null ? retVal : NullValue.INSTANCE;
        } else if("size".equals(methodName)) {
            return UMidlet.boxInt(map.size());
        } else if("clear".equals(methodName)) {
        	map.clear();
        } else if(null != (ret = map.get(methodName))) {
            return ret;
		} else {
			throw new IllegalArgumentException();
		}

        return null;
	}
	
	public final void put(Object key, Object value) {
		map.put(key, value);
	}
	
	public final Object get(Object key) {
		return map.get(key);
	}

	public final Hashtable getMap() {
		return map;
	}

}
