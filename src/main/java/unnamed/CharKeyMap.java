/*
 * Maps char arrays to objects through 500 buckets, each holding a keys Vector and a values Vector
 * kept in step by position.
 */
package unnamed;

import java.util.Vector;

/**
 *  A hashtable-like collection for mapping character arrays to objects
 */
public class CharKeyMap {

	/**
	 * Always 500 buckets.
	 */
	private int bucketCount = 0;
	private Vector[] keys;
	private Vector[] values;

	public CharKeyMap() {
		bucketCount = 500;
		keys = new Vector[bucketCount];
		values = new Vector[bucketCount];
	}

	/**
	 * Only the first keyLength chars are copied and stored. Duplicate keys are appended rather
	 * than replaced, so get finds the earliest.
	 */
	public final void put(char[] key, int keyLength, Object value) {
		char[] store = new char[keyLength];
		System.arraycopy(key, 0, store, 0, keyLength);

		int slot = hashKey(store, keyLength) % bucketCount;
		if (keys[slot] == null) {
			keys[slot] = new Vector();
			values[slot] = new Vector();
		}

		keys[slot].addElement(store);
		values[slot].addElement(value);
	}

	public final Object get(char[] key, int keyLength) {
		int slot = hashKey(key, keyLength) % bucketCount;
		Vector slotKeys = keys[slot];
		if (slotKeys == null)
			return null;

		int count = slotKeys.size();
		outer: for (int i = 0; i < count; i++) {
			char[] curKey = (char[]) slotKeys.elementAt(i);
			if (curKey.length != keyLength)
				continue;
			for (int j = 0; j < keyLength; j++) {
				if (curKey[j] != key[j])
					continue outer;
			}
			return values[slot].elementAt(i);
		}
		return null;
	}

	public final void clear() {
		for (int i = 0; i < bucketCount; i++) {
			keys[i] = null;
			values[i] = null;
		}
	}

	/**
	 * XOR ignores order, so same-length keys with the same chars share a bucket; "ab" and "ba"
	 * collide.
	 */
	private static int hashKey(char[] key, int keyLength) {
		int sum = 0;
		for(int i = 0 ; i < keyLength; i++) {
			sum ^= key[i];
		}
		return sum * 31 * keyLength;
	}
}
