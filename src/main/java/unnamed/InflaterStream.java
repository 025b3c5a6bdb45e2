/*
 * Pulls decompressed bytes from a DeflateDecoder, refilling it from the wrapped InputStream
 * through a 1024-byte buffer whenever it needs input. read loops until the decoder yields bytes
 * and returns -1 once the decoder has finished. It throws IOException when the input is closed or
 * ends too early. readByte wraps read with a one-byte array.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream {

	protected DeflateDecoder inflater;

	private InputStream input;

	private byte[] buffer;

	public InflaterStream(final InputStream inputStream, final DeflateDecoder inflater) {
		this.input = inputStream;
		this.inflater = inflater;
		buffer = new byte[1024];
	}

	public final int available() throws IOException {
		if (inflater == null) {
			throw new IOException();
		}

		// The result is only ever 0 or 1, meaning "finished" or "not finished", never a byte
		// count.
		return inflater.isFinished() ? 0 : 1;
	}

	public final synchronized void close() throws IOException {
		if (input != null) {
			input.close();
		}
		// After closing, the next read that needs input throws IOException.
		input = null;
	}

	private byte[] singleByte = new byte[1];

	public final int readByte() throws IOException {
		if (read(singleByte, 0, 1) > 0) {
			return singleByte[0] & 0xff;
		} else {
			return -1;
		}
	}

	public final int read(final byte[] dest, final int offset, final int length) throws IOException {
		if (inflater == null) {
			throw new IOException();
		}

		if (length == 0) {
			return 0;
		}

		int numberOfBytes;
		while ((numberOfBytes = inflater.read(dest, offset, length)) <= 0) {
			if (inflater.isFinished()) {
				return -1;
			} else if (inflater.needsInput()) {
				if (input == null) {
					throw new IOException();
				} else {
					int readCount;
					final int bytesRead;
					// Reads up to the reported available count, capped at the buffer size. If none
					// is reported, it blocks for a single byte so the loop still advances.
					if ((readCount = input.available()) > 0) {
						if (buffer.length < readCount) {
							readCount = buffer.length;
						}

						bytesRead = input.read(buffer, 0, readCount);
					} else {
						bytesRead = input.read(buffer, 0, 1);
					}

					if (bytesRead < 0) {
						throw new IOException();
					} else {
						inflater.addInput(buffer, 0, bytesRead);
					}
				}
			} else {
				// With no output, no input needed and no end, the loop would otherwise spin
				// forever.
				throw new RuntimeException();
			}
		}
		return numberOfBytes;
	}
}
