/*
 * Keeps a 32768-byte circular buffer, where pos is the next write slot and size is the number of
 * bytes held. writeByte, copyBack (a copy of len bytes from distance back) and fillFrom add data,
 * and readTo drains the oldest bytes. Overfilling or overdraining throws IllegalStateException.
 */
package unnamed;

final class SlidingWindow {
    private static final int SW_SIZE = 32768;
    private static final int SW_MASK = SW_SIZE - 1;
    
    private byte[] window = new byte[SW_SIZE];
    private int pos, size;
    
    final public void writeByte(int b) {
        if (size++ == SW_SIZE) {
            throw new IllegalStateException();
        }
        window[pos++] = (byte) b;
        pos &= SW_MASK;
    }
    
private void copyOverlapping(int from, int len) {
	while (len-- > 0) {
		window[pos++] = window[from++];
		pos &= SW_MASK;
		from &= SW_MASK;
	}
}
    
public final void copyBack(final int len, final int distance) {
	if ((size += len) > SW_SIZE) {
		throw new IllegalStateException();
	}
	
	final int start = (pos - distance) & SW_MASK;
	// arraycopy is used only when neither range wraps and they don't overlap. Otherwise the loop
	// rereads bytes it just wrote, so distance 1 with len 4 repeats the last byte four times.
	if (((start <= (SW_SIZE - len)) && (pos < (SW_SIZE - len)))) {
		if (len > distance) {
			copyOverlapping(start,len);
		} else {
			System.arraycopy(window, start, window, pos, len);
			pos += len;
		}
	} else {
		copyOverlapping(start,len);
	}
}
    
    final public int fillFrom(BitReader in, int ct) {
        int num;
        
        // The read is clamped to free space and available input; the part from slot 0 is read only
        // if the first read filled up to the buffer's end.
        ct = Math.min(Math.min(ct, SW_SIZE - size), in.available());

        if (ct > (SW_SIZE - pos)) {
            int part = SW_SIZE - pos;
            if ((num = in.read(window, pos, part)) == part) {
                num += in.read(window, 0, ct - part);
            }
        } else {
            num = in.read(window, pos, ct);
        }
        pos = (pos + num) & SW_MASK;
        size += num;
        return num;
    }
    
    final public int remaining() {
        return (SW_SIZE - size);
    }
    
    final public int size() {
        return (size);
    }
    
    final public int readTo(byte[] b, int off, int len) {
        int start;
        if (len > size) {
            start = pos;
            len = size;
        } else {
            // start is where the oldest len bytes end, and tail counts those before the wrap. For
            // example, pos 100, size 300 and len 200 give start 0 and tail 200, taken from the
            // last 200 slots.
            start = (pos - size + len) & SW_MASK;
        }
        final int olen = len;
        final int tail = len - start;
        if (tail > 0) {
            System.arraycopy(window, SW_SIZE - tail, b, off, tail);
            off += tail;
            len = start;
        }
        System.arraycopy(window, start - len, b, off, len);
        if ((size -= olen) < 0) {
            throw new IllegalStateException();
        }
        return olen;
    }
    
    final public void reset() {
        pos = size = 0;
    }
}
