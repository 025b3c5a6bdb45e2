/*
 * Wraps a raw input stream. After startBuffering, reads come from an InflaterStream over the same
 * source until finishBuffering. After that, bytes the inflater pulled from the source but left
 * unused are handed out before the source is read again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PrefetchInputStream extends InputStream {
	private final InputStream source;

	private InflaterStream inflaterStream = null;
	private boolean buffering = false;

	/**
	 * One-byte scratch so read() goes through the mode checks of the array read.
	 */
	private byte[] singleByte = new byte[1];

	public PrefetchInputStream(InputStream source) {
		this.source = source;
	}

	public final void startBuffering() {
		buffering = true;
		if (inflaterStream == null)
			inflaterStream = new InflaterStream(source, new DeflateDecoder());
	}

	public final void finishBuffering(boolean clearWindow) throws IOException {
		if (!buffering) throw new IOException();
		buffering = false;

		// When data remains, one more byte is read and the bit reader aligned to a byte; anything
		// still available after that is an IOException.
		if (inflaterStream.available() > 0) {
			inflaterStream.readByte();
			inflaterStream.inflater.bitInput.alignToByte();
			if (inflaterStream.available() > 0) throw new IOException();
		}

		inflaterStream.inflater.reset(clearWindow);
	}

	public final int available() throws IOException {
		if (buffering)
			return inflaterStream.available();
		else
			return source.available();
	}

	public final void close() throws IOException {
		// While buffering, only the inflater stream is closed here.
		if (buffering)
			inflaterStream.close();
		else
			source.close();
	}

	public final int read() throws IOException {
		// Before the first startBuffering, reads go straight to the source.
		if (inflaterStream == null) return source.read();

		int result = read(singleByte, 0, 1);
		if (result > 0) {
			return singleByte[0] & 0xFF;
		} else {
			return -1;
		}
	}

	public final int read(byte[] dest) throws IOException {
		if (inflaterStream == null)
			return source.read(dest, 0, dest.length);
		else
			return read(dest, 0, dest.length);
	}

	public final int read(byte[] dest, int offset, int count) throws IOException {
		if (buffering) {
			return inflaterStream.read(dest, offset, count);
		}
		else if (inflaterStream == null)
			return source.read(dest, offset, count);
		else {
			// Example: 3 leftover bytes and count 10 copy those 3, then read up to 7 from the
			// source at offset + 3.
			int flushed = inflaterStream.inflater.getRemainingInput();
			if (flushed > 0) {
				if (flushed >= count) {
					inflaterStream.inflater.readRemainingInput(dest, offset, count);
					return count;
				}
				inflaterStream.inflater.readRemainingInput(dest, offset, flushed);
				// If the source is at its end (-1), only the flushed bytes are counted.
				return flushed + Math.max(0, source.read(dest, offset + flushed, count - flushed));
			}

			return source.read(dest, offset, count);
		}
	}
}
